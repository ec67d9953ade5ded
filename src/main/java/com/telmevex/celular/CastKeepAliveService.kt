/*
 * Foreground service (mediaPlayback) that CastKeepAlive starts while casting: it shows the "text"
 * extra in its notification until stopped.
 */
package com.telmevex.celular

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class CastKeepAliveService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel whose id already exists does not add a second one, so this can run on
    // every start.
    if (Build.VERSION.SDK_INT >= 26) {
      nm.createNotificationChannel(NotificationChannel(CANAL, "Transmisión", NotificationManager.IMPORTANCE_LOW))
    }
    val aviso = NotificationCompat.Builder(this, CANAL)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle("TELMEVEX")
      .setContentText(intent?.getStringExtra("text") ?: "")
      .setOngoing(true)
      .build()
    // Foreground service types exist only from API 29. Below that 0 is passed, and ServiceCompat
    // falls back to the older startForeground.
    val tipo = if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
    ServiceCompat.startForeground(this, NOTIF_ID, aviso, tipo)
    // If the system kills the service, it is not recreated, so the notification stays gone until
    // the next start.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    private const val CANAL = "cast"
    /**
     * Every start reuses this id, so a second start replaces the notification and its text instead
     * of adding another one.
     */
    private const val NOTIF_ID = 4713
  }
}
