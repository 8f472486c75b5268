package no.f12.codenavigator.formatting

import no.f12.codenavigator.config.OutputFormat

/**
 * Free text for three labelled sections, which OutputWrapper places in this order before the
 * result, with blank lines between them.
 */
data class TaskGuidance(
    val whyItMatters: String,
    val scopingAdvice: String,
    val interpretationGuide: String,
)

object OutputWrapper {
    /** Only the LLM format carries the guidance, ahead of the report; text and JSON stay as they are. */
    fun wrapWithGuidance(text: String, format: OutputFormat, guidance: TaskGuidance): String =
        if (format != OutputFormat.LLM) text
        else listOf(
            "WHY IT MATTERS:\n${guidance.whyItMatters}",
            "SCOPING:\n${guidance.scopingAdvice}",
            "INTERPRETATION:\n${guidance.interpretationGuide}",
            "RESULT:\n$text",
        ).joinToString("\n\n")
}
