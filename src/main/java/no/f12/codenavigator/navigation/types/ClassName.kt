/*
 * Value wrappers for class, package and annotation names, plus the source-set and scope enums.
 * ClassName derives its package, simple and top-level names by splitting the string. Class and
 * package names compare by raw string, so sorted collections order them alphabetically.
 */
package no.f12.codenavigator.navigation.types

import java.io.Serializable

/** A dotted binary class name, such as `com.example.Outer$Inner`. */
data class ClassName(val value: String) : Comparable<ClassName>, Serializable {
    /**
     * The nested part stays in the result: "a.Outer$Inner" gives "Outer$Inner".
     */
    fun simpleName(): String = value.substringAfterLast('.')

    /**
     * A name with no dot has an empty package: "Foo" gives "".
     */
    fun packageName(): PackageName = PackageName(value.substringBeforeLast('.', ""))

    /**
     * "a.Outer$Inner$1" gives "a.Outer".
     */
    fun topLevelClass(): ClassName = ClassName(value.substringBefore('$'))

    /** A test by name: a top-level simple name ending in Test, Tests, IT or Spec. */
    fun isTest(): Boolean = listOf("Test", "Tests", "IT", "Spec").any { topLevelClass().simpleName().endsWith(it) }

    override fun compareTo(other: ClassName): Int = value.compareTo(other.value)

    override fun toString(): String = value
}

data class PackageName(val value: String) : Comparable<PackageName>, Serializable {
    override fun compareTo(other: PackageName): Int = value.compareTo(other.value)

    override fun toString(): String = value
}

data class AnnotationName(val value: String) {
    override fun toString(): String = value
}

enum class SourceSet { MAIN, TEST }

enum class Scope {
    ALL, PROD, TEST;

    /**
     * ALL matches both source sets, PROD matches only MAIN and TEST matches only TEST.
     */
    fun matchesSourceSet(sourceSet: SourceSet): Boolean =
        this == ALL || (this == PROD) == (sourceSet == SourceSet.MAIN)

    companion object {
        // Parsing ignores case, and an unknown name throws IllegalArgumentException from valueOf.
        fun parse(value: String): Scope = valueOf(value.uppercase())
    }
}
