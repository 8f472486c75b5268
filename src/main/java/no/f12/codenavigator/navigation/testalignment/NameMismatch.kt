package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.types.ClassName

/**
 * A test class whose name strongly suggests one subject but whose bytecode calls predominantly on another.
 *
 * Example: `GoogleVerifierTest` whose calls are dominated by `OidcVerifier` methods.
 */
data class NameMismatch(
    val testClass: ClassName,
    val nameSubject: ClassName,
    val callSubject: CallSubject,
)
