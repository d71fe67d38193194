/*
 * Shows a full-screen CameraX preview inside a Dialog over the current activity, and draws guide
 * images, mark images, buttons and switches on top of it. It takes one JPEG and reports it through
 * opts.success, or reports a code and message through opts.fail. open measures the display, shows
 * the dialog, posts the overlay work until root is measured, and requests the camera provider
 * asynchronously; bind then attaches Preview and ImageCapture to the process lifecycle. The shared
 * flags closed, capturing, shotFired and overlayBuilt keep each phase one-shot: once closed is
 * set, no shot or overlay build starts.
 */
package uts.sdk.modules.aiceLidar

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/** 一次性原生相机实例（CameraX）。 */
class PlainCamAndroid(opts: PlainCameraOptionsJSONObject) {
	/**
	 * Read throughout; text options fall back to built-in labels when null.
	 */
	var opts: PlainCameraOptionsJSONObject
	/**
	 * Resolved at construction; the !! throws if no activity is available, so an instance can only
	 * be created while one exists.
	 */
	var act: Activity = UTSAndroid.getUniActivity()!!
	/**
	 * Layout size in pixels: display metrics in open, replaced in buildOverlay by root's measured
	 * size when that is positive.
	 */
	var W: Double = 0.0
	var H: Double = 0.0
	/**
	 * Scale used by d; it stays 1.0 until open reads the display density, so any d value computed
	 * earlier is unscaled.
	 */
	var den: Double = 0.0
	var root: FrameLayout? = null
	var previewView: PreviewView? = null
	var dialog: Dialog? = null
	var shutter: TextView? = null
	var torchBtn: TextView? = null
	/**
	 * bind returns immediately while provider or previewView is still null.
	 */
	var provider: ProcessCameraProvider? = null
	var camera: Camera? = null
	var imageCapture: ImageCapture? = null
	var useFront: Boolean = false
	var torchOn: Boolean = false
	/**
	 * Set when a shot starts and cleared only by onCaptureError, so after a successful shot
	 * further shutter taps are ignored.
	 */
	var capturing: Boolean = false
	var closed: Boolean = false
	/**
	 * Initial switch states, returned in the success detail as tackSideFace and tackOldFace.
	 */
	var sideOn: Boolean = false
	var oldOn: Boolean = false
	/**
	 * Selects maximum-quality capture, JPEG quality 100 and the focus-before-shoot path.
	 */
	var hiQ: Boolean = false
	/**
	 * Lets fireShot take exactly one picture per high-quality tap.
	 */
	var shotFired: Boolean = false
	var overlayBuilt: Boolean = false

	/**
	 * useFront is true only when facing is exactly "front"; each Boolean option counts only when
	 * exactly true, so null means false.
	 */
	init {
		this.opts = opts
		this.den = 1.0
		this.useFront = (opts.facing != null && opts.facing == "front")
		this.sideOn = (opts.initSideFace == true)
		this.oldOn = (opts.initOldFace == true)
		this.hiQ = (opts.hiQuality == true)
	}

	/**
	 * With den 3.0, d(40.0) gives 120.0 pixels.
	 */
	fun d(v: Double): Double {
		return v * this.den
	}

	/**
	 * Places a child by left and top margins; toInt truncates, so 12.9 becomes 12.
	 */
	fun lp(x: Double, y: Double, w: Double, h: Double): FrameLayout.LayoutParams {
		val lp = FrameLayout.LayoutParams(w.toInt(), h.toInt())
		lp.leftMargin = x.toInt()
		lp.topMargin = y.toInt()
		return lp
	}

	fun loadBitmap(path: String): Bitmap? {
		var p = path
		if (p.startsWith("file://")) {
			p = p.substring(7)
		}
		val idx = p.indexOf("android_asset/")
		try {
			if (idx >= 0) {
				val assetPath = p.substring(idx + 14)
				val stream = this.act.getAssets().open(assetPath)
				val bitmap = BitmapFactory.decodeStream(stream)
				stream.close()
				return bitmap
			}
			return BitmapFactory.decodeFile(p)
		}
		catch (e: Throwable) {
			console.log("[PLAINCAM-A] loadBitmap fail " + path + " : " + e)
		}
		return null
	}

