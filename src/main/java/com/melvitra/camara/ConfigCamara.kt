/*
 * Holds a camera's connection URL, name and optional alternate configuration.
 */
package com.melvitra.camara

/**
 * Datos para conectarse a esta cámara.
 */
data class ConfigCamara(
    val url: String,
    val nombre: String,
    /** Configuración alterna, opcional. */
    val respaldo: String? = null,
) {
    /**
     * Case-insensitive scheme check.
     */
    val esSrt: Boolean get() = url.startsWith("srt://", ignoreCase = true)
}
