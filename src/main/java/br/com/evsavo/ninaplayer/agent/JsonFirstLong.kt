package br.com.evsavo.ninaplayer.agent

import org.json.JSONObject

/** Lê o primeiro contador não negativo disponível, preservando ausência quando o provedor não informou. */
internal fun JSONObject.firstLong(vararg names: String): Long? {
    for (name in names) {
        if (!has(name) || isNull(name)) continue
        val value = optLong(name)
        if (value >= 0L) return value
    }
    return null
}