	fun mkText(text: String, color: Int, sizeSp: Double): TextView {
		val tv = TextView(this.act)
		tv.setText(text)
		tv.setTextColor(color)
		tv.setTextSize(sizeSp.toFloat())
		return tv
	}

	/**
	 * Builds a rounded button with centered white 17sp text, adds it to root and routes its click
	 * with the given tag; root must exist, so this only works after open.
	 */
	fun mkBtn(text: String, tag: String, x: Double, y: Double, w: Double, h: Double, bg: Int): TextView {
		val tv = this.mkText(text, Color.WHITE, 17.0)
		tv.setGravity(Gravity.CENTER)
		val gd = GradientDrawable()
		gd.setColor(bg)
		gd.setCornerRadius(this.d(8.0).toFloat())
		tv.setBackground(gd)
		tv.setOnClickListener(PlainCamClick(this, tag))
		this.root!!.addView(tv, this.lp(x, y, w, h))
		return tv
	}

	/**
	 * Order matters: den must be set before any d call, and root must be set before any mkBtn
	 * call. The dialog is shown before the post so that root gets measured before the overlay work
	 * runs.
	 */
	fun open() {
		val me = this
		val dm = me.act.getResources().getDisplayMetrics()
		me.den = dm.density.toDouble()
		me.W = dm.widthPixels.toDouble()
		me.H = dm.heightPixels.toDouble()
		console.log("[PLAINCAM-A] open W=" + me.W + " H=" + me.H + " den=" + me.den)
		val ctx: Context = me.act
		// 预览层（PreviewView）+ 叠加层（遮罩/凭证/按钮）放进 Dialog 全屏窗口，显示于业务页之上
		val layout = FrameLayout(ctx)
		layout.setBackgroundColor(Color.BLACK)
		me.root = layout
		val pvView = PreviewView(ctx)
		pvView.setScaleType(PreviewView.ScaleType.FILL_CENTER)
		layout.addView(pvView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		me.previewView = pvView
		// A full-screen, no-title theme lets the preview cover the whole window.
		val dlg = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
		dlg.setContentView(layout)
		dlg.setCancelable(true)
		dlg.setOnCancelListener(PlainCamCancel(me))
		dlg.show()
		me.dialog = dlg
		// 叠加层构建延到 root 测量完成后
		layout.post(PlainCamOverlay(me))
		// 绑相机（不阻塞主线程）
		val future = ProcessCameraProvider.getInstance(ctx)
		// The readiness callback runs on the main executor, not a background thread.
		future.addListener(PlainCamProviderReady(me, future), ContextCompat.getMainExecutor(ctx))
	}

	/**
	 * The overlayBuilt guard makes repeat calls no-ops, and nothing is added once the camera is
	 * closed.
	 */
	fun buildOverlay() {
		val me = this
		if (me.overlayBuilt || me.closed) {
			return
		}
		me.overlayBuilt = true
		val ctx: Context = me.act
		val root = me.root!!
		// 叠加层按 root 自身真实尺寸排版（root 可能小于 displayMetrics）
		val rw = root.getWidth().toDouble()
		val rh = root.getHeight().toDouble()
		console.log("[PLAINCAM-A] overlay root=" + rw + "x" + rh + " displayMetrics=" + me.W + "x" + me.H)
		// If root has not been laid out yet (zero size), the display metrics from open stay in
		// use.
		if (rw > 0 && rh > 0) {
			me.W = rw
			me.H = rh
		}
		val W = me.W
		val H = me.H
		val guidePath = me.opts.guideImagePath
		var gbmp: Bitmap? = null
		var gw = 0.0
		var gh = 0.0
		var gx = 0.0
		var gy = 0.0
		if (guidePath != null && guidePath != "") {
			gbmp = me.loadBitmap(guidePath)
		}
		if (gbmp != null) {
			// fitCenter 会等比缩放原图；按原图比例求显示框，保证框与画面同比例（上下/左右置中）
			val guideH = H * 0.9
			val bw = gbmp.getWidth().toDouble()
			val bh = gbmp.getHeight().toDouble()
			var maxW = guideH
			var maxH = guideH
			// Example: H=1600 and a 400x800 guide give guideH=1440; portrait, so maxW=0.5*1440=720
			// and maxH=1440. With W=1080 the box sits at gx=180, gy=80. Without a guide, gw and gh
			// stay 0, which disables configured mark placement below.
			if (bw > 0 && bh > 0) {
				if (bw >= bh) {
					maxH = bh / bw * guideH  // 横向主体：宽占满，高按比例
				} else {
					maxW = bw / bh * guideH  // 纵向主体：高占满，宽按比例
				}
			}
			val iv = ImageView(ctx)
			iv.setImageBitmap(gbmp)
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER)
			iv.setAlpha(0.55f)
			gw = maxW
			gh = maxH
			gx = (W - gw) / 2.0
			gy = (H - gh) / 2.0
			root.addView(iv, me.lp(gx, gy, gw, gh))
		}
		// 侧脸模式：镜腿/镜架文字 + 旋转的凭证图
		val markPath = me.opts.markImagePath
		if (me.opts.sideMode == true) {
			// Side mode positions everything from fractions of W and H, independent of any guide
			// box; with H=1600, cross is 480 and the temple label starts d(8.0) below it.
			val cross = H * 0.30
			val colHx = (W - W * 0.70) / 2.0
			val legTop = cross + me.d(8.0)         // 「镜腿」文字上缘
			root.addView(me.mkText(me.opts.txtTemple ?: "镜腿", Color.RED, 16.0), me.lp(colHx, legTop, me.d(220.0), me.d(24.0)))
			// rx is 70% across the width, less d(3.0); the mark image and the frame label are
			// placed relative to it.
			val rx = W - W * 0.30 - me.d(3.0)
			val frameTop = H * 0.25
			val frameH = H * 0.50
			if (markPath != null && markPath != "") {
				val mb = me.loadBitmap(markPath)
				if (mb != null) {
					// Mark height is 40% of H less d(50.0), its width follows the 525:804 ratio,
					// and the image is tilted 7 degrees.
					val mh = H * 0.4 - me.d(50.0)
					val mw = mh * 525.0 / 804.0     // 宽高比 525:804
					val mi = ImageView(ctx)
					mi.setImageBitmap(mb)
					mi.setScaleType(ImageView.ScaleType.FIT_CENTER)
					mi.setRotation(7f)
					root.addView(mi, me.lp(rx - me.d(90.0), frameTop + me.d(8.0), mw, mh))
				}
			}
			root.addView(me.mkText(me.opts.txtFrame ?: "镜架", Color.RED, 16.0), me.lp(rx + me.d(8.0), frameTop + frameH - me.d(24.0), me.d(220.0), me.d(24.0)))
		} else if (markPath != null && markPath != "") {
			val mb = me.loadBitmap(markPath)
			// 配置为引导框内的相对比例，映射到引导框（与相机画面同比例）
			val cfg1 = me.opts.markU1
			val cfg2 = me.opts.markU2
			val cfgy = me.opts.markV
			// This needs markU1, markU2, markV and a guide box. The values are fractions of the
			// guide box, and each mark is centered on its point.
			if (mb != null && cfg1 != null && cfg2 != null && cfgy != null && gw > 0 && gh > 0) {
				var msz = me.d(40.0)
				val csz = me.opts.markSize
				if (csz != null) msz = me.d(csz.toDouble())
				// Example: gx=180, gw=720 and markU1=0.3 give c1=396; with msz=120 the mark's left
				// edge is 336.
				val cy = gy + cfgy.toDouble() * gh
				val c1 = gx + cfg1.toDouble() * gw
				val c2 = gx + cfg2.toDouble() * gw
				console.log("[PLAINCAM-A] marks size=" + msz + " c1=" + c1 + " c2=" + c2 + " cy=" + cy + " guide=" + gx + "," + gy + " " + gw + "x" + gh)
				val r1 = ImageView(ctx)
				r1.setImageBitmap(mb)
				root.addView(r1, me.lp(c1 - msz / 2.0, cy - msz / 2.0, msz, msz))
				val r2 = ImageView(ctx)
				r2.setImageBitmap(mb)
				root.addView(r2, me.lp(c2 - msz / 2.0, cy - msz / 2.0, msz, msz))
			} else if (mb != null) {
				// 无配置或无引导框：按整行等分位置放置
				val ly = H * 0.3
				val lw = W * 0.7
				val lx = (W - lw) / 2.0
				val riv = ImageView(ctx)
				riv.setImageBitmap(mb)
				// Fallback: two d(40.0) marks at 16% and 84% across a row 70% of W wide,
				// vertically centered 30% down.
				root.addView(riv, me.lp(lx + lw * 0.16, ly - me.d(20.0), me.d(40.0), me.d(40.0)))
				val liv = ImageView(ctx)
				liv.setImageBitmap(mb)
				root.addView(liv, me.lp(lx + lw * 0.84 - me.d(40.0), ly - me.d(20.0), me.d(40.0), me.d(40.0)))
			}
		}
		// 先加一块覆盖底栏以上的透明底板：点它触发拍摄，叠在预览之上、按钮之下
		val bottomH = me.d(150.0)
		val tapArea = View(ctx)
		tapArea.setOnClickListener(PlainCamClick(me, "shutter"))
		// Added before the buttons, so they sit above it in z-order and keep their own clicks; it
		// covers everything except the bottom d(150.0) band.
		root.addView(tapArea, me.lp(0.0, 0.0, W, H - bottomH))
		// 白圆拍摄键（底部居中 76 圆，下边距 44）+ 返回 + 侧边按钮 + 底部开关
		val fabSize = me.d(76.0)
		// Empty text at 1sp; the view serves only as the white oval.
		val shutter = me.mkText("", Color.WHITE, 1.0)
		val fab = GradientDrawable()
		fab.setShape(GradientDrawable.OVAL)
		fab.setColor(Color.WHITE)
		shutter.setBackground(fab)
		shutter.setOnClickListener(PlainCamClick(me, "shutter"))
		root.addView(shutter, me.lp((W - fabSize) / 2.0, H - fabSize - me.d(44.0), fabSize, fabSize))
		me.shutter = shutter
		me.mkBtn(me.opts.txtBack ?: "返回", "cancel", me.d(20.0), me.d(44.0), me.d(90.0), me.d(40.0), Color.parseColor("#66000000"))
		if (me.opts.showTorch == true) {
			// Created only when showTorch is exactly true; refreshTorchBtn decides its visibility
			// once a camera exists.
			val tb = me.mkBtn(me.opts.txtTorch ?: "补光", "torch", W - me.d(210.0), H - me.d(176.0), me.d(180.0), me.d(56.0), Color.parseColor("#66000000"))
			tb.setVisibility(View.GONE)  // 仅后置且有闪光灯时可见
			me.torchBtn = tb
		}
		me.mkBtn(me.opts.txtSwitch ?: "切换前/后置", "facing", W - me.d(210.0), H - me.d(108.0), me.d(180.0), me.d(56.0), Color.parseColor("#ff007aff"))
		if (me.opts.showModeSwitch == true) {
			val sideLbl = me.mkText(me.opts.txtSide ?: "拍侧脸", Color.WHITE, 16.0)
			sideLbl.setGravity(Gravity.CENTER_VERTICAL)
			root.addView(sideLbl, me.lp(me.d(20.0), H - me.d(150.0), me.d(90.0), me.d(31.0)))
			val sideSw = Switch(ctx)
			sideSw.setChecked(me.sideOn)
			// The initial checked states come from sideOn and oldOn; changes are reported through
			// listeners tagged side and old.
			sideSw.setOnCheckedChangeListener(PlainCamCheck(me, "side"))
			root.addView(sideSw, me.lp(me.d(116.0), H - me.d(150.0), me.d(70.0), me.d(31.0)))
			val oldLbl = me.mkText(me.opts.txtOld ?: "拍旧镜", Color.WHITE, 16.0)
			oldLbl.setGravity(Gravity.CENTER_VERTICAL)
			root.addView(oldLbl, me.lp(me.d(20.0), H - me.d(102.0), me.d(90.0), me.d(31.0)))
			val oldSw = Switch(ctx)
			oldSw.setChecked(me.oldOn)
			oldSw.setOnCheckedChangeListener(PlainCamCheck(me, "old"))
			root.addView(oldSw, me.lp(me.d(116.0), H - me.d(102.0), me.d(70.0), me.d(31.0)))
		}
		// Styles the torch button if bind already produced a camera; otherwise it returns early,
		// and bind refreshes it later.
		me.refreshTorchBtn()
	}

