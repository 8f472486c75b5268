/*
 * Test helpers that compile Java sources with the system javac, lay out a Gradle-style project of
 * main and test classes, and run git commands that must succeed.
 */
package no.f12.codenavigator

import java.io.File
import javax.tools.ToolProvider
import kotlin.io.path.createTempDirectory

/** Compiles Java classes, given as fully qualified name to source without its package line, into [outputDir]. */
fun compileJava(outputDir: File, classes: Map<String, String>, classpath: List<File> = emptyList()): File {
    val sources = createTempDirectory("src").toFile()
    val files = classes.map { (name, source) ->
        File(sources, name.replace('.', '/') + ".java").apply {
            parentFile.mkdirs()
            // The package line comes from the name, so "a.A1" gets "package a;".
            writeText("package ${name.substringBeforeLast('.')};\n$source")
        }.path
    }
    val options = listOf("-d", outputDir.path) + if (classpath.isEmpty()) emptyList() else listOf("-cp", classpath.joinToString(File.pathSeparator))
    // The null streams make javac use the standard input, output and error streams, and a nonzero
    // exit code fails the check.
    check(ToolProvider.getSystemJavaCompiler().run(null, null, null, *(options + files).toTypedArray()) == 0) { "javac failed" }
    return outputDir
}

/** A Gradle-layout project folder with its main and test classes compiled under build/classes/java. */
fun gradleProject(main: Map<String, String>, test: Map<String, String> = emptyMap()): File {
    val project = createTempDirectory("project").toFile()
    val mainDir = compileJava(File(project, "build/classes/java/main"), main)
    // Test classes compile against the main output so that they can refer to main classes.
    if (test.isNotEmpty()) compileJava(File(project, "build/classes/java/test"), test, listOf(mainDir))
    return project
}

fun git(dir: File, vararg args: String) {
    // Passing the identity with -c lets commits run without any global git configuration. Merging
    // stderr into stdout puts git's error text into the failure message.
    val process = ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(dir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
}
