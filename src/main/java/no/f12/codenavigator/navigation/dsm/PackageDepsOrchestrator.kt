/*
 * Turns class directories into package-level dependencies and chooses which packages to report.
 * Directories are filtered by scope and the call graph comes from a scope-keyed cache. Skipped
 * files are then reported, and a package pattern or the full package list decides the output.
 */
package no.f12.codenavigator.navigation.dsm

import java.io.File
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.relations.callgraph.CallGraphCache
import no.f12.codenavigator.navigation.types.SourceSet

object PackageDepsOrchestrator {

    /**
     * Build package-level dependency reports.
     *
     * @param taggedDirs class directories tagged with their source set
     * @param cacheDir directory for call graph cache
     * @param reportFile file to receive skipped-file report
     */
    fun run(
        config: PackageDepsConfig,
        taggedDirs: List<Pair<File, SourceSet>>,
        cacheDir: File,
        reportFile: File,
    ): PackageDepsOutput {
        // Only directories whose source set the scope accepts are passed on, so the graph reflects
        // this scope alone.
        val filteredDirs = taggedDirs.filter { (_, sourceSet) ->
            config.scope.matchesSourceSet(sourceSet)
        }
        // The cache file depends on scope, so graphs built for different scopes are kept apart.
        val cacheFile = CallGraphCache.cacheFileFor(cacheDir, config.scope)
        val result = CallGraphCache.getOrBuildTagged(cacheFile, filteredDirs)

        val skippedFileWarning = SkippedFileReporter.report(result.skippedFiles, reportFile)

        val graph = result.data
        val classFilter = if (config.projectOnly) graph.projectClassFilter() else null
        val deps = PackageDependencyBuilder.build(graph, classFilter)

        // If a package pattern was given, resolve it to concrete packages
        val pattern = config.packagePattern
        if (pattern != null) {
            val matchingPackages = deps.findPackages(pattern)
            // An unmatched pattern still returns the full dependency data, with an empty package
            // list and a message naming the pattern.
            if (matchingPackages.isEmpty()) {
                return PackageDepsOutput(deps, emptyList(), skippedFileWarning,
                    emptyMessage = "No packages found matching '$pattern'")
            }
            return PackageDepsOutput(deps, matchingPackages, skippedFileWarning)
        }

        val allPackages = deps.allPackages()
        if (allPackages.isEmpty()) {
            // Counts distinct packages among project classes to feed the no-results hints.
            val packageCount = graph.projectClasses().map { it.packageName() }.distinct().size
            return PackageDepsOutput(
                deps, emptyList(), skippedFileWarning,
                emptyMessage = "No inter-package dependencies found.",
                emptyHints = PackageDependencyFormatter.noResultsHints(packageCount),
            )
        }

        return PackageDepsOutput(deps, allPackages, skippedFileWarning)
    }
}