	/**
	 * Rebuilds both use cases on every call, so it serves the first bind and every facing switch;
	 * it does nothing until provider and previewView both exist.
	 */
	fun bind() {
		val me = this
		val provider = me.provider
		val pvView = me.previewView
		if (provider == null || pvView == null) {
			return
		}
		// Unbinding first drops the previous camera's use cases, so switching facing never leaves
		// two cameras bound.
		provider.unbindAll()
		val preview = Preview.Builder().build()
		preview.setSurfaceProvider(pvView.getSurfaceProvider())
		// The 1920x1080 target is only a request; the reported photo size is read back from the
		// decoded bitmap.
		val ic = ImageCapture.Builder().setTargetResolution(Size(1920, 1080))
		if (me.hiQ) {
			ic.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
			ic.setJpegQuality(100)
		} else {
			ic.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
		}
		me.imageCapture = ic.build()
		var sel: CameraSelector
		if (me.useFront) {
			sel = CameraSelector.DEFAULT_FRONT_CAMERA
		} else {
			sel = CameraSelector.DEFAULT_BACK_CAMERA
		}
		try {
			// Bound to the process lifecycle, not the dialog, so the camera stays open until close
			// unbinds it.
			me.camera = provider.bindToLifecycle(ProcessLifecycleOwner.get(), sel, preview, me.imageCapture!!)
		}
		catch (e: Throwable) {
			// 绑定失败：关闭并回调 fail
			console.log("[PLAINCAM-A] bind fail front=" + (if (me.useFront) "1" else "0"))
			// Closes this instance and reports code -4 through opts.fail.
			me.failClose(-4, "相机打开失败")
			return
		}
		var sx = 1.0
		if (me.useFront) {
			sx = -1.0   // 前置预览左右镜像；后置不镜像
		}
		pvView.setScaleX(sx.toFloat())
		if (me.camera != null) {
			// Restores the torch after a rebind if it was on, and only for the rear camera.
			if (me.torchOn && !me.useFront) {
				me.camera!!.getCameraControl().enableTorch(true)
			}
			me.refreshTorchBtn()
		}
		console.log("[PLAINCAM-A] bound front=" + (if (me.useFront) "1" else "0"))
	}

