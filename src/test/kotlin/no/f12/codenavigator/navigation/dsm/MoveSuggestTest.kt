/*
 * Tests move suggestions at three levels: the Gradle task end to end with a saved move plan, the
 * structure orchestrator's grouping and its hints, and MoveSuggester directly. The direct tests
 * use a compact edge notation.
 */
package no.f12.codenavigator.navigation.dsm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import no.f12.codenavigator.compileJava
import no.f12.codenavigator.gradle.CodeNavigatorPlugin
import no.f12.codenavigator.gradle.MoveSuggestTask
import no.f12.codenavigator.gradleProject
import no.f12.codenavigator.navigation.types.ClassName
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MoveSuggestTest {
    private val b = mapOf("b.B1" to "public class B1 {}", "b.B2" to "public class B2 {}")
    /**
     * A1 and A2 each use both b classes, while A3 uses only A1 in its own package.
     */
    private val ab = b + mapOf("a.A1" to "public class A1 { b.B1 x; b.B2 y; }", "a.A2" to "public class A2 { b.B1 x; b.B2 y; }", "a.A3" to "public class A3 { A1 x; }")

    @Test
    fun `cnavMoveSuggest moves prod classes of a that use b, after the saved plan`() {
        val dir = gradleProject(ab, mapOf("a.A1Test" to "public class A1Test { b.B1 x; b.B2 y; }"))
        val project = Project(dir).also { CodeNavigatorPlugin().apply(it) }
        assertEquals(MoveSuggestTask::class.java, project.tasks.types["cnavMoveSuggest"])
        fun run(): String {
            val task = object : MoveSuggestTask() {}.also { it.project = project; it.format = "llm"; it.scope = "prod" }
            val out = ByteArrayOutputStream()
            val old = System.out
            System.setOut(PrintStream(out))
            // System.out is restored even if the task throws.
            try { task.showMoveSuggestions() } finally { System.setOut(old) }
            return out.toString().trim()
        }
        // A1Test falls outside scope prod but is still reported as A1's test. A3's only edge goes
        // to a.A1 in its own package, so A3 is not suggested.
        assertEquals("move a.A1 -> b edges=2 own=0 test=a.A1Test\nmove a.A2 -> b edges=2 own=0", run())
        // With A1 planned into b, A1 is no longer suggested, and A3's edge now points into b,
        // giving 1/0.
        File(dir, "cnav-move-plan.txt").writeText("a.A1 -> b.A1\n")
        assertEquals("move a.A2 -> b edges=2 own=0\nmove a.A3 -> b edges=1 own=0", run())
    }

    @Test
    fun `run groups the moves to one package, or hints why there is no group`() {
        fun run(classes: Map<String, String>, minGroupSize: Int): SuggestStructureOutput {
            val dir = compileJava(createTempDirectory().toFile(), classes)
            return SuggestStructureOrchestrator.run(SuggestStructureConfig(minGroupSize = minGroupSize), listOf(dir), File(dir, "skipped.txt"))
        }
        // Two moves into b make one group of size 2. With a minimum of 3 there is no group, only a
        // hint.
        assertEquals(listOf("b" to listOf("a.A1", "a.A2")),
            run(ab, 2).result!!.groups.map { g -> g.targetPackage.value to g.moves.map { it.className.value } })
        val ungrouped = run(ab, 3)
        assertEquals(null, ungrouped.result)
        assertTrue(ungrouped.emptyHints.single().startsWith("Misplaced classes found but none form groups of 3+"))
        // The b classes alone have no edges between packages.
        assertTrue(run(b, 2).emptyHints.single().startsWith("No misplaced classes found"))
    }

    private fun suggest(deps: String, top: Int = 20, maxFanIn: Int? = null, supers: String = "", receivers: String = ""): List<String> {
        // Tokens are separated by spaces, and "a.X>b.P" becomes the pair (a.X, b.P).
        fun edges(s: String) = s.split(' ').filter { it.isNotEmpty() }.map { it.split('>').let { (f, t) -> ClassName(f) to ClassName(t) } }
        // Every endpoint of the three edge lists counts as a known class.
        val classes = (edges(deps) + edges(supers) + edges(receivers)).flatMap { it.toList() }.toSet()
        return MoveSuggester.suggest(
            edges(deps).map { PackageDependency(it.first, it.second) }, edges(supers).map { StructuralSupertypeInfo(it.first, it.second) },
            top, maxFanIn, edges(receivers).groupBy({ it.first }, { it.second }).mapValues { it.value.toSet() }, classes,
        ).suggestions.map { "${it.className}>${it.targetPackage} ${it.targetEdges}/${it.ownEdges}" }
    }

    @Test
    fun `a class moves where most edges go if they outnumber its own, largest margins first up to top`() {
        // X has 3 edges to b, 2 to c and 1 to its own a.Y, so it gives b 3/1, a margin of 2. W
        // gives b 1/0, a margin of 1. T has b 1 against own 1, and F has b 1 against own 2, so
        // neither moves.
        val deps = "a.X>b.P a.X>b.Q a.X>b.S a.X>c.R a.X>c.V a.X>a.Y a.W>b.P a.T>b.P a.T>a.Y a.F>b.P a.F>a.Y a.F>a.Z"
        assertEquals(listOf("a.X>b 3/1", "a.W>b 1/0"), suggest(deps))
        assertEquals(listOf("a.X>b 3/1"), suggest(deps, top = 1))
    }

    @Test
    fun `types with fan-in above maxFanIn are left out`() {
        // u.U has fan-in 3 from b.P, b.Q and a.X. With a maximum of 2 it is dropped as a target,
        // which leaves b.P and b.Q without edges. With a maximum of 3 each of the three classes
        // gets a margin of 1, listed here in name order.
        val deps = "b.P>u.U b.Q>u.U a.X>u.U a.X>b.P"
        assertEquals(listOf("a.X>b 1/0"), suggest(deps, maxFanIn = 2))
        assertEquals(listOf("a.X>b 1/0", "b.P>u 1/0", "b.Q>u 1/0"), suggest(deps, maxFanIn = 3))
    }

    @Test
    fun `supertypes and extension receivers are edges, counted once with a dependency they repeat`() {
        // D's supertype edge repeats its dependency on b.P, so D stays at b 1 against own 1 and
        // does not move. S, through its supertype, and RKt, through its receiver, each give 1/0.
        assertEquals(listOf("a.RKt>b 1/0", "a.S>b 1/0"), suggest("a.D>b.P a.D>a.Y", supers = "a.S>b.P a.D>b.P", receivers = "a.RKt>b.P"))
    }
}
