package no.f12.codenavigator.navigation.dsm

import java.io.File
import java.util.Properties
import no.f12.codenavigator.navigation.bytecode.SkippedFileReporter
import no.f12.codenavigator.navigation.bytecode.readClassFiles
import no.f12.codenavigator.navigation.types.AnnotationName
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.Scope

enum class ClassKind { CLASS, INTERFACE, DATA_CLASS, RECORD, ANNOTATED_MODEL }

enum class AdapterReason { FRAMEWORK_DEPENDENCY, FRAMEWORK_ANNOTATION, PORT_IMPLEMENTATION, FRAMEWORK_GENERATED_PROXY }

/** Why a class is an adapter; [evidence] is the framework type or port behind it. */
data class AdapterFinding(val reason: AdapterReason, val evidence: ClassName? = null)

/** The project's classes in rings: ports (interfaces) and who implements and depends on them, adapters and composition roots. */
data class RingGraph(
    val classes: Set<ClassName>,
    val interfaces: Set<ClassName>,
    val implementedBy: Map<ClassName, Set<ClassName>>,
    val dependsOn: Map<ClassName, Set<ClassName>>,
    val adapterClasses: Set<ClassName> = emptySet(),
    val adapterReasons: Map<ClassName, AdapterReason> = emptyMap(),
    val adapterEvidence: Map<ClassName, ClassName> = emptyMap(),
    val compositionRoots: Set<ClassName> = emptySet(),
    val compositionRootReasons: Map<ClassName, String> = emptyMap(),
)

object AdapterDetector {
    private val FRAMEWORK_PACKAGES = setOf(
        "org.springframework", "jakarta", "javax.persistence", "javax.ws", "io.ktor", "io.micronaut", "io.quarkus",
        "org.hibernate", "com.fasterxml.jackson", "java.sql", "javax.sql", "java.net.http", "retrofit2", "okhttp3",
    )

    /**
     * The prefix must be followed by a dot. "jakarta" covers jakarta.ws.rs.Path but not a class
     * named jakartax.Foo.
     */
    private fun under(name: ClassName, packages: Set<String>) = packages.any { name.value.startsWith("$it.") }

    /**
     * A project class is a framework adapter when it depends on, or has in its signatures, a type of a framework
     * package, or carries an annotation from one (the annotation is the evidence first). Value packages are never framework, and their classes never adapters.
     */
    fun detectFrameworkAdapters(
        projectClasses: Set<ClassName>,
        externalDeps: List<PackageDependency>,
        signatureTypes: Map<ClassName, Set<ClassName>>,
        extraFrameworkPackages: Set<String>,
        classAnnotations: Map<ClassName, Set<AnnotationName>>,
        extraValuePackages: Set<String>,
    ): Map<ClassName, AdapterFinding> {
        // Value packages override framework ones. With "jakarta.json" as a value package,
        // jakarta.json.JsonValue is not framework even though it is under jakarta.
        fun framework(type: ClassName) = under(type, FRAMEWORK_PACKAGES + extraFrameworkPackages) && !under(type, extraValuePackages)
        val dependencies = externalDeps.groupBy({ it.sourceClass }, { it.targetClass })
        return projectClasses.filterNot { under(it, extraValuePackages) }.mapNotNull { cls ->
            val dependency = (dependencies[cls].orEmpty() + signatureTypes[cls].orEmpty()).sorted().firstOrNull(::framework)
            // Annotation names are read as class names so that they go through the same package
            // test.
            val annotation = classAnnotations[cls].orEmpty().map { ClassName(it.value) }.sorted().firstOrNull(::framework)
            // An annotation outranks a dependency as the reason, even when both are present.
            when {
                annotation != null -> cls to AdapterFinding(AdapterReason.FRAMEWORK_ANNOTATION, annotation)
                dependency != null -> cls to AdapterFinding(AdapterReason.FRAMEWORK_DEPENDENCY, dependency)
                else -> null
            }
        }.toMap()
    }

    /** The framework adapters, less composition roots: wiring code depends on frameworks too, but is no adapter. */
    fun detect(
        projectClasses: Set<ClassName>,
        projectDeps: List<PackageDependency>,
        externalDeps: List<PackageDependency>,
        signatureTypes: Map<ClassName, Set<ClassName>>,
        compositionRootClasses: Set<ClassName>,
        extraValuePackages: Set<String>,
        extraFrameworkPackages: Set<String>,
        classAnnotations: Map<ClassName, Set<AnnotationName>>,
    ): Map<ClassName, AdapterFinding> = detectFrameworkAdapters(
        projectClasses, externalDeps, signatureTypes, extraFrameworkPackages, classAnnotations, extraValuePackages,
    ) - compositionRootClasses
}

object CompositionRootDetector {
    /** A class that depends on an adapter and on another class that depends on a port the adapter implements: it wires the adapter in. */
    fun detect(graph: RingGraph): Map<ClassName, String> = graph.classes.filterNot { it in graph.adapterClasses }.mapNotNull { root ->
        val targets = graph.dependsOn[root].orEmpty()
        // The root must use an adapter, a port that adapter implements, and a non-adapter class
        // that depends on that port. Only the first such match is reported. In RingsTest, Main
        // uses Sql and Core, Sql implements Store, and Core depends on Store.
        targets.filter { it in graph.adapterClasses }.firstNotNullOfOrNull { adapter ->
            graph.implementedBy.filterValues { adapter in it }.keys.firstNotNullOfOrNull { port ->
                targets.firstOrNull { it != adapter && it !in graph.adapterClasses && port in graph.dependsOn[it].orEmpty() }
                    ?.let { core -> root to "wires $adapter into $core through $port" }
            }
        }
    }.toMap()
}