	/**
	 * Shows the torch button only for a rear camera with a flash unit. When on, it has a yellow
	 * background with black text; when off, translucent black with white text.
	 */
	fun refreshTorchBtn() {
		val me = this
		if (me.torchBtn == null || me.camera == null) {
			return
		}
		me.torchBtn!!.setVisibility(if (me.camera!!.getCameraInfo().hasFlashUnit() && !me.useFront) View.VISIBLE else View.GONE)
		val bgc = if (me.torchOn) 0xffffcc00.toInt() else 0x66000000
		val gd = GradientDrawable()
		gd.setColor(bgc)
		gd.setCornerRadius(me.d(8.0).toFloat())
		me.torchBtn!!.setBackground(gd)
		me.torchBtn!!.setTextColor(if (me.torchOn) Color.BLACK else Color.WHITE)
	}

	/**
	 * Unknown tags are ignored.
	 */
	fun onTap(tag: String) {
		val me = this
		if (tag == "cancel") {
			me.onCancel()
		} else if (tag == "shutter") {
			me.onShutter()
		} else if (tag == "torch") {
			me.toggleTorch()
		} else if (tag == "facing") {
			me.toggleFacing()
		}
	}

	/**
	 * No-op on the front camera or before bind.
	 */
	fun toggleTorch() {
		val me = this
		if (me.camera == null || me.useFront) {
			return
		}
		me.torchOn = !me.torchOn
		me.camera!!.getCameraControl().enableTorch(me.torchOn)
		me.refreshTorchBtn()
	}

