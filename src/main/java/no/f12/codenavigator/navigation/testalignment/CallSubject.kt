package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.types.ClassName

/**
 * The single type a test predominantly calls. Used for mismatch detection.
 */
data class CallSubject(
    val className: ClassName,
    val distinctMethods: Int,
)
