package uts.sdk.modules.aiceLidar

import android.graphics.BitmapFactory
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraSelector
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.aiceLidar.PlainCamHost.Got
import uts.sdk.modules.aiceLidar.PlainCamHost.waitFor

@RunWith(RobolectricTestRunner::class)
class PlainCamAndroidTest {
	val success = Got()
	val fail = Got()

	@Before
	fun setUp() {
		PlainCamHost.start()
	}

	@After
	fun tearDown() {
		PlainCamHost.stop()
	}

	fun open(opts: PlainCameraOptionsJSONObject = PlainCameraOptionsJSONObject()): PlainCamAndroid {
		opts.success = success
		opts.fail = fail
		val cam = PlainCamAndroid(opts)
		cam.open()
		waitFor("overlay and camera") { cam.overlayBuilt && cam.camera != null }
		return cam
	}

	fun texts(cam: PlainCamAndroid): List<String> {
		val root = cam.root!!
		return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
	}

	@Test
	fun openShowsPreviewOnTheBackCameraWithTheOverlay() {
		val cam = open()
		assertTrue(cam.dialog!!.isShowing)
		assertEquals(CameraSelector.LENS_FACING_BACK, cam.camera!!.cameraInfo.lensFacing)
		assertEquals(1f, cam.previewView!!.scaleX)
		assertEquals(listOf("", "返回", "切换前/后置"), texts(cam))
		// the tap area covers all but the bottom band, under the buttons
		val tapArea = cam.root!!.getChildAt(1)
		assertEquals(View::class.java, tapArea.javaClass)
		assertEquals(cam.H - cam.d(150.0), tapArea.layoutParams.height.toDouble(), 1.0)
	}

	@Test
	fun shutterTakesOneUprightPhoto() {
		val dir = File(System.getProperty("java.io.tmpdir"), "plaincam-" + System.nanoTime())
		val cam = open(PlainCameraOptionsJSONObject(saveDir = "file://" + dir.path))
		cam.shutter!!.performClick()
		waitFor("success") { success.calls > 0 }
		val d = success.detail!!
		val path = (d["photo"] as String).removePrefix("file://")
		assertTrue(path.startsWith(dir.path + "/_photo_") && path.endsWith(".jpg"))
		val bmp = BitmapFactory.decodeFile(path)
		assertEquals(d["photoWidth"], bmp.width)
		assertEquals(d["photoHeight"], bmp.height)
		// the sensor's landscape frame, turned upright
		assertTrue(bmp.height > bmp.width)
		assertEquals("rear", d["facing"])
		assertEquals(false, d["tackSideFace"])
		assertFalse(cam.dialog!!.isShowing)
		// later taps take nothing
		cam.shutter!!.performClick()
		waitFor("a while") { true }
		assertEquals(1, success.calls)
		assertEquals(0, fail.calls)
	}

	@Test
	fun backButtonAndBackKeyCancel() {
		val cam = open()
		cam.dialog!!.onBackPressed()
		waitFor("fail") { fail.calls > 0 }
		assertEquals(-9, fail.detail!!["code"])
		assertFalse(cam.dialog!!.isShowing)
		assertTrue(cam.closed)
	}
}
