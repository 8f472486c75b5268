package no.f12.codenavigator.gradle

import java.io.File
import no.f12.codenavigator.navigation.types.SourceSet
import org.gradle.api.Plugin
import org.gradle.api.Project

class CodeNavigatorPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        // The name must match the build script's codeNavigator block; codeNavigatorExtension finds
        // the extension by its type.
        target.extensions.create("codeNavigator", CodeNavigatorExtension::class.java)
        target.tasks.register("cnavTestAlignment", TestAlignmentTask::class.java)
        target.tasks.register("cnavMoveSuggest", MoveSuggestTask::class.java)
    }
}

/** Settings from the build script's `codeNavigator { properties[...] = ... }` block. */
open class CodeNavigatorExtension {
    val properties = mutableMapOf<String, String>()

    /** Options given on the command line win; those left null take the extension's value. */
    fun resolveProperties(options: Map<String, String?>): Map<String, String?> =
        options + properties.filterKeys { options[it] == null }
}

fun codeNavigatorExtension(project: Project): CodeNavigatorExtension =
    project.extensions.getByType(CodeNavigatorExtension::class.java)

/** Gradle's compiled class directories of the Java and Kotlin plug-ins, tagged with their source set. */
fun taggedClassDirectories(project: Project): List<Pair<File, SourceSet>> {
    // This may name directories that do not exist; AnalysisWorkspace keeps only existing ones.
    val classes = File(project.layout.buildDirectory.asFile.get(), "classes")
    return listOf("java", "kotlin").flatMap { language ->
        listOf(File(classes, "$language/main") to SourceSet.MAIN, File(classes, "$language/test") to SourceSet.TEST)
    }
}
