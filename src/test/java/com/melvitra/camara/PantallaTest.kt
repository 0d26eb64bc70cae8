/*
 * The screen's jobs through MainActivity and the real TransmisionService it binds: loading a
 * camera, the preview, the network choice, starting, stopping and the status it shows, and the
 * adjuster: quality, focus and zoom, brightness, framing guide, zone and level.
 */
package com.melvitra.camara

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.test.platform.app.InstrumentationRegistry
import com.melvitra.camara.PlantillaEncuadre.P2
import com.melvitra.camara.Anfitrion.pulsar
import com.melvitra.camara.Anfitrion.texto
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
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
        val stream = Anfitrion.stream(servicio)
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

    /** Pone la pantalla en pausa y la reanuda, como al volver de otra app. */
    private fun MainActivity.reanudar() {
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(this@reanudar); callActivityOnResume(this@reanudar) }
        Anfitrion.idle()
    }

    private fun toque(v: View, accion: Int, vararg xy: Float) {
        val props = Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, props.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun tocar(v: View, x: Float, y: Float) {
        toque(v, MotionEvent.ACTION_DOWN, x, y)
        toque(v, MotionEvent.ACTION_UP, x, y)
    }

    @Test fun laCalidadElegidaSeGuardaYPreparaElEncoder() {
        val p = Anfitrion.pantalla()
        val lista = p.findViewById<Spinner>(R.id.calidad)
        assertEquals(listOf("720p · 1.5 Mb/s · red débil", "720p · 2.5 Mb/s · recomendado", "720p · 3.5 Mb/s"),
            (0..2).map { lista.adapter.getItem(it) })
        assertEquals(1, lista.selectedItemPosition)
        lista.setSelection(5)
        Anfitrion.idle()
        assertEquals(Calidad(1080, 6.0), servicio.calidad)
        assertTrue(Anfitrion.stream(servicio).isOnPreview)
        assertEquals(5, Anfitrion.pantalla().findViewById<Spinner>(R.id.calidad).selectedItemPosition)
    }

    @Test fun tocarEnfocaDosDedosHacenZoomYLaGuiaMarcandoSeQuedaElToque() {
        Anfitrion.camaraDelSistema()
        val p = Anfitrion.pantalla()
        val camara = Anfitrion.camara(servicio)
        val marco = p.findViewById<View>(R.id.vista).parent as ViewGroup
        val (x, y) = marco.width / 4f to marco.height / 2f
        tocar(marco, x, y)
        assertEquals(0.25f, camara.focusPoint.x, 0.01f)
        toque(marco, MotionEvent.ACTION_DOWN, x, y)
        toque(marco, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 50, y)
        toque(marco, MotionEvent.ACTION_MOVE, x, y, x + 100, y)
        assertEquals(2f, camara.zoom, 0.01f)
        p.findViewById<GuiaEncuadreView>(R.id.guia).marcando = true
        tocar(marco, 3 * x, y)
        assertEquals(0.25f, camara.focusPoint.x, 0.01f)
    }

    @Test fun elBrilloSubeBajaSeMuestraYSeReaplicaAlVolverLaVista() {
        val p = Anfitrion.pantalla()
        assertEquals("Brillo: sin dial", p.texto(R.id.brillo))
        // La cámara aparece después: al reanudar, la pantalla la recupera.
        Anfitrion.camaraDelSistema()
        p.reanudar()
        Anfitrion.avanzar(600)
        val camara = Anfitrion.camara(servicio)
        p.pulsar(R.id.mas)
        p.pulsar(R.id.mas)
        assertEquals("Brillo +0.3 EV", p.texto(R.id.brillo))
        p.pulsar(R.id.menos)
        assertEquals("Brillo +0.2 EV", p.texto(R.id.brillo))
        val h = shadowOf(p.findViewById<android.view.SurfaceView>(R.id.vista)).fakeSurfaceHolder
        h.callbacks.forEach { it.surfaceDestroyed(h) }
        h.callbacks.forEach { it.surfaceCreated(h) }
        Anfitrion.idle()
        assertEquals(0, camara.exposure)
        Anfitrion.avanzar(800)
        assertEquals(1, camara.exposure)
    }

    @Test fun laPosicionElegidaCambiaLaGuiaYMuestraSuEstandar() {
        val p = Anfitrion.pantalla()
        val lista = p.findViewById<Spinner>(R.id.posicion)
        assertEquals(PlantillaEncuadre.Posicion.FONDO_DERECHA.estandar, p.texto(R.id.estandar))
        assertEquals("Cocina", lista.adapter.getItem(0))
        lista.setSelection(0)
        Anfitrion.idle()
        assertEquals(PlantillaEncuadre.Posicion.COCINA, p.findViewById<GuiaEncuadreView>(R.id.guia).posicion)
        assertEquals(PlantillaEncuadre.Posicion.COCINA.estandar, p.texto(R.id.estandar))
    }

    /** La guía en 1600×1200 deja el cuadro 16:9 en 1600×900, de y=150 a y=1050. */
    private fun guiaDibujada(guia: GuiaEncuadreView) {
        guia.layout(0, 0, 1600, 1200)
        guia.draw(Canvas(Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)))
    }

    @Test fun cuatroToquesMarcanLaZonaOrdenadaYTerminanElMarcado() {
        val p = Anfitrion.pantalla()
        val guia = p.findViewById<GuiaEncuadreView>(R.id.guia)
        guia.puntos += P2(0.1, 0.1)
        p.pulsar(R.id.zona)
        assertTrue(guia.marcando)
        assertTrue(guia.puntos.isEmpty())
        guiaDibujada(guia)
        for ((x, y) in listOf(400f to 375f, 1200f to 825f, 1200f to 375f, 400f to 825f)) tocar(guia, x, y)
        assertFalse(guia.marcando)
        assertEquals(PlantillaEncuadre.ordenarEsquinas(guia.puntos), guia.guardada)
        assertEquals(P2(0.25, 0.25), guia.guardada!![0])
        assertEquals(P2(0.75, 0.75), guia.guardada!![2])
    }

    @Test fun laGuiaIgnoraUnQuintoToqueYLosDeFueraDelCuadro() {
        val guia = GuiaEncuadreView(Anfitrion.app)
        var avisos = 0
        guia.alTocar = { avisos++ }
        guiaDibujada(guia)
        guia.marcando = true
        tocar(guia, 800f, 100f)
        repeat(5) { tocar(guia, 800f, 600f) }
        assertEquals(List(4) { P2(0.5, 0.5) }, guia.puntos)
        assertEquals(4, avisos)
    }

    @Test fun elAcelerometroDaLaInclinacionMientrasLaPantallaSigue() {
        val sensores = shadowOf(Anfitrion.app.getSystemService(SensorManager::class.java))
        val acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensores.addSensor(acelerometro)
        val p = Anfitrion.pantalla()
        val g = 9.81f
        val a = Math.toRadians(10.0)
        sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acelerometro)
            .setValues(floatArrayOf(g * Math.cos(a).toFloat(), g * Math.sin(a).toFloat(), 0f)).build())
        assertEquals(10f, p.findViewById<GuiaEncuadreView>(R.id.guia).inclinacion!!, 0.01f)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(p)
        assertTrue(sensores.listeners.isEmpty())
    }
}
