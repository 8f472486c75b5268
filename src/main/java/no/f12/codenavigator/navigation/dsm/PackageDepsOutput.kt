/*
 * Holds package dependencies, packages to show, any skipped-file warning, and an optional
 * empty-result message with hints.
 */
package no.f12.codenavigator.navigation.dsm

import no.f12.codenavigator.navigation.types.PackageName

data class PackageDepsOutput(
    val deps: PackageDependencies,
    val packages: List<PackageName>,
    val skippedFileWarning: String?,
    val emptyMessage: String? = null,
    val emptyHints: List<String> = emptyList(),
)
