/*
 * Turns a pasted or scanned text into a ConfigCamara, and offers helpers that read or mask the
 * password inside a streaming address. leer accepts either a bare rtmp/rtmps/srt address or a
 * pickcrcamara link whose query goes through parametros. esDireccion checks every address, and
 * nombreDesdeUrl supplies the fallback label.
 */
package com.melvitra.camara

import java.net.URI
import java.net.URLDecoder

/**
 * Lee la configuración de una cámara a partir de un enlace:
 *
 *   pickcrcamara://...?url=<dirección>&respaldo=<dirección>&nombre=<nombre> (o n=<número>)
 *
 * Tolera también una dirección suelta rtmp://, rtmps:// o srt://.
 */
object LectorConfig {

    /** Devuelve la configuración extraída del texto, o null si no es una cámara conocida. */
    fun leer(texto: String?): ConfigCamara? {
        val t = texto?.trim().orEmpty()
        if (t.isEmpty()) return null

        // Dirección suelta de streaming.
        if (esDireccion(t)) return ConfigCamara(url = t, nombre = nombreDesdeUrl(t), respaldo = null)

        // A string that URI cannot parse gives null instead of an exception, and a null scheme
        // fails the nullable equals below.
        val uri = runCatching { URI(t) }.getOrNull() ?: return null
        if (!uri.scheme.equals("pickcrcamara", ignoreCase = true)) return null

        val params = parametros(uri.rawQuery)
        // A missing url, or one that is not a streaming address, rejects the whole link; on the
        // next line, a backup equal to the main address is dropped.
        val url = params["url"]?.trim()?.takeIf { esDireccion(it) } ?: return null
        val respaldo = params["respaldo"]?.trim()?.takeIf { esDireccion(it) && it != url }
        // n must be an integer: n=3 gives "Fuente 3", while n=x falls through to the label taken
        // from the url.
        val nombre = params["nombre"]?.takeIf { it.isNotBlank() }
            ?: params["n"]?.toIntOrNull()?.let { "Fuente $it" }
            ?: nombreDesdeUrl(url)

        return ConfigCamara(url = url, nombre = nombre, respaldo = respaldo)
    }

    fun esDireccion(t: String): Boolean =
        PROTOCOLOS.any { t.startsWith(it, ignoreCase = true) }

    private val PROTOCOLOS = listOf("rtmp://", "rtmps://", "srt://")

    /**
     * Para enseñar la URL sin mostrar la contraseña en pantalla:
     *  - el secreto puede ir en pass=<clave> / password=<clave>,
     *  - o como cuarto tramo del streamid (a:b:c:CLAVE).
     * Devuelve una copia enmascarada; la URL recibida no se modifica.
     */
    fun sinClave(url: String): String {
        var s = url.replace(Regex("(pass(word)?=)[^&\\s]+", RegexOption.IGNORE_CASE), "$1••••")
        // Only the value after the key is replaced: streamid=a:b:c:secreto&x=1 becomes
        // streamid=a:b:c:••••&x=1.
        s = s.replace(Regex("(streamid=[^:&\\s]+:[^:&\\s]+:[^:&\\s]+:)[^&\\s]+", RegexOption.IGNORE_CASE), "$1••••")
        return s
    }

    /**
     * Extrae fuente y contraseña de una dirección (con ?pass= / &password= o en el streamid).
     * Devuelve par (fuenteN, clave) o null si no la hay o no identifica la fuente.
     */
    fun fuenteYClave(url: String): Pair<String, String>? {
        val fuente = Regex("(fuente\\d+)", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)?.lowercase()
            ?: return null
        // A pass or password parameter after ? or & wins over the streamid segment. The result is
        // URL-decoded, so a%20b gives "a b"; a '%' that starts no escape, as in 50%off, is kept as
        // written, and a blank value counts as no password.
        val clave =
            Regex("[?&]pass(?:word)?=([^&\\s]+)", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)
                ?: Regex("streamid=[^:&\\s]+:[^:&\\s]+:[^:&\\s]+:([^&\\s]+)", RegexOption.IGNORE_CASE)
                    .find(url)?.groupValues?.get(1)
        val cr = clave?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            ?.takeIf { it.isNotBlank() } ?: return null
        return fuente to cr
    }

    fun nombreDesdeUrl(url: String): String {
        // Etiqueta amable a partir de "...fuente1..." → "Fuente 1".
        val m = Regex("fuente(\\d+)", RegexOption.IGNORE_CASE).find(url)
        return if (m != null) "Fuente ${m.groupValues[1]}" else "Cámara"
    }

    private fun parametros(query: String?): Map<String, String> {
        if (query.isNullOrEmpty()) return emptyMap()
        // Each pair is split at its first '=', so a value may itself contain '='. Pairs without
        // '=' or with an empty key are skipped, and toMap keeps the last of any repeated key.
        return query.split("&").mapNotNull { par ->
            val i = par.indexOf('=')
            if (i <= 0) null else {
                val k = URLDecoder.decode(par.substring(0, i), "UTF-8")
                val v = URLDecoder.decode(par.substring(i + 1), "UTF-8")
                k to v
            }
        }.toMap()
    }
}
