/*
 * The host's part in the tests, what a device and the system would do: the bound service, a valid
 * surface for the preview, the network's answer to RedFija's request, a camera, a local media
 * server, and real-time waits for the stream client's thread.
 */
package com.melvitra.camara

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.view.SurfaceView
import android.widget.Button
import android.widget.TextView
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.generic.GenericStream
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

object Anfitrion {
    val app get() = RuntimeEnvironment.getApplication()
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)

    /** The service that bindService hands to the screen. */
    fun servicio(): ServiceController<TransmisionService> {
        val c = Robolectric.buildService(TransmisionService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TransmisionService::class.java), c.get().onBind(Intent()))
        return c
    }

    /** The screen through its lifecycle, bound, with its preview surface created. */
    fun pantalla(intent: Intent? = null): MainActivity {
        val p = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        darSuperficie(p.findViewById(R.id.vista))
        return p
    }

    /** Gives the fake holder a valid surface and reports it created. */
    fun darSuperficie(sv: SurfaceView) {
        val sombra = Shadow.extract<ShadowSurfaceView>(sv)
        val superficie = ImageReader.newInstance(64, 36, PixelFormat.RGBA_8888, 2).surface
        val sostenedor = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = superficie
        }
        sombra.fakeSurfaceHolder.callbacks.forEach(sostenedor::addCallback)
        ReflectionHelpers.setField(sombra, "fakeSurfaceHolder", sostenedor)
        sostenedor.callbacks.forEach { it.surfaceCreated(sostenedor) }
        idle()
    }

    fun camaraDelSistema(id: String = "0") {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    /** The stream the service holds. */
    fun stream(s: TransmisionService): GenericStream = ReflectionHelpers.getField(s, "stream")

    /** The camera source the service's stream holds. */
    fun camara(s: TransmisionService): Camera2Source = stream(s).videoSource as Camera2Source

    fun red(disponible: Boolean) {
        val n = ShadowNetwork.newInstance(1)
        shadowOf(cm).networkCallbacks.toList().forEach { if (disponible) it.onAvailable(n) else it.onLost(n) }
        idle()
    }

    /** A loopback media server that reads and drops all it gets; port 0 takes a free one. */
    fun servidor(puerto: Int = 0): ServerSocket {
        val srv = ServerSocket()
        srv.reuseAddress = true
        srv.bind(java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), puerto))
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val s = srv.accept()
                    thread(isDaemon = true) { runCatching { s.getInputStream().use { it.readAllBytes() } } }
                }
            }
        }
        return srv
    }

    /** A loopback port where nothing listens. */
    fun puertoLibre(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun avanzar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits in real time for the stream client's thread, running what it posts to main. */
    fun esperar(que: String, cond: () -> Boolean) {
        repeat(200) {
            idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("No llegó: $que")
    }

    fun Activity.texto(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.pulsar(id: Int) { findViewById<Button>(id).performClick(); idle() }
}
