/*
 * Models a video quality as height and bitrate and round-trips it through the compact "alto@mbps"
 * string; reading accepts only entries of OPCIONES and falls back to PREDETERMINADA for anything
 * else.
 */
package com.melvitra.camara

import java.util.Locale

/**
 * Calidad de video: alto en píxeles y tasa en Mb/s.
 */
data class Calidad(
    /** Alto de la imagen en píxeles. */
    val alto: Int,
    /** Tasa de video en Mb/s. */
    val mbps: Double,
) {
    /** Ancho por encuadre 16:9. */
    val ancho: Int get() = if (alto == 1080) 1920 else 1280

    /**
     * Converts Mb/s to bits per second, truncating: 2.5 gives 2_500_000.
     */
    val videoBps: Int get() = (mbps * 1_000_000).toInt()

    /** Forma compacta "alto@mbps", la que lee [desdeTexto]. */
    fun aTexto(): String = "$alto@${formatoMbps(mbps)}"

    /** Lo que lee el ajustador. */
    fun etiqueta(): String = "${alto}p · ${formatoMbps(mbps)} Mb/s"

    companion object {
        /** 720p a 2,5 Mb/s. */
        val PREDETERMINADA = Calidad(720, 2.5)

        /** Las opciones que ve el ajustador, cada una con su nota (vacía si no lleva). */
        val OPCIONES: List<Pair<Calidad, String>> = listOf(
            Calidad(720, 1.5) to "red débil",
            Calidad(720, 2.5) to "recomendado",
            Calidad(720, 3.5) to "",
            Calidad(1080, 3.5) to "",
            Calidad(1080, 4.5) to "",
            Calidad(1080, 6.0) to "Wi-Fi fuerte",
        )

        /**
         * Lee la forma compacta. Lo que no salga sano o no esté entre las
         * opciones cae a la predeterminada.
         */
        fun desdeTexto(texto: String?): Calidad {
            val partes = texto?.split("@") ?: return PREDETERMINADA
            if (partes.size != 2) return PREDETERMINADA
            val alto = partes[0].toIntOrNull() ?: return PREDETERMINADA
            val mbps = partes[1].toDoubleOrNull() ?: return PREDETERMINADA
            val c = Calidad(alto, mbps)
            return if (OPCIONES.any { it.first == c }) c else PREDETERMINADA
        }

        /**
         * Whole values drop the decimal (6.0 gives "6"); Locale.US keeps a dot separator so
         * desdeTexto can parse the result.
         */
        private fun formatoMbps(mbps: Double): String =
            if (mbps % 1.0 == 0.0) mbps.toInt().toString()
            else String.format(Locale.US, "%.1f", mbps)
    }
}
