/*
 * Suggests classes that belong in another package. PackageHealthExtractor reads the class files
 * into dependencies, supertype links and extension receivers among top-level project classes;
 * MoveSuggester turns them into class-to-class edges and, per class, picks a package it has more
 * edges to than to its own; MoveSuggestOrchestrator attaches the tests named after each suggested
 * class. StructureGrouper bundles suggestions that share a target package, and the config and
 * output types carry parsed parameters, results and a skipped-file warning.
 */
package no.f12.codenavigator.navigation.dsm

import java.io.File
import no.f12.codenavigator.config.OutputFormat
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.bytecode.scanProjectClasses
import no.f12.codenavigator.navigation.testalignment.TestAlignmentAnalysisConfig
import no.f12.codenavigator.navigation.testalignment.TestAlignmentBuilder
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.PackageName
import no.f12.codenavigator.navigation.types.Scope
import no.f12.codenavigator.registry.ParamDef
import no.f12.codenavigator.registry.TaskRegistry

data class MoveSuggestConfig(
    val packageFilter: String?,
    val top: Int,
    val maxFanIn: Int?,
    val scope: Scope,
    val format: OutputFormat,
) {
    companion object {
        fun parse(properties: Map<String, String?>) = MoveSuggestConfig(
            packageFilter = TaskRegistry.PACKAGE_FILTER.parseFrom(properties),
            top = TaskRegistry.TOP.parseFrom(properties),
            maxFanIn = TaskRegistry.MAX_FAN_IN.parseFrom(properties),
            scope = TaskRegistry.SCOPE.parseFrom(properties),
            format = ParamDef.parseFormat(properties),
        )
    }
}

data class PackageHealthExtraction(
    val dependencies: List<PackageDependency>,
    val projectClasses: Set<ClassName>,
    val structuralSupertypes: List<StructuralSupertypeInfo>,
    /** Per Kotlin file facade, the types its extension functions extend. */
    val receiverTypes: Map<ClassName, Set<ClassName>>,
    val skippedFileWarning: String?,
)

object PackageHealthExtractor {
    /** Project classes (top-level, under [packageFilter] when given) and the dependencies between them. */
    fun extract(classDirectories: List<File>, packageFilter: String?, reportFile: File): PackageHealthExtraction {
        // Models need every file parsed, while the project class set comes from file paths alone.
        val scan = readClassFiles(classDirectories)
        // Nested classes fold into their top-level class, and the filter is a plain string prefix,
        // so a.b also admits a.bc.
        val projectClasses = scanProjectClasses(classDirectories).map { it.topLevelClass() }
            .filter { packageFilter == null || it.value.startsWith(packageFilter) }.toSet()
        // A nested class's model stays in when its top-level class passed the filter.
        val models = scan.data.filter { it.name.topLevelClass() in projectClasses }
        return PackageHealthExtraction(
            dependencies = classDependencies(models).filter { it.targetClass in projectClasses },
            projectClasses = projectClasses,
            structuralSupertypes = models.flatMap { model ->
                (listOfNotNull(model.superName) + model.interfaces).filter { it in projectClasses }
                    .map { StructuralSupertypeInfo(model.name.topLevelClass(), it) }
            },
            receiverTypes = models.associate { it.name to it.receiverTypes().filter { type -> type in projectClasses }.toSet() }
                .filterValues { it.isNotEmpty() },
            skippedFileWarning = SkippedFileReporter.report(scan.skippedFiles, reportFile),
        )
    }
}

/** [className] has [targetEdges] edges to [targetPackage], more than its [ownEdges] to its own package; [tests] are named after it. */
data class MoveSuggestion(
    val className: ClassName,
    val targetPackage: PackageName,
    val targetEdges: Int,
    val ownEdges: Int,
    val tests: List<ClassName> = emptyList(),
)

data class MoveSuggestResult(val suggestions: List<MoveSuggestion>)

