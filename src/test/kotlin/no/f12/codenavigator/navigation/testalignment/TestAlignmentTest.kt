/*
 * Runs the cnavTestAlignment task through the Gradle stub with standard output captured, checking
 * its findings, the skipped-file log, the violation gate and excludes; a second test calls
 * TestAlignmentBuilder directly on a call graph built from the class folders.
 */
package no.f12.codenavigator.navigation.testalignment

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import no.f12.codenavigator.gradle.CodeNavigatorPlugin
import no.f12.codenavigator.gradle.TestAlignmentTask
import no.f12.codenavigator.gradleProject
import no.f12.codenavigator.navigation.relations.callgraph.CallGraphCache
import no.f12.codenavigator.navigation.types.SourceSet
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TestAlignmentTest {

    /**
     * Gives a class with a public method x, named by the part after the first dot.
     */
    private fun cls(name: String) = name to "public class ${name.substringAfter('.')} { public void x(){} }"

    private fun run(dir: File, set: TestAlignmentTask.() -> Unit = {}): String {
        val project = Project(dir).also { CodeNavigatorPlugin().apply(it) }
        assertEquals(TestAlignmentTask::class.java, project.tasks.types["cnavTestAlignment"])
        val task = object : TestAlignmentTask() {}.apply { this.project = project; set() }
        val stdout = System.out
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        // finally restores System.out even when the task throws, which the gate test relies on.
        try { task.showTestAlignment() } finally { System.setOut(stdout) }
        return out.toString()
    }

    @Test
    fun `cnavTestAlignment reports each finding and gates on violations`() {
        // b.FooTest tests a.Foo from another package, c.FooTest repeats the name, a.BazTest names
        // Baz but calls Bar, and no class is named RoundTrip: three violations and one advisory.
        val dir = gradleProject(
            mapOf(cls("a.Foo"), cls("a.Bar"), cls("b.Baz")),
            mapOf(
                "b.FooTest" to "public class FooTest { void t(){ new a.Foo().x(); } }",
                "c.FooTest" to "public class FooTest {}",
                "a.BazTest" to "public class BazTest { void t(){ new Bar().x(); } }",
                "a.RoundTripTest" to "public class RoundTripTest { void t(){ new Foo().x(); } }",
            ),
        )
        // Garbage bytes must be skipped and listed in build/cnav/skipped-files.txt.
        File(dir, "build/classes/java/test/a/Broken.class").writeText("garbage")

        // Three violations do not exceed a maximum of three, so this run passes.
        val out = run(dir) { format = "llm"; failOnViolation = true; maxViolations = "3" }
        // methods=2 counts the constructor and x() that b.FooTest calls on a.Foo.
        listOf(
            "package b.FooTest b -> a subject=a.Foo methods=2",
            "name a.BazTest names=b.Baz calls=a.Bar",
            "duplicate FooTest b.FooTest,c.FooTest",
            "advisory-unknown-subject a.RoundTripTest expected=RoundTrip calls=a.Foo",
        ).forEach { assertTrue(it in out, it) }
        assertTrue("Broken.class" in File(dir, "build/cnav/skipped-files.txt").readText())

        // With a maximum of two, the same three violations make the task throw.
        val e = assertThrows<GradleException> { run(dir) { failOnViolation = true; maxViolations = "2" } }
        assertTrue("3 violation(s) exceed the allowed maximum of 2" in e.message!!)
        // Excluding package c removes the duplicate, leaving two violations within the maximum and
        // three of the four test classes analyzed.
        val excluded = run(dir) { exclude = "^c\\."; failOnViolation = true; maxViolations = "2" }
        assertTrue("2 violation(s) + 1 advisory in 3 test class(es), 1 excluded" in excluded)
        File(dir, "build/classes/java/test/c/FooTest.class").delete()
        assertFalse("Duplicate" in run(dir))

        assertTrue(run(gradleProject(mapOf(cls("a.Foo")))).startsWith("No compiled test classes found"))
    }

    @Test
    fun `fixtures and ties give no subject, FooKt is Foo, an own-package name is no mismatch`() {
        // FooMother and FakeDb each get two static methods, so QuxTest calls each of them more
        // often than QuxKt, yet a.QuxKt is still its subject.
        val fixture = "{ public static void m(){} public static void n(){} }"
        val dir = gradleProject(
            mapOf(
                cls("a.Foo"), cls("a.Bar"), cls("a.Baz"), cls("b.Baz"), "a.QuxKt" to "public class QuxKt { public static void q(){} }",
                "a.FooMother" to "public class FooMother $fixture", "a.FakeDb" to "public class FakeDb $fixture",
            ),
            mapOf(
                "c.BarTest" to "public class BarTest { void t(){ new a.Foo().x(); new a.Bar().x(); } }",
                "c.QuxTest" to "import a.*; public class QuxTest { void t(){ QuxKt.q(); FooMother.m(); FooMother.n(); FakeDb.m(); FakeDb.n(); } }",
                "b.BazTest" to "public class BazTest { void t(){ new a.Bar().x(); } }",
            ),
        )
        val dirs = SourceSet.entries.map { File(dir, "build/classes/java/${it.name.lowercase()}") to it }
        val result = TestAlignmentBuilder.analyze(CallGraphCache.getOrBuildTagged(File(dir, "g.cache"), dirs).data, TestAlignmentAnalysisConfig())

        // BarTest calls a.Foo and a.Bar once each, a tie with no subject, while QuxTest's one call
        // to QuxKt.q makes a.QuxKt its subject outside package c.
        assertEquals(listOf("c.QuxTest a.QuxKt 1"), result.packageMismatches.map { "${it.testClass} ${it.subject} ${it.distinctMethods}" })
        // b.BazTest calls only a.Bar, yet a class named Baz exists in its own package b, and it
        // shows up in neither list.
        assertEquals(listOf<Any>(), result.nameMismatches + result.unknownSubjects)
        // the first matching suffix wins; a bare suffix names nothing
        val suffixes = listOf("Test", "IntegrationTest")
        assertEquals("FooIntegration", TestAlignmentBuilder.expectedSubjectName("FooIntegrationTest", suffixes))
        assertNull(TestAlignmentBuilder.expectedSubjectName("Test", suffixes))
    }
}
