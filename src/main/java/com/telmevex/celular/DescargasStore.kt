/*
 * Keeps a download queue in memory in insertion order and mirrors it as one JSON array under the
 * key "tareas" in a private SharedPreferences file, so tasks can be rebuilt when the process
 * restarts. One shared instance comes from de(), and its constructor reloads the saved tasks. A
 * downloader calls siguiente to pick work, reports through avance and cambiar, and polls
 * cancelada, while quitar removes a task and its files. The public methods are synchronized on the
 * instance, and each change can rewrite the whole list and notify the optional oyente.
 */
package com.telmevex.celular

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cola persistente de descargas: cada tarea sobrevive al cierre del
 * proceso (SharedPreferences).
 *
 * Cada tarea guarda su meta (un JSON opaco) junto con su estado.
 */
class DescargasStore private constructor(private val context: Context) {

  class Tarea(
    val id: String,
    val url: String,
    val archivo: String,
    val meta: String,
    var soloWifi: Boolean,
    var estado: String = COLA,
    var bytes: Long = 0,
    var total: Long = 0,
    var error: String? = null
  ) {
    /**
     * A null error is written as JSONObject.NULL, so the isNull check on load reads it back as
     * null rather than as text.
     */
    fun json(): JSONObject = JSONObject()
      .put("id", id).put("url", url).put("archivo", archivo)
      .put("meta", meta).put("soloWifi", soloWifi).put("estado", estado)
      .put("bytes", bytes).put("total", total).put("error", error ?: JSONObject.NULL)

    /**
     * This is the shape given to the listener and to lista; it leaves out url and soloWifi.
     */
    fun mapa(): Map<String, Any?> = mapOf(
      "id" to id, "archivo" to archivo, "meta" to meta, "estado" to estado,
      "bytes" to bytes, "total" to total, "error" to error
    )
  }

  private val prefs = context.getSharedPreferences("descargas", Context.MODE_PRIVATE)
  /**
   * LinkedHashMap keeps insertion order, so siguiente picks the oldest pending task, and
   * re-enqueuing an existing id replaces its value without changing its place.
   */
  private val tareas = LinkedHashMap<String, Tarea>()
  /**
   * Ids removed by quitar; held only in memory and never saved.
   */
  private val canceladas = HashSet<String>()

