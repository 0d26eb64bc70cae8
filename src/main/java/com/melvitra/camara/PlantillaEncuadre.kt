/*
 * Models a court in metres as 3D lines and kitchen zones, and projects them from three fixed
 * camera positions onto normalized 16:9 viewport coordinates. camara places the camera, vista aims
 * it at objetivo and builds its axes, aCamara moves a point into camera space, and aPantalla
 * divides by depth. proyectar and proyectarLinea chain these steps, dropping or clipping anything
 * nearer than CERCA. The view is rebuilt on every call, and ordenarEsquinas orders projected
 * corners so a zone can be filled.
 */
package com.melvitra.camara

/**
 * Plantilla de encuadre de la cancha.
 *
 * Ejes: X a lo ancho (0..6.10), Y al fondo (0..13.41), Z hacia arriba.
 * Se proyecta con cámara en perspectiva, orientada desde cada posición hacia el centro
 * de la red, con campo de visión fijo y visor 16:9.
 */
object PlantillaEncuadre {

    // ---------- Medidas del estándar ----------
    const val ANCHO = 6.10          // ancho de la cancha (eje X)
    const val LARGO = 13.41         // largo de la cancha (eje Y, de fondo a fondo)
    /**
     * The kitchen lines sit at RED ∓ COCINA: 6.705 − 2.134 = 4.571 and 6.705 + 2.134 = 8.839, the
     * literals used in lineas and cocinas.
     */
    const val COCINA = 2.134        // medida de la cocina, desde la red
    const val DIST_FONDO = 2.0      // a cuántos metros detrás del fondo van las cámaras de fondo
    const val DIST_COSTADO = 3.0    // a cuántos metros al costado va la cámara de cocina
    const val ALTURA_CAMARA = 1.6   // altura de las cámaras
    const val RED = LARGO / 2.0     // 6.705 — línea de la red
    private const val POSTE_AFUERA = 0.30     // postes fuera de la cancha
    private const val RED_POSTE = 0.914       // altura de la red en los postes
    private const val RED_CENTRO = 0.864      // altura de la red en el centro

    /**
     * estandar is built from the constants: DIST_FONDO.toInt() shows as "2" and ALTURA_CAMARA as
     * "1.6".
     */
    enum class Posicion(val titulo: String, val estandar: String) {
        COCINA("Cocina", "Al costado, en la red · ${ALTURA_CAMARA} m de alto"),
        FONDO_DERECHA("Fondo derecha", "${DIST_FONDO.toInt()} m detrás del fondo, en la lateral derecha · ${ALTURA_CAMARA} m de alto"),
        FONDO_IZQUIERDA("Fondo izquierda", "${DIST_FONDO.toInt()} m detrás del fondo, en la lateral izquierda · ${ALTURA_CAMARA} m de alto")
    }

    data class P3(val x: Double, val y: Double, val z: Double = 0.0) {
        operator fun minus(o: P3) = P3(x - o.x, y - o.y, z - o.z)
        operator fun plus(o: P3) = P3(x + o.x, y + o.y, z + o.z)
        operator fun times(k: Double) = P3(x * k, y * k, z * k)
        infix fun punto(o: P3): Double = x * o.x + y * o.y + z * o.z
        infix fun cruz(o: P3) = P3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
        fun unitario(): P3 { val m = Math.sqrt(this punto this); return P3(x / m, y / m, z / m) }
    }
    data class P2(val x: Double, val y: Double)   // 0..1 (coordenadas normalizadas del visor 16:9)

    /** Una línea 3D de la plantilla. red=true marca la red y sus postes. */
    data class Linea(val a: P3, val b: P3, val red: Boolean = false)

    /** Cancha completa + red 3D. */
    val lineas: List<Linea> = listOf(
        Linea(P3(0.0, 0.0, 0.0), P3(ANCHO, 0.0, 0.0)),          // fondos
        Linea(P3(0.0, LARGO, 0.0), P3(ANCHO, LARGO, 0.0)),
        Linea(P3(0.0, 0.0, 0.0), P3(0.0, LARGO, 0.0)),          // laterales
        Linea(P3(ANCHO, 0.0, 0.0), P3(ANCHO, LARGO, 0.0)),
        Linea(P3(0.0, 4.571, 0.0), P3(ANCHO, 4.571, 0.0)),      // líneas de cocina
        Linea(P3(0.0, 8.839, 0.0), P3(ANCHO, 8.839, 0.0)),
        Linea(P3(3.05, 0.0, 0.0), P3(3.05, 4.571, 0.0)),        // líneas centrales
        Linea(P3(3.05, 8.839, 0.0), P3(3.05, LARGO, 0.0)),
        // La red, de poste a poste, más baja en el centro.
        Linea(P3(-POSTE_AFUERA, RED, RED_POSTE), P3(ANCHO / 2.0, RED, RED_CENTRO), red = true),
        Linea(P3(ANCHO / 2.0, RED, RED_CENTRO), P3(ANCHO + POSTE_AFUERA, RED, RED_POSTE), red = true),
        // Los postes, desde el suelo hasta lo alto de la red.
        Linea(P3(-POSTE_AFUERA, RED, 0.0), P3(-POSTE_AFUERA, RED, RED_POSTE), red = true),
        Linea(P3(ANCHO + POSTE_AFUERA, RED, 0.0), P3(ANCHO + POSTE_AFUERA, RED, RED_POSTE), red = true)
    )

