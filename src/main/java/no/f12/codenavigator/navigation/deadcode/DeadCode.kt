package no.f12.codenavigator.navigation.deadcode

import java.io.File
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.relations.callgraph.CallGraph
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.Scope
import no.f12.codenavigator.navigation.types.SourceSet

/**
 * Annotations are matched by full or simple name. [excludeAnnotated] on a class, or [modifierAnnotated] on one
 * of its methods, keeps it alive; so does extending a [supertypeEntryPoints] type or extending a
 * [receiverTypeEntryPoints] type in a file facade. With [scope] prod, use from tests does not keep a class alive.
 */
data class DeadCodeConfig(
    val excludeAnnotated: List<String> = emptyList(),
    val modifierAnnotated: List<String> = emptyList(),
    val supertypeEntryPoints: List<String> = emptyList(),
    val receiverTypeEntryPoints: List<String> = emptyList(),
    val scope: Scope = Scope.ALL,
)

/** An unused class; [testOnly] when only tests use it. */
data class DeadCode(val className: ClassName, val testOnly: Boolean)

object DeadCodeOrchestrator {
    data class DeadCodeInput(
        val graph: CallGraph,
        val classDirectories: List<File>,
        val testGraph: CallGraph?,
        val excludeAnnotated: Set<String>,
        val modifierAnnotated: Set<String>,
        val supertypeEntryPoints: List<String>,
        val receiverTypeEntryPoints: List<String>,
        val scope: Scope,
        val cacheDir: File,
    )

    /** Top-level classes that no other class refers to and no entry point rule keeps alive, by name. */
    fun findDeadCode(input: DeadCodeInput): List<DeadCode> {
        /**
         * Full name or dot-separated suffix, e.g. "Entity" matches com.x.Entity but not
         * com.x.MyEntity.
         */
        fun matches(names: Collection<String>, name: Any) = names.any { it == name.toString() || name.toString().endsWith(".$it") }
        val models = readClassFiles(input.classDirectories).data
        /**
         * Only main-source classes make a type used. References within one top-level class, such
         * as its nested classes, do not count.
         */
        val used = models.filter { input.graph.sourceSetOf(it.name) == SourceSet.MAIN }.flatMap { model -> model.usedTypes.map { it.topLevelClass() }.filter { it != model.name.topLevelClass() } }.toSet()
        val alive = models.filter { model ->
            model.annotations.any { matches(input.excludeAnnotated, it) } ||
                model.methods.any { m -> m.name == "main" || m.annotations.any { matches(input.modifierAnnotated, it) } } ||
                (listOfNotNull(model.superName) + model.interfaces).any { matches(input.supertypeEntryPoints, it) } ||
                model.receiverTypes().any { matches(input.receiverTypeEntryPoints, it) }
        }.map { it.name.topLevelClass() }.toSet()
        val usedByTests = mutableSetOf<ClassName>()
        /**
         * Test references count only across top-level classes.
         */
        input.testGraph?.forEachEdge { caller, callee ->
            if (caller.className.topLevelClass() != callee.className.topLevelClass()) usedByTests += callee.className.topLevelClass()
        }
        /**
         * Candidates are main-source top-level classes, sorted by name.
         */
        return input.graph.projectClasses().filter { input.graph.sourceSetOf(it) == SourceSet.MAIN }.map { it.topLevelClass() }.distinct().sorted()
            .filter { it !in used && it !in alive && !(it in usedByTests && input.scope != Scope.PROD) }
            .map { DeadCode(it, testOnly = it in usedByTests) }
    }
}
