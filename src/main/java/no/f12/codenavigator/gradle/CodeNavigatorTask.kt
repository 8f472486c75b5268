package no.f12.codenavigator.gradle

import java.io.File
import no.f12.codenavigator.navigation.dsm.PackageDependency
import no.f12.codenavigator.navigation.dsm.PlanMutator
import no.f12.codenavigator.navigation.dsm.PlanStep
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.Scope
import no.f12.codenavigator.navigation.types.SourceSet
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option

/** Base of every task: the options it was given, and the output format they all share. */
abstract class CodeNavigatorTask : DefaultTask() {

    @get:Internal
    @Option(option = "format", description = "Output format: text (default), json or llm")
    var format: String? = null

    open fun taskOptionsMap(): Map<String, String> = emptyMap()

    /**
     * format is added last, so it replaces any "format" key from taskOptionsMap. It stays null
     * without --format, which lets the extension's value apply.
     */
    fun buildOptionsMap(): Map<String, String?> = taskOptionsMap() + ("format" to format)
}

class AnalysisWorkspace(private val taggedDirs: List<Pair<File, SourceSet>>) {
    fun classDirectories(scope: Scope): List<File> =
        taggedDirs.filter { (dir, set) -> scope.matchesSourceSet(set) && dir.isDirectory }.map { it.first }
}

/** A task that analyses the whole workspace, with the saved move plan applied. */
abstract class WorkspaceAnalysisTask : CodeNavigatorTask() {

    abstract fun analysisOptionsMap(): Map<String, String>

    override fun taskOptionsMap(): Map<String, String> = analysisOptionsMap()

    fun resolveAnalysisWorkspace() = AnalysisWorkspace(taggedClassDirectories(project))

    /** The saved move plan: lines `from.Class -> to.Class` in cnav-move-plan.txt of the project; none when it is missing. */
    fun loadPlanSteps(): List<PlanStep> =
        File(project.projectDir, "cnav-move-plan.txt").takeIf { it.exists() }?.readLines().orEmpty()
            .filter { "->" in it }
            .map { line -> line.split("->").let { PlanStep(ClassName(it[0].trim()), ClassName(it[1].trim())) } }

    fun applyPlan(dependencies: List<PackageDependency>, logSteps: Boolean): List<PackageDependency> {
        val steps = loadPlanSteps()
        // quiet level shows these lines without --info.
        if (logSteps) steps.forEach { logger.quiet("plan: ${it.from} -> ${it.to}") }
        return PlanMutator.apply(dependencies, steps)
    }
}
