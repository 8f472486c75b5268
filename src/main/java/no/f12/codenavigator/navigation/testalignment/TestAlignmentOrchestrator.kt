/*
 * Runs the test-alignment check: loads or builds the tagged call graph from a cache file under
 * cacheDir, writes skipped-file warnings to reportFile, then analyzes the graph with the config's
 * exclusion pattern.
 */
package no.f12.codenavigator.navigation.testalignment

import java.io.File
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.relations.callgraph.CallGraphCache
import no.f12.codenavigator.navigation.types.SourceSet

internal object TestAlignmentOrchestrator {

    fun run(
        config: TestAlignmentTaskConfig,
        taggedDirs: List<Pair<File, SourceSet>>,
        cacheDir: File,
        reportFile: File,
    ): TestAlignmentOutput {
        // Needs at least one TEST-tagged directory that exists on disk; without one it returns
        // before any graph is built, with a null result.
        if (taggedDirs.none { it.second == SourceSet.TEST && it.first.exists() }) {
            return TestAlignmentOutput(result = null, skippedFileWarning = null, noTestClasses = true)
        }
        val graphResult = CallGraphCache.getOrBuildTagged(
            File(cacheDir, "call-graph.cache"),
            taggedDirs,
        )
        val warning = SkippedFileReporter.report(graphResult.skippedFiles, reportFile)
        val analysis = TestAlignmentBuilder.analyze(graphResult.data, config.toAnalysisConfig())
        return TestAlignmentOutput(result = analysis, skippedFileWarning = warning)
    }
}
