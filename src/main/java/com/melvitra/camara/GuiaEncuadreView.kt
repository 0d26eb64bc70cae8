/*
 * Draws a centred 16:9 video frame with the floor plan projected for posicion (kitchen fills, then
 * shadowed lines), the saved or in-progress zone, and a tilt level on top. While marcando is true,
 * each finger lift inside the frame appends a corner, normalised to 0..1 of the frame, to puntos,
 * redraws and calls alTocar. onDraw recomputes the frame that onTouchEvent reads, so touches count
 * only after the first draw.
 */
package com.melvitra.camara

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.melvitra.camara.PlantillaEncuadre.P2
import com.melvitra.camara.PlantillaEncuadre.Posicion
import com.melvitra.camara.PlantillaEncuadre.cocinas
import com.melvitra.camara.PlantillaEncuadre.lineas
import com.melvitra.camara.PlantillaEncuadre.ordenarEsquinas
import com.melvitra.camara.PlantillaEncuadre.proyectar
import com.melvitra.camara.PlantillaEncuadre.proyectarLinea
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vista que dibuja el mapa 3D proyectado y, en el modo de marcado del asistente, captura cuatro
 * toques para fijar la zona de interés.
 */
class GuiaEncuadreView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Selects the projection that proyectar and proyectarLinea use; the setter redraws.
     */
    var posicion: Posicion = Posicion.FONDO_DERECHA
        set(v) { field = v; invalidate() }

    /** true = el ajustador está marcando la zona; los toques cuentan como esquinas. */
    var marcando = false
        set(v) { field = v; invalidate() }

    /** Esquinas tocadas hasta ahora (coordenadas normalizadas del cuadro). */
    val puntos = mutableListOf<P2>()

    /** Zona ya guardada, para mostrarla en contorno punteado. */
    var guardada: List<P2>? = null
        set(v) { field = v; invalidate() }

    /** Inclinación a mostrar en grados; null oculta el nivel burdo. */
    var inclinacion: Float? = null
        set(v) { field = v; invalidate() }

    /** Se avisa por cada esquina tomada. */
    var alTocar: (() -> Unit)? = null

    /** Rectángulo del video, 16:9, centrado en la vista. */
    private val cuadro = RectF()
    /**
     * Pixels per dp, used to scale every stroke width, radius and dash length.
     */
    private val dp = resources.displayMetrics.density

    private val lima = Color.parseColor("#C6FF00")

    private val pintaLinea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * dp
        color = Color.argb(235, 255, 255, 255)  // blanco translúcido
        strokeCap = Paint.Cap.ROUND
    }
    /** Sombra bajo las líneas: deja leer el mapa sobre fondos claros. */
    private val pintaSombra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // Twice the line width, so a 1.5 dp dark edge shows on each side of the white or lime
        // stroke drawn over it.
        strokeWidth = 6f * dp
        color = Color.argb(110, 0, 0, 0)
        strokeCap = Paint.Cap.ROUND
    }
    private val pintaRed = Paint(pintaLinea).apply { color = lima }  // redes
    /** Cocina: relleno lima muy lavado. Presencia sin tapar la imagen de la cámara. */
    private val pintaCocina = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(60, 198, 255, 0)
    }
    private val pintaMarco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * dp
        color = Color.argb(140, 255, 255, 255)
    }
    /**
     * Its colour is set each time the level is drawn, lime or white.
     */
    private val pintaNivel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * dp
        strokeCap = Paint.Cap.ROUND
    }
    private val pintaPunto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = lima
    }
    private val pintaZona = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(70, 198, 255, 0)
    }
    private val pintaBordeZona = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * dp
        color = lima
    }
    /** Contorno punteado de la zona guardada: recordatorio, no herramienta. */
    private val pintaGuardada = Paint(pintaBordeZona).apply {
        pathEffect = DashPathEffect(floatArrayOf(10f * dp, 8f * dp), 0f)
    }

    /**
     * Returning true for every event while marcando consumes ACTION_DOWN, which the view needs in
     * order to receive the later ACTION_UP; when not marking, false lets touches pass through.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!marcando) return false
        // Only a lift inside the frame counts, and a fifth corner is ignored; edits to puntos made
        // elsewhere do not redraw by themselves.
        if (e.actionMasked == MotionEvent.ACTION_UP && puntos.size < 4 &&
            cuadro.contains(e.x, e.y)
        ) {
            // Normalised to the frame: in a 1080-wide frame at left 0, a touch at x 540 gives 0.5.
            puntos += P2(
                ((e.x - cuadro.left) / cuadro.width()).toDouble(),
                ((e.y - cuadro.top) / cuadro.height()).toDouble()
            )
            invalidate()
            alTocar?.invoke()
        }
        return true
    }

    /**
     * Maps normalised points back to pixels of cuadro; fewer than two points draws nothing, and
     * two draw a single segment.
     */
    private fun dibujarZona(c: Canvas, pts: List<P2>, relleno: Paint?, borde: Paint) {
        if (pts.size < 2) return
        val ruta = Path()
        pts.forEachIndexed { i, p ->
            val x = cuadro.left + (p.x * cuadro.width()).toFloat()
            val y = cuadro.top + (p.y * cuadro.height()).toFloat()
            if (i == 0) ruta.moveTo(x, y) else ruta.lineTo(x, y)
        }
        // Only three or more points close into a polygon; the fill paint is optional.
        if (pts.size >= 3) ruta.close()
        if (relleno != null) c.drawPath(ruta, relleno)
        c.drawPath(ruta, borde)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val ancho = width.toFloat()
        val alto = height.toFloat()
        // Fits the largest 16:9 rectangle: a 1080×1920 view gives 1080 by 607.5 with top at
        // 656.25; a 2400×1080 view gives 1920×1080 with left at 240.
        val anchoVideo = minOf(ancho, alto * 16f / 9f)
        val altoVideo = anchoVideo * 9f / 16f
        cuadro.set(
            (ancho - anchoVideo) / 2f,
            (alto - altoVideo) / 2f,
            (ancho + anchoVideo) / 2f,
            (alto + altoVideo) / 2f
        )
        c.save()
        c.clipRect(cuadro)  // nada del mapa se sale del cuadro

        // Marco del video: el ojo necesita un borde para orientarse.
        c.drawRect(cuadro, pintaMarco)

        // anchoVideo and altoVideo equal the frame's width and height, so these match the mapping
        // in dibujarZona.
        fun px(p: P2) = cuadro.left + (p.x * anchoVideo).toFloat()
        fun py(p: P2) = cuadro.top + (p.y * altoVideo).toFloat()

        // Cocina detrás de todo; se omite si algún vértice no se proyecta.
        for (cuad in cocinas) {
            val pts = cuad.map { proyectar(posicion, it) }
            // A single unprojected vertex drops the whole quad rather than drawing a distorted
            // shape.
            if (pts.any { it == null }) continue
            val ruta = Path()
            pts.filterNotNull().forEachIndexed { i, p ->
                if (i == 0) ruta.moveTo(px(p), py(p)) else ruta.lineTo(px(p), py(p))
            }
            ruta.close()
            c.drawPath(ruta, pintaCocina)
        }

        for (linea in lineas) {
            // A null result skips that line entirely.
            val ext = proyectarLinea(posicion, linea) ?: continue
            // Sombra primero y línea por encima: el orden de dibujo es la profundidad.
            c.drawLine(px(ext.first), py(ext.first), px(ext.second), py(ext.second), pintaSombra)
            c.drawLine(
                px(ext.first), py(ext.first), px(ext.second), py(ext.second),
                if (linea.red) pintaRed else pintaLinea
            )
        }

        // Zona guardada, punteada, solo cuando no se está marcando.
        guardada?.takeIf { !marcando }?.let { dibujarZona(c, it, null, pintaGuardada) }

        // Zona en marcado, ordenadas para ver exactamente lo que quedaría guardado.
        if (marcando) {
            // Outline and fill follow the order ordenarEsquinas returns, while the dots below use
            // touch order; the fill appears only once all four corners exist.
            val ordenadas = ordenarEsquinas(puntos)
            dibujarZona(c, ordenadas, if (puntos.size == 4) pintaZona else null, pintaBordeZona)
            for (p in puntos) {
                c.drawCircle(
                    cuadro.left + (p.x * anchoVideo).toFloat(),
                    cuadro.top + (p.y * altoVideo).toFloat(),
                    7f * dp, pintaPunto
                )
            }
        }

        // Removes the clip so that the frame edge does not cut the level.
        c.restore()

        // Nivel burdo sobre todo y centrado.
        inclinacion?.let { deg ->
            val casiCero = abs(deg) <= 1.0f
            pintaNivel.color = if (casiCero) lima else Color.WHITE
            val largo = 46f * dp
            // Example: 10 degrees gives dx of about 45.3 dp and dy of about -8 dp, so the right
            // end of the line sits higher than the left.
            val rad = Math.toRadians(-deg.toDouble())  // negativo: rotación en pantalla
            val cx = cuadro.centerX(); val cy = cuadro.centerY()
            val dx = (largo * cos(rad)).toFloat(); val dy = (largo * sin(rad)).toFloat()
            // Shadow first, then the coloured stroke, the same layering as the map lines; the 92
            // dp line is centred on the frame.
            c.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, pintaSombra)
            c.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, pintaNivel)
            c.drawCircle(cx, cy, 4f * dp, pintaNivel)
        }
    }
}
