package uts.sdk.modules.aiceLidar

import android.app.Activity
import android.os.Looper
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.camera.FakeCameras

/**
 * The host's part, as the app and its runtime do it before a page opens the camera: the cameras
 * that this run offers, CameraX's Camera2 configuration (the app's merged manifest gives it), the
 * process lifecycle started (androidx.startup does it in the app), and the activity handed to the
 * runtime.
 */
object PlainCamHost {
	fun start(back: Boolean = true, front: Boolean = true): Activity {
		FakeCameras.install(RuntimeEnvironment.getApplication(), back, front)
		ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
		val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
		if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
			lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
		}
		val act = Robolectric.buildActivity(Activity::class.java).setup().get()
		UTSAndroid.hostActivity = act
		return act
	}

	/** CameraX's statics outlive Robolectric's reset between tests. */
	fun stop() {
		ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS)
	}

	/** Runs the main looper, letting CameraX's own threads work, until cond holds. */
	fun waitFor(what: String, cond: () -> Boolean) {
		val end = System.currentTimeMillis() + 20000
		while (!cond()) {
			check(System.currentTimeMillis() < end) { "timed out waiting for " + what }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
			Thread.sleep(10)
		}
	}

	/** A page's callback: keeps what it gets. */
	class Got : UTSCallback() {
		var detail: UTSJSONObject? = null
		var calls = 0

		override fun invoke(vararg args: Any?): Any? {
			this.detail = args[0] as UTSJSONObject
			this.calls++
			return null
		}
	}
}
