// Starts the app as its users run it, with Robolectric as its host and the desktop stand-in
// (stubs/desktop) and update stand-in (stubs/updates) on loopback. It does the host's part only: it
// starts the stand-ins (the update stand-in also makes this JVM trust its certificate), sets the
// preferences that the setup wizard's manual entry leaves, launches the manifest's launcher
// activity, lets it run for -Drun.seconds (default 15), then writes a PNG of the screen to
// target/app-screen.png and prints what the desktop stand-in received. Not a test: run it by name,
//   mvn -q test -Dtest=AppLauncher -Drun.seconds=15
package host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.preference.PreferenceManager
import desktopstub.DesktopStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import updatestub.UpdateStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land")
class AppLauncher {

    @Test
    fun run() {
        val stub = DesktopStub().start(0)
        val updates = UpdateStub().start()
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("Settings_Connection_IpAddress", "127.0.0.1")
            .putString("Settings_Connection_Port_2", stub.port.toString())
            .putBoolean("Settings_First_Install", false)
            .commit()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()

        val end = System.currentTimeMillis() + 1000L * (System.getProperty("run.seconds") ?: "15").toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        val view = activity.window.decorView
        // Lays out what the page added since the last frame.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.width, view.height)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/app-screen.png; the desktop stand-in received:")
        stub.received.forEach { println(it) }
        activity.finish()
        stub.stop()
        updates.stop()
    }
}
