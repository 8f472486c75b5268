package no.f12.codenavigator.navigation.dsm

import java.io.File
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.registry.TaskRegistry

/** [lcom4]: how many unrelated groups the class's methods fall into; 1 is cohesive. */
data class ClassCohesion(val className: ClassName, val lcom4: Int)

data class CohesionOutput(val result: List<ClassCohesion>, val skippedFileWarning: String?)

object CohesionOrchestrator {
    /**
     * LCOM4 of each class under the package-filter param, least cohesive first, at most top: methods (constructors
     * and synthetic ones aside) are related when they use a common field of the class or one calls the other.
     */
    fun run(params: Map<String, String?>, classDirectories: List<File>, reportFile: File): CohesionOutput {
        val packageFilter = TaskRegistry.PACKAGE_FILTER.parseFrom(params)
        val scan = readClassFiles(classDirectories)
        val result = scan.data.filter { packageFilter == null || it.name.value.startsWith(packageFilter) }.mapNotNull { model ->
            val methods = model.methods.filter { it.name != "<init>" && it.name != "<clinit>" && it.access and 0x1000 == 0 }
            // A class with no methods left is not listed.
            if (methods.isEmpty()) return@mapNotNull null
            val group = methods.indices.toMutableList()
            // Union-find parent lookup, without path compression.
            fun root(i: Int): Int = if (group[i] == i) i else root(group[i])
            for (i in methods.indices) for (j in methods.indices) {
                val related = methods[i].ownFields.any { it in methods[j].ownFields } ||
                    methods[i].calls.any { (owner, name) -> owner == model.name && name == methods[j].name }
                // Both orders of every pair are checked, so a call in either direction joins the
                // groups.
                if (related) group[root(i)] = root(j)
            }
            // The number of distinct roots is LCOM4. Example: get/set sharing field x plus an
            // unrelated log() gives 2.
            ClassCohesion(model.name, methods.indices.map(::root).distinct().size)
        }.sortedWith(compareByDescending<ClassCohesion> { it.lcom4 }.thenBy { it.className }).take(TaskRegistry.TOP.parseFrom(params))
        return CohesionOutput(result, SkippedFileReporter.report(scan.skippedFiles, reportFile))
    }
}
