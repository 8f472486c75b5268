/*
 * Holds the mismatch and duplicate findings plus test counts; unknown subjects count toward
 * findingCount and isEmpty but not toward violationCount.
 */
package no.f12.codenavigator.navigation.testalignment

data class TestAlignmentResult(
    val packageMismatches: List<PackageMismatch>,
    val nameMismatches: List<NameMismatch>,
    val duplicateNames: List<DuplicateTestName>,
    val unknownSubjects: List<UnknownSubject> = emptyList(),
    val analysedTests: Int,
    val excludedTests: Int,
) {
    /**
     * Recomputed on each read from the three violation lists.
     */
    val violationCount: Int get() = packageMismatches.size + nameMismatches.size + duplicateNames.size

    val findingCount: Int get() = violationCount + unknownSubjects.size

    val isEmpty: Boolean get() = findingCount == 0
}
