package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.types.ClassName

/**
 * A test class whose expected subject name could not be resolved, together with the call subject
 * observed for it. Counted as a finding, but not as a violation.
 */
data class UnknownSubject(
    val testClass: ClassName,
    val expectedSubjectName: String,
    val callSubject: CallSubject,
)
