/*
 * The screen's jobs through MainActivity and the real TransmisionService it binds: loading a
 * camera, the preview, the network choice, starting, stopping and the status it shows.
 */
package com.melvitra.camara

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.widget.EditText
import android.widget.RadioGroup
import com.melvitra.camara.Anfitrion.pulsar
import com.melvitra.camara.Anfitrion.texto
import com.pedro.library.generic.GenericStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PantallaTest {
    private lateinit var control: ServiceController<TransmisionService>
    private val servicio get() = control.get()
    private val notificaciones get() =
        shadowOf(Anfitrion.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun antes() { control = Anfitrion.servicio() }
    @After fun despues() { control.destroy() }

    private fun MainActivity.cargar(texto: String) {
        findViewById<EditText>(R.id.enlace).setText(texto)
        pulsar(R.id.cargar)
    }

    @Test fun cargaLaCamaraDelEnlacePegadoGuardadoOEscaneado() {
        val p = Anfitrion.pantalla()
        assertEquals("Sin cámara cargada", p.texto(R.id.camara))
        p.cargar("rtmp://h/live/fuente3?pass=secreto")
        assertEquals("Fuente 3 · rtmp://h/live/fuente3?pass=••••", p.texto(R.id.camara))
        p.cargar("http://otra")
        assertEquals("No reconozco ese enlace. Sigue Fuente 3.", p.texto(R.id.camara))
        // Lo último bueno se lee al volver a abrir la pantalla.
        assertEquals("Fuente 3 · rtmp://h/live/fuente3?pass=••••", Anfitrion.pantalla().texto(R.id.camara))
        val qr = Intent(Intent.ACTION_VIEW, Uri.parse("pickcrcamara://x?url=srt%3A%2F%2Fh%3A9000&n=5"))
        assertEquals("Fuente 5 · srt://h:9000", Anfitrion.pantalla(qr).texto(R.id.camara))
    }

    @Test fun laVistaPreviaPidePermisosPreparaLaCamaraYSeSuelta() {
        val p = Anfitrion.pantalla()
        assertEquals(
            listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(p).lastRequestedPermission.requestedPermissions.toList())
        val stream = ReflectionHelpers.getField<GenericStream>(servicio, "stream")
        assertTrue(servicio.camaraLista)
        assertTrue(stream.isOnPreview)
        shadowOf(p.findViewById<android.view.SurfaceView>(R.id.vista)).fakeSurfaceHolder.let { h ->
            h.callbacks.forEach { it.surfaceDestroyed(h) }
        }
        assertFalse(stream.isOnPreview)
    }

    @Test fun laRedElegidaParteDeLaActualYLlegaAIniciar() {
        shadowOf(Anfitrion.cm).setNetworkCapabilities(Anfitrion.cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        val p = Anfitrion.pantalla()
        val grupo = p.findViewById<RadioGroup>(R.id.red)
        assertEquals(R.id.wifi, grupo.checkedRadioButtonId)
        grupo.check(R.id.datos)
        p.cargar("rtmp://127.0.0.1:${Anfitrion.puertoLibre()}/live")
        p.pulsar(R.id.transmitir)
        assertEquals(RedFija.Tipo.DATOS, servicio.tipoRed)
        assertEquals("CONECTANDO · Buscando datos móviles", p.texto(R.id.estado))
    }

    @Test fun transmitirLlegaEnVivoConLosMbpsMedidos() {
        val p = Anfitrion.pantalla()
        p.pulsar(R.id.transmitir)
        assertEquals("Primero cargue la cámara.", p.texto(R.id.estado))
        val srv = Anfitrion.servidor()
        p.cargar("pickcrcamara://x?url=rtmp://127.0.0.1:${srv.localPort}/live/fuente2&nombre=Cancha")
        p.pulsar(R.id.transmitir)
        assertEquals(1, shadowOf(servicio).lastForegroundNotificationId)
        assertNull(Anfitrion.cm.boundNetworkForProcess)
        Anfitrion.red(true)
        assertNotNull(Anfitrion.cm.boundNetworkForProcess)
        Anfitrion.esperar("los Mb/s") { p.texto(R.id.estado).endsWith("Mb/s") }
        assertTrue(p.texto(R.id.estado), Regex("EN VIVO · RTMP · datos móviles · \\d+\\.\\d Mb/s").matches(p.texto(R.id.estado)))
        assertEquals("Detener", p.texto(R.id.transmitir))
    }

    @Test fun detenerDesdeElBotonYDesdeLaNotificacion() {
        val srv = Anfitrion.servidor()
        val p = Anfitrion.pantalla()
        p.cargar("rtmp://127.0.0.1:${srv.localPort}/live")
        for (desdeNotificacion in listOf(false, true)) {
            p.pulsar(R.id.transmitir)
            Anfitrion.red(true)
            Anfitrion.esperar("EN VIVO") { servicio.estado == TransmisionService.Estado.EN_VIVO }
            if (desdeNotificacion) {
                val detener = notificaciones.single().actions.single { it.title == "Detener" }
                val intent = shadowOf(detener.actionIntent).savedIntent
                control.withIntent(intent).startCommand(0, 1)
                Anfitrion.idle()
            } else p.pulsar(R.id.transmitir)
            assertEquals("LISTO", p.texto(R.id.estado))
            assertEquals("Transmitir", p.texto(R.id.transmitir))
            assertTrue(notificaciones.isEmpty())
            assertTrue(shadowOf(servicio).isForegroundStopped)
            assertNull(Anfitrion.cm.boundNetworkForProcess)
            assertTrue(shadowOf(Anfitrion.cm).networkCallbacks.isEmpty())
        }
    }

    @Test fun elEstadoSeVeEnPantallaYEnLaNotificacion() {
        val p = Anfitrion.pantalla()
        p.cargar("pickcrcamara://x?url=rtmp://127.0.0.1:${Anfitrion.puertoLibre()}/live&nombre=Cancha")
        p.pulsar(R.id.transmitir)
        var aviso = notificaciones.single()
        assertEquals("Cancha · transmitiendo", shadowOf(aviso).contentTitle)
        assertEquals("Conectando", shadowOf(aviso).contentText)
        assertEquals(MainActivity::class.java.name,
            shadowOf(aviso.contentIntent).savedIntent.component?.className)
        Anfitrion.red(false)
        aviso = notificaciones.single()
        assertEquals("SIN RED · Se perdió datos móviles. Esperando que vuelva.", p.texto(R.id.estado))
        assertEquals("Sin red, esperando que vuelva", shadowOf(aviso).contentText)
    }
}