	fun toggleFacing() {
		val me = this
		me.useFront = !me.useFront
		// Torch state is cleared when switching to the front, so switching back starts with the
		// torch off.
		if (me.useFront && me.torchOn) {
			me.torchOn = false
		}
		me.bind()
	}

	/**
	 * Ignores taps while a shot is pending, after close, or before bind has created imageCapture.
	 */
	fun onShutter() {
		val me = this
		if (me.capturing || me.closed) {
			return
		}
		if (me.imageCapture == null) {
			return
		}
		// The shutter stays dimmed while a shot is pending; onCaptureError restores it.
		me.capturing = true
		if (me.shutter != null) {
			me.shutter!!.setAlpha(0.5f)
		}
		val cam = me.camera
		val pvView = me.previewView
		if (me.hiQ && cam != null && pvView != null && pvView.getWidth() > 0 && pvView.getHeight() > 0) {
			// 高画质：先对预览中心对焦测光，对焦完成或超时后再拍
			me.shotFired = false
			try {
				val fac = pvView.getMeteringPointFactory()
				val central = fac.createPoint((pvView.getWidth() / 2).toFloat(), (pvView.getHeight() / 2).toFloat())
				val fma = FocusMeteringAction.Builder(central, FocusMeteringAction.FLAG_AF)
						.addPoint(central, FocusMeteringAction.FLAG_AE).build()
				val future = cam.getCameraControl().startFocusAndMetering(fma)
				future.addListener(PlainCamFocusDone(me, "focus"), ContextCompat.getMainExecutor(me.act))
				val h = Handler(Looper.getMainLooper())
				h.postDelayed(PlainCamFocusDone(me, "timeout"), 1200L)  // fallback if focus listener misfires
				return
			}
			catch (e: Throwable) {
				console.log("[PLAINCAM-A] focus fail, shoot directly")
			}
		}
		// Reached in normal quality, when the preview has no size yet, or when building the focus
		// action threw.
		me.imageCapture!!.takePicture(ContextCompat.getMainExecutor(me.act), PlainCamCaptured(me))
	}

