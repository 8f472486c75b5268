package no.f12.codenavigator.navigation.dsm

import no.f12.codenavigator.navigation.types.AnnotationName
import no.f12.codenavigator.navigation.types.ClassName

/**
 * Builder for [RingGraph].
 *
 * Runs both detection passes over the model: composition roots are discovered
 * first, then the configured and detected roots are fed into the adapter pass
 * so that PORT_IMPLEMENTATION can activate for detected roots as well.
 */
object RingGraphBuilder {

    fun build(
        projectClasses: Set<ClassName>,
        projectDeps: List<PackageDependency>,
        externalDeps: List<PackageDependency>,
        classKinds: Map<ClassName, ClassKind>,
        supertypes: List<StructuralSupertypeInfo>,
        signatureTypes: Map<ClassName, Set<ClassName>> = emptyMap(),
        configuredCompositionRoots: Set<ClassName> = emptySet(),
        extraValuePackages: Set<String> = emptySet(),
        extraFrameworkPackages: Set<String> = emptySet(),
        classAnnotations: Map<ClassName, Set<AnnotationName>> = emptyMap(),
    ): RingGraph {
        // Only interfaces that are project classes count. Interfaces in classKinds from outside
        // the project are dropped.
        val interfaces = classKinds
            .filterValues { it == ClassKind.INTERFACE }
            .keys
            .intersect(projectClasses)

        // Unlike interfaces above, implementors are not limited to project classes. Any source
        // whose supertype is an INTERFACE kind is recorded.
        val implementors = supertypes
            .filter { classKinds[it.supertypeClass] == ClassKind.INTERFACE }
            .groupBy({ it.supertypeClass }, { it.sourceClass })
            .mapValues { it.value.toSet() }

        // Edges leaving the project and self-loops are removed, so dependsOn holds only real
        // cross-class edges inside projectClasses. Targets are deduplicated by toSet.
        val dependsOn = projectDeps
            .filter { it.sourceClass in projectClasses && it.targetClass in projectClasses }
            .filter { it.sourceClass != it.targetClass }
            .groupBy({ it.sourceClass }, { it.targetClass })
            .mapValues { it.value.toSet() }

        val base = RingGraph(
            classes = projectClasses,
            interfaces = interfaces,
            implementedBy = implementors,
            dependsOn = dependsOn,
        )

        // First pass: framework adapters seed composition root detection.
        val frameworkAdapters = AdapterDetector.detectFrameworkAdapters(
            projectClasses = projectClasses,
            externalDeps = externalDeps,
            signatureTypes = signatureTypes,
            extraFrameworkPackages = extraFrameworkPackages,
            classAnnotations = classAnnotations,
            extraValuePackages = extraValuePackages,
        )
        // Detection sees only the framework adapters from the first pass. The full adapter set
        // depends on the roots computed here, so these two passes cannot be swapped.
        val detectedRoots = CompositionRootDetector.detect(
            base.copy(adapterClasses = frameworkAdapters.keys),
        )
        // Configured roots are unioned with detected ones, so a configured root is kept even when
        // detection does not find it. Only detected roots carry reasons in compositionRootReasons.
        val compositionRoots = configuredCompositionRoots + detectedRoots.keys

        // Second pass: adapter detection with configured + detected composition roots.
        val findings = AdapterDetector.detect(
            projectClasses = projectClasses,
            projectDeps = projectDeps,
            externalDeps = externalDeps,
            signatureTypes = signatureTypes,
            compositionRootClasses = compositionRoots,
            extraValuePackages = extraValuePackages,
            extraFrameworkPackages = extraFrameworkPackages,
            classAnnotations = classAnnotations,
        )

        // Ports served by synthetic framework-generated proxies; the proxies
        // are added as classes, implementors and adapters.
        val proxyPorts = ProxyPortDetector.detect(
            base.interfaces, base.implementedBy, signatureTypes, classAnnotations,
        )
        val syntheticProxies = proxyPorts.values.toSet()
        // Ports that a synthetic proxy serves lose their detected finding here.
        // portSiblingAdapters also skips them, so no sibling of a proxied port is classified
        // through that port.
        val detectedFindings = findings.filterKeys { it !in proxyPorts.keys }
        // Sibling findings come second in this sum, so they win on a key clash.
        // portSiblingAdapters already excludes inbound drivers, so detected entries are never
        // overwritten.
        val adapterFindings = detectedFindings +
            portSiblingAdapters(base, detectedFindings.keys, compositionRoots, proxyPorts.keys, classKinds)

        return base.copy(
            classes = base.classes + syntheticProxies,
            implementedBy = base.implementedBy +
                proxyPorts.entries.associate { (port, proxy) -> port to setOf(proxy) },
            adapterClasses = adapterFindings.keys + syntheticProxies,
            adapterReasons = adapterFindings.mapValues { it.value.reason } +
                syntheticProxies.associateWith { AdapterReason.FRAMEWORK_GENERATED_PROXY },
            adapterEvidence = adapterFindings.mapNotNull { (cls, finding) ->
                finding.evidence?.let { cls to it }
            }.toMap(),
            compositionRoots = compositionRoots,
            compositionRootReasons = detectedRoots,
        )
    }

    /**
     * Port siblings: implementors of a port that is programmed to (some
     * non-implementor depends on it) and that has an adapter implementor are
     * classified PORT_IMPLEMENTATION, unless they are adapters themselves,
     * composition roots or value kinds. Ports served by synthetic proxies are skipped.
     */
    private fun portSiblingAdapters(
        base: RingGraph,
        inboundDrivers: Set<ClassName>,
        compositionRoots: Set<ClassName>,
        proxyPorts: Set<ClassName>,
        classKinds: Map<ClassName, ClassKind>,
    ): Map<ClassName, AdapterFinding> = buildMap {
        base.implementedBy.forEach { (port, implementors) ->
            if (port !in proxyPorts && implementors.any { it in inboundDrivers } && isProgrammedTo(base, port, implementors)) {
                implementors
                    .filter { it !in inboundDrivers && it !in compositionRoots }
                    // Value-kind implementors are data, not behaviour — they
                    // participate in the port but stay out of the adapter ring.
                    .filterNot { classKinds[it] in VALUE_KINDS }
                    .forEach { put(it, AdapterFinding(AdapterReason.PORT_IMPLEMENTATION, evidence = port)) }
            }
        }
    }

    /**
     * Kinds that participate in a port but are data, not behaviour.
     */
    private val VALUE_KINDS = setOf(
        ClassKind.DATA_CLASS,
        ClassKind.RECORD,
        ClassKind.ANNOTATED_MODEL,
    )

    /** A port is "programmed to" when some non-implementor class depends on it. */
    private fun isProgrammedTo(base: RingGraph, port: ClassName, implementors: Set<ClassName>): Boolean =
        base.dependsOn.any { (source, targets) ->
            source !in implementors && source != port && port in targets
        }
}
