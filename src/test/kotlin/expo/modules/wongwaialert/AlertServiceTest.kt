/*
 * Runs AlertService under Robolectric while ApiStandIn answers its polls from a temp JSON file,
 * which each test rewrites to change what the next poll sees. A test either starts the service
 * with a full intent or uses restart, where the service is rebuilt and handed a null intent so it
 * must read back what the first start saved. Polling runs on real time, so tests check the shadow
 * NotificationManager for the work alert (id 2002) through waitFor or fixed sleeps.
 * AlertService.isVisible is a static flag shared by every test, so tearDown puts it back to true
 * and destroys any service still held in controller.
 */
package expo.modules.wongwaialert

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import expo.modules.wongwaialert.stubs.ApiStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Each job of ../shared/JOBS.md, through AlertService as Android runs it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {

  private val context = RuntimeEnvironment.getApplication()
  private val nm = context.getSystemService(NotificationManager::class.java)!!
  private val prefs = AlertService.getPreferences(context)
  /**
   * ApiStandIn reads this file on each request, so a rewrite takes effect at the next poll without
   * restarting anything.
   */
  private val data = File.createTempFile("api", ".json").apply { deleteOnExit() }
  private val api = ApiStandIn(data)
  /**
   * Held so tearDown can destroy the service a test left running; a test that destroys it itself
   * sets this to null.
   */
  private var controller: ServiceController<AlertService>? = null

  @After fun tearDown() {
    controller?.destroy()
    api.close()
    // Reset because start sets this static flag to false and it would otherwise carry into the
    // next test.
    AlertService.isVisible = true
  }

  /**
   * The defaults match the token and URL the server accepts, so a test only overrides what it
   * wants to break.
   */
  private fun intent(mode: String, token: String = TOKEN, url: String = api.baseUrl) =
    Intent(context, AlertService::class.java).putExtra("token", token).putExtra("api", url).putExtra("mode", mode)

  /** Starts the service as the app does, in the background. */
  private fun start(intent: Intent): AlertService {
    // Set before create so the service behaves as if the app were in the background from its first
    // poll.
    AlertService.isVisible = false
    controller = Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
    return controller!!.get()
  }

  /** The app's start saves its intent; the system then restarts the service with a null intent. */
  private fun restart(mode: String, token: String = TOKEN): AlertService {
    // This first start is what writes token, api and mode to the preferences that the restarted
    // service reads back.
    start(intent(mode, token))
    controller!!.destroy()
    AlertService.isVisible = true // a new process starts with the default
    controller = Robolectric.buildService(AlertService::class.java).create()
    // With no intent, the service has to recover its settings from the preferences and still ask
    // to be restarted.
    return controller!!.get().also { assertEquals(Service.START_STICKY, it.onStartCommand(null, 0, 2)) }
  }

  private fun alert(): Notification? = shadowOf(nm).getNotification(NOTIF_ID_WORK)
  private fun title() = alert()?.extras?.getString(Notification.EXTRA_TITLE)
  private fun text() = alert()?.extras?.getString(Notification.EXTRA_TEXT)
  /**
   * A blank notification under the work id lets a test see whether the service cancels it.
   */
  private fun postAlert() = nm.notify(NOTIF_ID_WORK, Notification())

  /** Waits for the next poll to bring [done] about; merchant polls come 9 s apart, rider ones 20 s. */
  private fun waitFor(seconds: Long = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      // check throws IllegalStateException once the wall-clock deadline passes, which fails the
      // test.
      check(System.currentTimeMillis() < end) { "no poll did it in $seconds s" }
      Thread.sleep(100)
    }
  }

  @Test fun startGoesForegroundCreatesChannelsAndSavesTheIntent() {
    val service = start(intent("merchant"))
    val status = shadowOf(nm).getNotification(2001)
    assertEquals(2001, shadowOf(service).lastForegroundNotificationId)
    assertEquals("wongwai_status", status.channelId)
    assertEquals("WongWai ร้านค้า", status.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("กำลังรอรับออเดอร์ใหม่...", status.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(status.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(Notification.PRIORITY_MIN, status.priority)
    assertFalse(nm.getNotificationChannel("wongwai_status").canShowBadge())
    val alarm = nm.getNotificationChannel(CHANNEL_ALARM)
    assertEquals("ออเดอร์ใหม่", alarm.name)
    assertEquals(Uri.parse("android.resource://expo.modules.wongwaialert/${R.raw.new_work}"), alarm.sound)
    assertArrayEquals(longArrayOf(0, 400, 200, 400), alarm.vibrationPattern)
    assertEquals(listOf(TOKEN, api.baseUrl, "merchant"), listOf("token", "api", "mode").map { prefs.getString(it, null) })

    // A later start carrying only a mode is expected to leave the saved mode as merchant.
    service.onStartCommand(Intent().putExtra("mode", "rider"), 0, 2)
    assertEquals("merchant", prefs.getString("mode", null))
  }

  @Test fun merchantAlertCountsWaitingOrders() {
    data.writeText(
      """{"token":"$TOKEN","pending_orders":[{"status":"pending"},{"status":"pending","payment_method":"cash"},
      {"status":"accepted","payment_method":"transfer","merchant_payment_confirmed_at":null},
      {"status":"accepted","payment_method":"transfer","merchant_payment_confirmed_at":"2026-12-16 10:00:00"},
      {"status":"accepted","payment_method":"cash","merchant_payment_confirmed_at":null},
      {"status":"cooking","payment_method":"transfer","merchant_payment_confirmed_at":null}]}"""
    )
    // Of the six orders, the two pending ones and the accepted transfer with no confirmation time
    // make the expected 3; the confirmed transfer, the accepted cash order and the cooking one are
    // not counted.
    val status = shadowOf(restart("merchant")).lastForegroundNotification
    assertEquals("WongWai ร้านค้า", status.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ออเดอร์ใหม่", nm.getNotificationChannel(CHANNEL_ALARM).name)

    waitFor { alert() != null }
    assertEquals(CHANNEL_ALARM, alert()!!.channelId)
    assertEquals("มีออเดอร์ใหม่!", title())
    assertEquals("มี 3 ออเดอร์รอดำเนินการ — แตะเพื่อเปิดแอป", text())

    // With only a completed order left, the count drops to zero and the alert is expected to be
    // cancelled.
    data.writeText("""{"token":"$TOKEN","pending_orders":[{"status":"completed"}]}""")
    waitFor { alert() == null }
  }

  @Test fun riderAlertShowsTheFirstRideJob() {
    val pm = shadowOf(context.packageManager)
    val launcher = ComponentName(context, "expo.modules.wongwaialert.MainActivity")
    // Registering a launcher activity and a VIEW handler for the wongwairider scheme lets the
    // alert's content intent resolve to one of them.
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val jobs = ComponentName(context, "expo.modules.wongwaialert.JobsActivity")
    pm.addActivityIfNotPresent(jobs)
    pm.addIntentFilterForActivity(jobs, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("wongwairider")
    })
    // Job 7 is food, so job 8 is the first ride: payout 45.9 is expected as ฿45 (truncated), 2.5
    // km away, and the total is 3.
    data.writeText(
      """{"token":"$TOKEN","jobs":[{"id":7,"service_type":"food","rider_payout":30},
      {"id":8,"service_type":"ride","rider_payout":45.9,"delivery_fee":60,"rider_distance_km":2.5},
      {"id":9,"service_type":"ride","rider_payout":99}]}"""
    )
    val started = System.currentTimeMillis()
    start(intent("rider"))
    waitFor(30) { alert() != null }
    // The first poll is expected one full 20 s rider interval after start, not at once.
    assertTrue("first poll one interval after start", System.currentTimeMillis() - started >= 20_000)
    assertEquals("งานเรียกรถใหม่!", title())
    assertEquals("รับผู้โดยสาร ฿45 · ห่างคุณ 2.5 กม. (รวม 3 งาน) — แตะเพื่อรับงาน", text())
    assertEquals(Uri.parse("wongwairider://jobs?focus=8"), shadowOf(alert()!!.contentIntent).savedIntent.data)

    // With no ride jobs, the text uses the first job, whose null payout gives way to its delivery
    // fee of 25.5, shown as ฿25.
    data.writeText("""{"token":"$TOKEN","jobs":[{"id":5,"service_type":"food","rider_payout":null,"delivery_fee":25.5},{"id":6}]}""")
    waitFor(30) { title() == "มีงานใหม่รอรับ!" }
    assertEquals("ค่าส่ง ฿25 (รวม 2 งาน) — แตะเพื่อรับงาน", text())

    // With no activity for the deep link, the content intent is expected to fall back to the
    // launcher component.
    pm.removeActivity(jobs)
    data.writeText("""{"token":"$TOKEN","jobs":[{"id":6,"rider_distance_km":null}]}""")
    // A single job with no fee fields is expected to show ฿0 and no total.
    waitFor(30) { text() == "ค่าส่ง ฿0 — แตะเพื่อรับงาน" }
    assertEquals(launcher, shadowOf(alert()!!.contentIntent).savedIntent.component)
  }

  @Test fun visibleAppMakesNoRequestAndCancelsTheAlert() {
    data.writeText("""{"token":"$TOKEN","pending_orders":[{"status":"pending"}]}""")
    // The expired token makes the server answer 401, so any request would show up as a self-stop.
    val service = restart("merchant", token = "expired")
    AlertService.isVisible = true
    postAlert()
    waitFor { alert() == null }
    // A request with the expired token would have stopped the service.
    assertFalse(shadowOf(service).isStoppedBySelf)

    // Once the app is hidden, the next poll sends the expired token and the 401 is expected to
    // stop the service.
    AlertService.isVisible = false
    waitFor { shadowOf(service).isStoppedBySelf }
  }

  @Test fun failedPollCountsNoneOrSkipsTheCycle() {
    data.writeText("no json")
    val service = restart("merchant")
    postAlert()
    // Twelve seconds covers more than one 9 s merchant interval.
    Thread.sleep(12_000)
    assertNotNull("an exception keeps the alert", alert())

    // Without pending_orders the server answers ok false, which is expected to count as zero
    // orders.
    data.writeText("""{"token":"$TOKEN"}""")
    waitFor { alert() == null }

    data.writeText("""{"token":"$TOKEN","pending_orders":[{"status":"pending"}]}""")
    postAlert()
    // The extra "v2/" path makes the server answer 404; the alert is expected to go without
    // stopping the service.
    service.onStartCommand(intent("merchant", url = api.baseUrl + "v2/"), 0, 3)
    waitFor { alert() == null }
    assertFalse(shadowOf(service).isStoppedBySelf)
  }

  @Test fun stopRemovesTheAlertAndEndsPolling() {
    data.writeText("""{"token":"$TOKEN","pending_orders":[{"status":"pending"}]}""")
    val service = restart("merchant")
    // A foreground-service timeout is expected to make the service stop itself.
    service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    assertTrue(shadowOf(service).isStoppedBySelf)

    postAlert()
    controller!!.destroy()
    // Cleared so tearDown does not destroy the service a second time.
    controller = null
    assertNull(alert())
    Thread.sleep(12_000)
    assertNull("no poll after onDestroy", alert())
  }

  private companion object {
    const val TOKEN = "t0k3n"
    const val CHANNEL_ALARM = "wongwai_new_work"
    /**
     * The work alert's id; the ongoing status notification uses 2001.
     */
    const val NOTIF_ID_WORK = 2002
  }
}