	fun fireShot(why: String) {
		val me = this
		// The second of the focus and timeout callbacks returns here, as does any call after
		// close.
		if (me.shotFired || me.closed) {
			return
		}
		me.shotFired = true
		if (me.imageCapture == null) {
			me.onCaptureError("no imageCapture")
			return
		}
		console.log("[PLAINCAM-A] hiQ shoot after " + why)
		me.imageCapture!!.takePicture(ContextCompat.getMainExecutor(me.act), PlainCamCaptured(me))
	}

	/** CameraX 内存 ImageProxy → 旋转写文件 → close（保存+回调）。 */
	fun onImage(image: ImageProxy) {
		val me = this
		val buf = image.getPlanes()[0].getBuffer()
		val len = buf.remaining()
		val bytes = ByteArray(len)
		buf.get(bytes)
		// Reads the first plane's bytes and decodes them; a decode failure goes to onCaptureError,
		// so the user can tap again.
		var bmp = BitmapFactory.decodeByteArray(bytes, 0, len)
		if (bmp == null) {
			me.onCaptureError("decode fail")
			return
		}
		// The rotation is applied to the pixels, so the written JPEG is upright and the reported
		// width and height are post-rotation; a 90 degree turn swaps them.
		val rot = image.getImageInfo().getRotationDegrees()
		if (rot != 0) {
			val m = Matrix()
			m.postRotate(rot.toFloat())
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
		}
		var dir = me.opts.saveDir ?: ""
		if (dir.startsWith("file://")) {
			dir = dir.substring(7)
		}
		if (dir == "") {
			dir = me.act.getCacheDir().getAbsolutePath()
		}
		if (!dir.endsWith("/")) {
			dir += "/"
		}
		// A random UUID name keeps earlier photos from being overwritten.
		val path = dir + "_photo_" + UUID.randomUUID() + ".jpg"
		try {
			val f = File(path)
			if (f.parentFile != null && !f.parentFile!!.exists()) {
				f.parentFile!!.mkdirs()
			}
			val fos = FileOutputStream(f)
			try {
				// Quality is 92 in normal mode.
				val q = if (me.hiQ) 100 else 92
				// compress answers false when the stream fails (e.g. disk full): a write failure too.
				if (!bmp.compress(Bitmap.CompressFormat.JPEG, q, fos)) {
					throw IOException("compress fail")
				}
				fos.flush()
			}
			finally {
				fos.close()
			}
		}
		catch (e: Throwable) {
			me.onCaptureError("write fail " + path)
			return
		}
		val w = bmp.getWidth()
		val h = bmp.getHeight()
		console.log("[PLAINCAM-A] photo " + w + "x" + h + " rot=" + rot + " hiQ=" + (if (me.hiQ) "1" else "0") + " -> " + path)
		// 成功：先关相机释放，再回调
		me.close()
		val detail = UTSJSONObject()
		detail.set("photo", "file://" + path)
		detail.set("photoWidth", w)
		detail.set("photoHeight", h)
		detail.set("facing", if (me.useFront) "front" else "rear")
		// 侧脸/旧镜开关状态随结果返回
		detail.set("tackSideFace", me.sideOn)
		detail.set("tackOldFace", me.oldOn)
		me.opts.success?.invoke(detail)
	}

