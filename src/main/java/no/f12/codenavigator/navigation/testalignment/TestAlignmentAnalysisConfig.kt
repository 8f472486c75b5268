package no.f12.codenavigator.navigation.testalignment

/** @property exclude Regex matched against the fully-qualified test class name. A match drops the
 *  test from analysis; the count is reported in [TestAlignmentResult.excludedTests].
 * @property testSuffixes Suffixes that identify a test. */
data class TestAlignmentAnalysisConfig(
    val exclude: Regex? = null,
    val testSuffixes: List<String> = listOf("Tests", "Test", "IT", "Spec"),
)
