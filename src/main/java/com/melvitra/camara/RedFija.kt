/*
 * Pins all of the process's traffic to Wi-Fi or cellular. fijar registers a network request whose
 * callback binds the process to a matching network and reports changes through alCambiar. soltar
 * unregisters that request and restores default routing.
 */
package com.melvitra.camara

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Fija la subida de la cámara a una red concreta (Wi-Fi o datos) y la deja
 * enlazada a todo el proceso. Así, con la opción activa, todas las subidas
 * salen por esa red aunque la ruta principal del teléfono sea otra.
 */
class RedFija(context: Context, private val alCambiar: (activa: Boolean) -> Unit) {

    /** Qué red fijar. */
    enum class Tipo { WIFI, DATOS }

    private val cm = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The one live request, kept so soltar can unregister it; null when nothing is pinned.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Tipo de la red por defecto. */
    fun tipoActual(): Tipo {
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Cellular counts only when Wi-Fi is absent; with no active network, caps is null and the
        // result is WIFI.
        val datos = caps != null &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        return if (datos) Tipo.DATOS else Tipo.WIFI
    }

    /** Fija la red. `alCambiar(true)` cuando está disponible y enlazada,
     *  `alCambiar(false)` cuando se cae o no hay. */
    fun fijar(tipo: Tipo) {
        // Drops any earlier request and binding, so two callbacks never compete.
        soltar()
        val transporte = if (tipo == Tipo.WIFI) NetworkCapabilities.TRANSPORT_WIFI
        else NetworkCapabilities.TRANSPORT_CELLULAR
        val peticion = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(transporte)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                cm.bindProcessToNetwork(network) // todo el proceso por esa red
                // Called after binding, so true means traffic already uses this network.
                alCambiar(true)
            }
            override fun onLost(network: Network) { alCambiar(false) }
            override fun onUnavailable() { alCambiar(false) }
        }
        cm.requestNetwork(peticion, cb)
        callback = cb
    }

    /** Deja de fijar la red y devuelve el proceso a la red por defecto. */
    fun soltar() {
        // An unregister failure is swallowed, so the field and binding are still cleared.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        cm.bindProcessToNetwork(null)
    }
}
