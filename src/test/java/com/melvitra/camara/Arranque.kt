/*
 * Starts the app under Robolectric, its host here: MainActivity through its lifecycle with the real
 * TransmisionService bound and a surface for the preview. -Denlace=<link> opens the screen with that
 * link, as a scanned QR would; -Dtransmitir=1 then taps the start button, answers the network
 * request, waits for the stream and stops it again. It prints the screen's texts and writes
 * target/pantalla.png. Not a test: run it with mvn -q test -Dtest=Arranque.
 */
package com.melvitra.camara

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvitra.camara.Anfitrion.pulsar
import com.melvitra.camara.Anfitrion.texto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class Arranque {

    @Test fun arrancar() {
        val servicio = Anfitrion.servicio()
        Anfitrion.camaraDelSistema()
        val enlace = System.getProperty("enlace")?.takeIf { it.isNotBlank() }
        val p = Anfitrion.pantalla(enlace?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        if (enlace != null && System.getProperty("transmitir") == "1") {
            p.pulsar(R.id.transmitir)
            Anfitrion.red(true)
            runCatching { Anfitrion.esperar("los Mb/s") { p.texto(R.id.estado).endsWith("Mb/s") } }
        }
        textos(p.window.decorView)
        val vista = p.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/pantalla.png")
        if (servicio.get().quiereTransmitir) {
            p.pulsar(R.id.transmitir)
            println("Tras detener: ${p.texto(R.id.estado)}")
        }
        servicio.destroy()
    }

    private fun textos(v: View) {
        if (v is TextView && v.isShown) {
            val id = if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id) else "-"
            println("$id: ${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) textos(v.getChildAt(i))
    }
}
