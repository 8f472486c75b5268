/*
 * Tests ring detection end to end with analyse over compiled Java, then AdapterDetector,
 * CompositionRootDetector and ProxyPortDetector directly. Short helpers build ClassName sets, maps
 * and annotation sets.
 */
package no.f12.codenavigator.navigation.dsm

import java.io.File
import kotlin.io.path.createTempDirectory
import no.f12.codenavigator.compileJava
import no.f12.codenavigator.navigation.dsm.AdapterReason.*
import no.f12.codenavigator.navigation.types.AnnotationName
import no.f12.codenavigator.navigation.types.ClassName
import no.f12.codenavigator.navigation.types.Scope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

private val String.c get() = ClassName(this)
private fun cs(vararg names: String) = names.map(::ClassName).toSet()
private fun m(vararg pairs: Pair<String, Set<ClassName>>) = pairs.associate { it.first.c to it.second }
private fun ann(name: String) = setOf(AnnotationName(name))
private const val REPO = "org.springframework.stereotype.Repository"

class RingsTest {
    @Test
    fun `analyse finds adapters, siblings, roots and proxies`() {
        val dir = createTempDirectory("r").toFile()
        // Repository is compiled only to supply the annotation and is left out of the analysed
        // names.
        val sources = mapOf(
            REPO to "public @interface Repository {}",
            "a.Store" to "public interface Store {}",
            "a.Service" to "public class Service { public Service(Store s) {} }",
            "a.Sql" to "public class Sql implements Store { java.sql.Connection c; }",
            "a.Mem" to "public class Mem implements Store {}",
            "a.Rec" to "public record Rec() implements Store {}",
            "a.Main" to "public class Main { Service s = new Service(new Sql()); }",
            "a.Boot" to "public class Boot implements Store { java.sql.Connection c; }",
            "a.Users" to "@$REPO public interface Users {}",
            "a.Ui" to "public class Ui { Users u; }",
        )
        compileJava(dir, sources)
        // Because Boot is configured as a root, AdapterDetector subtracts it despite its java.sql
        // dependency, and it appears among the roots.
        File(dir, "cnav-rings.properties").writeText("compositionRoots = a.Boot\n")
        val graph = RingsOrchestrator.analyse(
            listOf(dir), cs(*(sources.keys - REPO).toTypedArray()), emptyList(), Scope.ALL,
            emptyList(), RingsConfig.loadFromDirectory(dir)!!, File(dir, "s"), emptyMap(),
        ).graph

        // Sql is expected as an adapter through java.sql.Connection and Mem as an implementation
        // of the Store port. The record Rec is not expected. Ui takes the annotated Users
        // interface, which nothing implements, so it gets a generated proxy with no evidence.
        assertEquals(
            "[a.Mem=PORT_IMPLEMENTATION a.Store, a.Sql=FRAMEWORK_DEPENDENCY java.sql.Connection, a.Users\$Proxy=FRAMEWORK_GENERATED_PROXY null]",
            graph.adapterClasses.sorted().map { "$it=${graph.adapterReasons[it]} ${graph.adapterEvidence[it]}" }.toString(),
        )
        assertEquals(cs("a.Main", "a.Boot"), graph.compositionRoots)
        // Main depends on the adapter Sql and on Service, which depends on Store, and Sql
        // implements Store.
        assertEquals(mapOf("a.Main".c to "wires a.Sql into a.Service through a.Store"), graph.compositionRootReasons)
    }

    @Test
    fun `adapters by annotation or signature, none in value packages or roots`() {
        val route = "io.ktor.server.routing.Route"
        // Json's jakarta type lies in the value package jakarta.json, so it is not framework.
        // v.Money is in the value package v, and Boot is a root. This leaves Web, by its
        // annotation, and Api, by its ktor signature type.
        val found = AdapterDetector.detect(
            cs("Web", "Api", "Json", "v.Money", "Boot"), emptyList(),
            listOf("Json" to "jakarta.json.JsonValue", "v.Money" to "java.sql.Date", "Boot" to "java.sql.Connection").map { PackageDependency(it.first.c, it.second.c) },
            m("Api" to cs(route)), cs("Boot"),
            setOf("jakarta.json", "v"), emptySet(), mapOf("Web".c to ann("jakarta.ws.rs.Path")),
        )

        assertEquals(mapOf("Web".c to AdapterFinding(FRAMEWORK_ANNOTATION, "jakarta.ws.rs.Path".c), "Api".c to AdapterFinding(FRAMEWORK_DEPENDENCY, route.c)), found)
    }

    @Test
    fun `a root is a non-adapter using an adapter and a non-adapter user of its port`() {
        val graph = RingGraph(
            cs("Main", "Help", "Glue", "Core", "Jpa"), cs("Store"), m("Store" to cs("Sql", "Jpa")),
            m("Core" to cs("Store"), "Main" to cs("Sql", "Core"), "Help" to cs("Sql", "Plain"), "Jpa" to cs("Store", "Sql", "Core"), "Glue" to cs("Sql", "Jpa")),
            adapterClasses = cs("Sql", "Jpa"),
        )

        // Main gives Sql, then Store, then Core. Help's other target, Plain, does not use Store.
        // Glue's other target, Jpa, is an adapter. Jpa itself is skipped as an adapter, and Core
        // uses no adapter.
        assertEquals(mapOf("Main".c to "wires Sql into Core through Store"), CompositionRootDetector.detect(graph))
    }

    @Test
    fun `only an annotated, unimplemented interface some class takes gets a proxy`() {
        val proxies = ProxyPortDetector.detect(
            cs("Users", "Store", "Plain", "Lang", "Idle"), m("Store" to cs("Sql")),
            m("Svc" to cs("Users", "Store", "Plain", "Lang"), "Idle" to cs("Idle")),
            mapOf("Users".c to ann(REPO), "Store".c to ann(REPO), "Idle".c to ann(REPO), "Lang".c to ann("java.lang.FunctionalInterface")),
        )

        // Store has an implementation and Plain has no annotation. Lang carries only a java.lang
        // annotation. Idle appears only in its own signatures, so only Users qualifies.
        assertEquals(mapOf("Users".c to "Users\$Proxy".c), proxies)
    }
}
