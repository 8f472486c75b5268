// Stand-in for Gradle's own part in running a task: apply the plug-in named by its descriptor to a
// project folder, create the task, set its --options and run its @TaskAction.
// Usage: <project folder> <task name> [--option=value | --flag | --no-flag ...]
package org.gradle.launcher

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Properties
import kotlin.system.exitProcess
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

fun main(args: Array<String>) {
    val project = Project(File(args[0]).absoluteFile)
    val descriptor = Properties().apply {
        Project::class.java.classLoader.getResourceAsStream("META-INF/gradle-plugins/no.f12.codenavigator.properties").use { load(it) }
    }
    @Suppress("UNCHECKED_CAST")
    (Class.forName(descriptor.getProperty("implementation-class")).getDeclaredConstructor().newInstance() as Plugin<Project>).apply(project)
    val type = project.tasks.types[args[1]] ?: fail("Task '${args[1]}' not found")
    val task = decorate(type).getDeclaredConstructor().newInstance() as DefaultTask
    task.project = project
    // Only fields are searched for @Option here; Gradle also reads it from setter methods.
    val options = generateSequence<Class<*>>(type) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .mapNotNull { field -> field.getAnnotation(Option::class.java)?.let { it.option to field } }.toMap()
    for (arg in args.drop(2)) {
        val name = arg.removePrefix("--").substringBefore('=')
        val field = options[name] ?: options[name.removePrefix("no-")]?.takeIf { it.type == java.lang.Boolean::class.java }
            ?: fail("Unknown command-line option '$arg'")
        field.isAccessible = true
        // A string option without '=' gets an empty string here, whereas Gradle also takes the
        // value from the next argument.
        field.set(task, if (field.type == java.lang.Boolean::class.java) name in options else arg.substringAfter('=', ""))
    }
    try {
        type.methods.filter { it.isAnnotationPresent(TaskAction::class.java) }.forEach { it.invoke(task) }
    } catch (e: InvocationTargetException) {
        if (e.cause is GradleException) fail(e.cause!!.message!!) else throw e.cause!!
    }
}

private fun fail(message: String): Nothing {
    System.err.println("FAILURE: $message")
    exitProcess(1)
}

/** Gradle instantiates abstract task classes through a generated subclass; this writes the plainest one. */
private fun decorate(type: Class<*>): Class<*> {
    val parent = Type.getInternalName(type)
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    // The subclass adds only a no-argument constructor; Gradle's generated class also injects
    // services and handles managed properties.
    writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "${parent}_Decorated", null, parent, null)
    writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null).apply {
        visitCode()
        visitVarInsn(Opcodes.ALOAD, 0)
        visitMethodInsn(Opcodes.INVOKESPECIAL, parent, "<init>", "()V", false)
        visitInsn(Opcodes.RETURN)
        visitMaxs(0, 0)
        visitEnd()
    }
    val bytes = writer.toByteArray()
    return object : ClassLoader(type.classLoader) {
        fun define(): Class<*> = defineClass(null, bytes, 0, bytes.size)
    }.define()
}
