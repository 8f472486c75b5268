package no.f12.codenavigator.navigation.rank

import no.f12.codenavigator.navigation.relations.callgraph.CallGraph
import no.f12.codenavigator.navigation.types.ClassName

/** [fanIn]: how many other classes call into the type. */
data class RankedType(val className: ClassName, val fanIn: Int)

object TypeRanker {
    /**
     * Types by fan-in, highest first. [collapseLambdas] counts nested and lambda classes as their top-level
     * class; [projectOnly] keeps project types; interfaces and exceptions (by name) can be left out.
     */
    fun rank(
        graph: CallGraph,
        collapseLambdas: Boolean = false,
        projectOnly: Boolean = false,
        excludeInterfaces: Boolean = false,
        excludeExceptions: Boolean = false,
    ): List<RankedType> {
        // Fan-in counts distinct calling classes, not calls. Three calls from X to Y count as one.
        val callers = mutableMapOf<ClassName, MutableSet<ClassName>>()
        graph.forEachEdge { caller, callee ->
            val from = if (collapseLambdas) caller.className.topLevelClass() else caller.className
            val to = if (collapseLambdas) callee.className.topLevelClass() else callee.className
            // Self-calls are skipped. With collapseLambdas, a lambda calling its own outer class
            // adds nothing.
            if (from != to) callers.getOrPut(to) { mutableSetOf() } += from
        }
        // Types that are never called do not appear at all. Ties are broken by class name, so the
        // order is stable.
        return callers
            .filterKeys { type ->
                (!projectOnly || type in graph.projectClasses()) &&
                    !(excludeInterfaces && type in graph.interfaces) &&
                    !(excludeExceptions && type.simpleName().endsWith("Exception"))
            }
            .map { (type, from) -> RankedType(type, from.size) }
            .sortedWith(compareByDescending<RankedType> { it.fanIn }.thenBy { it.className })
    }
}
