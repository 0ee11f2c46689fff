/*
 * Runs the app once as a real launch does and saves a picture of the screen. Any given status
 * files are copied in first, storage is granted and MainActivity is launched, then the looper is
 * idled for a while before the decor view is drawn into a bitmap and written as a PNG. The
 * qualifiers fix a 360 by 640 dp screen at xhdpi, so the picture is 720 by 1280 pixels.
 */
package app.prime.status.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ssa.prime.status.TestStorage
import ssa.prime.status.TestStorage.grantStorage
import ssa.prime.status.TestStorage.idle
import ssa.prime.status.TestStorage.launchMain
import java.io.File

/**
 * The start, run by the README's start command and not by the test command: the app as the phone
 * opens it (Application, then MainActivity from its launcher intent, storage permission granted as
 * a user grants it), after copying the files of the folder named by -Dstatuses into .Statuses.
 * Leaves a picture of the screen in target/start.png (NATIVE graphics: Linux x86_64 only).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {

    @Test
    fun start() {
        // With no statuses property, or an empty one, nothing is copied; a folder that does not
        // exist makes listFiles return null and the !! throw, subfolders are skipped, and a name
        // already present makes copyTo throw.
        System.getProperty("statuses").orEmpty().takeIf { it.isNotEmpty() }?.let { folder ->
            File(folder).listFiles()!!.filter { it.isFile }.forEach { it.copyTo(File(TestStorage.statuses, it.name)) }
        }
        grantStorage()
        val activity = launchMain()
        // Twenty rounds of idling with 100 ms sleeps, about two seconds, give work running on
        // other threads, such as image loading, time to post back before the screen is drawn.
        repeat(20) {
            idle()
            Thread.sleep(100)
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the file lands in target under the
        // folder the run starts in.
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: $png")
    }
}
