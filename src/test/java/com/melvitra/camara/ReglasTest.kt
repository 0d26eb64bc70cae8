/*
 * The rules the jobs rest on: reading a camera's link, finding and masking its password, the
 * quality's compact text, and projecting the court for the framing guide.
 */
package com.melvitra.camara

import com.melvitra.camara.PlantillaEncuadre.Linea
import com.melvitra.camara.PlantillaEncuadre.P2
import com.melvitra.camara.PlantillaEncuadre.P3
import com.melvitra.camara.PlantillaEncuadre.Posicion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReglasTest {

    @Test fun leerAceptaDireccionesYEnlacesYRechazaLoDemas() {
        assertEquals(ConfigCamara("srt://h:9000", "Cámara"), LectorConfig.leer("  srt://h:9000 "))
        assertEquals(
            ConfigCamara("rtmp://h/live/fuente4", "Cancha", "rtmp://r/live"),
            LectorConfig.leer("PickCrCamara://x?url=rtmp%3A%2F%2Fh%2Flive%2Ffuente4&respaldo=rtmp://r/live&nombre=Cancha"))
        // Respaldo igual a la dirección se descarta; n no numérico cae a la etiqueta de la dirección.
        assertEquals(ConfigCamara("rtmp://h/fuente1", "Fuente 1"),
            LectorConfig.leer("pickcrcamara://x?url=rtmp://h/fuente1&respaldo=rtmp://h/fuente1&n=x"))
        assertEquals("Fuente 7", LectorConfig.leer("pickcrcamara://x?url=rtmp://h/a&nombre=%20&n=7")?.nombre)
        for (malo in listOf(null, " ", "http://h/live", "pickcrcamara://x?nombre=a",
                "pickcrcamara://x?url=http://h", "otra://x?url=rtmp://h", "pickcrcamara://x y"))
            assertNull(malo, LectorConfig.leer(malo))
    }

    @Test fun fuenteYClaveYSuMascara() {
        assertEquals("fuente2" to "a b", LectorConfig.fuenteYClave("srt://h:1?streamid=x:Fuente2:y:a%20b"))
        assertEquals("fuente1" to "pw", LectorConfig.fuenteYClave("rtmp://h/fuente1?password=pw&streamid=a:b:c:otra"))
        assertNull(LectorConfig.fuenteYClave("rtmp://h/fuente1?pass=%20"))
        assertEquals("fuente1" to "50%off", LectorConfig.fuenteYClave("rtmp://h/fuente1?pass=50%off"))
        assertNull(LectorConfig.fuenteYClave("rtmp://h/live?pass=pw"))
        assertEquals("rtmp://h/fuente1?PASS=••••&x=1", LectorConfig.sinClave("rtmp://h/fuente1?PASS=pw&x=1"))
        assertEquals("srt://h:1?streamid=a:b:c:••••&x=1", LectorConfig.sinClave("srt://h:1?streamid=a:b:c:clave&x=1"))
        assertEquals("Fuente 12", LectorConfig.nombreDesdeUrl("rtmp://h/FUENTE12"))
        assertEquals("Cámara", LectorConfig.nombreDesdeUrl("rtmp://h/live"))
    }

    @Test fun calidadVaYVuelveComoTextoYSoloDeLasOpciones() {
        for ((c, _) in Calidad.OPCIONES) assertEquals(c, Calidad.desdeTexto(c.aTexto()))
        assertEquals("1080@6", Calidad(1080, 6.0).aTexto())
        assertEquals("720p · 2.5 Mb/s", Calidad(720, 2.5).etiqueta())
        for (malo in listOf(null, "1080@2.5", "720", "720@x", "a@2.5", "720@2.5@1"))
            assertEquals(malo, Calidad.PREDETERMINADA, Calidad.desdeTexto(malo))
        assertEquals(1920 to 3_500_000, Calidad(1080, 3.5).let { it.ancho to it.videoBps })
    }

    @Test fun elObjetivoQuedaAlCentroYLoDeDetrasSeDescartaOSeRecorta() {
        for (pos in Posicion.values()) {
            val centro = PlantillaEncuadre.proyectar(pos, PlantillaEncuadre.objetivo)!!
            assertEquals(0.5, centro.x, 1e-9)
            assertEquals(0.5, centro.y, 1e-9)
        }
        val pos = Posicion.FONDO_DERECHA
        assertNull(PlantillaEncuadre.proyectar(pos, P3(3.05, -5.0)))
        assertNull(PlantillaEncuadre.proyectarLinea(pos, Linea(P3(0.0, -9.0), P3(6.1, -9.0))))
        // Una línea que cruza el plano de la cámara conserva su tramo de delante, sobre la misma
        // recta en pantalla y más allá del punto visible más cercano.
        val (corte, fin) = PlantillaEncuadre.proyectarLinea(pos, Linea(P3(3.05, -10.0), PlantillaEncuadre.objetivo))!!
        val cerca = PlantillaEncuadre.proyectar(pos, P3(3.05, 0.0))!!
        assertEquals(0.5, fin.x, 1e-9)
        assertEquals(0.0, (cerca.x - fin.x) * (corte.y - fin.y) - (cerca.y - fin.y) * (corte.x - fin.x), 1e-9)
        assertTrue(corte.y > cerca.y && corte.y > 1.0)
    }

    @Test fun ordenarEsquinasDaUnContornoSinCruces() {
        val cruzado = listOf(P2(0.0, 0.0), P2(1.0, 1.0), P2(1.0, 0.0), P2(0.0, 1.0))
        val o = PlantillaEncuadre.ordenarEsquinas(cruzado)
        assertEquals(cruzado.toSet(), o.toSet())
        // Opuestas en diagonal: ninguna arista del contorno cruza a otra.
        for (i in 0..1) {
            assertNotEquals(o[i].x, o[i + 2].x)
            assertNotEquals(o[i].y, o[i + 2].y)
        }
    }
}
