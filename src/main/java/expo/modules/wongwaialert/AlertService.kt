package expo.modules.wongwaialert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the API for pending orders (merchant mode)
 * or open jobs (rider mode) and posts an alert notification while the app
 * is not visible.
 */
class AlertService : Service() {

  private val scope = CoroutineScope(Dispatchers.Default + Job())

  @Volatile private var lastJob: JSONObject? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    val nm = getSystemService(NotificationManager::class.java)!!
    createChannels(nm)
    // startForeground immediately — this IS the foreground notification
    val statusNotif = buildStatusNotification()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // On Q and later, the foreground service type is passed explicitly as data sync.
      startForeground(NOTIF_ID_STATUS, statusNotif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIF_ID_STATUS, statusNotif)
    }
    scope.launch {
      while (isActive) {
        val mode = getMode()
        // The delay comes before the check, so the first poll happens one interval after start.
        // Mode is re-read on every pass, so a mode saved later changes the interval (9 s merchant,
        // 20 s rider).
        delay(if (mode == "merchant") POLL_INTERVAL_MERCHANT_MS else POLL_INTERVAL_RIDER_MS)
        checkForWork(nm)
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Save credentials so the polling loop can use them
    intent?.getStringExtra("token")?.let { t ->
      getPreferences(this).edit()
        .putString("token", t)
        .putString("api", intent.getStringExtra("api"))
        .putString("mode", intent.getStringExtra("mode"))
        .apply()
      // onCreate read the mode before it was saved, so the channel name and status follow it now.
      getSystemService(NotificationManager::class.java)?.let { nm ->
        createChannels(nm)
        nm.notify(NOTIF_ID_STATUS, buildStatusNotification())
      }
    }
    // When the system restarts the service, the intent is null. Polling then keeps using the
    // credentials already saved in preferences. Such a restart comes in a new process, whose
    // isVisible is back at its default, while the app is in the background.
    if (intent == null) isVisible = false
    return START_STICKY
  }

  /** Stops the service when the system reports a foreground service timeout. */
  override fun onTimeout(startId: Int, fgsType: Int) {
    super.onTimeout(startId, fgsType)
    stopSelf(startId)
  }

  override fun onDestroy() {
    scope.cancel()
    // The alert is removed with the service, so it does not outlive polling.
    getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID_WORK)
    super.onDestroy()
  }

  // ── Polling ──────────────────────────────────────────────────────────────

  private fun checkForWork(nm: NotificationManager) {
    if (isVisible) {
      // App is in foreground — the app shows its own UI, not needed
      nm.cancel(NOTIF_ID_WORK)
      return
    }
    try {
      val count = fetchJobCount()
      if (count > 0) {
        nm.notify(NOTIF_ID_WORK, buildWorkNotification(count))
      } else {
        nm.cancel(NOTIF_ID_WORK)
      }
      // If the fetch throws, the catch skips this line, so lastJob and the current alert stay as
      // they were.
      if (count == 0) lastJob = null
    } catch (_: Exception) {
      // Error — skip this cycle
    }
  }

  private fun fetchJobCount(): Int {
    val prefs  = getPreferences(this)
    val apiRaw = prefs.getString("api", null) ?: return 0
    val token  = prefs.getString("token", null) ?: return 0
    val mode   = prefs.getString("mode", null) ?: "rider"

    val endpoint = if (mode == "merchant") "merchant/dashboard.php" else "rider/jobs/list.php"
    // The base URL and the endpoint are joined as plain strings, so the stored "api" value must
    // end with "/".
    val conn = (URL("$apiRaw$endpoint").openConnection() as HttpURLConnection).apply {
      connectTimeout = 10_000
      readTimeout    = 10_000
      setRequestProperty("Authorization", "Bearer $token")
      setRequestProperty("Accept", "application/json")
    }

    try {
      // A 401 stops the service and returns 0, so the caller also cancels the work alert.
      // onDestroy then cancels the polling scope.
      if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // Token expired — stop service
        stopSelf()
        return 0
      }
      if (conn.responseCode !in 200..299) return 0

      val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
        .use { it.readText() }
      val json = JSONObject(body)
      if (!json.optBoolean("ok")) return 0

      return if (mode == "merchant") {
        // Counts orders that are "pending", plus accepted transfer orders whose merchant payment
        // confirmation is still null.
        val arr = json.optJSONArray("pending_orders") ?: return 0
        (0 until arr.length()).count { i ->
          val o = arr.getJSONObject(i)
          val status = o.optString("status")
          status == "pending" || (
            status == "accepted" &&
            o.optString("payment_method") == "transfer" &&
            o.isNull("merchant_payment_confirmed_at")
          )
        }
      } else {
        val arr = json.optJSONArray("jobs") ?: return 0
        // Keep the best job for the notification (ride jobs take priority)
        var best: JSONObject? = null
        // Keeps the first ride job found. If there is none, it keeps the first job in the array.
        for (i in 0 until arr.length()) {
          val job = arr.getJSONObject(i)
          if (best == null) {
            best = job
          } else {
            val bestIsRide = best.optString("service_type") == "ride"
            val jobIsRide  = job.optString("service_type") == "ride"
            if (!bestIsRide && jobIsRide) best = job
          }
        }
        // This must be set before the notification is built, because buildWorkNotification reads
        // lastJob.
        lastJob = best
        arr.length()
      }
    } finally {
      conn.disconnect()
    }
  }

  // ── Notifications ────────────────────────────────────────────────────────

  /** Persistent status notification shown while the service polls. */
  private fun buildStatusNotification(): Notification {
    val isMerchant = getMode() == "merchant"
    return NotificationCompat.Builder(this, CHANNEL_STATUS)
      .setSmallIcon(getNotificationIcon())
      .setContentTitle(if (isMerchant) "WongWai ร้านค้า" else "WongWai ไรเดอร์")
      .setContentText(if (isMerchant) "กำลังรอรับออเดอร์ใหม่..." else "กำลังรองานเปิดรับ...")
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setContentIntent(buildLaunchIntent())
      .build()
  }

  /** Work alert shown when new orders or jobs are waiting. */
  private fun buildWorkNotification(jobCount: Int): Notification {
    val isMerchant = getMode() == "merchant"
    val job = if (!isMerchant) lastJob else null
    val isRide = job?.optString("service_type") == "ride"

    val body: String
    if (isMerchant) {
      body = "มี $jobCount ออเดอร์รอดำเนินการ — แตะเพื่อเปิดแอป"
    } else if (job != null) {
      // Uses rider_payout, then delivery_fee, then 0, and truncates the result. For example, 45.9
      // is shown as ฿45.
      val fee   = job.optDouble("rider_payout", job.optDouble("delivery_fee", 0.0)).toLong()
      val km    = if (!job.isNull("rider_distance_km")) " · ห่างคุณ ${job.optDouble("rider_distance_km")} กม." else ""
      val label = if (isRide) "รับผู้โดยสาร" else "ค่าส่ง"
      body = "$label ฿$fee$km${if (jobCount > 1) " (รวม $jobCount งาน)" else ""} — แตะเพื่อรับงาน"
    } else {
      body = "มี $jobCount งานเปิดรับ — แตะเพื่อเปิดแอป"
    }

    return NotificationCompat.Builder(this, CHANNEL_ALARM)
      .setSmallIcon(getNotificationIcon())
      .setContentTitle(
        when {
          isMerchant -> "มีออเดอร์ใหม่!"
          isRide -> "งานเรียกรถใหม่!"
          else -> "มีงานใหม่รอรับ!"
        }
      )
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(if (job != null) buildJobIntent(job.optLong("id")) else buildLaunchIntent())
      .build()
  }

  // ── Channels ─────────────────────────────────────────────────────────────

  private fun createChannels(nm: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    // Low-importance persistent status channel — no sound, no badge
    nm.createNotificationChannel(
      NotificationChannel(CHANNEL_STATUS, "สถานะการทำงาน", NotificationManager.IMPORTANCE_MIN).apply {
        setShowBadge(false)
      }
    )

    // Android keeps a channel's sound and vibration once it exists. Changing them here has no
    // effect on an installed app unless the channel ID changes.
    val alarmUri = Uri.parse("android.resource://$packageName/${R.raw.new_work}")
    val audioAttrs = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    // High-importance channel with custom sound + vibration
    nm.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ALARM,
        if (getMode() == "merchant") "ออเดอร์ใหม่" else "งานใหม่",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        setSound(alarmUri, audioAttrs)
        enableVibration(true)
        // Starts at once, vibrates 400 ms, pauses 200 ms, then vibrates 400 ms.
        vibrationPattern = longArrayOf(0, 400, 200, 400)
      }
    )
  }

  // ── Helpers ──────────────────────────────────────────────────────────────

  private fun getMode(): String = getPreferences(this).getString("mode", "rider") ?: "rider"

  private fun buildLaunchIntent(): PendingIntent? {
    val intent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    } ?: return null
    return PendingIntent.getActivity(
      this, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  /** Deep-link intent that focuses a specific job by ID; falls back to the launch intent. */
  private fun buildJobIntent(jobId: Long): PendingIntent? {
    val uri = Uri.parse("wongwairider://jobs?focus=$jobId")
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
      setPackage(packageName)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // If no activity in this package handles the deep link, the app's launch intent is used
    // instead.
    return if (intent.resolveActivity(packageManager) != null) {
      // Request code 1 keeps this PendingIntent separate from the launch one, which uses 0.
      PendingIntent.getActivity(
        this, 1, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    } else {
      buildLaunchIntent()
    }
  }

  private fun getNotificationIcon(): Int {
    val id = resources.getIdentifier("notification_icon", "drawable", packageName)
    // getIdentifier returns 0 when the drawable is missing, so the app icon is used.
    return if (id != 0) id else applicationInfo.icon
  }

  companion object {
    private const val CHANNEL_STATUS  = "wongwai_status"
    private const val CHANNEL_ALARM   = "wongwai_new_work"
    private const val NOTIF_ID_STATUS = 2001
    private const val NOTIF_ID_WORK   = 2002
    private const val POLL_INTERVAL_RIDER_MS    = 20_000L
    private const val POLL_INTERVAL_MERCHANT_MS = 9_000L

    // True while the app is visible; the work alert is then cancelled
    @Volatile var isVisible: Boolean = true

    fun getPreferences(ctx: Context) =
      ctx.getSharedPreferences("wongwai_alert", Context.MODE_PRIVATE)
  }
}
