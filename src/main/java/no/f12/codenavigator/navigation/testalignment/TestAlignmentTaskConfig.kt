/*
 * Parses task properties into test-alignment settings; only the exclusion pattern is passed on to
 * analysis, while format, failOnViolation and maxViolations stay with the task.
 */
package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.config.OutputFormat
import no.f12.codenavigator.registry.ParamDef
import no.f12.codenavigator.registry.TaskRegistry

internal data class TestAlignmentTaskConfig(
    val exclude: Regex?,
    val format: OutputFormat,
    val failOnViolation: Boolean,
    val maxViolations: Int,
) {
    fun toAnalysisConfig() = TestAlignmentAnalysisConfig(exclude = exclude)

    companion object {
        fun parse(properties: Map<String, String?>): TestAlignmentTaskConfig {
            // A present exclude value is compiled as a Regex, so an invalid pattern throws here;
            // an absent one leaves exclude null.
            return TestAlignmentTaskConfig(
                exclude = TaskRegistry.EXCLUDE.parseFrom(properties)?.toRegex(),
                format = ParamDef.parseFormat(properties),
                failOnViolation = TaskRegistry.FAIL_ON_VIOLATION.parseFrom(properties),
                maxViolations = TaskRegistry.MAX_VIOLATIONS.parseFrom(properties),
            )
        }
    }
}
