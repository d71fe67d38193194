package uts.sdk.modules.aiceLidar

import android.graphics.Bitmap
import android.graphics.Canvas
import io.dcloud.uts.UTSCallback
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the host's part for one page call, with the options from the JSON file named by
 * -Dopts, and saves what the dialog shows as a PNG (-Dpng, default target/plaincam.png). Run it with
 * the README's command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlainCamStart {
	class Print(val name: String) : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println(this.name + ": " + args[0])
			return null
		}
	}

	@Test
	fun run() {
		PlainCamHost.start()
		// the runtime sets a page's object on the options by name
		val opts = PlainCameraOptionsJSONObject()
		val page = JSONObject(File(System.getProperty("opts", "sample/options.json")).readText())
		for (key in page.keys()) {
			val setter = opts.javaClass.methods.first { it.name == "set" + key.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1 }
			setter.invoke(opts, page.get(key))
		}
		opts.success = Print("success")
		opts.fail = Print("fail")
		val cam = PlainCamAndroid(opts)
		cam.open()
		PlainCamHost.waitFor("overlay and camera") { cam.overlayBuilt && cam.camera != null || cam.closed }
		val view = cam.dialog!!.window!!.decorView
		val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		view.draw(Canvas(shot))
		val png = File(System.getProperty("png", "target/plaincam.png")).absoluteFile
		png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("png: " + png)
		PlainCamHost.stop()
	}
}
