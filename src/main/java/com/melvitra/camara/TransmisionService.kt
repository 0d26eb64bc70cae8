/*
 * Runs the camera stream as a foreground service that owns the encoder, preview, reconnection
 * logic and the notification. The screen binds through Enlace, calls prepararCamara and
 * adjuntarVista to get a preview, then iniciar to start streaming. iniciar pins the network
 * through RedFija, whose callback feeds alCambiarRed, and only that callback starts the stream.
 * The ConnectChecker callbacks arrive on the network thread and post their work to the main
 * handler. There they update estado and detalle, which ponerEstado pushes to the notification and
 * to alCambiarEstado. Camera failures and brightness reapplication are also scheduled on that same
 * main handler.
 */
package com.melvitra.camara

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.pedro.common.ConnectChecker
import com.pedro.common.StreamingStatsReport
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.video.CameraCallbacks
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.encoder.utils.gl.AspectRatioMode
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.QueueAwareBitrateAdapter

import java.util.Locale

/**
 * Servicio de primer plano: encoder + stream + reconexión viven acá.
 */
class TransmisionService : Service(), ConnectChecker {

    /**
     * Returns the service instance itself, so a client that binds can call its public methods
     * directly.
     */
    inner class Enlace : Binder() {
        val servicio: TransmisionService get() = this@TransmisionService
    }
    private val enlace = Enlace()
    override fun onBind(intent: Intent?): IBinder = enlace

    /**
     * Qué dice la transmisión al mundo.
     */
    enum class Estado { SIN_CONFIG, LISTO, CONECTANDO, EN_VIVO, RECONECTANDO, SIN_RED, ERROR }

    /**
     * Read-only from outside; only ponerEstado and the streaming-stats path write it.
     */
    var estado: Estado = Estado.LISTO; private set
    var detalle: String = ""; private set
    /**
     * Invoked on the main thread after every state or detail change, and after brightness is
     * reapplied, so the UI can repaint.
     */
    var alCambiarEstado: (() -> Unit)? = null

    // ── Encoder y stream (viven mientras dure el servicio) ──────────────────
    private var stream: GenericStream? = null
    /**
     * Lazy, so the preferences are opened only on first brightness read or write.
     */
    private val prefs by lazy { getSharedPreferences("camara", MODE_PRIVATE) }
    /**
     * True only after both video and audio were prepared in the last prepararCamara call.
     */
    var camaraLista = false; private set
    private var adaptador: QueueAwareBitrateAdapter? = null
    /**
     * Only replaced after a successful prepare, so it always matches what the encoder holds.
     */
    var calidad: Calidad = Calidad.PREDETERMINADA; private set

    // ── Vigilancia de la cámara ─────────────────────────────────────────────
    // En cuanto el sistema avisa que la cámara se cayó, se intenta abrirla otra vez.
    private var camaraCaida = false
    /**
     * Attempts since the camera last opened; onCameraOpened resets it to 0.
     */
    private var intentosCamara = 0

    /** Llamado en el hilo principal cuando la cámara falla o se desconecta. */
    private fun camaraPerdida() {
        camaraCaida = true
        // Backoff grows with the count: attempts 1 to 5 wait 600, 1200, 1800, 2400 and 3000 ms.
        // After the fifth, only recuperarCamara can restart the cycle.
        if (intentosCamara >= 5) return              // ya me di por vencido
        intentosCamara++
        // Que no se amontone: si antes quedó un reintento esperando, que muera.
        principal.removeCallbacks(reabrirCamara)
        principal.postDelayed(reabrirCamara, 600L * intentosCamara)
    }

    /** Vuelve a intentar abrir la cámara si se había caído. */
    fun recuperarCamara() {
        if (!camaraCaida) return
        // Resetting to 0 makes the next attempt the short 600 ms one.
        intentosCamara = 0
        camaraPerdida()
    }

    /**
     * Does nothing when the stream was never created or is neither previewing nor streaming.
     */
    private val reabrirCamara = Runnable {
        val s = stream ?: return@Runnable
        // Solo si todavía había algo que ver. Si ya nadie mira, que se quede en paz.
        if (s.isOnPreview || s.isStreaming) camara()?.restart()
    }

