package no.f12.codenavigator.navigation.dsm

import no.f12.codenavigator.navigation.bytecode.ClassModel
import no.f12.codenavigator.navigation.types.ClassName

/** A class-to-class dependency; nested classes count as their top-level class. */
data class PackageDependency(val sourceClass: ClassName, val targetClass: ClassName)

/** A class and a type it extends or implements. */
data class StructuralSupertypeInfo(val sourceClass: ClassName, val supertypeClass: ClassName)

/** Moves [from] to [to], as saved in the move plan. */
data class PlanStep(val from: ClassName, val to: ClassName)

object PlanMutator {
    fun apply(dependencies: List<PackageDependency>, steps: List<PlanStep>): List<PackageDependency> {
        // If a class appears in several steps, the last one wins. Moves are not chained: with A->B
        // and B->C, A ends at B, not C.
        val moves = steps.associate { it.from to it.to }
        // Duplicates or self-dependencies created by a move are kept as they are.
        return dependencies.map { PackageDependency(moves[it.sourceClass] ?: it.sourceClass, moves[it.targetClass] ?: it.targetClass) }
    }

    fun applyToClassSet(classes: Set<ClassName>, steps: List<PlanStep>): Set<ClassName> {
        val moves = steps.associate { it.from to it.to }
        // Two classes moved to the same name merge into one element of the set.
        return classes.map { moves[it] ?: it }.toSet()
    }
}

/** Every type each class refers to, as top-level class dependencies, without self-references. */
internal fun classDependencies(models: List<ClassModel>): List<PackageDependency> = models.flatMap { model ->
    val source = model.name.topLevelClass()
    // Self-references are dropped after collapsing, so Outer$Inner using Outer does not count.
    model.usedTypes.map { it.topLevelClass() }.filter { it != source }.map { PackageDependency(source, it) }
}.distinct()
