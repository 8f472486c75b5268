package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.PackageName

/**
 * A test class whose package does not align with the main-source class it predominantly calls.
 */
data class PackageMismatch(
    val testClass: ClassName,
    val subject: ClassName,
    val testPackage: PackageName,
    val subjectPackage: PackageName,
    val distinctMethods: Int,
)
