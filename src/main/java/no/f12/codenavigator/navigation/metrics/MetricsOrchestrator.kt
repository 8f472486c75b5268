/*
 * Gathers project metrics by running several analyses over compiled class directories and git
 * history, then combining their results in MetricsBuilder. MetricsOrchestrator.run filters the
 * tagged directories by the configured scope and loads or builds a cached call graph from them.
 * That graph feeds the package, type-ranking and dead-code analyses. A separate bytecode
 * dependency pass, adjusted by plan steps, builds a DSM matrix whose cycles are counted. Warnings
 * about skipped files from the call-graph load are returned alongside the metrics in
 * MetricsOutput.
 */
package no.f12.codenavigator.navigation.metrics

import java.io.File

import no.f12.codenavigator.analysis.GitLogRunner
import no.f12.codenavigator.analysis.HotspotBuilder
import no.f12.codenavigator.navigation.bytecode.scanProjectClasses
import no.f12.codenavigator.navigation.bytecode.RootPackageDetector
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.classinfo.ClassScanner
import no.f12.codenavigator.navigation.deadcode.DeadCodeConfig
import no.f12.codenavigator.navigation.deadcode.DeadCodeOrchestrator
import no.f12.codenavigator.navigation.dsm.CycleDetector
import no.f12.codenavigator.navigation.dsm.DsmDependencyExtractor
import no.f12.codenavigator.navigation.dsm.DsmMatrix
import no.f12.codenavigator.navigation.dsm.DsmMatrixBuilder
import no.f12.codenavigator.navigation.dsm.PackageDependencyBuilder
import no.f12.codenavigator.navigation.dsm.PlanMutator
import no.f12.codenavigator.navigation.dsm.PlanStep
import no.f12.codenavigator.navigation.rank.TypeRanker
import no.f12.codenavigator.navigation.relations.callgraph.CallGraphCache
import no.f12.codenavigator.navigation.types.SourceSet

object MetricsOrchestrator {

    fun run(
        config: MetricsConfig,
        deadCodeConfig: DeadCodeConfig,
        taggedDirs: List<Pair<File, SourceSet>>,
        plan: List<PlanStep>,
        cacheDir: File,
        projectDir: File,
    ): MetricsOutput {
        // Only directories whose source set matches config.scope feed the main call graph, the
        // class scan and the DSM; the test graph below reads the unfiltered taggedDirs instead.
        val scopedDirs = taggedDirs.filter { (_, set) -> config.scope.matchesSourceSet(set) }
        val classDirectories = scopedDirs.map { it.first }

        // The cache file is chosen per scope, so different scopes keep separate cached graphs.
        val cached = CallGraphCache.getOrBuildTagged(
            CallGraphCache.cacheFileFor(cacheDir, config.scope),
            scopedDirs,
        )
        // Files the graph build skipped go to SkippedFileReporter with skipped-files.txt under
        // cacheDir, and its return value becomes the warning carried in the output.
        val skippedFileWarning = SkippedFileReporter.report(
            cached.skippedFiles, File(cacheDir, "skipped-files.txt"),
        )
        val graph = cached.data
        val classInfo = ClassScanner.scan(classDirectories)

        val packages = PackageDependencyBuilder.build(graph).allPackages()
        val ranked = TypeRanker.rank(graph, collapseLambdas = true, projectOnly = true)

        // Test directories come from every tagged directory regardless of scope, so dead-code
        // analysis can take test usage into account even when the scope leaves tests out.
        val testDirs = taggedDirs
            .filter { (_, sourceSet) -> sourceSet == SourceSet.TEST }
            .map { (dir, _) -> dir }
        val testGraph = if (testDirs.isNotEmpty()) {
            CallGraphCache.getOrBuild(File(cacheDir, "test-call-graph.cache"), testDirs).data
        } else {
            // With no TEST directories there is no test graph, and dead-code analysis receives
            // null.
            null
        }
        val deadCode = DeadCodeOrchestrator.findDeadCode(
            DeadCodeOrchestrator.DeadCodeInput(
                graph = graph,
                classDirectories = classDirectories,
                testGraph = testGraph,
                excludeAnnotated = deadCodeConfig.excludeAnnotated.toSet(),
                modifierAnnotated = deadCodeConfig.modifierAnnotated.toSet(),
                supertypeEntryPoints = deadCodeConfig.supertypeEntryPoints,
                receiverTypeEntryPoints = deadCodeConfig.receiverTypeEntryPoints,
                scope = deadCodeConfig.scope,
                cacheDir = cacheDir,
            ),
        )

        val projectClasses = scanProjectClasses(classDirectories)
        val deps = DsmDependencyExtractor.extract(
            classDirectories = classDirectories,
            analyzedClassNames = projectClasses,
            packageFilter = config.packageFilter,
            includeExternal = config.includeExternal,
            includeKotlinStdlib = true,
        )
        val detectedPrefix = RootPackageDetector.detectFromClassNames(
            projectClasses.toList(),
        )
        // Plan steps are applied to the extracted dependencies before the matrix is built, so the
        // cycle count reflects the planned structure rather than the compiled one.
        val dependencies = PlanMutator.apply(deps.data, plan)
        val matrix: DsmMatrix = DsmMatrixBuilder.build(
            dependencies = dependencies, stripPrefix = detectedPrefix, stripPrefixSegments = 2,
        )
        val adj = CycleDetector.adjacencyMapFrom(matrix)
        // Only the number of cycles reaches the metrics; the cycles themselves are discarded.
        val cycleCount = CycleDetector.findCycles(adj).size

        val commits = GitLogRunner.run(projectDir, config.after, config.followRenames)
        // With minCommits = 1, anything with a single commit can qualify, and config.top caps how
        // many hotspots are kept.
        val hotspots = HotspotBuilder.build(commits, minCommits = 1, top = config.top)

        val result = MetricsBuilder.build(classInfo.data, packages, ranked, cycleCount, deadCode, hotspots)
        return MetricsOutput(result, skippedFileWarning)
    }
}