  init {
    try {
      val arr = JSONArray(prefs.getString("tareas", "[]"))
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // id, url and archivo are required, and getString throws without them, which ends the
        // whole load at the outer catch while keeping the tasks already read.
        val t = Tarea(
          o.getString("id"), o.getString("url"), o.getString("archivo"),
          o.optString("meta", "{}"), o.optBoolean("soloWifi"),
          o.optString("estado", COLA), o.optLong("bytes"),
          o.optLong("total"), if (o.isNull("error")) null else o.optString("error")
        )
        // Al morir el proceso, una tarea a MEDIO bajar no debe quedar "bajando".
        if (t.estado != LISTA && t.estado != ERROR) t.estado = COLA
        // Si su archivo ya no existe, se descarta.
        if (t.estado == LISTA && !File(t.archivo).exists()) continue
        tareas[t.id] = t
      }
    } catch (_: Exception) { }
  }

  private fun guardar() {
    val arr = JSONArray()
    for (t in tareas.values) arr.put(t.json())
    // apply writes asynchronously, and every call rewrites the full list rather than one task.
    prefs.edit().putString("tareas", arr.toString()).apply()
  }

  /**
   * Runs while the caller still holds the store's lock and on the caller's thread.
   */
  private fun avisar(t: Tarea) { oyente?.invoke(t.mapa()) }

  @Synchronized
  fun encolar(id: String, url: String, archivo: String, meta: String, soloWifi: Boolean) {
    val existente = tareas[id]
    if (existente != null && existente.estado == LISTA && File(existente.archivo).exists()) {
      // Ya esta descargada: solo se avisa, no se rebaja de nuevo.
      avisar(existente)
      return
    }
    // Without this, an id that quitar had marked would still report as cancelled after being
    // queued again.
    canceladas.remove(id)
    val partSobrante = File("$archivo.part")
    // Resumes from a leftover partial file, so a 3000-byte .part starts the new task at bytes 3000
    // with total 0 and state COLA.
    val tareaNueva = Tarea(
      id, url, archivo, meta, soloWifi,
      bytes = if (partSobrante.exists()) partSobrante.length() else 0
    )
    tareas[id] = tareaNueva
    guardar()
    avisar(tareaNueva)
  }

  /** La tarea a bajar ahora: la primera que no este lista ni con error. */
  @Synchronized
  fun siguiente(): Tarea? = tareas.values.firstOrNull {
    it.estado != LISTA && it.estado != ERROR
  }

  @Synchronized fun cancelada(id: String): Boolean = canceladas.contains(id)

  /** Cambia el estado de una tarea (y avisa al oyente). Guarda solo si se pide. */
  @Synchronized
  fun cambiar(t: Tarea, estado: String, error: String? = null, guardar: Boolean = true) {
    // Skips tasks that quitar has removed, so a worker holding an old Tarea cannot save it back.
    if (!tareas.containsKey(t.id)) return
    t.estado = estado
    t.error = error
    if (guardar) guardar()
    avisar(t)
  }

  /** Avisa del avance de una tarea; guarda solo si se pide. */
  @Synchronized
  fun avance(t: Tarea, guardar: Boolean) {
    // It changes no fields, so the caller sets bytes and total on the shared Tarea before calling.
    if (!tareas.containsKey(t.id)) return
    if (guardar) guardar()
    avisar(t)
  }

  /** ¿Queda algo por bajar? */
  @Synchronized
  fun hayPendientes(): Boolean = tareas.values.any {
    it.estado != LISTA && it.estado != ERROR
  }

  @Synchronized
  fun lista(): List<Map<String, Any?>> = tareas.values.map { it.mapa() }

  /** Quita la tarea y borra su archivo (y su .part). */
  @Synchronized
  fun quitar(id: String) {
    // Marked even when the id is unknown, so a worker checking cancelada stops.
    canceladas.add(id)
    val t = tareas.remove(id) ?: return
    File(t.archivo).delete()
    File("${t.archivo}.part").delete()
    guardar()
    // "borrada" is not one of the state constants and is only sent to the listener.
    oyente?.invoke(mapOf("id" to id, "estado" to "borrada"))
  }

  /** Cambia soloWifi en las tareas que aun no estan listas. */
  @Synchronized
  fun soloWifi(soloWifi: Boolean) {
    for (t in tareas.values) {
      // Tasks in ERROR are updated too; only LISTA tasks keep their old flag.
      if (t.estado != LISTA) t.soloWifi = soloWifi
    }
    guardar()
  }

  companion object {
    /**
     * The constructor resets BAJANDO and both waiting states to COLA when loading.
     */
    const val COLA = "cola"
    const val BAJANDO = "bajando"

    const val ESPERANDO_WIFI = "esperando_wifi"
    const val ESPERANDO_RED = "esperando_red"
    const val LISTA = "lista"
    const val ERROR = "error"

    /** Carpeta de descargas: la externa de la app o, si no la hay, una interna. */
    fun carpeta(context: Context): File {
      // getExternalFilesDir returns null when external storage is unavailable.
      val base = context.getExternalFilesDir("descargas") ?: File(context.filesDir, "descargas")
      base.mkdirs()
      return base
    }

    @Volatile private var instancia: DescargasStore? = null

    fun de(context: Context): DescargasStore {
      return instancia ?: synchronized(this) {
        // Double-checked locking on the volatile field; the first caller's application context is
        // kept, and any later context is ignored.
        instancia ?: DescargasStore(context.applicationContext).also { instancia = it }
      }
    }

    /** Oyente opcional de cambios en las tareas. Puede ser nulo. */
    @Volatile var oyente: ((Map<String, Any?>) -> Unit)? = null
  }
}
