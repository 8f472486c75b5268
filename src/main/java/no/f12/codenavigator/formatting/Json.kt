/*
 * Builds JSON text by joining strings: objects and arrays are comma-joined pieces, and jsonValue
 * quotes anything that is not null, numeric, boolean or JsonRaw, escaping quotes and backslashes.
 */
package no.f12.codenavigator.formatting

/** JSON text that is put in as it is. */
class JsonRaw(val json: String)

fun jsonObject(vararg pairs: Pair<String, Any?>): String =
    pairs.joinToString(",", "{", "}") { (key, value) -> "${jsonValue(key)}:${jsonValue(value)}" }

fun <T> jsonArray(items: Iterable<T>, render: (T) -> String): String = items.joinToString(",", "[", "]", transform = render)

fun jsonValue(value: Any?): String = when (value) {
    null -> "null"
    is JsonRaw -> value.json
    is Number, is Boolean -> value.toString()
    else -> value.toString().let { text ->
        buildString {
            append('"')
            for (c in text) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}
