/*
 * Turns a method call graph into package-to-package edges and answers queries over them.
 * PackageDependencyBuilder visits each call edge and maps both ends to their packages. It records
 * the pair when the packages differ and, if a class filter is given, when both classes pass it.
 * PackageDependencies lists and searches every package on either end of an edge.
 * PackageDependencyFormatter gives the hint lines to show when there are no edges.
 */
package no.f12.codenavigator.navigation.dsm

import no.f12.codenavigator.navigation.relations.callgraph.CallGraph
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.PackageName
import no.f12.codenavigator.navigation.types.Scope

data class PackageDepsConfig(val scope: Scope = Scope.ALL, val projectOnly: Boolean = false, val packagePattern: String? = null)

/** Package-to-package call edges: for each calling package, the packages it calls. */
class PackageDependencies(val dependencies: Map<PackageName, Set<PackageName>>) {
    /** Every package on either end of an edge, sorted. */
    fun allPackages(): List<PackageName> = (dependencies.keys + dependencies.values.flatten()).toSortedSet().toList()

    /**
     * The regex may match anywhere in the name, so "dsm" finds
     * "no.f12.codenavigator.navigation.dsm". An invalid pattern throws from the Regex constructor.
     */
    fun findPackages(pattern: String): List<PackageName> = Regex(pattern).let { regex -> allPackages().filter { regex.containsMatchIn(it.value) } }
}

object PackageDependencyBuilder {
    /** Calls between classes of different packages; with a [filter], only calls where both classes pass it. */
    fun build(graph: CallGraph, filter: ((ClassName) -> Boolean)? = null): PackageDependencies {
        val edges = mutableMapOf<PackageName, MutableSet<PackageName>>()
        graph.forEachEdge { caller, callee ->
            val from = caller.className.packageName()
            val to = callee.className.packageName()
            // Calls within one package are dropped. Each caller's targets go into a sorted set, so
            // repeated calls between the same two packages give one edge. A class with no dot in
            // its name belongs to the package "".
            if (from != to && (filter == null || (filter(caller.className) && filter(callee.className)))) edges.getOrPut(from) { sortedSetOf() } += to
        }
        return PackageDependencies(edges)
    }
}

object PackageDependencyFormatter {
    /**
     * A count of 0 or 1 gives a single line, and larger counts give two.
     */
    fun noResultsHints(packageCount: Int): List<String> =
        if (packageCount <= 1) listOf("The project has $packageCount package, so there is nothing between packages to show.")
        else listOf(
            "The project has $packageCount packages, but none of them calls another.",
            "Try without the project-only filter, or with scope all, to see calls into libraries and tests.",
        )
}
