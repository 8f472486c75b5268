/*
 * Renders move suggestions in one of three formats: a JSON array of objects, one compact line per
 * class for the LLM format, or a titled, indented text list.
 */
package no.f12.codenavigator.formatting

import no.f12.codenavigator.config.OutputFormat
import no.f12.codenavigator.navigation.dsm.MoveSuggestOutput

object DsmOutputFormatter {
    /** The move suggestions in [format]; null when there is no result to show. */
    fun format(output: MoveSuggestOutput, format: OutputFormat): String? {
        // Only a missing result yields null; an empty list still renders, as [] in JSON or as a
        // fixed line otherwise.
        val suggestions = output.result?.suggestions ?: return null
        return when (format) {
            // Tests are wrapped in JsonRaw so their array is embedded as is rather than quoted as
            // a string.
            OutputFormat.JSON -> jsonArray(suggestions) {
                jsonObject(
                    "className" to it.className, "targetPackage" to it.targetPackage, "targetEdges" to it.targetEdges,
                    "ownEdges" to it.ownEdges, "tests" to JsonRaw(jsonArray(it.tests) { test -> jsonValue(test) }),
                )
            }
            // Each test adds a test= field, e.g. move a.B -> c edges=3 own=1 test=a.BTest.
            OutputFormat.LLM -> suggestions.joinToString("\n") {
                "move ${it.className} -> ${it.targetPackage} edges=${it.targetEdges} own=${it.ownEdges}" +
                    it.tests.joinToString("") { test -> " test=$test" }
            }.ifEmpty { "move-suggest: none" }
            OutputFormat.TEXT -> if (suggestions.isEmpty()) "No misplaced classes found." else buildString {
                appendLine("Move suggestions (${suggestions.size}) — classes with more edges to another package than to their own:")
                for (s in suggestions) {
                    append("  ${s.className} -> ${s.targetPackage}  (${s.targetEdges} edge(s) there, ${s.ownEdges} to its own package)")
                    if (s.tests.isNotEmpty()) append("; move along: ${s.tests.joinToString(", ")}")
                    appendLine()
                }
            }.trimEnd()
        }
    }
}
