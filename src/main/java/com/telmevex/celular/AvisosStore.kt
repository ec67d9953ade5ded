/*
 * Match alerts saved in SharedPreferences "telmevex_avisos" (key = match id, value = JSON with
 * cuando, titulo, texto), each scheduled with AlarmManager to fire AvisosReceptor with the
 * "telmevex_partido" extra; mostrar posts the notification and forgets the alert.
 */
package com.telmevex.celular

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject

object AvisosStore {
  private const val PREFS = "telmevex_avisos"
  private const val CANAL = "avisos"

  /** Key of a saved alert back to its match id; null for keys that are not ids. */
  @JvmStatic
  fun parseId(key: String): Long? = key.toLongOrNull()

  fun programar(ctx: Context, id: Long, cuando: Long, titulo: String, texto: String) {
    val v = JSONObject().put("cuando", cuando).put("titulo", titulo).put("texto", texto)
    prefs(ctx).edit().putString(id.toString(), v.toString()).apply()
    alarma(ctx, id, cuando)
  }

  fun cancelar(ctx: Context, id: Long) {
    prefs(ctx).edit().remove(id.toString()).apply()
    alarmas(ctx).cancel(intento(ctx, id))
  }

  /** Schedules every saved alert again (after boot); alerts already past are shown at once by the alarm. */
  fun reprogramarTodo(ctx: Context) {
    for ((k, v) in prefs(ctx).all) {
      val id = parseId(k) ?: continue
      val cuando = try { JSONObject(v as String).getLong("cuando") } catch (e: Exception) { continue }
      alarma(ctx, id, cuando)
    }
  }

  fun mostrar(ctx: Context, id: Long) {
    val guardado = prefs(ctx).getString(id.toString(), null) ?: return
    val v = JSONObject(guardado)
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(NotificationChannel(CANAL, "Avisos de partidos", NotificationManager.IMPORTANCE_HIGH))
    }
    val n = NotificationCompat.Builder(ctx, CANAL)
      .setSmallIcon(R.drawable.ic_aviso_partido)
      .setContentTitle(v.optString("titulo"))
      .setContentText(v.optString("texto"))
      .setAutoCancel(true)
      .build()
    nm.notify((id % Int.MAX_VALUE).toInt(), n)
    prefs(ctx).edit().remove(id.toString()).apply()
  }

  private fun alarma(ctx: Context, id: Long, cuando: Long) {
    alarmas(ctx).set(AlarmManager.RTC_WAKEUP, cuando, intento(ctx, id))
  }

  private fun intento(ctx: Context, id: Long): PendingIntent =
    PendingIntent.getBroadcast(
      ctx, (id % Int.MAX_VALUE).toInt(),
      Intent(ctx, AvisosReceptor::class.java).putExtra("telmevex_partido", id),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

  private fun alarmas(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
