/*
 * What TransmisionService does behind the screen: counting failures and retrying, the SRT to RTMP
 * backup, a malformed address, the pinned network lost and back, and reopening a lost camera.
 */
package com.melvitra.camara

import android.hardware.camera2.CameraManager
import android.view.SurfaceView
import com.melvitra.camara.TransmisionService.Estado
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
import java.net.DatagramSocket

/**
 * Each test gets a new service from its controller before it runs, and that service is destroyed
 * after the test.
 */
@RunWith(RobolectricTestRunner::class)
class ServicioTest {
    private lateinit var control: ServiceController<TransmisionService>
    /**
     * Reads the service from the current controller on every use.
     */
    private val servicio get() = control.get()

    @Before fun antes() { control = Anfitrion.servicio() }
    @After fun despues() { control.destroy() }

    /**
     * The camera must be prepared before iniciar, here without a preview view; the network is
     * reported up only afterwards, pinned to Wi-Fi.
     */
    private fun transmitir(url: String, respaldo: String? = null) {
        assertTrue(servicio.prepararCamara(Calidad.PREDETERMINADA, null))
        servicio.iniciar(ConfigCamara(url, "Cancha", respaldo), RedFija.Tipo.WIFI)
        Anfitrion.red(true)
    }

    private fun esperarDetalle(detalle: String) = Anfitrion.esperar(detalle) { servicio.detalle == detalle }

    @Test fun cadaFalloCuentaYReintentaHastaConectarYLuegoReintentaElCliente() {
        // Nothing listens on this port, so every attempt fails until a server opens it, and each
        // 3000 ms advance brings the next numbered attempt.
        val puerto = Anfitrion.puertoLibre()
        transmitir("rtmp://127.0.0.1:$puerto/live")
        for (n in 1..4) {
            esperarDetalle("Intento $n.")
            assertEquals(Estado.RECONECTANDO, servicio.estado)
            Anfitrion.avanzar(3000)
        }
        esperarDetalle("Intento 5. ¿Cambió la clave? Escanee el QR nuevo.")
        // With a server now on the port, the attempt after the next 3000 ms connects.
        Anfitrion.servidor(puerto)
        Anfitrion.avanzar(3000)
        esperarDetalle("RTMP · Wi-Fi")
        assertEquals(Estado.EN_VIVO, servicio.estado)
        // Un éxito que llega mientras espera el aviso de un fallo anterior deja la cuenta en cero.
        servicio.onConnectionFailed("x")
        servicio.onConnectionSuccess()
        Anfitrion.idle()
        // Tras conectar una vez, una clave rechazada es un fallo que el cliente reintenta solo.
        servicio.onAuthError()
        esperarDetalle("Intento 1.")
        // The server from before still listens, so the client's own retry reaches it again.
        Anfitrion.esperar("reconexión del cliente") { servicio.estado == Estado.EN_VIVO }
    }

    @Test fun srtQueNuncaConectaPasaUnaVezAlRespaldoRtmp() {
        // Binding and closing a UDP socket leaves a port with no listener, so no datagram is
        // answered and each SRT attempt fails.
        val srt = DatagramSocket(0).use { it.localPort }
        val srv = Anfitrion.servidor()
        transmitir("srt://127.0.0.1:$srt?streamid=a:b:c:d", "rtmp://127.0.0.1:${srv.localPort}/live")
        esperarDetalle("Intento 1.")
        Anfitrion.avanzar(3000)
        esperarDetalle("Intento 2.")
        Anfitrion.avanzar(3000)
        // After two failed SRT attempts the service switches to the backup RTMP address, which
        // connects after a further 1000 ms.
        esperarDetalle("Esta red bloquea SRT: sigo por RTMP.")
        Anfitrion.avanzar(1000)
        esperarDetalle("RTMP · Wi-Fi")
        assertEquals(Estado.EN_VIVO, servicio.estado)
    }

    @Test fun unaDireccionMalFormadaDetieneConError() {
        // An address with no host cannot be parsed, so the failure ends the stream instead of
        // counting as a retry.
        transmitir("rtmp://")
        esperarDetalle("La dirección no sirve. Escanee el QR de nuevo.")
        assertEquals(Estado.ERROR, servicio.estado)
        assertFalse(servicio.quiereTransmitir)
        assertTrue(shadowOf(servicio).isForegroundStopped)
    }

    @Test fun sinRedEsperaYAlVolverArrancaDeNuevo() {
        val puerto = Anfitrion.puertoLibre()
        transmitir("rtmp://127.0.0.1:$puerto/live")
        esperarDetalle("Intento 1.")
        Anfitrion.red(false)
        assertEquals(Estado.SIN_RED, servicio.estado)
        assertEquals("Se perdió Wi-Fi. Esperando que vuelva.", servicio.detalle)
        Anfitrion.servidor(puerto)
        // Even with the server up, the service stays without network until the network is reported
        // back, and only then does it connect.
        Anfitrion.avanzar(3000)
        assertEquals(Estado.SIN_RED, servicio.estado)
        Anfitrion.red(true)
        esperarDetalle("RTMP · Wi-Fi")
    }

    @Test fun laCamaraPerdidaSeReabreConEsperasCrecientesYRecuperarEmpiezaOtraVez() {
        val camaras = shadowOf(Anfitrion.app.getSystemService(CameraManager::class.java))
        Anfitrion.camaraDelSistema()
        val vista = SurfaceView(Anfitrion.app)
        Anfitrion.darSuperficie(vista)
        servicio.prepararCamara(Calidad.PREDETERMINADA, vista)
        Anfitrion.idle()
        val camara = Anfitrion.camara(servicio)
        assertNotNull(camara.currentCameraId)
        // Cinco intentos a 600, 1200, 1800, 2400 y 3000 ms: el quinto llega a los 9 s.
        for (vez in 1..2) {
            camaras.triggerDisconnect()
            // With the camera removed, every attempt to reopen it fails until it is added again.
            camaras.removeCamera("0")
            Anfitrion.idle()
            assertNull(camara.currentCameraId)
            // 8999 ms is one short of the fifth attempt, which comes at 9000 ms =
            // 600+1200+1800+2400+3000.
            Anfitrion.avanzar(8999)
            if (vez == 1) {
                Anfitrion.camaraDelSistema()
                Anfitrion.avanzar(1)
                // The second round again needs the full 9 s, so a successful reopening starts the
                // delays over.
                assertNotNull(camara.currentCameraId)
            }
        }
        Anfitrion.avanzar(1)
        Anfitrion.camaraDelSistema()
        // Once the fifth attempt at 9000 ms has failed, no more are made, even after the camera is
        // back.
        Anfitrion.avanzar(60_000)
        assertNull(camara.currentCameraId)
        servicio.recuperarCamara()
        // recuperarCamara starts the sequence again from its first 600 ms delay.
        Anfitrion.avanzar(600)
        assertNotNull(camara.currentCameraId)
    }
}
