/*
 * Walks JSONObject trees by dotted paths. getJSONByDotString steps through one key per segment;
 * getStringByDotString uses it for all but the last segment, then reads that key as text.
 */
package br.com.dorlato.mobypharma.core.utils

import org.json.JSONObject

/** The object at a dotted path ("a.b.c"), or null when a step is missing or not an object. */
fun getJSONByDotString(json: JSONObject, path: String): JSONObject? {
    var current: JSONObject? = json
    for (key in path.split(".")) {
        current = current?.optJSONObject(key) ?: return null
    }
    return current
}

/**
 * The extension would have the same JVM signature as the top-level function, so it gets another
 * JVM name.
 */
@JvmName("getJSONByDotStringExt")
fun JSONObject.getJSONByDotString(path: String): JSONObject? = getJSONByDotString(this, path)

/** The value at a dotted path as text ("a.b.c" reads key c of a.b), or null when missing. */
fun getStringByDotString(json: JSONObject, path: String): String? {
    val parent = if (path.contains(".")) getJSONByDotString(json, path.substringBeforeLast(".")) else json
    val key = path.substringAfterLast(".")
    return if (parent != null && parent.has(key)) parent.get(key).toString() else null
}