	/**
	 * Resets only the shutter state; the dialog stays open for another attempt.
	 */
	fun onCaptureError(msg: String) {
		val me = this
		console.log("[PLAINCAM-A] capture error " + msg)
		me.capturing = false
		if (me.shutter != null) {
			me.shutter!!.setAlpha(1.0f)
		}
	}

	/**
	 * The closed flag makes repeat calls no-ops, and each teardown step has its own try, so one
	 * failure still lets later steps run.
	 */
	fun close() {
		val me = this
		if (me.closed) {
			return
		}
		me.closed = true
		try {
			if (me.camera != null && me.torchOn) {
				me.camera!!.getCameraControl().enableTorch(false)
			}
		}
		catch (e: Throwable) {
		}
		try {
			if (me.provider != null) {
				me.provider!!.unbindAll()
			}
		}
		catch (e: Throwable) {
		}
		try {
			if (me.dialog != null) {
				me.dialog!!.dismiss()
			}
		}
		catch (e: Throwable) {
		}
	}

	// 失败即关闭相机并回调 fail
	fun failClose(code: Number, msg: String) {
		val me = this
		if (me.closed) {
			return
		}
		// Closes before calling fail, so the callback sees the camera released; because of the
		// closed check, a cancel after success reports nothing.
		me.close()
		val detail = UTSJSONObject()
		detail.set("code", code)
		detail.set("message", msg)
		me.opts.fail?.invoke(detail)
	}

	fun onCancel() {
		// Cancel is reported through opts.fail with code -9.
		this.failClose(-9, "用户取消")
	}

}
