/*
 * Runs a fixed series of code analyses over compiled class directories and gathers their results
 * into one ReportData for report generation. The main call graph is built first, through a cache,
 * because the package list, type ranking and dead-code search all read it. The DSM dependency
 * matrix feeds cycle detection, and the cycle count feeds the metrics. Hotspots come from the
 * supplied commits, and rings, move suggestions and cohesion each scan the class directories
 * themselves. Later steps consume earlier results, so the order of the steps matters.
 */
package no.f12.codenavigator.navigation.report

import java.io.File

import no.f12.codenavigator.analysis.GitCommit
import no.f12.codenavigator.analysis.HotspotBuilder
import no.f12.codenavigator.navigation.bytecode.RootPackageDetector
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.bytecode.scanProjectClasses
import no.f12.codenavigator.navigation.classinfo.ClassScanner
import no.f12.codenavigator.navigation.deadcode.DeadCodeOrchestrator
import no.f12.codenavigator.navigation.dsm.CohesionOrchestrator
import no.f12.codenavigator.navigation.dsm.CycleDetector
import no.f12.codenavigator.navigation.dsm.DsmDependencyExtractor
import no.f12.codenavigator.navigation.dsm.DsmMatrixBuilder
import no.f12.codenavigator.navigation.dsm.MoveSuggestOrchestrator
import no.f12.codenavigator.navigation.dsm.PackageDependencyBuilder
import no.f12.codenavigator.navigation.dsm.RingsConfig
import no.f12.codenavigator.navigation.dsm.RingsOrchestrator
import no.f12.codenavigator.navigation.metrics.MetricsBuilder
import no.f12.codenavigator.navigation.rank.TypeRanker
import no.f12.codenavigator.navigation.relations.callgraph.CallGraphCache

/**
 * Orchestrates the execution of the analyses during report generation.
 * Runs each analysis in sequence and collects results into a [ReportData].
 */
object ReportOrchestrator {

