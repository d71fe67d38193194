/*
 * Small adapters that turn Android view, dialog, CameraX future and capture callbacks into calls
 * on one PlainCamAndroid instance, some carrying a tag or reason string that selects or labels the
 * call. They keep no state of their own: what they read or write (closed, provider, sideOn, oldOn)
 * lives on the shared camera instance.
 */
package uts.sdk.modules.aiceLidar

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import io.dcloud.uts.console

/** 点击：按 tag 分发给相机实例。 */
class PlainCamClick(val cam: PlainCamAndroid, val tag: String) : View.OnClickListener {
	override fun onClick(v: View) {
		this.cam.onTap(this.tag)
	}
}

/** 系统返回键 / Dialog 取消。 */
class PlainCamCancel(val cam: PlainCamAndroid) : DialogInterface.OnCancelListener {
	override fun onCancel(dialog: DialogInterface) {
		this.cam.onCancel()
	}
}

/**
 * Runnable form of buildOverlay, for code that schedules work as a Runnable.
 */
class PlainCamOverlay(val cam: PlainCamAndroid) : Runnable {
	override fun run() {
		this.cam.buildOverlay()
	}
}

/**
 * Hands the provider to the instance and binds; after close nothing is bound.
 */
class PlainCamProviderReady(val cam: PlainCamAndroid, val future: ListenableFuture<ProcessCameraProvider>) : Runnable {
	override fun run() {
		val me = this.cam
		// The instance can close while the provider future is pending; returning here keeps a
		// closed camera from binding.
		if (me.closed) {
			return
		}
		try {
			// Future.get rethrows the future's failure, which the catch reports as code -4.
			me.provider = this.future.get()
		}
		catch (e: Throwable) {
			console.log("[PLAINCAM-A] provider fail " + e)
			me.failClose(-4, "相机打开失败")
			return
		}
		me.bind()
	}
}

/** 侧脸 / 旧镜开关。 */
class PlainCamCheck(val cam: PlainCamAndroid, val tag: String) : CompoundButton.OnCheckedChangeListener {
	override fun onCheckedChanged(btn: CompoundButton, checked: Boolean) {
		// Any tag other than "side" or "old" is ignored.
		if (this.tag == "side") {
			this.cam.sideOn = checked
		} else if (this.tag == "old") {
			this.cam.oldOn = checked
		}
	}
}

/** 对焦完成或超时：拍一次。 */
class PlainCamFocusDone(val cam: PlainCamAndroid, val why: String) : Runnable {
	override fun run() {
		this.cam.fireShot(this.why)
	}
}

/** The image is closed once onImage has read it. */
class PlainCamCaptured(val cam: PlainCamAndroid) : ImageCapture.OnImageCapturedCallback() {
	override fun onCaptureSuccess(image: ImageProxy) {
		try {
			// The finally closes the image even when onImage throws.
			this.cam.onImage(image)
		}
		finally {
			image.close()
		}
	}

	override fun onError(exception: ImageCaptureException) {
		// Concatenating with "" turns a null message into the text "null" instead of passing null
		// on.
		this.cam.onCaptureError("" + exception.message)
	}
}