    /** Zonas de cocina, a cada lado de la red. */
    val cocinas: List<List<P3>> = listOf(
        listOf(P3(0.0, 4.571, 0.0), P3(ANCHO, 4.571, 0.0), P3(ANCHO, RED, 0.0), P3(0.0, RED, 0.0)),
        listOf(P3(0.0, RED, 0.0), P3(ANCHO, RED, 0.0), P3(ANCHO, 8.839, 0.0), P3(0.0, 8.839, 0.0))
    )

    /** Punto al que miran todas las cámaras: el centro de la red, a ras del suelo. */
    val objetivo: P3 = P3(ANCHO / 2.0, RED, 0.0)

    /** Posición de cada cámara: la de cocina a 3 m del costado, a la altura de la red; las de
     *  fondo a 2 m detrás del fondo, en cada lateral; todas a 1.6 m de alto. */
    fun camara(p: Posicion): P3 = when (p) {
        /**
         * The kitchen camera sits 3 m beyond the x = 6.10 sideline, on the net line, at (9.10,
         * 6.705, 1.6). The baseline cameras stand at y = −2 on the sidelines x = 6.10 and x = 0.
         */
        Posicion.COCINA -> P3(ANCHO + DIST_COSTADO, RED, ALTURA_CAMARA)
        Posicion.FONDO_DERECHA -> P3(ANCHO, -DIST_FONDO, ALTURA_CAMARA)
        Posicion.FONDO_IZQUIERDA -> P3(0.0, -DIST_FONDO, ALTURA_CAMARA)
    }

    /** Ejes de la cámara (origen, adelante, derecha, arriba) y distancia focal del visor. */
    private class Vista(val origen: P3, val adelante: P3, val derecha: P3, val arriba: P3, val foco: Double)

    /** Orienta la cámara de cada posición hacia el objetivo. */
    private fun vista(p: Posicion): Vista {
        val origen = camara(p)
        val adelante = (objetivo - origen).unitario()      // apunta al objetivo
        /**
         * Every camera stands 1.6 m above a ground-level target with a horizontal offset, so
         * forward is never vertical and this cross product is never zero. Looking along +Y,
         * (0,1,0) × (0,0,1) = (1,0,0), so right is +X.
         */
        val derecha = (adelante cruz P3(0.0, 0.0, 1.0)).unitario()
        /**
         * Right and forward are orthogonal unit vectors, so up is already unit length and has a
         * positive Z component.
         */
        val arriba = derecha cruz adelante
        /**
         * Focal length for a 60° horizontal field across a viewport one unit wide: 0.5 / tan 30° ≈
         * 0.866.
         */
        val foco = 0.5 / Math.tan(Math.toRadians(CAMPO_VISION / 2))
        return Vista(origen, adelante, derecha, arriba, foco)
    }

    /** Ángulo de visión usado para proyectar (cámara en perspectiva). */
    const val CAMPO_VISION = 60.0
    private const val CERCA = 0.15

    private fun aCamara(v: Vista, p: P3): P3 {
        val r = p - v.origen
        return P3(r punto v.derecha, r punto v.arriba, r punto v.adelante)
    }

    /**
     * x grows to the right and y is flipped so that it grows downward. y is also scaled by 16/9,
     * so the same focal length fits the shorter side. objetivo has c.x = c.y = 0 and lands at the
     * centre (0.5, 0.5). Points out of frame fall outside 0..1.
     */
    private fun aPantalla(v: Vista, c: P3): P2 =
        P2(0.5 + v.foco * c.x / c.z, 0.5 - v.foco * (16.0 / 9.0) * c.y / c.z)

    fun proyectar(p: Posicion, punto: P3): P2? {
        val v = vista(p)
        val c = aCamara(v, punto)
        if (c.z < CERCA) return null
        return aPantalla(v, c)
    }

    /** Proyecta una línea 3D recortando la parte que queda detrás de la cámara. */
    fun proyectarLinea(p: Posicion, l: Linea): Pair<P2, P2>? {
        val v = vista(p)
        var a = aCamara(v, l.a); var b = aCamara(v, l.b)
        // When only one end is too near, it is moved along the segment onto the plane z = CERCA.
        // With a.z = −1 and b.z = 3, the factor is 1.15 / 4 = 0.2875, which gives a.z = 0.15.
        if (a.z < CERCA && b.z < CERCA) return null
        if (a.z < CERCA) a = a + (b - a) * ((CERCA - a.z) / (b.z - a.z))
        if (b.z < CERCA) b = b + (a - b) * ((CERCA - b.z) / (a.z - b.z))
        return aPantalla(v, a) to aPantalla(v, b)
    }

    /** Ordena las esquinas alrededor de su centro (polígono no cruzado → relleno correcto). */
    fun ordenarEsquinas(pts: List<P2>): List<P2> {
        // Sorting by atan2 around the centroid walks the points in angle order from −π to π. For a
        // convex shape, such as a projected kitchen zone, this gives an outline that does not
        // cross itself. Fewer than three points are returned unchanged.
        if (pts.size < 3) return pts
        val cx = pts.sumOf { it.x } / pts.size; val cy = pts.sumOf { it.y } / pts.size
        return pts.sortedBy { Math.atan2(it.y - cy, it.x - cx) }
    }
}
