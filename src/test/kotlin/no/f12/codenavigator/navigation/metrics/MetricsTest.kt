/*
 * Builds one small compiled Java project with two git commits, shared lazily by every test that
 * takes the default, and runs the package-dependency and metrics orchestrators on its class
 * folders with a new temporary directory each call. The last three tests give TypeRanker,
 * CycleDetector and HotspotBuilder hand-built inputs, so their expected values can be traced step
 * by step.
 */
package no.f12.codenavigator.navigation.metrics

import java.io.File
import kotlin.io.path.createTempDirectory
import no.f12.codenavigator.*
import no.f12.codenavigator.analysis.*
import no.f12.codenavigator.navigation.deadcode.*
import no.f12.codenavigator.navigation.dsm.*
import no.f12.codenavigator.navigation.rank.*
import no.f12.codenavigator.navigation.relations.callgraph.*
import no.f12.codenavigator.navigation.types.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MetricsTest {
    companion object {
        /** a and b call each other, t tests c.Tested, a.txt has two commits. */
        val project by lazy {
            // The first map is compiled as main code and the second as test code, so t.TestedTest
            // is the only caller of c.Tested.
            gradleProject(
                mapOf(
                    "a.A" to "public class A { void f() { new b.B(); } class In {} }",
                    "b.B" to "public class B { void g() { new a.A(); } }",
                    "c.Dead" to "class Dead {}",
                    "c.Keep" to "@interface Keep {}",
                    "c.Kept" to "@Keep class Kept { void k() { new a.A(); } }",
                    "c.Tested" to "public class Tested {}",
                    "c.Main" to "class Main { static void main() {} }",
                    "c.Hooked" to "class Hooked { @Keep void h() {} }",
                    "c.Plugin" to "abstract class Plugin implements Runnable {}",
                    "c.ExtKt" to "class ExtKt { static void e(String s) {} }",
                ),
                mapOf("t.TestedTest" to "class TestedTest { void t() { new c.Tested(); } }"),
            ).also { p ->
                File(p, "a.txt").writeText("1")
                // a.txt is in both commits and every other file only in the first, which is why
                // a.txt leads the hotspots with count 2.
                git(p, "init", "-q"); git(p, "add", "."); git(p, "commit", "-qm", "one")
                File(p, "a.txt").writeText("2"); git(p, "commit", "-qam", "two")
            }
        }
    }

    private fun dirs(p: File) = SourceSet.entries.map { File(p, "build/classes/java/${it.name.lowercase()}") to it }
    private fun deps(config: PackageDepsConfig, p: File = project) = PackageDepsOrchestrator.run(config, dirs(p), createTempDirectory().toFile(), File(p, "skipped"))
    private fun metrics(m: MetricsConfig = MetricsConfig(), d: DeadCodeConfig = DeadCodeConfig(), plan: List<PlanStep> = emptyList()) =
        MetricsOrchestrator.run(m, d, dirs(project), plan, createTempDirectory().toFile(), project).result
    private fun n(s: String) = ClassName(s)

    @Test
    fun `package deps lists matching packages, no tests under prod, no libraries when project only`() {
        assertEquals("[a, b]", deps(PackageDepsConfig(packagePattern = "^[ab]")).packages.toString())
        // Scope PROD leaves out the test package t, yet java.lang, which the compiled classes
        // reference, stays listed.
        assertEquals("[a, b, c, java.lang]", deps(PackageDepsConfig(Scope.PROD)).packages.toString())
        assertEquals("[a, b, c, t]", deps(PackageDepsConfig(projectOnly = true)).packages.toString())
    }

    @Test
    fun `package deps says why nothing is listed`() {
        assertEquals("[] No packages found matching 'zzz'", deps(PackageDepsConfig(packagePattern = "zzz")).run { "$packages $emptyMessage" })
        // Builds a fresh project of classes that reference nothing, each named by the last letter
        // of its key, and joins the empty message with the first hint up to its comma.
        fun unlinked(vararg c: String) = deps(PackageDepsConfig(projectOnly = true), gradleProject(c.associateWith { "class ${it.last()} {}" }))
            .run { "$emptyMessage ${emptyHints.first().substringBefore(',')}" }
        assertEquals("No inter-package dependencies found. The project has 1 package", unlinked("p.A", "p.B"))
        assertEquals("The project has 2 packages", unlinked("p.A", "q.B").substringAfter(". "))
    }

    @Test
    fun `metrics counts classes, packages, types, cycles, dead code and hotspots`() {
        val result = metrics(MetricsConfig(top = 1))
        assertEquals(listOf(11, 5, 1), listOf(result.totalClasses, result.packageCount, result.cycleCount))
        // a.A has fan-in 2 because both b.B and c.Kept create it, while b.B and c.Tested each have
        // one caller.
        assertEquals("a.A=2, b.B=1, c.Tested=1", result.rankedTypes.joinToString { "${it.className}=${it.fanIn}" })
        // With the default config Main and Tested are not reported, while Kept, Hooked, Plugin and
        // ExtKt are, in name order.
        assertEquals(listOf("Dead", "ExtKt", "Hooked", "Kept", "Plugin").map { DeadCode(n("c.$it"), false) }, result.deadCode)
        assertEquals(listOf(Hotspot("a.txt", 2)), result.hotspots)
        // The plan moves b.B into package a, which puts both classes of the cycle in one package,
        // so no cycle is left.
        assertEquals(0, metrics(plan = listOf(PlanStep(n("b.B"), n("a.B")))).cycleCount)
    }

    @Test
    fun `dead code spares entry points and, under scope prod, reports a class only tests use`() {
        // These lists spare Keep, Kept, Hooked, Plugin and ExtKt; under PROD the test caller of
        // c.Tested no longer counts, so Tested is reported with its flag true.
        val config = DeadCodeConfig(listOf("c.Keep"), listOf("Keep"), listOf("java.lang.Runnable"), listOf("String"), Scope.PROD)
        assertEquals(listOf(DeadCode(n("c.Dead"), false), DeadCode(n("c.Tested"), true)), metrics(d = config).deadCode)
    }

    @Test
    fun `ranking counts callers once, flags fold lambdas, drop libraries, interfaces, exceptions`() {
        fun ref(name: String) = MethodRef(n(name), "m")
        val edges = listOf("A" to "I", "A" to "B", "B" to "A$1", "A$1" to "B", "A$1" to "A", "B" to "I", "B" to "XException", "B" to "Lib")
        val graph = CallGraph(listOf("A", "B", "I", "XException").associate { n(it) to SourceSet.MAIN }, emptySet(), setOf(n("I")), edges.map { ref(it.first) to ref(it.second) })
        fun ranked(f: Boolean) = TypeRanker.rank(graph, f, f, f, f).joinToString { "${it.className}=${it.fanIn}" }
        assertEquals("B=2, I=2, A=1, A$1=1, Lib=1, XException=1", ranked(false))
        // Folded, A$1 merges into A, so B to A$1 becomes B to A, A$1 to B repeats A to B and
        // counts once, A$1 to A is a self-call, and I, XException and Lib drop out, leaving A=1
        // and B=1.
        assertEquals("A=1, B=1", ranked(true))
    }

    @Test
    fun `a cycle is packages that reach one another, not a chain`() {
        // a and b reach each other, but b to c to d only leads away, so c and d form no cycle.
        assertEquals(listOf(listOf("a", "b")), CycleDetector.findCycles(mapOf("a" to setOf("b"), "b" to setOf("a", "c"), "c" to setOf("d"))))
    }

    @Test
    fun `hotspots count a file once a commit, drop rare ones, keep the top, only after the date`() {
        // Each string is the file list of one commit, so xyx changes x twice but counts it once.
        val commits = listOf("xyx", "xz", "yx").map { GitCommit("h", it.map(Char::toString)) }
        // x is in 3 commits, y in 2 and z in 1, so minCommits 2 drops z.
        assertEquals(listOf(Hotspot("x", 3), Hotspot("y", 2)), HotspotBuilder.build(commits, minCommits = 2, top = 10))
        assertEquals(listOf(Hotspot("x", 3)), HotspotBuilder.build(commits, minCommits = 1, top = 1))
        assertEquals(listOf<Any>(), metrics(MetricsConfig(after = "2090-01-01")).hotspots)
    }
}
