/*
 * Turns a TestAlignmentResult into one of three outputs: a sectioned report for people, a compact
 * form with one line per finding, or a JSON object. The text and compact forms share the same
 * early exit when the result is empty and the same header line. Both list findings in a fixed
 * order: package mismatches, name mismatches, duplicate names, then the advisory unknown subjects.
 * An empty list produces no section or lines. The JSON form always writes every count and every
 * array, with unknownSubjects placed before duplicateNames.
 */
package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.formatting.JsonRaw
import no.f12.codenavigator.formatting.jsonArray
import no.f12.codenavigator.formatting.jsonObject

object TestAlignmentFormatter {

    /**
     * The whole message for an empty result, followed by the number of test classes checked. No
     * header is printed in that case, so the excluded count does not appear.
     */
    const val NO_FINDINGS = "Every test sits with, and is named after, the class it tests."

    /**
     * Each section starts with a blank line and a heading that carries its size. Entries use
     * simple class names to keep rows short, and the package change or the called class gives the
     * context. trimEnd removes the newline left by the last appendLine.
     */
    fun formatText(result: TestAlignmentResult): String {
        // For example, an empty result with 42 analysed tests gives "Every test sits with, and is
        // named after, the class it tests. (42 test class(es) checked)".
        if (result.isEmpty) return "$NO_FINDINGS (${result.analysedTests} test class(es) checked)"

        return buildString {
            appendLine(header(result))

            if (result.packageMismatches.isNotEmpty()) {
                appendLine()
                appendLine("Wrong package (${result.packageMismatches.size}) — name and call graph agree on the subject; fix with cnavMoveClass:")
                for (mismatch in result.packageMismatches) {
                    appendLine(
                        "  ${mismatch.testClass.simpleName()}" +
                            "  ${mismatch.testPackage} -> ${mismatch.subjectPackage}" +
                            "  (subject ${mismatch.subject.simpleName()}, ${mismatch.distinctMethods} distinct method(s) called)"
                    )
                }
            }

            if (result.nameMismatches.isNotEmpty()) {
                appendLine()
                appendLine(
                    "Wrong name (${result.nameMismatches.size}) — named after a class in another package " +
                        "but driving something else; fix with cnavRenameClass, or move it to where its name points:"
                )
                for (mismatch in result.nameMismatches) {
                    appendLine(
                        "  ${mismatch.testClass.simpleName()}" +
                            "  names ${mismatch.nameSubject} but mostly calls " +
                            "${mismatch.callSubject.className} (${mismatch.callSubject.distinctMethods} distinct method(s))"
                    )
                }
            }

            if (result.duplicateNames.isNotEmpty()) {
                appendLine()
                appendLine("Duplicate test class names (${result.duplicateNames.size}) — test reports cannot tell these apart:")
                for (duplicate in result.duplicateNames) {
                    // The classes in a duplicate group share one simple name, so only their
                    // packages are listed, for example "a.b, c.d".
                    val locations = duplicate.testClasses.joinToString(", ") { it.packageName().toString() }
                    appendLine("  ${duplicate.simpleName}  $locations")
                }
            }

            if (result.unknownSubjects.isNotEmpty()) {
                appendLine()
                // These entries are shown but kept out of violationCount. The header reports them
                // separately as "+ n advisory".
                appendLine("Named after nothing that exists (${result.unknownSubjects.size}) — advisory, not counted as violations:")
                appendLine("  A behaviour-named test is a legitimate convention; a misnamed one looks the same from here.")
                for (unknown in result.unknownSubjects) {
                    appendLine(
                        "  ${unknown.testClass.simpleName()}" +
                            "  no production class named ${unknown.expectedSubjectName}; it mostly calls " +
                            "${unknown.callSubject.className} (${unknown.callSubject.distinctMethods} distinct method(s))"
                    )
                }
            }
        }.trimEnd()
    }

