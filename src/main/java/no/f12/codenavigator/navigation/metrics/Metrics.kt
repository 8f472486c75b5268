/*
 * Gathers the results of other analyses into one value. MetricsBuilder computes only the class and
 * package counts and passes the ranked types, cycle count, dead code and hotspots through
 * unchanged.
 */
package no.f12.codenavigator.navigation.metrics

import no.f12.codenavigator.analysis.Hotspot
import no.f12.codenavigator.navigation.bytecode.ClassModel
import no.f12.codenavigator.navigation.deadcode.DeadCode
import no.f12.codenavigator.navigation.rank.RankedType
import no.f12.codenavigator.navigation.types.PackageName
import no.f12.codenavigator.navigation.types.Scope

/** [after]: only commits after this date count for hotspots; [top]: how many hotspots. */
data class MetricsConfig(
    val scope: Scope = Scope.ALL,
    val packageFilter: String? = null,
    val includeExternal: Boolean = false,
    val after: String? = null,
    val followRenames: Boolean = true,
    val top: Int = 10,
)

data class MetricsResult(
    /** Top-level classes: nested and lambda classes are not counted. */
    val totalClasses: Int,
    val packageCount: Int,
    val rankedTypes: List<RankedType>,
    val cycleCount: Int,
    val deadCode: List<DeadCode>,
    val hotspots: List<Hotspot>,
)

data class MetricsOutput(val result: MetricsResult, val skippedFileWarning: String?)

object MetricsBuilder {
    /**
     * A class counts only if its name has no '$'. For a.A, a.A$1 and b.B the total is 2. The
     * package count is the list size, with no removal of duplicates.
     */
    fun build(
        classes: List<ClassModel>,
        packages: List<PackageName>,
        allTypes: List<RankedType>,
        cycleCount: Int,
        deadCode: List<DeadCode>,
        hotspots: List<Hotspot>,
    ) = MetricsResult(classes.count { '$' !in it.name.value }, packages.size, allTypes, cycleCount, deadCode, hotspots)
}
