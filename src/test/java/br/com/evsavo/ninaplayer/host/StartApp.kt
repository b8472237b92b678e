package br.com.evsavo.ninaplayer.host

import android.graphics.Bitmap
import android.graphics.Canvas
import br.com.evsavo.ninaplayer.MainActivity
import br.com.evsavo.ninaplayer.stubs.SupportServerStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start command: does the host's part of Android (services bound, native files, the
 * stand-ins on this machine's loopback), runs MainActivity in Robolectric, the app's host here,
 * and writes a picture of the screen to the PNG file named by -Dnina.screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [LibraryHost.DeleteRequest::class])
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        LibraryHost.freshProcess(app)
        DownloadHost.install(app)
        startPlayerService(app)
        ShareHost.start(app)
        ShareHost.serveLoopback()
        val provider = AgentHost.start(app)
        val support = SupportServerStub()
        System.setProperty("ninaplayer.support.url", support.baseUrl)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("nina.screenshot") ?: "ninaplayer-screen.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("NinaPlayer screen written to $out")
        provider.close()
        support.close()
    }
}