    /**
     * Has no headings and no blank lines. Each finding is one line that starts with a kind keyword
     * (package, name, duplicate, advisory-unknown-subject). It uses the full testClass value
     * rather than simpleName, so each line can be read on its own.
     */
    fun formatLlm(result: TestAlignmentResult): String {
        if (result.isEmpty) return "$NO_FINDINGS (${result.analysedTests} test class(es) checked)"

        return buildString {
            appendLine(header(result))
            for (mismatch in result.packageMismatches) {
                appendLine("package ${mismatch.testClass} ${mismatch.testPackage} -> ${mismatch.subjectPackage} subject=${mismatch.subject} methods=${mismatch.distinctMethods}")
            }
            for (mismatch in result.nameMismatches) {
                appendLine("name ${mismatch.testClass} names=${mismatch.nameSubject} calls=${mismatch.callSubject.className} methods=${mismatch.callSubject.distinctMethods}")
            }
            for (duplicate in result.duplicateNames) {
                // The class list is joined with a bare comma. Each line therefore splits on spaces
                // into exactly three fields: the keyword, the shared name and the list.
                appendLine("duplicate ${duplicate.simpleName} ${duplicate.testClasses.joinToString(",") { it.toString() }}")
            }
            for (unknown in result.unknownSubjects) {
                appendLine("advisory-unknown-subject ${unknown.testClass} expected=${unknown.expectedSubjectName} calls=${unknown.callSubject.className} methods=${unknown.callSubject.distinctMethods}")
            }
        }.trimEnd()
    }

    /**
     * Does not check isEmpty, so an empty result still gives all four counts and four empty
     * arrays. Nested arrays go through JsonRaw. Unknown subjects carry "advisory": true so a
     * consumer can tell them from the counted violations.
     */
    fun formatJson(result: TestAlignmentResult): String = jsonObject(
        "analysedTests" to result.analysedTests,
        "excludedTests" to result.excludedTests,
        "violationCount" to result.violationCount,
        "findingCount" to result.findingCount,
        "packageMismatches" to JsonRaw(
            jsonArray(result.packageMismatches) { mismatch ->
                jsonObject(
                    "testClass" to mismatch.testClass,
                    "subject" to mismatch.subject,
                    "testPackage" to mismatch.testPackage,
                    "subjectPackage" to mismatch.subjectPackage,
                    "distinctMethods" to mismatch.distinctMethods,
                )
            }
        ),
        "nameMismatches" to JsonRaw(
            jsonArray(result.nameMismatches) { mismatch ->
                jsonObject(
                    "testClass" to mismatch.testClass,
                    "nameSubject" to mismatch.nameSubject,
                    "callSubject" to mismatch.callSubject.className,
                    "distinctMethods" to mismatch.callSubject.distinctMethods,
                )
            }
        ),
        "unknownSubjects" to JsonRaw(
            jsonArray(result.unknownSubjects) { unknown ->
                jsonObject(
                    "testClass" to unknown.testClass,
                    "expectedSubjectName" to unknown.expectedSubjectName,
                    "callSubject" to unknown.callSubject.className,
                    "distinctMethods" to unknown.callSubject.distinctMethods,
                    "advisory" to true,
                )
            }
        ),
        "duplicateNames" to JsonRaw(
            jsonArray(result.duplicateNames) { duplicate ->
                jsonObject(
                    "simpleName" to duplicate.simpleName,
                    "testClasses" to JsonRaw(jsonArray(duplicate.testClasses) { "\"$it\"" }),
                )
            }
        ),
    )

    /**
     * The excluded part and the advisory part appear only when they are non-zero. For example, 3
     * violations, 2 unknown subjects, 40 analysed and 5 excluded give "test-alignment: 3
     * violation(s) + 2 advisory in 40 test class(es), 5 excluded". With nothing excluded and no
     * unknown subjects, the same numbers give "test-alignment: 3 violation(s) in 40 test
     * class(es)".
     */
    private fun header(result: TestAlignmentResult): String {
        val excluded = if (result.excludedTests > 0) ", ${result.excludedTests} excluded" else ""
        val advisory = if (result.unknownSubjects.isNotEmpty()) " + ${result.unknownSubjects.size} advisory" else ""
        return "test-alignment: ${result.violationCount} violation(s)$advisory in ${result.analysedTests} test class(es)$excluded"
    }
}
