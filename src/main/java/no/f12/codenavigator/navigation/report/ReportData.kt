/*
 * Holds the options and the collected results of a combined report that draws on metrics, cycles,
 * rings, move suggestions, cohesion and dead code.
 */
package no.f12.codenavigator.navigation.report

import no.f12.codenavigator.navigation.deadcode.DeadCode
import no.f12.codenavigator.navigation.deadcode.DeadCodeConfig
import no.f12.codenavigator.navigation.dsm.ClassCohesion
import no.f12.codenavigator.navigation.dsm.CycleDetail
import no.f12.codenavigator.navigation.dsm.MoveSuggestResult
import no.f12.codenavigator.navigation.dsm.RingsOutput
import no.f12.codenavigator.navigation.metrics.MetricsResult
import no.f12.codenavigator.navigation.types.Scope

/** [moveSuggest] and [cohesion] are the params of those analyses, as their tasks take them. */
data class ReportConfig(
    val scope: Scope = Scope.ALL,
    val deadCode: DeadCodeConfig = DeadCodeConfig(),
    val packageFilter: String? = null,
    val top: Int = 10,
    val moveSuggest: Map<String, String?> = emptyMap(),
    val cohesion: Map<String, String?> = emptyMap(),
)

/**
 * Move suggestions may be absent (null), while cohesion and dead code are always lists, possibly
 * empty. The top count for metrics is kept here beside the metrics result.
 */
data class ReportData(
    val metrics: MetricsResult,
    val cycles: List<CycleDetail>,
    val rootPrefix: String,
    val rings: RingsOutput,
    val moveSuggest: MoveSuggestResult?,
    val cohesion: List<ClassCohesion>,
    val deadCode: List<DeadCode>,
    val metricsTopN: Int,
    val scope: Scope,
    val skippedFileWarning: String?,
    val deadCodeTestScopeGuard: String?,
)
