/*
 * Builds a serializable method call graph from compiled class directories and caches it on disk.
 * getOrBuildTagged lists the class files and forms a key from the tagged directories and file
 * paths. It reuses the cached result when that key matches and the cache is newer than every file.
 * Otherwise it reads each directory, tags its classes with the directory's source set, and
 * collects test-annotated classes, interfaces and one edge per call. It then writes the key and
 * the result back to the cache.
 */
package no.f12.codenavigator.navigation.relations.callgraph

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import no.f12.codenavigator.navigation.bytecode.ScanResult
import no.f12.codenavigator.navigation.bytecode.classFiles
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.Scope
import no.f12.codenavigator.navigation.types.SourceSet

data class MethodRef(val className: ClassName, val methodName: String) : Serializable

/** Method-to-method calls of the project's classes, each class tagged with its source set. */
class CallGraph(
    private val sourceSets: Map<ClassName, SourceSet>,
    private val testAnnotated: Set<ClassName>,
    val interfaces: Set<ClassName>,
    private val edges: List<Pair<MethodRef, MethodRef>>,
) : Serializable {
    /**
     * Every class that was read gets a source set, so these are all the scanned classes.
     */
    fun projectClasses(): Set<ClassName> = sourceSets.keys

    fun sourceSetOf(className: ClassName): SourceSet? = sourceSets[className]

    fun hasTestAnnotations(className: ClassName): Boolean = className in testAnnotated

    fun forEachEdge(action: (caller: MethodRef, callee: MethodRef) -> Unit) = edges.forEach { action(it.first, it.second) }

    /**
     * The predicate reads the live map and fits the filter parameter of
     * PackageDependencyBuilder.build.
     */
    fun projectClassFilter(): (ClassName) -> Boolean = { it in sourceSets }
}

object CallGraphCache {
    /**
     * These are matched by the simple name after the last '.', so any annotation named Test
     * counts, whatever its package.
     */
    private val TEST_ANNOTATIONS = setOf("Test", "ParameterizedTest", "RepeatedTest", "TestFactory")

    /**
     * There is one cache file per scope: Scope.PROD gives call-graph-prod.cache.
     */
    fun cacheFileFor(cacheDir: File, scope: Scope): File = File(cacheDir, "call-graph-${scope.name.lowercase()}.cache")

    fun getOrBuild(cacheFile: File, classDirectories: List<File>): ScanResult<CallGraph> =
        getOrBuildTagged(cacheFile, classDirectories.map { it to SourceSet.MAIN })

    /** The cache is reused while it was built from the same directories and class files and is newer than every one of them. */
    @Suppress("UNCHECKED_CAST")
    fun getOrBuildTagged(cacheFile: File, taggedDirs: List<Pair<File, SourceSet>>): ScanResult<CallGraph> {
        val files = classFiles(taggedDirs.map { it.first })
        // The directories keep their given order and the paths are sorted. Adding or removing a
        // file, retagging a directory or reordering the directories therefore changes the key and
        // forces a rebuild.
        val key = taggedDirs.map { (dir, set) -> "${dir.absolutePath}=$set" } + files.map { it.path }.sorted()
        // The comparison is strict, so a file modified in the same millisecond as the cache forces
        // a rebuild.
        if (cacheFile.exists() && files.all { it.lastModified() < cacheFile.lastModified() }) {
            // Reads back the pair that the write at the end of this method stored.
            val (cachedKey, graph) = ObjectInputStream(cacheFile.inputStream().buffered()).use { it.readObject() } as Pair<List<String>, ScanResult<CallGraph>>
            if (cachedKey == key) return graph
        }
        val sourceSets = mutableMapOf<ClassName, SourceSet>()
        val skipped = mutableListOf<String>()
        // If a class appears in two directories, the later directory's tag wins in sourceSets.
        val models = taggedDirs.flatMap { (dir, set) ->
            readClassFiles(listOf(dir)).let { scan -> skipped += scan.skippedFiles; scan.data }
                .onEach { sourceSets[it.name] = set }
        }
        val graph = CallGraph(
            sourceSets,
            models.filter { model -> model.methods.any { m -> m.annotations.any { it.substringAfterLast('.') in TEST_ANNOTATIONS } } }.map { it.name }.toSet(),
            models.filter { it.isInterface }.map { it.name }.toSet(),
            models.flatMap { model -> model.methods.flatMap { m -> m.calls.map { (owner, name) -> MethodRef(model.name, m.name) to MethodRef(owner, name) } } },
        )
        val result = ScanResult(graph, skipped)
        // The parent is null only for a bare relative file name, and then nothing is created.
        cacheFile.parentFile?.mkdirs()
        ObjectOutputStream(cacheFile.outputStream().buffered()).use { it.writeObject(key to result) }
        return result
    }
}
