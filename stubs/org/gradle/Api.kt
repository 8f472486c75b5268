// Stand-in for the Gradle API: Gradle cannot run here, so this holds only the members the plug-in calls.
package org.gradle.api

import java.io.File

interface Plugin<T> {
    fun apply(target: T)
}

open class GradleException(message: String) : RuntimeException(message)

class Provider<T>(private val value: T) {
    fun get(): T = value
}

class DirectoryProperty(file: File) {
    val asFile = Provider(file)
}

class ProjectLayout(buildDir: File) {
    val buildDirectory = DirectoryProperty(buildDir)
}

class ExtensionContainer {
    private val extensions = mutableListOf<Any>()

    /**
     * The name is ignored here; Gradle keys extensions by it and rejects duplicates.
     */
    fun <T : Any> create(name: String, type: Class<T>): T = type.getDeclaredConstructor().newInstance().also { extensions += it }

    fun <T> getByType(type: Class<T>): T = type.cast(extensions.first { type.isInstance(it) })
}

class TaskContainer {
    val types = mutableMapOf<String, Class<out DefaultTask>>()

    fun register(name: String, type: Class<out DefaultTask>) {
        // A repeated name overwrites here; Gradle refuses it.
        types[name] = type
    }
}

class Project(val projectDir: File) {
    val layout = ProjectLayout(File(projectDir, "build"))
    val extensions = ExtensionContainer()
    val tasks = TaskContainer()
}

interface Logger {
    fun quiet(message: String)
    fun warn(message: String)
}

abstract class DefaultTask {
    lateinit var project: Project
    val logger = object : Logger {
        override fun quiet(message: String) = println(message)
        override fun warn(message: String) = System.err.println(message)
    }
}
