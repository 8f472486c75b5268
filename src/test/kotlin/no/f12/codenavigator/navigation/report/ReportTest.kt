/*
 * Compiles five Java classes into a temporary git project, together with an unreadable class file
 * and a rings properties file, runs ReportOrchestrator once and checks each section of the report
 * it returns. A second test checks that CycleDetector.enrich keeps only the edges inside each
 * cycle.
 */
package no.f12.codenavigator.navigation.report

import java.io.File
import kotlin.io.path.createTempDirectory
import no.f12.codenavigator.analysis.GitLogRunner
import no.f12.codenavigator.compileJava
import no.f12.codenavigator.git
import no.f12.codenavigator.navigation.dsm.CycleDetector
import no.f12.codenavigator.navigation.dsm.DsmMatrix
import no.f12.codenavigator.navigation.dsm.PackageDependency
import no.f12.codenavigator.navigation.types.ClassName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReportTest {
    /**
     * A and B call each other across packages to form the one cycle; Split's two fields are used
     * by separate method groups, Whole's methods all reach n, and nothing references Unused.
     */
    private val classes = mapOf(
        "com.acme.a.A" to "public class A { public void a() { new com.acme.b.B().b(); } }",
        "com.acme.b.B" to "public class B { public void b() { new com.acme.a.A().a(); } }",
        "com.acme.c.Split" to "public class Split { int x; int y; void incX() { x++; } int getX() { return x; } void incY() { y++; } }",
        "com.acme.c.Whole" to "public class Whole { int n; void inc() { n++; } int get() { return n; } int twice() { return get() * 2; } }",
        "com.acme.c.Unused" to "public class Unused { }",
    )

    @Test
    fun `run computes every part of the report from the class files and commits`() {
        val project = createTempDirectory("report").toFile()
        val classDir = compileJava(File(project, "classes"), classes)
        // The run must skip this invalid class file rather than fail on it, which leads to the
        // skipped-file warning checked at the end.
        File(classDir, "com/acme/c/Broken.class").writeText("not a class")
        File(project, "cnav-rings.properties").writeText("compositionRoots=com.acme.c.Whole\n")
        git(project, "init", "-q")
        git(project, "add", ".")
        // One commit is enough for cnav-rings.properties to appear among the hotspots.
        git(project, "commit", "-qm", "first")

        val report = ReportOrchestrator.run(
            ReportConfig(), listOf(classDir), emptyList(), GitLogRunner.run(project, null, true),
            File(project, "cache"), File(project, "skipped.txt"), project,
        )

        // Five, not six, because the broken file is not counted.
        assertEquals(5, report.metrics.totalClasses)
        assertEquals(1, report.metrics.cycleCount)
        assertEquals("com.acme", report.rootPrefix)
        // Cycle packages are named relative to the com.acme root prefix.
        assertEquals(listOf("a", "b"), report.cycles.single().packages)
        assertEquals(
            setOf(PackageDependency(ClassName("com.acme.a.A"), ClassName("com.acme.b.B")), PackageDependency(ClassName("com.acme.b.B"), ClassName("com.acme.a.A"))),
            report.cycles.single().edges.toSet(),
        )
        assertTrue(ClassName("com.acme.c.Whole") in report.rings.graph.compositionRoots)
        assertTrue(report.moveSuggest!!.suggestions.isNotEmpty())
        // Split has LCOM4 2 because incX and getX share x while incY uses only y; Whole has 1
        // since inc and get share n and twice calls get.
        assertEquals(mapOf("com.acme.c.Split" to 2, "com.acme.c.Whole" to 1), report.cohesion.filter { it.className.value.startsWith("com.acme.c") }.associate { it.className.value to it.lcom4 })
        assertTrue(report.deadCode.any { it.className == ClassName("com.acme.c.Unused") })
        assertTrue(report.metrics.hotspots.any { it.file == "cnav-rings.properties" })
        assertNotNull(report.skippedFileWarning)
    }

    @Test
    fun `enrich gives each cycle only the edges between its own packages`() {
        fun dep(from: String, to: String) = PackageDependency(ClassName("$from.X"), ClassName("$to.Y"))
        val matrix = DsmMatrix(
            mapOf(("a" to "b") to listOf(dep("a", "b")), ("b" to "a") to listOf(dep("b", "a")), ("b" to "c") to listOf(dep("b", "c"))),
        )

        val cycles = CycleDetector.findCycles(CycleDetector.adjacencyMapFrom(matrix))

        // The b to c edge leaves the cycle, so only the a to b and b to a edges are attached.
        assertEquals(listOf(setOf(dep("a", "b"), dep("b", "a"))), CycleDetector.enrich(cycles, matrix).map { it.edges.toSet() })
    }
}
