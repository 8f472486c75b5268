/*
 * Gradle task that suggests package moves from compiled classes. Command-line options are
 * collected as strings, resolved through the plugin extension and parsed into a MoveSuggestConfig.
 * Package dependency data is then extracted from the class directories for the chosen scope, and
 * the saved move plan is overlaid on it. The result goes to MoveSuggestOrchestrator, and its
 * formatted report is logged.
 */
package no.f12.codenavigator.gradle

import java.io.File

import no.f12.codenavigator.formatting.DsmOutputFormatter
import no.f12.codenavigator.navigation.dsm.MoveSuggestConfig
import no.f12.codenavigator.navigation.dsm.MoveSuggestOrchestrator
import no.f12.codenavigator.navigation.dsm.PackageHealthExtractor
import no.f12.codenavigator.navigation.dsm.PlanMutator
import no.f12.codenavigator.navigation.types.Scope
import no.f12.codenavigator.registry.TaskRegistry

import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Produces console output only")
abstract class MoveSuggestTask : WorkspaceAnalysisTask() {

    /**
     * Options stay raw strings here; conversion and validation happen in MoveSuggestConfig.parse,
     * not in this task.
     */
    @get:Internal
    @Option(option = "package-filter", description = "Only include packages under this prefix")
    var packageFilter: String? = null

    @get:Internal
    @Option(option = "top", description = "Max results")
    var top: String? = null

    @get:Internal
    @Option(option = "max-fan-in", description = "Exclude ubiquitous types with fan-in above this threshold from move suggestions")
    var maxFanIn: String? = null

    @get:Internal
    @Option(option = "scope", description = "Filter by source set: all (default), prod (production only), test (test only)")
    var scope: String? = null

    /**
     * Only non-null options become entries, so an unset option leaves its key absent rather than
     * mapping it to an empty value.
     */
    override fun analysisOptionsMap(): Map<String, String> = buildMap {
        packageFilter?.let { put("package-filter", it) }
        top?.let { put("top", it) }
        maxFanIn?.let { put("max-fan-in", it) }
        scope?.let { put("scope", it) }
    }

    @TaskAction
    fun showMoveSuggestions() {
        // Options first pass through the registry's property enhancement and then through the
        // extension's resolution, and config is parsed from that final map.
        val propsMap = codeNavigatorExtension(project).resolveProperties(
            TaskRegistry.MOVE_SUGGEST.enhanceProperties(buildOptionsMap())
        )
        val config = MoveSuggestConfig.parse(propsMap)
        val workspace = resolveAnalysisWorkspace()
        val classDirs = workspace.classDirectories(config.scope)

        // The extractor receives this path under the build directory as the report location for
        // skipped files.
        val reportPath = File(project.layout.buildDirectory.asFile.get(), "cnav/skipped-files.txt")
        // Apply the saved move plan to both the dependency graph and the known project classes
        val extraction = PackageHealthExtractor.extract(classDirs, config.packageFilter, reportPath)
            .let { it.copy(
                dependencies = applyPlan(it.dependencies, false),
                projectClasses = PlanMutator.applyToClassSet(it.projectClasses, loadPlanSteps()),
            ) }
        // Test class directories are passed regardless of config.scope, so a prod-only scope still
        // supplies them to the orchestrator.
        val output = MoveSuggestOrchestrator.fromExtraction(
            extraction,
            config,
            workspace.classDirectories(Scope.TEST),
        )

        // The skipped-file warning is logged before the report; quiet level shows the report
        // without extra log flags, and a null result prints nothing.
        output.skippedFileWarning?.let { logger.warn(it) }
        val formatted = DsmOutputFormatter.format(output, config.format)
        formatted?.let { logger.quiet(it) }
    }
}
