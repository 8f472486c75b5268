package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.types.ClassName

/**
 * Two or more test classes sharing a simple name.
 */
data class DuplicateTestName(
    val simpleName: String,
    val testClasses: List<ClassName>,
)
