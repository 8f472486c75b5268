/*
 * Turns compiled .class files into ClassModel records through ASM, each holding a class's
 * supertypes, annotations, methods with their calls and own-field accesses, and every type its
 * bytecode names. readClassFiles parses each file it finds and collects unreadable ones instead of
 * failing, while scanProjectClasses takes names from file paths alone.
 */
package no.f12.codenavigator.navigation.bytecode

import java.io.File
import java.io.Serializable
import no.f12.codenavigator.navigation.types.ClassName
import org.objectweb.asm.ClassReader
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.objectweb.asm.tree.AnnotationNode
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.LdcInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.TypeInsnNode

/** What an analysis result holds, with the class files that could not be read ("path: reason"). */
data class ScanResult<T>(val data: T, val skippedFiles: List<String>) : Serializable

class MethodModel(
    val name: String,
    val access: Int,
    val annotations: Set<String>,
    val parameterTypes: List<ClassName>,
    val calls: List<Pair<ClassName, String>>,
    /** Fields of its own class that the method reads or writes. */
    val ownFields: Set<String>,
)

/** One class file: what it declares and every type its code refers to. */
class ClassModel(
    val name: ClassName,
    val access: Int,
    val superName: ClassName?,
    val interfaces: List<ClassName>,
    val annotations: Set<String>,
    val methods: List<MethodModel>,
    /** Types in its field and method signatures. */
    val signatureTypes: Set<ClassName>,
    val usedTypes: Set<ClassName>,
    /** Types it refers to only by reading their static fields: constants. */
    val constantOwners: Set<ClassName>,
) {
    /**
     * Annotation types carry ACC_INTERFACE too; masking both flags and requiring the interface bit
     * alone leaves them out.
     */
    val isInterface: Boolean get() = access and (Opcodes.ACC_INTERFACE or Opcodes.ACC_ANNOTATION) == Opcodes.ACC_INTERFACE

    /** The types that a Kotlin file facade's extension functions extend: each static function's first parameter. */
    fun receiverTypes(): Set<ClassName> =
        if (!name.simpleName().endsWith("Kt")) emptySet()
        else methods.filter { it.access and Opcodes.ACC_STATIC != 0 }.mapNotNull { it.parameterTypes.firstOrNull() }.toSet()
}

/**
 * Missing directories are skipped, and module-info.class is left out since it holds a module
 * descriptor, not a class.
 */
fun classFiles(dirs: List<File>): List<File> =
    dirs.filter { it.isDirectory }.flatMap { dir -> dir.walk().filter { it.isFile && it.extension == "class" && it.name != "module-info.class" } }

/**
 * Names come from each file's path below its directory, so a/B$C.class gives a.B$C, nested classes
 * included.
 */
fun scanProjectClasses(dirs: List<File>): Set<ClassName> = dirs.flatMap { dir ->
    classFiles(listOf(dir)).map { ClassName(it.relativeTo(dir).path.removeSuffix(".class").replace(File.separatorChar, '.')) }
}.toSet()

fun readClassFiles(dirs: List<File>): ScanResult<List<ClassModel>> {
    val skipped = mutableListOf<String>()
    val models = classFiles(dirs).mapNotNull { file ->
        try {
            // Stack map frames are skipped since no model field uses them; any exception from
            // reading or parsing records the path and exception text and drops the file.
            ClassNode().also { ClassReader(file.readBytes()).accept(it, ClassReader.SKIP_FRAMES) }.toModel()
        } catch (e: Exception) {
            skipped += "${file.path}: $e"
            null
        }
    }
    return ScanResult(models, skipped)
}

private fun className(internalName: String) = ClassName(Type.getObjectType(internalName).className)

/**
 * Collects the class names inside a type: arrays give their element type, method types their
 * argument and return types, primitives nothing; e.g. (I[Ljava/util/List;)Ljava/lang/String; gives
 * java.util.List and java.lang.String.
 */
