/*
 * Gradle task that runs the test alignment check and prints its report. The map from
 * buildOptionsMap goes through TaskRegistry.TEST_ALIGNMENT.enhanceProperties and
 * TestAlignmentTaskConfig.parse to make the config. TestAlignmentOrchestrator then runs with that
 * config, the tagged class directories and a cache folder under the build directory. The task logs
 * any skipped-file warning first, then either a hint to compile the tests or the formatted report,
 * and last the optional build failure.
 */
package no.f12.codenavigator.gradle

import java.io.File
import no.f12.codenavigator.config.OutputFormat
import no.f12.codenavigator.formatting.OutputWrapper
import no.f12.codenavigator.navigation.testalignment.TestAlignmentFormatter
import no.f12.codenavigator.navigation.testalignment.TestAlignmentGuidance
import no.f12.codenavigator.navigation.testalignment.TestAlignmentOrchestrator
import no.f12.codenavigator.navigation.testalignment.TestAlignmentTaskConfig
import no.f12.codenavigator.registry.TaskRegistry
import org.gradle.api.GradleException
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Produces console output only")
abstract class TestAlignmentTask : CodeNavigatorTask() {

    @Option(option = "exclude", description = "Exclude test classes matching this regex")
    @get:Internal
    var exclude: String? = null

    @Option(option = "fail-on-violation", description = "Fail the build when findings exceed the configured threshold (--no-fail-on-violation switches it back off)")
    @get:Internal
    var failOnViolation: Boolean? = null

    @Option(option = "max-violations", description = "Max allowed findings before failing the build (used with --fail-on-violation)")
    @get:Internal
    var maxViolations: String? = null

    /**
     * Options that are still null are left out of the map rather than stored as empty values.
     */
    override fun taskOptionsMap(): Map<String, String> = buildMap {
        exclude?.let { put("exclude", it) }
        // The Boolean is nullable, so an explicit false is kept apart from an unset option.
        failOnViolation?.let { put("fail-on-violation", it.toString()) }
        maxViolations?.let { put("max-violations", it) }
    }

    @TaskAction
    fun showTestAlignment() {
        val config = TestAlignmentTaskConfig.parse(TaskRegistry.TEST_ALIGNMENT.enhanceProperties(buildOptionsMap()))
        val cacheDir = File(project.layout.buildDirectory.asFile.get(), "cnav")
        val output = TestAlignmentOrchestrator.run(
            config,
            taggedClassDirectories(project),
            cacheDir,
            File(cacheDir, "skipped-files.txt")
        )
        output.skippedFileWarning?.let { logger.warn(it) }
        // Returning here also skips the violation check, so a project with no test classes never
        // fails the build.
        if (output.noTestClasses) {
            logger.quiet(OutputWrapper.wrapWithGuidance("No compiled test classes found — run the test compilation first.", config.format, TestAlignmentGuidance.GUIDANCE))
            return
        }

        // A null result ends the task silently, with no report and no failure.
        val result = output.result ?: return
        // Any format other than JSON or LLM falls back to plain text.
        val report = when (config.format) {
            OutputFormat.JSON -> TestAlignmentFormatter.formatJson(result)
            OutputFormat.LLM -> TestAlignmentFormatter.formatLlm(result)
            else -> TestAlignmentFormatter.formatText(result)
        }
        logger.quiet(OutputWrapper.wrapWithGuidance(report, config.format, TestAlignmentGuidance.GUIDANCE))

        // The comparison is strict: with a maximum of 3, a count of 3 passes and 4 fails.
        if (config.failOnViolation && result.violationCount > config.maxViolations) {
            throw GradleException(
                "Test alignment check failed: ${result.violationCount} violation(s) exceed the allowed maximum of ${config.maxViolations}. " +
                    "See output above for details."
            )
        }
    }
}
