/*
 * Analysis result, or null when noTestClasses is set, plus skipped-file warning.
 */
package no.f12.codenavigator.navigation.testalignment

internal data class TestAlignmentOutput(
    val result: TestAlignmentResult?,
    val skippedFileWarning: String?,
    val noTestClasses: Boolean = false,
)