object ProxyPortDetector {
    /**
     * The prefixes end in a dot, so only annotations inside these packages are excluded.
     */
    private val LANGUAGE_ANNOTATIONS = listOf("kotlin.", "java.lang.")

    /** An annotated interface that no class implements, and that some class takes in its signatures, is served by a generated proxy. */
    fun detect(
        interfaces: Set<ClassName>,
        implementedBy: Map<ClassName, Set<ClassName>>,
        signatureTypes: Map<ClassName, Set<ClassName>>,
        classAnnotations: Map<ClassName, Set<AnnotationName>>,
    ): Map<ClassName, ClassName> = interfaces
        .filter { port -> implementedBy[port].isNullOrEmpty() && signatureTypes.any { (cls, types) -> cls != port && port in types } }
        .filter { port -> classAnnotations[port].orEmpty().any { a -> LANGUAGE_ANNOTATIONS.none { a.value.startsWith(it) } } }
        .associateWith { ClassName("$it\$Proxy") }
}

/** Settings of cnav-rings.properties: comma-separated compositionRoots, valuePackages and frameworkPackages. */
data class RingsConfig(
    val compositionRoots: Set<ClassName> = emptySet(),
    val extraValuePackages: Set<String> = emptySet(),
    val extraFrameworkPackages: Set<String> = emptySet(),
) {
    companion object {
        fun loadFromDirectory(dir: File): RingsConfig? {
            // A missing file gives null, not an empty config, so callers can tell that no
            // configuration exists.
            val file = File(dir, "cnav-rings.properties").takeIf { it.isFile } ?: return null
            val properties = Properties().apply { file.reader().use { load(it) } }
            // A missing key gives an empty set. Entries are trimmed and blanks dropped, so "a, ,b"
            // gives {a, b}.
            fun list(key: String) = properties.getProperty(key).orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            return RingsConfig(list("compositionRoots").map(::ClassName).toSet(), list("valuePackages"), list("frameworkPackages"))
        }
    }
}

data class RingsOutput(val graph: RingGraph, val skippedFileWarning: String?)

object RingsOrchestrator {
    /**
     * Matched by simple name only, so an Entity annotation from any package makes the class a
     * model.
     */
    private val MODEL_ANNOTATIONS = setOf("Entity", "Embeddable", "Document", "Table", "Serializable")

    /**
     * Extracts the ring model of the analysed top-level classes, less those matching a [globalExcludes] regex, those
     * outside [scope] (by test name) and those that [methodInstrCounts] counts with no instructions. [contracts]
     * count as ports whatever their kind.
     */
    fun analyse(
        classDirectories: List<File>,
        analyzedClassNames: Set<ClassName>,
        globalExcludes: List<String>,
        scope: Scope,
        contracts: List<ClassName>,
        config: RingsConfig,
        reportFile: File,
        methodInstrCounts: Map<ClassName, Int>,
    ): RingsOutput {
        val scan = readClassFiles(classDirectories)
        val excludes = globalExcludes.map(::Regex)
        // PROD keeps only classes whose names are not test names, and TEST keeps only test names.
        // A class absent from methodInstrCounts is kept, because null != 0.
        val models = scan.data.filter { model ->
            model.name in analyzedClassNames && excludes.none { it.containsMatchIn(model.name.value) } &&
                (scope == Scope.ALL || (scope == Scope.TEST) == model.name.isTest()) && methodInstrCounts[model.name] != 0
        }
        // Nested classes collapse into their top-level name. topLevel keeps only models that are
        // top-level themselves, and only these get a kind, supertypes and annotations.
        val projectClasses = models.map { it.name.topLevelClass() }.toSet()
        val topLevel = models.filter { it.name in projectClasses }
        // Dependencies on classes outside the project set, including excluded or out-of-scope
        // ones, count as external.
        val (projectDeps, externalDeps) = classDependencies(models).partition { it.targetClass in projectClasses }
        val graph = RingGraphBuilder.build(
            projectClasses = projectClasses,
            projectDeps = projectDeps,
            externalDeps = externalDeps,
            classKinds = topLevel.associate { model ->
                model.name to when {
                    // Order matters: interfaces and contracts first, then records. Data classes
                    // are recognised by having both component1 and copy.
                    model.isInterface || model.name in contracts -> ClassKind.INTERFACE
                    model.superName?.value == "java.lang.Record" -> ClassKind.RECORD
                    model.methods.any { it.name == "component1" } && model.methods.any { it.name == "copy" } -> ClassKind.DATA_CLASS
                    model.annotations.any { it.substringAfterLast('.') in MODEL_ANNOTATIONS } -> ClassKind.ANNOTATED_MODEL
                    else -> ClassKind.CLASS
                }
            },
            supertypes = topLevel.flatMap { model -> (listOfNotNull(model.superName) + model.interfaces).map { StructuralSupertypeInfo(model.name, it) } },
            signatureTypes = topLevel.associate { model -> model.name to model.signatureTypes.map { it.topLevelClass() }.toSet() },
            configuredCompositionRoots = config.compositionRoots,
            extraValuePackages = config.extraValuePackages,
            extraFrameworkPackages = config.extraFrameworkPackages,
            classAnnotations = topLevel.associate { model -> model.name to model.annotations.map(::AnnotationName).toSet() },
        )
        return RingsOutput(graph, SkippedFileReporter.report(scan.skippedFiles, reportFile))
    }
}
