package no.f12.codenavigator.registry

import no.f12.codenavigator.config.OutputFormat
import no.f12.codenavigator.navigation.types.Scope

/** A task parameter: its option name, the value used when it is not given, and how it is read. */
class ParamDef<T>(val name: String, private val default: T, private val parse: (String) -> T) {
    /**
     * An absent key and a null value both give the default. Parse failures propagate, e.g. "x" for
     * top throws NumberFormatException.
     */
    fun parseFrom(properties: Map<String, String?>): T = properties[name]?.let(parse) ?: default

    companion object {
        val FORMAT = ParamDef("format", OutputFormat.TEXT) { OutputFormat.valueOf(it.uppercase()) }

        fun parseFormat(properties: Map<String, String?>): OutputFormat = FORMAT.parseFrom(properties)
    }
}

class TaskDef(private val params: List<ParamDef<*>>) {
    /** Every parameter of the task gets a key; those not given stay null, to be resolved later. */
    fun enhanceProperties(properties: Map<String, String?>): Map<String, String?> =
        (params + ParamDef.FORMAT).associate { it.name to properties[it.name] } + properties
}

object TaskRegistry {
    val EXCLUDE = ParamDef<String?>("exclude", null) { it }
    /**
     * Anything other than "true", in any case, reads as false.
     */
    val FAIL_ON_VIOLATION = ParamDef("fail-on-violation", false) { it.toBoolean() }
    val MAX_VIOLATIONS = ParamDef("max-violations", 0) { it.toInt() }
    val PACKAGE_FILTER = ParamDef<String?>("package-filter", null) { it }
    val TOP = ParamDef("top", 20) { it.toInt() }
    val MAX_FAN_IN = ParamDef<Int?>("max-fan-in", null) { it.toInt() }
    val SCOPE = ParamDef("scope", Scope.ALL) { Scope.parse(it) }

    val TEST_ALIGNMENT = TaskDef(listOf(EXCLUDE, FAIL_ON_VIOLATION, MAX_VIOLATIONS))
    val MOVE_SUGGEST = TaskDef(listOf(PACKAGE_FILTER, TOP, MAX_FAN_IN, SCOPE))
}
