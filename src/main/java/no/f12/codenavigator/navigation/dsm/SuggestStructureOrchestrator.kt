/*
 * Suggests classes to move between packages and groups those moves. Extraction yields dependencies
 * and type data, MoveSuggester produces candidates, and StructureGrouper bundles them. Each stage
 * that comes up empty returns a null result with a hint, and the skipped-file warning is passed
 * through in every case.
 */
package no.f12.codenavigator.navigation.dsm

import java.io.File

object SuggestStructureOrchestrator {

    /**
     * Build structure suggestions from class directories.
     *
     * @param classDirectories directories containing compiled .class files
     * @param reportFile file to receive skipped-file report
     */
    fun run(
        config: SuggestStructureConfig,
        classDirectories: List<File>,
        reportFile: File,
    ): SuggestStructureOutput {
        // Extraction applies the package filter and writes skipped files to reportFile, returning
        // the warning carried into every output.
        val extraction = PackageHealthExtractor.extract(classDirectories, config.packageFilter, reportFile)

        val structureResult = MoveSuggester.suggest(
            extraction.dependencies,
            extraction.structuralSupertypes,
            config.top,
            config.maxFanIn,
            extraction.receiverTypes,
            extraction.projectClasses,
        )

        if (structureResult.suggestions.isEmpty()) {
            return SuggestStructureOutput(
                result = null,
                emptyHints = listOf("No misplaced classes found — all classes have more edges to their own package than to any other."),
                skippedFileWarning = extraction.skippedFileWarning,
            )
        }

        // Counts distinct source classes across all dependencies; for example, edges A→B, A→C and
        // B→C give two classes, A and B.
        val totalClasses = extraction.dependencies.map { it.sourceClass }.distinct().size
        val grouped = StructureGrouper.group(
            structureResult,
            totalClasses,
            config.minGroupSize,
        )

        // Suggestions may exist yet form no group of at least minGroupSize, so this case gets its
        // own hint about lowering that size.
        if (grouped.groups.isEmpty()) {
            return SuggestStructureOutput(
                result = null,
                emptyHints = listOf("Misplaced classes found but none form groups of ${config.minGroupSize}+ targeting the same package. Try lowering min-group-size."),
                skippedFileWarning = extraction.skippedFileWarning,
            )
        }

        return SuggestStructureOutput(
            result = grouped,
            emptyHints = emptyList(),
            skippedFileWarning = extraction.skippedFileWarning,
        )
    }
}