object MoveSuggester {
    /**
     * A class is misplaced when it has more edges to another package than to its own; it is moved to the
     * package it has most edges to. Dependencies, structural supertypes and extension receivers are all edges.
     * Types whose fan-in is above [maxFanIn] are ubiquitous: they are left out as ends of edges.
     */
    fun suggest(
        dependencies: List<PackageDependency>,
        structuralSupertypes: List<StructuralSupertypeInfo>,
        top: Int,
        maxFanIn: Int?,
        receiverTypes: Map<ClassName, Set<ClassName>>,
        projectClasses: Set<ClassName>,
    ): MoveSuggestResult {
        // Dependencies, supertype links and extension receivers merge into one edge list of
        // project classes; self-edges are dropped, and distinct() lets a pair found as both
        // dependency and supertype count once.
        val edges = (dependencies.map { it.sourceClass to it.targetClass } +
            structuralSupertypes.map { it.sourceClass to it.supertypeClass } +
            receiverTypes.flatMap { (facade, types) -> types.map { facade to it } })
            .filter { (source, target) -> source != target && source in projectClasses && target in projectClasses }
            .distinct()
        // Edges are distinct here, so fan-in counts how many distinct classes point at a target.
        val fanIn = edges.groupingBy { it.second }.eachCount()
        // With no maxFanIn nothing is ubiquitous; with maxFanIn 3, a class that four others point
        // to drops out at both ends of every edge.
        val ubiquitous = fanIn.filterValues { maxFanIn != null && it > maxFanIn }.keys
        // Each class's targets become their packages, and results are ranked by the margin of
        // targetEdges over ownEdges, then by class name, before top cuts them.
        val suggestions = edges
            .filter { (source, target) -> source !in ubiquitous && target !in ubiquitous }
            .groupBy({ it.first }, { it.second.packageName() })
            .mapNotNull { (className, targets) ->
                val counts = targets.groupingBy { it }.eachCount()
                // Zero when the class has no edge into its own package.
                val own = counts[className.packageName()] ?: 0
                // The other package with most edges wins, ties going to the smaller package name,
                // and only if it strictly beats own: class a.X with three edges into b, three into
                // c and two into a gets b with 3 against 2; with three into a it gets nothing.
                counts.filterKeys { it != className.packageName() }.entries
                    .sortedWith(compareByDescending<Map.Entry<PackageName, Int>> { it.value }.thenBy { it.key })
                    .firstOrNull { it.value > own }
                    ?.let { MoveSuggestion(className, it.key, it.value, own) }
            }
            .sortedWith(compareByDescending<MoveSuggestion> { it.targetEdges - it.ownEdges }.thenBy { it.className })
            .take(top)
        return MoveSuggestResult(suggestions)
    }
}

data class MoveSuggestOutput(val result: MoveSuggestResult?, val skippedFileWarning: String?)

object MoveSuggestOrchestrator {
    /** Each suggestion lists the tests named after its class, found in [testClassDirectories], that would move along. */
    fun fromExtraction(extraction: PackageHealthExtraction, config: MoveSuggestConfig, testClassDirectories: List<File>): MoveSuggestOutput {
        // Only top-level test classes are candidates.
        val tests = scanProjectClasses(testClassDirectories).filter { it == it.topLevelClass() }
        // A test maps to a subject by the default test suffixes of TestAlignmentAnalysisConfig.
        val testSuffixes = TestAlignmentAnalysisConfig().testSuffixes
        val result = MoveSuggester.suggest(
            extraction.dependencies, extraction.structuralSupertypes, config.top, config.maxFanIn,
            extraction.receiverTypes, extraction.projectClasses,
        )
        // Matching compares simple names only, so a test follows every suggested class of that
        // simple name in any package.
        return MoveSuggestOutput(
            result.copy(suggestions = result.suggestions.map { suggestion ->
                suggestion.copy(tests = tests.filter { TestAlignmentBuilder.expectedSubjectName(it.simpleName(), testSuffixes) == suggestion.className.simpleName() })
            }),
            extraction.skippedFileWarning,
        )
    }

    fun run(params: Map<String, String?>, classDirectories: List<File>, reportFile: File): MoveSuggestOutput {
        val config = MoveSuggestConfig.parse(params)
        // No test directories are passed, so suggestions from this path list no tests.
        return fromExtraction(PackageHealthExtractor.extract(classDirectories, config.packageFilter, reportFile), config, emptyList())
    }
}

/**
 * minGroupSize is how many moves a target package needs to form a group.
 */
data class SuggestStructureConfig(
    val packageFilter: String? = null,
    val top: Int = 20,
    val maxFanIn: Int? = null,
    val minGroupSize: Int = 2,
)

/** Moves to one [targetPackage], together. */
data class StructureGroup(val targetPackage: PackageName, val moves: List<MoveSuggestion>)

data class StructureGrouping(val groups: List<StructureGroup>, val totalClasses: Int)

data class SuggestStructureOutput(val result: StructureGrouping?, val emptyHints: List<String>, val skippedFileWarning: String?)

/**
 * Groups keep suggestions in input order, and equal-sized groups sort by package name; with
 * minGroupSize 2, a package that only one class would move to gets no group.
 */
object StructureGrouper {
    /** Puts moves to one target package together, keeping groups of at least [minGroupSize], largest first. */
    fun group(result: MoveSuggestResult, totalClasses: Int, minGroupSize: Int) = StructureGrouping(
        result.suggestions.groupBy { it.targetPackage }
            .filterValues { it.size >= minGroupSize }
            .map { (target, moves) -> StructureGroup(target, moves) }
            .sortedWith(compareByDescending<StructureGroup> { it.moves.size }.thenBy { it.targetPackage }),
        totalClasses,
    )
}
