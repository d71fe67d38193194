/*
 * Robolectric tests that drive PlainCamAndroid end to end on the fake cameras. open() starts the
 * host once per test, builds a camera from options with the shared success and fail callbacks, and
 * runs the looper until the overlay and a bound camera exist or the instance has closed. Helpers
 * find overlay children by type or text, write solid PNGs, press the shutter, and read a child's
 * layout box. Assertions pin pixel boxes on a 1080x2400 screen, the lens chosen, the saved photo
 * and the fail codes -9 and -4.
 */
package uts.sdk.modules.aiceLidar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.camera.FakeCameras
import uts.sdk.modules.aiceLidar.PlainCamHost.Got
import uts.sdk.modules.aiceLidar.PlainCamHost.waitFor

@RunWith(RobolectricTestRunner::class)
class PlainCamAndroidTest {
	/**
	 * Shared by every open() in a test, so calls and detail carry over between instances.
	 */
	val success = Got()
	val fail = Got()
	/**
	 * Unique per test through nanoTime; png() and saveDir write here.
	 */
	val dir = File(System.getProperty("java.io.tmpdir"), "plaincam-" + System.nanoTime())
	var started = false

	@After
	fun tearDown() {
		PlainCamHost.stop()
	}

	/**
	 * The front flag only matters on the first open. The wait also ends on closed, so a failed
	 * open returns instead of timing out.
	 */
	fun open(opts: PlainCameraOptionsJSONObject = PlainCameraOptionsJSONObject(), front: Boolean = true): PlainCamAndroid {
		if (!started) PlainCamHost.start(front = front)
		started = true
		opts.success = success
		opts.fail = fail
		val cam = PlainCamAndroid(opts)
		cam.open()
		waitFor("overlay and camera") { cam.overlayBuilt && cam.camera != null || cam.closed }
		return cam
	}

	/**
	 * Searches only the root's direct children, in the order they were added, so index checks such
	 * as getChildAt(1) depend on the overlay's order.
	 */
	inline fun <reified T : View> views(cam: PlainCamAndroid): List<T> {
		val root = cam.root!!
		return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<T>()
	}

	/**
	 * first throws when no child has that text, so a bare call asserts that the label exists.
	 */
	fun button(cam: PlainCamAndroid, text: String): TextView = views<TextView>(cam).first { it.text == text }