    companion object {
        private const val ACCION_DETENER = "com.melvitra.camara.DETENER"
        private const val AUDIO_BPS = 128000
        private const val CANAL = "transmision"
        private const val FPS = 30
        private const val ID_NOTIFICACION = 1
        private const val MIN_BPS = 600000
        // Clave de preferencias donde se guarda el nivel de brillo.
        private const val PREF_BRILLO = "brillo"
        /**
         * Retry budget handed to the stream client once a connection has succeeded, so later drops
         * are retried by the client itself.
         */
        private const val REINTENTOS = 1000
    }

    // ── Transmisión ─────────────────────────────────────────────────────────
    var quiereTransmitir = false; private set   // ¿el cliente tocó "transmitir"?
    /**
     * Kept after detener so nombreRed still names the last chosen network.
     */
    var tipoRed: RedFija.Tipo = RedFija.Tipo.WIFI; private set

    private val principal = Handler(Looper.getMainLooper())  // SIEMPRE main para UI/estado
    private lateinit var red: RedFija
    /**
     * Set only by the RedFija callback, and forced to false on each iniciar. Without that reset,
     * reiniciar and the backup path could fire before the pinned network is confirmed.
     */
    private var redDisponible = false

    // ── Candados que mantienen vivo el proceso con la pantalla al mínimo ─────
    // Sin ellos el celular puede dormir la Wi-Fi y la CPU.
    private var candadoCpu: PowerManager.WakeLock? = null
    private var candadoWifi: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        // RedFija may report from another thread; posting keeps every state change on the main
        // looper.
        red = RedFija(this) { disponible -> principal.post { alCambiarRed(disponible) } }
        crearCanal()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACCION_DETENER) detener()
        // If the process is killed, the service is not recreated without a client calling iniciar
        // again.
        return START_NOT_STICKY   // que no reviva solo
    }

    override fun onDestroy() {
        // Drops pending camera reopens, brightness reapplications and stream restarts, so none of
        // them runs on a released stream.
        principal.removeCallbacksAndMessages(null)
        quiereTransmitir = false
        stream?.let {
            if (it.isStreaming) it.stopStream()
            if (it.isOnPreview) it.stopPreview()
            it.release()
        }
        stream = null
        red.soltar()
        soltarCandados()
        super.onDestroy()
    }

    // ── Encoder ─────────────────────────────────────────────────────────────

    /**
     * Prepara el encoder con la calidad dada y adjunta la vista si es válida.
     * Mientras se transmite no cambia nada.
     */
    fun prepararCamara(nueva: Calidad, vista: SurfaceView?): Boolean {
        // While streaming, nothing is re-prepared and the current readiness is returned unchanged.
        if (quiereTransmitir) return camaraLista // ya está encendida y no se toca
        // The stream is created only once per service and reused by later calls. Its camera
        // callbacks post to main so the retry counters are touched on one thread.
        val s = stream ?: GenericStream(this, this).also {
            it.glInterface.setAutoHandleOrientation(true)
            it.glInterface.setAspectRatioMode(AspectRatioMode.Adjust)
            (it.videoSource as? Camera2Source)?.setCameraCallback(object : CameraCallbacks {
                override fun onCameraOpened() { principal.post { camaraCaida = false; intentosCamara = 0 } }
                override fun onCameraError(error: String) { principal.post { camaraPerdida() } }
                override fun onCameraDisconnected() { principal.post { camaraPerdida() } }
                override fun onCameraChanged(facing: CameraHelper.Facing) {}
            })
            stream = it
        }
        if (s.isOnPreview) s.stopPreview()
        camaraLista = try {
            // 30 fps video plus 48 kHz stereo audio. Failure in either, or an
            // IllegalArgumentException from the encoder, leaves camaraLista false.
            s.prepareVideo(nueva.ancho, nueva.alto, nueva.videoBps, FPS, 2, 0) &&
                s.prepareAudio(48000, true, AUDIO_BPS)
        } catch (e: IllegalArgumentException) { false }
        if (camaraLista) {
            calidad = nueva
            // The adapter works on total bitrate, so its ceiling includes audio and the callback
            // subtracts it again. For example, videoBps 4,000,000 gives a ceiling of 4,128,000. An
            // adapted 2,000,000 becomes a video bitrate of 1,872,000.
            adaptador = QueueAwareBitrateAdapter(nueva.videoBps + AUDIO_BPS, MIN_BPS) { bps ->
                stream?.setVideoBitrateOnFly(bps - AUDIO_BPS)
            }
            if (vista != null && vista.holder.surface.isValid) adjuntarVista(vista)
        }
        return camaraLista
    }

    /**
     * Skips silently if not prepared or already previewing. The saved brightness is only reapplied
     * when a preview actually starts.
     */
    fun adjuntarVista(vista: SurfaceView) {
        val s = stream ?: return
        if (camaraLista && !s.isOnPreview) {
            s.startPreview(vista, true)
            aplicarBrilloGuardado()
        }
    }

    /** La vista murió. La transmisión sigue. */
    fun soltarVista() {
        // Only the preview stops; encoding and any running stream continue.
        val s = stream ?: return
        if (s.isOnPreview) s.stopPreview()
    }

    // ── Cámara del preview ──────────────────────────────────────────────────
    // Brillo, enfoque y zoom salen del mismo encoder que transmite: el
    // cliente ve exactamente lo que se manda.

    private fun camara(): Camera2Source? = stream?.videoSource as? Camera2Source

    /** Toque al enfoque, o dos dedos al zoom. */
    fun tocarVista(v: View, e: MotionEvent) {
        // Any event with two or more pointers goes to zoom. A single finger focuses only when it
        // lifts.
        val c = camara() ?: return
        if (e.pointerCount > 1) c.setZoom(e)
        else if (e.action == MotionEvent.ACTION_UP) c.tapToFocus(v, e)
    }

    /** Rango de compensación y magnitud de cada paso, en EV. */
    private fun rangoYPaso(): Pair<IntRange, Float>? {
        // Returns null whenever the camera is missing, has no id, any characteristic is absent, or
        // the query throws.
        val c = camara() ?: return null
        val id = c.currentCameraId ?: return null
        return runCatching {
            val ch = getSystemService(CameraManager::class.java).getCameraCharacteristics(id)
            val r = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: return null
            val paso = ch.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat()
                ?: return null
            // A range with equal bounds, such as 0..0, means exposure cannot be adjusted, so
            // callers get null.
            if (r.lower == r.upper) null else (r.lower..r.upper) to paso
        }.getOrNull()
    }

    /** Nivel actual en EV, o null si no hay dial real. */
    fun brilloEv(): Float? {
        // The camera reports exposure in steps; multiplying by the step size gives EV. For
        // example, 3 steps of 1/6 EV is 0.5 EV.
        val (_, paso) = rangoYPaso() ?: return null
        val unidades = runCatching { camara()?.exposure }.getOrNull() ?: return null
        return unidades * paso
    }

    /** Un paso más o menos sobre el valor ACTUAL; se queda en el tope de cada lado. */
    fun cambiarBrillo(pasos: Int): Float? {
        // Returns null, changing and saving nothing, when the camera offers no compensation range.
        val (rango, paso) = rangoYPaso() ?: return null
        val c = camara() ?: return null
        // An unreadable current exposure counts as 0. With range -12..12 and step 1/6, a current
        // 11 plus 3 is clamped to 12, which is saved and returned as 2.0 EV.
        val nuevo = ((runCatching { c.exposure }.getOrNull() ?: 0) + pasos)
            .coerceIn(rango)   // en el tope se plancha, no se sigue yendo
        runCatching { c.setExposure(nuevo) }
        prefs.edit().putInt(PREF_BRILLO, nuevo).apply()
        return nuevo * paso
    }

    /**
     * Vuelve a poner el nivel de brillo guardado al adjuntar la vista.
     */
    private fun aplicarBrilloGuardado() {
        // 0 is both the default and neutral exposure, so nothing is scheduled when no level was
        // stored.
        val nivel = prefs.getInt(PREF_BRILLO, 0)
        if (nivel == 0) return
        // Se aplica a los 800 ms y otra vez a los 2 s.
        val autorrepaso = Runnable {
            val (rango, _) = rangoYPaso() ?: return@Runnable
            runCatching { camara()?.exposure = nivel.coerceIn(rango) }
            alCambiarEstado?.invoke()   // que la app repinte el número
        }
        // Both runs re-read the range and clamp the stored level to it. A camera with a narrower
        // range still gets a valid value.
        principal.postDelayed(autorrepaso, 800L)
        principal.postDelayed(autorrepaso, 2000L)   // y otra vez, por si acaso
    }

    // ── Iniciar / detener ───────────────────────────────────────────────────

    fun iniciar(c: ConfigCamara, tipo: RedFija.Tipo) {
        // Requires a successful prepare and ignores repeated calls while already streaming.
        if (!camaraLista || quiereTransmitir) return
        config = c; tipoRed = tipo
        // The service is started as well as bound, so it survives the screen unbinding.
        // startForeground must follow immediately.
        ContextCompat.startForegroundService(this, Intent(this, TransmisionService::class.java))
        val tipoFgs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        else 0
        // On API 30 and later the foreground type declares camera and microphone use; older
        // versions pass 0.
        ServiceCompat.startForeground(this, ID_NOTIFICACION, notificacion(), tipoFgs)
        tomarCandados()
        // These resets give each session fresh failure counting, the primary URL and one backup
        // chance.
        quiereTransmitir = true
        fallosSeguidos = 0
        redDisponible = false
        urlActual = c.url
        usandoRespaldo = false
        conectoAlgunaVez = false
        ponerEstado(Estado.CONECTANDO, if (tipo == RedFija.Tipo.WIFI) "Buscando Wi-Fi" else "Buscando datos móviles")
        // The stream is not started here. It starts in alCambiarRed once RedFija reports the
        // pinned network available.
        red.fijar(tipo)
    }

    /**
     * quiereTransmitir goes false first so reiniciar and the connection callbacks stop acting. The
     * preview and encoder stay alive for another iniciar.
     */
    fun detener() {
        quiereTransmitir = false
        principal.removeCallbacks(reiniciar)
        stream?.let { if (it.isStreaming) it.stopStream() }
        red.soltar()
        soltarCandados()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Because quiereTransmitir is already false, ponerEstado does not re-post the notification
        // that was just removed.
        ponerEstado(Estado.LISTO)
    }

    // ── Reconexión ──────────────────────────────────────────────────────────

    /** Reinicio diferido del stream, si todavía se quiere transmitir y hay red. */
    private val reiniciar = Runnable {
        val s = stream ?: return@Runnable
        // Any one of these makes the delayed restart a no-op: already streaming, stopped by the
        // user, no URL, or no network.
        if (s.isStreaming || !quiereTransmitir || urlActual.isEmpty() || !redDisponible) return@Runnable
        s.startStream(urlActual)
    }

    /**
     * Starts as the configured URL and switches to config.respaldo at most once per session.
     */
    private var urlActual = ""
    /**
     * Counts failures since the last success; ponerEstado text and the backup rule both read it.
     */
    private var fallosSeguidos = 0
    private var usandoRespaldo = false   // ¿ya caímos al plan de emergencia?
    private var conectoAlgunaVez = false // ¿ya se conectó alguna vez desde iniciar()?
    private var config: ConfigCamara? = null

    /**
     * A lost network only updates the state; the stream client's own retries keep running. A
     * regained network starts the stream if it is not already streaming.
     */
    private fun alCambiarRed(disponible: Boolean) {
        redDisponible = disponible
        if (!quiereTransmitir) return
        val s = stream ?: return
        if (!disponible) {
            ponerEstado(Estado.SIN_RED, "Se perdió ${nombreRed()}. Esperando que vuelva.")
        } else if (!s.isStreaming) {
            ponerEstado(Estado.CONECTANDO, nombreRed())
            if (urlActual.isNotEmpty()) s.startStream(urlActual)
        }
    }

    // ── ConnectChecker (hilo de red → al main) ──────────────────────────────

    override fun onAuthError() = onConnectionFailed("Clave rechazada")

    /**
     * Each new connection attempt restarts the bitrate adapter from its initial state.
     */
    override fun onConnectionStarted(url: String) { adaptador?.reset() }

    /**
     * Runs on the network thread; the counters and the state are updated on main, after any
     * failure posted before this success.
     */
    override fun onConnectionSuccess() {
        stream?.streamClient?.setReTries(REINTENTOS)
        principal.post {
            fallosSeguidos = 0
            conectoAlgunaVez = true
            ponerEstado(Estado.EN_VIVO, "${protocolo()} · ${nombreRed()}")
        }
    }

    /**
     * Failures after detener are ignored because quiereTransmitir is then false.
     */
    override fun onConnectionFailed(reason: String) {
        principal.post {
            if (!quiereTransmitir) return@post
            val s = stream ?: return@post
            fallosSeguidos++

            // Dirección inválida: no tiene sentido seguir intentando.
            if (reason.contains("Endpoint malformed", ignoreCase = true)) {
                // detener sets LISTO, so ERROR is set afterwards to leave the message visible.
                detener()
                ponerEstado(Estado.ERROR, "La dirección no sirve. Escanee el QR de nuevo.")
                return@post
            }

            // Plan de emergencia: si esto era SRT, nunca conectó, hay red y ya
            // falló tres veces seguidas, probar una vez la dirección de respaldo.
            val respaldo = config?.respaldo
            if (!conectoAlgunaVez && !usandoRespaldo && redDisponible && respaldo != null &&
                urlActual.startsWith("srt://", ignoreCase = true) && fallosSeguidos >= 3
            ) {
                usandoRespaldo = true
                urlActual = respaldo
                fallosSeguidos = 0
                s.stopStream()
                principal.removeCallbacks(reiniciar)
                principal.postDelayed(reiniciar, 1000)
                ponerEstado(Estado.RECONECTANDO, "Esta red bloquea SRT: sigo por RTMP.")
                return@post
            }

            // Si el cliente todavía acepta reintentos, él se encarga; si no,
            // se detiene el stream y se reinicia a los 3 s.
            val ayuda = if (fallosSeguidos >= 5) " ¿Cambió la clave? Escanee el QR nuevo." else ""
            // When reTry returns true the client schedules its own attempt after 3000 ms.
            // Otherwise this code stops the stream and posts reiniciar for 3 s later. From the
            // fifth consecutive failure the message adds the key hint.
            if (s.streamClient.reTry(3000, reason, null)) {
                if (redDisponible) ponerEstado(Estado.RECONECTANDO, "Intento $fallosSeguidos.$ayuda")
                else ponerEstado(Estado.SIN_RED, "Esperando ${nombreRed()}.$ayuda")
            } else {
                s.stopStream()
                principal.removeCallbacks(reiniciar)
                principal.postDelayed(reiniciar, 3000)
                ponerEstado(Estado.RECONECTANDO, "Intento $fallosSeguidos.$ayuda")
            }
        }
    }

    /**
     * Disconnections caused by detener or onDestroy end in LISTO, but an ERROR set after detener
     * stays visible; disconnections during streaming leave the failure handling in charge.
     */
    override fun onDisconnect() {
        principal.post { if (!quiereTransmitir && estado != Estado.ERROR) ponerEstado(Estado.LISTO) }
    }
    override fun onAuthSuccess() {}

    /**
     * The adapter sees every report. The detail line is only rewritten while healthy: streaming,
     * wanted and with no failures pending.
     */
    override fun onStreamingStats(report: StreamingStatsReport) {
        principal.post {
            adaptador?.onStreamingStats(report)   // el adaptador ajusta el bitrate según la cola
            val s = stream ?: return@post
            if (quiereTransmitir && s.isStreaming && fallosSeguidos == 0) {
                val mbps = report.smoothedBitrate / 1_000_000f
                // Locale.US forces a dot decimal. A smoothed bitrate of 2,430,000 shows as 2.4
                // Mb/s.
                detalle = "${protocolo()} · ${nombreRed()} · %.1f Mb/s".format(Locale.US, mbps)
                if (estado != Estado.EN_VIVO) ponerEstado(Estado.EN_VIVO, detalle)
                else alCambiarEstado?.invoke()   // mismo estado: solo repintar el detalle
            }
        }
    }

    private fun protocolo() = if (urlActual.startsWith("srt://", ignoreCase = true)) "SRT" else "RTMP"

    // ── Estado → notificación + fuente única de verdad ──────────────────────

    fun ponerEstado(e: Estado, d: String = "") {
        // The notification is only re-posted on a real state change while streaming is wanted.
        // Detail-only updates reach just alCambiarEstado.
        val cambio = e != estado
        estado = e; detalle = d
        if (cambio && quiereTransmitir)
            getSystemService(NotificationManager::class.java).notify(ID_NOTIFICACION, notificacion())
        alCambiarEstado?.invoke()
    }

    /**
     * Low importance keeps the ongoing notification silent; the badge is disabled.
     */
    private fun crearCanal() {
        val canal = NotificationChannel(CANAL, "Transmisión",
            NotificationManager.IMPORTANCE_LOW)   // low: fijo, sin sonido
        canal.description = "Aviso fijo mientras esta cámara transmite"
        canal.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }

    private fun notificacion(): Notification {
        // Distinct request codes 0 and 1 keep the open and stop PendingIntents separate. The stop
        // one reaches onStartCommand with ACCION_DETENER.
        val abrir = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val parar = PendingIntent.getService(this, 1,
            Intent(this, TransmisionService::class.java).setAction(ACCION_DETENER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Both ERROR and LISTO fall to "Preparando".
        val texto = when (estado) {
            Estado.EN_VIVO -> "En vivo"
            Estado.CONECTANDO -> "Conectando"
            Estado.RECONECTANDO -> "Reconectando"
            Estado.SIN_RED -> "Sin red, esperando que vuelva"
            else -> "Preparando"
        }
        return NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_transmision)
            .setContentTitle("${config?.nombre ?: "Cámara"} · transmitiendo")
            .setContentText(texto)
            .setContentIntent(abrir)
            .addAction(0, "Detener", parar)
            .setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    // ── WakeLock de CPU + WifiLock ──────────────────────────────────────────

    @Suppress("DEPRECATION")   // WIFI_MODE_FULL_HIGH_PERF está obsoleto
    private fun tomarCandados() {
        // Each lock is created only when absent. Because they are not reference counted, the
        // single release in soltarCandados frees them whatever the acquire count.
        if (candadoCpu == null)
            candadoCpu = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MelvitraCamara:transmision")
                .apply { setReferenceCounted(false); acquire() }
        if (candadoWifi == null) {
            // API 29 and later get the low-latency Wi-Fi mode; older versions get the
            // high-performance mode.
            val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else WifiManager.WIFI_MODE_FULL_HIGH_PERF
            // WifiManager se pide siempre al applicationContext.
            candadoWifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(tipo, "MelvitraCamara:transmision")
                .apply { setReferenceCounted(false); acquire() }
        }
    }

    /**
     * Each lock is released only if still held, then cleared so tomarCandados creates fresh ones
     * next time.
     */
    private fun soltarCandados() {
        candadoCpu?.let { if (it.isHeld) it.release() }
        candadoCpu = null
        candadoWifi?.let { if (it.isHeld) it.release() }
        candadoWifi = null
    }

    /**
     * Used in state and notification texts.
     */
    fun nombreRed() = if (tipoRed == RedFija.Tipo.WIFI) "Wi-Fi" else "datos móviles"
}
