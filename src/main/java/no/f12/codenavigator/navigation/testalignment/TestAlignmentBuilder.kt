/*
 * Checks each test class against the production class it seems to exercise, comparing the subject
 * implied by the test's name with the subject implied by its calls. analyze builds
 * caller-to-callee sets from the call graph and infers a call subject for each test with
 * inferCallSubject. It derives a name subject with expectedSubjectName and sorts the results into
 * package mismatches, name mismatches and unknown subjects. Duplicate simple names among analysed
 * tests are reported separately, and every output list is sorted.
 */
package no.f12.codenavigator.navigation.testalignment

import no.f12.codenavigator.navigation.relations.callgraph.CallGraph
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.PackageName
import no.f12.codenavigator.navigation.types.SourceSet

object TestAlignmentBuilder {

    /**
     * A class whose simple name starts with "Fake" or ends with one of these suffixes is never
     * chosen as a call subject.
     */
    private val FIXTURE_SUFFIXES = listOf("Fake", "Mother", "Builder", "Fixture", "Fixtures", "TestData", "Stub", "Mock")

    fun analyze(
        graph: CallGraph,
        config: TestAlignmentAnalysisConfig,
    ): TestAlignmentResult {
        val productionClasses = graph.projectClasses()
            .filter { graph.sourceSetOf(it) == SourceSet.MAIN }
            .toSet()
        // Only top-level test-source classes with test annotations or passing isTest are kept.
        val allTestClasses = graph.projectClasses()
            .filter { graph.sourceSetOf(it) == SourceSet.TEST }
            .filter { it == it.topLevelClass() }
            .filter { graph.hasTestAnnotations(it) || it.isTest() }
            .sorted()
        // Excluded tests still appear in excludedTests, the size difference between allTestClasses
        // and testClasses.
        val testClasses = allTestClasses.filter {
            config.exclude == null || !config.exclude.containsMatchIn(it.value)
        }
        val calleesByCaller = calleesByCaller(graph)
        // Keys drop a trailing "Kt", so FooKt and Foo share the key Foo.
        val productionBySimpleName = productionClasses.groupBy { it.simpleName().normalizeSubjectName() }

        val packageMismatches = mutableListOf<PackageMismatch>()
        val nameMismatches = mutableListOf<NameMismatch>()
        val unknownSubjects = mutableListOf<UnknownSubject>()

        for (testClass in testClasses) {
            val callSubject = inferCallSubject(testClass, calleesByCaller, productionClasses)
            // A test whose name ends in none of the configured suffixes is skipped before anything
            // is reported.
            val expectedSimpleName = expectedSubjectName(testClass.simpleName(), config.testSuffixes)
                ?: continue
            val nameCandidates = productionBySimpleName[expectedSimpleName.normalizeSubjectName()] ?: emptyList()

            // A test with no clear call subject is never reported, even when no production class
            // matches its name.
            if (callSubject == null) continue

            if (nameCandidates.isEmpty()) {
                unknownSubjects += UnknownSubject(
                    testClass = testClass,
                    expectedSubjectName = expectedSimpleName,
                    callSubject = callSubject,
                )
                continue
            }

            // A candidate agrees when it is the call subject or shares its package and normalized
            // simple name, such as FooKt and Foo in one package.
            val agreedSubject = nameCandidates.firstOrNull {
                it.agree(callSubject.className)
            }
            when {
                agreedSubject != null -> {
                    // When a candidate agrees, only a package difference between the test and its
                    // subject is reported.
                    if (agreedSubject.packageName() != testClass.packageName()) {
                        packageMismatches += PackageMismatch(
                            testClass = testClass,
                            subject = agreedSubject,
                            testPackage = testClass.packageName(),
                            subjectPackage = agreedSubject.packageName(),
                            distinctMethods = callSubject.distinctMethods,
                        )
                    }
                }

                // A name mismatch is recorded only if no candidate is in the test's own package.
                // The first candidate is the one reported.
                nameCandidates.none { it.packageName() == testClass.packageName() } -> {
                    nameMismatches += NameMismatch(
                        testClass = testClass,
                        nameSubject = nameCandidates.first(),
                        callSubject = callSubject,
                    )
                }
            }
        }

        // Grouping uses the bare simple name, so same-named tests in different packages count as
        // duplicates.
        val testBySimpleName = testClasses.groupBy { it.simpleName() }.filterValues { it.size > 1 }
        val duplicateNames = testBySimpleName
            .map { (name, classes) ->
                DuplicateTestName(
                    simpleName = name,
                    testClasses = classes.sorted(),
                )
            }
            .sortedBy { it.simpleName }

        return TestAlignmentResult(
            packageMismatches = packageMismatches.sortedBy { it.testClass },
            nameMismatches = nameMismatches.sortedBy { it.testClass },
            duplicateNames = duplicateNames,
            unknownSubjects = unknownSubjects.sortedBy { it.testClass },
            analysedTests = testClasses.size,
            excludedTests = allTestClasses.size - testClasses.size,
        )
    }

    private fun inferCallSubject(
        testClass: ClassName,
        calleesByCaller: Map<ClassName, Set<Pair<ClassName, String>>>,
        productionClasses: Set<ClassName>,
    ): CallSubject? {
        // Callees are class and method pairs, so the counts give the distinct methods called per
        // top-level class, not the total number of calls.
        val callees = calleesByCaller[testClass].orEmpty()
        // A nested callee counts when its top-level class is production code.
        val relevantCallees = callees.filter { (callee, _) ->
            callee.topLevelClass() in productionClasses || callee in productionClasses
        }
        val counts = relevantCallees
            .filterNot { it.first.topLevelClass().isFixture() }
            .groupingBy { it.first.topLevelClass() }
            .eachCount()
        if (counts.isEmpty()) return null
        // Counts are sorted high to low, with ties ordered by class name. {A:3, B:3} returns null,
        // while {A:3, B:2} gives A with distinctMethods 3.
        val ranked = counts.entries.sortedWith(compareByDescending<Map.Entry<ClassName, Int>> { it.value }.thenBy { it.key })
        // A tie between the two most-called classes leaves no clear subject
        if (ranked.size > 1 && ranked[0].value == ranked[1].value) return null
        return CallSubject(
            className = ranked[0].key,
            distinctMethods = ranked[0].value,
        )
    }

    private fun ClassName.isFixture(): Boolean {
        val simple = simpleName()
        if (simple.startsWith("Fake")) return true
        return FIXTURE_SUFFIXES.any { simple.endsWith(it) }
    }

    private fun calleesByCaller(graph: CallGraph): Map<ClassName, Set<Pair<ClassName, String>>> {
        val result = mutableMapOf<ClassName, MutableSet<Pair<ClassName, String>>>()
        graph.forEachEdge { caller, callee ->
            result.getOrPut(caller.className.topLevelClass()) { mutableSetOf() } += callee.className to callee.methodName
        }
        return result
    }

    internal fun expectedSubjectName(testSimpleName: String, suffixes: List<String>): String? {
        for (suffix in suffixes) {
            // The first matching suffix in list order wins. A name equal to its suffix, such as
            // "Test", yields null instead of an empty name.
            if (testSimpleName.endsWith(suffix) && testSimpleName.length > suffix.length) {
                return testSimpleName.removeSuffix(suffix)
            }
        }
        return null
    }

    private fun String.normalizeSubjectName(): String = removeSuffix("Kt")

    private fun ClassName.agree(callSubject: ClassName): Boolean =
        this == callSubject ||
            (packageName() == callSubject.packageName() && simpleName().normalizeSubjectName() == callSubject.simpleName().normalizeSubjectName())
}
