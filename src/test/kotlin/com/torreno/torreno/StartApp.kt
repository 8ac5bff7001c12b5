/*
 * Starts whichever activity the manifest marks as launcher, on a 360x740 dp screen, runs it
 * through its full lifecycle and draws its window into a PNG. Native graphics makes that drawing
 * yield real pixels.
 */
package com.torreno.torreno

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The start command (README): launches the app as Android does and saves its screen as target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The class comes from the launcher intent, so changing the launcher activity needs no
        // edit here.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // visible() attaches the window and gives the decor view its size. With a size of zero,
        // createBitmap would throw.
        val activity = Robolectric.buildActivity(activityClass, intent).create().start().resume().visible().get()
        // Posted main-thread work runs first, so the saved screen is settled.
        ShadowLooper.idleMainLooper()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $file")
    }
}
