package expo.modules.wongwaialert

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import expo.modules.wongwaialert.stubs.ApiStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start that the README names, no test (surefire's patterns leave it out of `mvn test`): does the app's
 * part against the API stand-in and prints what a person would see after the first poll.
 * mvn -q test -Dtest=StartAlertService -Dmode=rider|merchant -Dtoken=... [-Ddata=stubs/sample-data.json]
 */
@RunWith(RobolectricTestRunner::class)
class StartAlertService {

  @Test fun start() {
    val mode = requireNotNull(System.getProperty("mode")) { "give -Dmode=merchant or -Dmode=rider" }
    val token = requireNotNull(System.getProperty("token")) { "give -Dtoken=..." }
    val context = RuntimeEnvironment.getApplication()
    val nm = context.getSystemService(NotificationManager::class.java)!!
    ApiStandIn(File(System.getProperty("data", "stubs/sample-data.json"))).use { api ->
      val intent = Intent(context, AlertService::class.java)
        .putExtra("token", token).putExtra("api", api.baseUrl).putExtra("mode", mode)
      AlertService.isVisible = false
      val controller = Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)
      val service = controller.get()
      val status = shadowOf(nm).getNotification(2001)
      println("Status: ${status.extras.getString(Notification.EXTRA_TITLE)} — ${status.extras.getString(Notification.EXTRA_TEXT)}")
      println("Alarm channel: ${nm.getNotificationChannel("wongwai_new_work").name}")
      // The mode is read before onStartCommand saves it, so the first wait is the rider interval (20 s).
      Thread.sleep(23_000)
      val alert = shadowOf(nm).getNotification(2002)?.extras
      println(
        when {
          shadowOf(service).isStoppedBySelf -> "The service stopped itself."
          alert == null -> "No alert."
          else -> "Alert: ${alert.getString(Notification.EXTRA_TITLE)} — ${alert.getString(Notification.EXTRA_TEXT)}"
        }
      )
      controller.destroy()
    }
  }
}
