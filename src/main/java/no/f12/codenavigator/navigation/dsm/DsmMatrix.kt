package no.f12.codenavigator.navigation.dsm

import java.io.File
import no.f12.codenavigator.navigation.bytecode.ScanResult
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.types.ClassName

object DsmDependencyExtractor {
    /**
     * Class dependencies of the analysed classes (under [packageFilter] when given). Classes outside the
     * analysed set count only with [includeExternal], and Kotlin's own library then only with [includeKotlinStdlib].
     * Without [includeTestConstants], a test class's reads of another class's constants are left out; with
     * [excludeSelfDependencies], so are dependencies inside one package.
     */
    fun extract(
        classDirectories: List<File>,
        analyzedClassNames: Set<ClassName>,
        packageFilter: String? = null,
        includeExternal: Boolean = false,
        includeKotlinStdlib: Boolean = false,
        includeTestConstants: Boolean = true,
        excludeSelfDependencies: Boolean = false,
    ): ScanResult<List<PackageDependency>> {
        val scan = readClassFiles(classDirectories)
        val models = scan.data.filter { it.name in analyzedClassNames && (packageFilter == null || it.name.value.startsWith(packageFilter)) }
        // Pairs use top-level classes, so a nested test class's constant reads count for its outer
        // class.
        val constantsOnly = models.filter { it.name.isTest() }
            .flatMap { model -> model.constantOwners.map { PackageDependency(model.name.topLevelClass(), it.topLevelClass()) } }.toSet()
        val dependencies = classDependencies(models).filter { dep ->
            val target = dep.targetClass
            (if (target in analyzedClassNames) packageFilter == null || target.value.startsWith(packageFilter)
            else includeExternal && (includeKotlinStdlib || !target.value.startsWith("kotlin."))) &&
                (includeTestConstants || dep !in constantsOnly) &&
                !(excludeSelfDependencies && dep.sourceClass.packageName() == target.packageName())
        }
        return ScanResult(dependencies, scan.skippedFiles)
    }
}

/** Package-to-package cells: each pair of (stripped, grouped) packages with the class dependencies that form it. */
data class DsmMatrix(val cells: Map<Pair<String, String>, List<PackageDependency>>)

object DsmMatrixBuilder {
    /** Packages lose [stripPrefix] and are grouped [stripPrefixSegments] segments below it; a package's edges to itself are dropped. */
    fun build(dependencies: List<PackageDependency>, stripPrefix: String, stripPrefixSegments: Int): DsmMatrix {
        fun group(className: ClassName): String {
            val name = className.packageName().value
            // The prefix is removed only with its dot, and a package equal to the prefix becomes
            // "". Example: prefix no.f12 and segments 2 turn no.f12.a.b.c into a.b.
            val stripped = if (stripPrefix.isNotEmpty() && name.startsWith("$stripPrefix.")) name.removePrefix("$stripPrefix.") else if (name == stripPrefix) "" else name
            return stripped.split('.').take(stripPrefixSegments).joinToString(".")
        }
        // Grouping can merge packages, and edges inside a merged group are dropped with the rest.
        val cells = dependencies.groupBy { group(it.sourceClass) to group(it.targetClass) }.filterKeys { it.first != it.second }
        return DsmMatrix(cells)
    }
}

/** A cycle's packages with the matrix edges between them. */
data class CycleDetail(val packages: List<String>, val edges: List<PackageDependency>)

object CycleDetector {
    fun adjacencyMapFrom(matrix: DsmMatrix): Map<String, Set<String>> =
        matrix.cells.keys.groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }

    /** Each group of packages that reach one another (a strongly connected component of two or more), sorted. */
    fun findCycles(adjacency: Map<String, Set<String>>): List<List<String>> {
        // Targets without outgoing edges are included as nodes too.
        val nodes = (adjacency.keys + adjacency.values.flatten()).sorted()
        fun reach(from: String): Set<String> {
            val seen = mutableSetOf<String>()
            val todo = ArrayDeque(listOf(from))
            // The start counts as reached only if a path leads back to it.
            while (todo.isNotEmpty()) adjacency[todo.removeFirst()].orEmpty().forEach { if (seen.add(it)) todo += it }
            return seen
        }
        val reachable = nodes.associateWith(::reach)
        // Mutual reachability. Because nodes are sorted, every member builds the same list, and
        // distinct() keeps one copy.
        return nodes.map { node -> nodes.filter { it == node || (it in reachable.getValue(node) && node in reachable.getValue(it)) } }
            .filter { it.size > 1 }.distinct()
    }

    fun enrich(cycles: List<List<String>>, matrix: DsmMatrix): List<CycleDetail> = cycles.map { cycle ->
        CycleDetail(cycle, matrix.cells.filterKeys { it.first in cycle && it.second in cycle }.values.flatten())
    }
}