    /**
     * Options come from config. commits are used only for hotspots. projectDir is optional and is
     * only used to look for a rings configuration.
     */
    fun run(
        config: ReportConfig,
        classDirectories: List<File>,
        testClassDirectories: List<File>,
        commits: List<GitCommit>,
        cacheDir: File,
        reportFile: File,
        projectDir: File? = null,
    ): ReportData {
        // Call graph (required for most analyses)
        val cacheFile = CallGraphCache.cacheFileFor(cacheDir, config.scope)
        // The cache file name depends on config.scope, so each scope keeps its own cached graph.
        // The result holds both the graph and the files that could not be read.
        val graphResult = CallGraphCache.getOrBuild(cacheFile, classDirectories)
        // The warning text is kept and passed to ReportData, so unreadable class files are
        // reported rather than silently dropped.
        val skippedFileWarning = SkippedFileReporter.report(graphResult.skippedFiles, reportFile)
        val graph = graphResult.data

        // Class scanner (for fields, methods, modifiers)
        val classInfo = ClassScanner.scan(classDirectories)

        // Packages (needed by other analyses)
        val packages = PackageDependencyBuilder.build(graph).allPackages()

        // Types (for metrics)
        val allTypes = TypeRanker.rank(graph, excludeInterfaces = true, excludeExceptions = true)

        // Dead code, using the test call graph when test classes are present
        val testGraph = if (testClassDirectories.isNotEmpty()) {
            // The test graph uses a fixed cache file name that does not depend on scope, so it
            // never shares a cache file with the main graph.
            CallGraphCache.getOrBuild(File(cacheDir, "test-call-graph.cache"), testClassDirectories).data
        } else {
            // With no test class directories, the dead-code search gets no test graph.
            null
        }
        // Each annotation list is turned into a set before being passed in, so duplicate entries
        // in the config collapse.
        val deadCode = DeadCodeOrchestrator.findDeadCode(
            DeadCodeOrchestrator.DeadCodeInput(
                graph = graph,
                classDirectories = classDirectories,
                testGraph = testGraph,
                excludeAnnotated = config.deadCode.excludeAnnotated.toSet(),
                modifierAnnotated = config.deadCode.modifierAnnotated.toSet(),
                supertypeEntryPoints = config.deadCode.supertypeEntryPoints,
                receiverTypeEntryPoints = config.deadCode.receiverTypeEntryPoints,
                scope = config.deadCode.scope,
                cacheDir = cacheDir,
            ),
        )

        // DSM matrix + cycles
        val projectClasses = scanProjectClasses(classDirectories)
        // Self-dependencies and test constants are excluded here, so a package can never appear to
        // depend on itself.
        val dependencies = DsmDependencyExtractor.extract(
            classDirectories = classDirectories,
            analyzedClassNames = projectClasses,
            packageFilter = config.packageFilter,
            includeTestConstants = false,
            excludeSelfDependencies = true,
        ).data
        // The root prefix is detected from the project's own class names. It is also stored in
        // ReportData next to the cycles.
        val rootPrefix = RootPackageDetector.detectFromClassNames(projectClasses.toList())
        val matrix = DsmMatrixBuilder.build(dependencies, rootPrefix, 2)
        // The adjacency map is derived from the finished matrix, so cycles are found between the
        // matrix's grouped entries, not between individual classes.
        val adjacencyMap = CycleDetector.adjacencyMapFrom(matrix)
        val cycles = CycleDetector.findCycles(adjacencyMap)

        // Hotspots
        val hotspots = HotspotBuilder.build(commits, minCommits = 1, top = config.top)

        // Metrics only receive the number of cycles. The detailed cycle information is computed
        // separately below.
        val metrics = MetricsBuilder.build(
            classes = classInfo.data,
            packages = packages,
            allTypes = allTypes,
            cycleCount = cycles.size,
            deadCode = deadCode,
            hotspots = hotspots,
        )

        // Enriching with the matrix attaches details from the same matrix the cycles were detected
        // in.
        val cycleDetails = CycleDetector.enrich(cycles, matrix)

        // Rings analysis; falls back to the default config when none is found in the project directory
        val ringsConfig = projectDir?.let { RingsConfig.loadFromDirectory(it) } ?: RingsConfig()
        // No global excludes, contracts or method instruction counts are passed, so the rings
        // analysis runs with only the loaded or default configuration.
        val rings = RingsOrchestrator.analyse(
            classDirectories = classDirectories,
            analyzedClassNames = projectClasses,
            globalExcludes = emptyList(),
            scope = config.scope,
            contracts = emptyList(),
            config = ringsConfig,
            reportFile = reportFile,
            methodInstrCounts = emptyMap(),
        )

        // Move suggestions; only kept when there is at least one suggestion.
        val moveSuggestOutput = MoveSuggestOrchestrator.run(
            params = config.moveSuggest,
            classDirectories = classDirectories,
            reportFile = reportFile,
        )
        // An empty suggestion list becomes null, so the report receives null both when no result
        // was produced and when there is nothing to suggest.
        val moveSuggest = moveSuggestOutput.result
            ?.takeIf { it.suggestions.isNotEmpty() }

        // Cohesion (LCOM4)
        val cohesion = CohesionOrchestrator.run(
            params = config.cohesion,
            classDirectories = classDirectories,
            reportFile = reportFile,
        ).result

        // deadCodeTestScopeGuard is always null on this path.
        return ReportData(
            metrics = metrics,
            cycles = cycleDetails,
            rootPrefix = rootPrefix,
            rings = rings,
            moveSuggest = moveSuggest,
            cohesion = cohesion,
            deadCode = deadCode,
            metricsTopN = config.top,
            scope = config.scope,
            skippedFileWarning = skippedFileWarning,
            deadCodeTestScopeGuard = null,
        )
    }
}