private fun typesOf(type: Type): List<ClassName> = when (type.sort) {
    Type.OBJECT -> listOf(ClassName(type.className))
    Type.ARRAY -> typesOf(type.elementType)
    Type.METHOD -> (type.argumentTypes.toList() + type.returnType).flatMap(::typesOf)
    else -> emptyList()
}

/**
 * ASM leaves an annotation list null when there are none, so each list is read as possibly absent.
 */
private fun annotationNames(vararg lists: List<AnnotationNode>?) =
    lists.flatMap { it.orEmpty() }.map { Type.getType(it.desc).className }.toSet()

private fun ClassNode.toModel(): ClassModel {
    val self = className(name)
    val signatureTypes = fields.flatMap { typesOf(Type.getType(it.desc)) } + methods.flatMap { typesOf(Type.getMethodType(it.desc)) }
    val used = mutableSetOf<ClassName>()
    val constants = mutableSetOf<ClassName>()
    val methodModels = methods.map { method ->
        val calls = mutableListOf<Pair<ClassName, String>>()
        val ownFields = mutableSetOf<String>()
        for (insn in method.instructions) when (insn) {
            is MethodInsnNode -> {
                // An owner starting with [ is an array type, as in a clone call on an array, and
                // has no class to record as callee.
                if (!insn.owner.startsWith("[")) calls += className(insn.owner) to insn.name
                used += typesOf(Type.getMethodType(insn.desc))
            }
            is FieldInsnNode -> {
                val owner = className(insn.owner)
                if (owner == self) ownFields += insn.name
                // Static field reads go to constants, every other field access to used; the
                // field's own type is used either way.
                if (insn.opcode == Opcodes.GETSTATIC) constants += owner else used += owner
                used += typesOf(Type.getType(insn.desc))
            }
            is TypeInsnNode -> used += typesOf(Type.getObjectType(insn.desc))
            is LdcInsnNode -> (insn.cst as? Type)?.let { used += typesOf(it) }
        }
        used += calls.map { it.first }
        MethodModel(
            method.name, method.access, annotationNames(method.visibleAnnotations, method.invisibleAnnotations),
            Type.getArgumentTypes(method.desc).flatMap(::typesOf), calls, ownFields,
        )
    }
    val supertypes = listOfNotNull(superName).map(::className) + interfaces.map(::className)
    val annotations = annotationNames(visibleAnnotations, invisibleAnnotations)
    // Supertypes, signature types and class annotations count as references too, so a class that
    // only implements an interface still uses it.
    used += supertypes + signatureTypes + annotations.map(::ClassName)
    // The class never uses itself, and a constant owner it also refers to some other way is
    // dropped, so a class that only reads Config.NAME lists Config in constantOwners but not in
    // usedTypes.
    return ClassModel(
        self, access, superName?.let(::className), interfaces.map(::className), annotations, methodModels,
        signatureTypes.toSet(), used - self, constants - used - self,
    )
}

object SkippedFileReporter {
    /** Lists the skipped files in [reportFile] and returns a warning pointing to it, or null when none were skipped. */
    fun report(skippedFiles: List<String>, reportFile: File): String? {
        if (skippedFiles.isEmpty()) return null
        // Creates missing parent directories, then overwrites the report with one entry per line.
        reportFile.parentFile?.mkdirs()
        reportFile.writeText(skippedFiles.joinToString("\n", postfix = "\n"))
        return "${skippedFiles.size} class file(s) could not be read and were skipped; see $reportFile"
    }
}

/**
 * Each reduce step keeps the leading segments the two names agree on, e.g. a.b.c.X and a.b.d.Y
 * give a.b; with no names at all the result is empty too.
 */
object RootPackageDetector {
    /** The longest package prefix that every class shares, or "" when they share none. */
    fun detectFromClassNames(names: List<ClassName>): String =
        names.map { it.packageName().value.split('.') }
            .reduceOrNull { common, segments -> common.zip(segments).takeWhile { it.first == it.second }.map { it.first } }
            .orEmpty().joinToString(".")
}