	fun png(name: String, w: Int, h: Int): String {
		dir.mkdirs()
		val f = File(dir, name)
		f.outputStream().use { Bitmap.createBitmap(IntArray(w * h) { 0xff336699.toInt() }, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
		return f.path
	}

	fun shoot(cam: PlainCamAndroid) {
		cam.shutter!!.performClick()
		// Waits on the shared counter, so it returns at once if an earlier success was not reset
		// to 0.
		waitFor("success") { success.calls > 0 }
	}

	/**
	 * Gives leftMargin, topMargin, width, height; assumes FrameLayout params.
	 */
	fun box(v: View) = (v.layoutParams as android.widget.FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }

	@Test
	fun openShowsPreviewOnTheBackCameraWithTheOverlay() {
		val cam = open()
		assertTrue(cam.dialog!!.isShowing)
		assertEquals(CameraSelector.LENS_FACING_BACK, cam.camera!!.cameraInfo.lensFacing)
		assertEquals(1f, cam.previewView!!.scaleX)
		assertEquals(listOf("", "返回", "切换前/后置"), views<TextView>(cam).map { it.text.toString() })
		assertTrue(cam.shutter!!.background is GradientDrawable)
		// the tap area covers all but the bottom band of d(150), under the buttons
		val tapArea = cam.root!!.getChildAt(1)
		assertEquals(View::class.java, tapArea.javaClass)
		// 2400 - 450: d(150) is 450 px here, 3 px per unit.
		assertEquals(listOf(0, 0, 1080, 2400 - 450), box(tapArea))
	}

	@Test
	fun guideFromEachKindOfPathWithMarksAndTheirFallbacks() {
		val guide = png("guide.png", 400, 800)
		val mark = png("mark.png", 10, 10)
		// a 400x800 guide on 1080x2400 fills a 1080x2160 box at y 120; marks of d(markSize) centred on their points
		for (path in listOf(guide, "file://" + guide)) {
			val cam = open(PlainCameraOptionsJSONObject(guideImagePath = path, markImagePath = mark, markU1 = 0.3, markU2 = 0.7, markV = 0.5, markSize = 50))
			// Scale 1080/400 = 2.7 gives height 2160, and (2400-2160)/2 = 120. markSize 50 gives
			// 150 px, so a mark at u 0.3 has left 324-75 = 249, one at u 0.7 has 756-75 = 681, and
			// v 0.5 gives 120+1080-75 = 1125.
			assertEquals(listOf(listOf(0, 120, 1080, 2160), listOf(249, 1125, 150, 150), listOf(681, 1125, 150, 150)), views<ImageView>(cam).map { box(it) })
			cam.onCancel()
		}
		// the app's asset manager, which serves the framework's assets too
		var cam = open(PlainCameraOptionsJSONObject(guideImagePath = "/android_asset/images/android-logo-mask.png"))
		assertNotNull(views<ImageView>(cam).single().drawable)
		cam.onCancel()
		// no guide: the fallback row of two marks at 16% and 84% of a row 70% of W wide, 30% down
		cam = open(PlainCameraOptionsJSONObject(markImagePath = mark, markU1 = 0.3, markU2 = 0.7, markV = 0.5))
		// The row is 756 px wide, starting at x 162. 16% of 756 is about 121, so the first left
		// edge is about 282, and 84% reaches 797, the second mark's right edge (677+120). y 660 is
		// 720 (30% of 2400) less half of 120.
		assertEquals(listOf(listOf(282, 660, 120, 120), listOf(677, 660, 120, 120)), views<ImageView>(cam).map { box(it) })
		cam.onCancel()
		cam = open(PlainCameraOptionsJSONObject(sideMode = true, markImagePath = mark, txtFrame = "frame"))
		// side mode: temple label 30% down, a 7 degree mark and the frame label from rx = 70% of W less d(3)
		val tilted = views<ImageView>(cam).single()
		assertEquals(7f, tilted.rotation)
		assertEquals(listOf(477, 624, 528, 810), box(tilted))
		assertEquals(Color.RED, button(cam, "镜腿").currentTextColor)
		assertEquals(listOf(162, 744, 660, 72), box(button(cam, "镜腿")))
		assertEquals(listOf(771, 1728, 660, 72), box(button(cam, "frame")))
	}

	@Test
	fun shutterTakesOneUprightPhoto() {
		val cam = open(PlainCameraOptionsJSONObject(saveDir = "file://" + dir.path))
		shoot(cam)
		val d = success.detail!!
		val path = (d["photo"] as String).removePrefix("file://")
		assertTrue(path.startsWith(dir.path + "/_photo_") && path.endsWith(".jpg"))
		val bmp = BitmapFactory.decodeFile(path)
		assertEquals(d["photoWidth"], bmp.width)
		assertEquals(d["photoHeight"], bmp.height)
		// the sensor's landscape frame, turned upright
		assertTrue(bmp.height > bmp.width)
		assertEquals("rear", d["facing"])
		assertFalse(cam.dialog!!.isShowing)
		// later taps take nothing
		cam.shutter!!.performClick()
		assertEquals(1, success.calls)
		assertEquals(0, fail.calls)
	}

	@Test
	fun highQualityFocusesFirstOrShootsAfterTheFallback() {
		try {
			// At 33 ms frames, 3 frames lock focus quickly, while Int.MAX_VALUE never locks and
			// forces the fallback path. The 1200 ms bound tells the two apart.
			for (frames in listOf(3, Int.MAX_VALUE)) {
				FakeCameras.focusFrames = frames
				val cam = open(PlainCameraOptionsJSONObject(hiQuality = true))
				assertEquals(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY, cam.imageCapture!!.captureMode)
				assertEquals(100, cam.imageCapture!!.jpegQuality)
				val t0 = SystemClock.uptimeMillis()
				shoot(cam)
				assertEquals(frames == 3, SystemClock.uptimeMillis() - t0 < 1200)
				assertEquals(1, success.calls)
				// Reset, or the next shoot() would return before its own photo.
				success.calls = 0
			}
		}
		finally {
			// FakeCameras is a global object, so the default is restored for later tests.
			FakeCameras.focusFrames = 3
		}
	}

	@Test
	fun switchRebindsToTheFrontMirroredAndBack() {
		val cam = open()
		button(cam, "切换前/后置").performClick()
		assertEquals(CameraSelector.LENS_FACING_FRONT, cam.camera!!.cameraInfo.lensFacing)
		// The front preview is mirrored horizontally.
		assertEquals(-1f, cam.previewView!!.scaleX)
		shoot(cam)
		assertEquals("front", success.detail!!["facing"])
		assertTrue(cam.closed)
	}

	@Test
	fun torchShowsForTheRearOnlyTogglesAndOutlivesARebind() {
		val cam = open(PlainCameraOptionsJSONObject(showTorch = true))
		val torch = button(cam, "补光")
		assertEquals(View.VISIBLE, torch.visibility)
		torch.performClick()
		// Torch on shows an amber background with black text.
		assertEquals(0xffffcc00.toInt(), (torch.background as GradientDrawable).color!!.defaultColor)
		assertEquals(Color.BLACK, torch.currentTextColor)
		// Rebinding checks that the torch is applied again on the new camera.
		cam.bind()
		waitFor("torch on the new camera") { cam.camera!!.cameraInfo.torchState.value == TorchState.ON }
		button(cam, "切换前/后置").performClick()
		// The fake front camera has no flash unit, so the torch hides and its state resets.
		assertEquals(View.GONE, torch.visibility)
		assertFalse(cam.torchOn)
		button(cam, "切换前/后置").performClick()
		assertEquals(View.VISIBLE, torch.visibility)
		// Back on the rear lens, the torch stays off.
		waitFor("torch off") { cam.camera!!.cameraInfo.torchState.value == TorchState.OFF }
		assertEquals(Color.WHITE, torch.currentTextColor)
	}

	@Test
	fun modeSwitchesStartFromTheOptionsAndComeBackWithThePhoto() {
		val cam = open(PlainCameraOptionsJSONObject(showModeSwitch = true, initSideFace = true, txtOld = "old"))
		assertEquals(listOf(true, false), views<Switch>(cam).map { it.isChecked })
		// These lookups assert the labels exist.
		button(cam, "拍侧脸")
		button(cam, "old")
		// Turns the second (old) switch on, which comes back as tackOldFace.
		views<Switch>(cam)[1].performClick()
		shoot(cam)
		assertEquals(true, success.detail!!["tackSideFace"])
		assertEquals(true, success.detail!!["tackOldFace"])
	}

	@Test
	fun backButtonAndBackKeyCancel() {
		var cam = open()
		button(cam, "返回").performClick()
		assertEquals(-9, fail.detail!!["code"])
		assertFalse(cam.dialog!!.isShowing)
		cam = open()
		// The fail callback is shared with the first open, so the wait is for a second call.
		cam.dialog!!.onBackPressed()
		waitFor("fail") { fail.calls > 1 }
		assertEquals(-9, fail.detail!!["code"])
		assertTrue(cam.closed)
	}

	@Test
	fun missingCameraFailsWithMinus4() {
		// front = false installs only the back camera, so asking for the front one fails.
		val cam = open(PlainCameraOptionsJSONObject(facing = "front"), front = false)
		assertEquals(-4, fail.detail!!["code"])
		assertTrue(cam.closed)
		assertFalse(cam.dialog!!.isShowing)
	}

	@Test
	fun captureErrorGivesTheShutterBack() {
		// A plain file as the parent makes saveDir/sub impossible to create, so the save fails.
		val blocker = File(png("file.png", 1, 1))
		val opts = PlainCameraOptionsJSONObject(saveDir = blocker.path + "/sub")
		val cam = open(opts)
		cam.shutter!!.performClick()
		// The shutter dims while a capture is in flight.
		assertEquals(0.5f, cam.shutter!!.alpha)
		waitFor("the shutter back") { !cam.capturing }
		assertEquals(1f, cam.shutter!!.alpha)
		assertEquals(0, success.calls + fail.calls)
		assertTrue(cam.dialog!!.isShowing)
		// The options object is changed after open, and the retry saves under the new directory.
		opts.saveDir = dir.path
		shoot(cam)
		assertTrue(File((success.detail!!["photo"] as String).removePrefix("file://")).exists())
	}
}
