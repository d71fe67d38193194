/*
 * Stand-in for the camera hardware, which a Robolectric host does not have. It sits below CameraX's
 * own camera2 code, so the real CameraX runs on it: FakeCameras registers a back camera (with a
 * flash unit) and a front camera with Robolectric's camera manager; ShadowCaptureSession answers
 * repeating requests with a stream of capture results and still captures with a JPEG of the scene;
 * ShadowJpegSurfaceImage hands that JPEG to CameraX's ImageReader; ShadowPreviewSurfaceView gives
 * PreviewView's SurfaceView the surface that a display would. The shadows are listed in
 * robolectric.properties.
 */
package stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCaptureSession.StateCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object FakeCameras {
	const val BACK = "0"
	const val FRONT = "1"

	/** How many frames an autofocus scan takes before the lens locks. */
	var focusFrames = 3

	/** JPEGs written for each ImageReader surface, with their sensor timestamps, not yet acquired. */
	internal val pending = ConcurrentHashMap<Surface, ConcurrentLinkedQueue<Pair<Long, ByteArray>>>()

	/** Registers the cameras that this run offers with the camera manager. */
	fun install(context: Context, back: Boolean = true, front: Boolean = true) {
		val manager = Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
		if (back) manager.addCamera(BACK, characteristics(CameraMetadata.LENS_FACING_BACK, 90, true))
		if (front) manager.addCamera(FRONT, characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false))
	}

	private fun characteristics(facing: Int, orientation: Int, flash: Boolean): CameraCharacteristics {
		val c = ShadowCameraCharacteristics.newCameraCharacteristics()
		val s = Shadow.extract<ShadowCameraCharacteristics>(c)
		s.set(CameraCharacteristics.LENS_FACING, facing)
		s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
		s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
		s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
		s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
		s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
			intArrayOf(CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
		s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
		s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
		s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
			intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
		val map = StreamConfigurationMapBuilder.newBuilder()
		for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480))) {
			// 0x21 is the HAL's BLOB format, which the map reports as JPEG.
			for (format in intArrayOf(0x21, 0x22, 0x23)) map.addOutputSize(format, size)
		}
		s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
		return c
	}

	/**
	 * The picture in front of the lens, every still capture is made from its pixels: sky over grass
	 * with a sun at the upper left, so that a turned or mirrored photo shows.
	 */
	private fun scene(): Bitmap {
		val w = 90
		val h = 160
		val px = IntArray(w * h) { i ->
			val x = i % w
			val y = i / w
			if (y >= h / 2) Color.rgb(40, 140, 40)
			else if (x < w / 3 && y < h / 5) Color.rgb(255, 220, 0)
			else Color.rgb(120, 180, 240)
		}
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
	}

	/**
	 * A w x h JPEG as a sensor mounted at `rotation` degrees sees the scene, with that rotation in its
	 * EXIF orientation, as a camera's JPEG encoder writes it.
	 */
	fun jpeg(w: Int, h: Int, rotation: Int): ByteArray {
		val src = scene()
		val sw = src.width
		val sh = src.height
		val sp = IntArray(sw * sh)
		src.getPixels(sp, 0, sw, 0, 0, sw, sh)
		val uw = if (rotation % 180 == 0) w else h
		val uh = if (rotation % 180 == 0) h else w
		val px = IntArray(w * h)
		for (y in 0 until h) {
			for (x in 0 until w) {
				// (ux, uy): the upright scene's point that lands on the sensor's (x, y)
				val ux = when (rotation) { 90 -> h - 1 - y; 180 -> w - 1 - x; 270 -> y; else -> x }
				val uy = when (rotation) { 90 -> x; 180 -> h - 1 - y; 270 -> w - 1 - x; else -> y }
				px[y * w + x] = sp[(uy * sh / uh) * sw + ux * sw / uw]
			}
		}
		val tmp = File.createTempFile("capture", ".jpg")
		try {
			tmp.outputStream().use { Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
			val exif = ExifInterface(tmp.path)
			val tag = when (rotation) {
				90 -> ExifInterface.ORIENTATION_ROTATE_90
				180 -> ExifInterface.ORIENTATION_ROTATE_180
				270 -> ExifInterface.ORIENTATION_ROTATE_270
				else -> ExifInterface.ORIENTATION_NORMAL
			}
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, tag.toString())
			exif.saveAttributes()
			return tmp.readBytes()
		}
		finally {
			tmp.delete()
		}
	}
}

/** A capture session that answers as a camera does: results for every frame, JPEGs for stills. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowCaptureSession {
	@RealObject
	private lateinit var real: CameraCaptureSessionImpl
	private var repeating: ScheduledFuture<*>? = null
	private var sequence = 0
	private var frame = 0L
	private var afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
	private var scanFrames = 0

	@Implementation
	protected fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
		repeat(listOf(request), executor, callback)

	@Implementation
	protected fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
		shoot(listOf(request), executor, callback)

	@Implementation
	protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int =
		shoot(requests, executor, callback)

	@Implementation
	protected fun stopRepeating() {
		synchronized(this) { repeating?.cancel(false) }
	}

	@Implementation
	protected fun abortCaptures() {
	}

	@Implementation
	protected fun close() {
		stopRepeating()
		ReflectionHelpers.getField<StateCallback>(real, "mStateCallback").onClosed(real)
	}

	/** About 30 frames a second until another repeating request, stopRepeating or close. */
	private fun repeat(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
		synchronized(this) {
			val id = ++sequence
			repeating?.cancel(false)
			repeating = sensor.scheduleAtFixedRate({
				synchronized(this) {
					if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && --scanFrames <= 0) {
						afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
					}
					for (r in requests) deliver(r, id, executor, callback)
				}
			}, 0, 33, TimeUnit.MILLISECONDS)
			return id
		}
	}

	private fun shoot(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int {
		synchronized(this) {
			val id = ++sequence
			for (r in requests) {
				when (r.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
					CaptureRequest.CONTROL_AF_TRIGGER_START -> { afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN; scanFrames = FakeCameras.focusFrames }
					CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> afState = CaptureResult.CONTROL_AF_STATE_INACTIVE
				}
			}
			sensor.execute {
				synchronized(this) {
					for (r in requests) deliver(r, id, executor, callback)
					executor.execute { callback?.onCaptureSequenceCompleted(real, id, frame) }
				}
			}
			return id
		}
	}

	/** One frame: a result echoing the request's settings, and a JPEG for each ImageReader target. */
	private fun deliver(request: CaptureRequest, id: Int, executor: Executor, callback: CaptureCallback?) {
		val number = ++frame
		val ts = System.nanoTime()
		val settings = CameraMetadataNative(ReflectionHelpers.getField<CameraMetadataNative>(request, "mLogicalCameraSettings"))
		settings.set(CaptureResult.SENSOR_TIMESTAMP, ts)
		settings.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
		settings.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
		// at rest, a lens in continuous focus stays focused; a trigger scans, then locks
		val continuous = request.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
		val idle = afState == CaptureResult.CONTROL_AF_STATE_INACTIVE && continuous
		settings.set(CaptureResult.CONTROL_AF_STATE, if (idle) CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED else afState)
		val torch = request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
		settings.set(CaptureResult.FLASH_STATE, if (torch) CaptureResult.FLASH_STATE_FIRED else CaptureResult.FLASH_STATE_READY)
		val result = TotalCaptureResult(null, CameraMetadataNative(), request, id, number, ArrayList(), 0, arrayOf())
		// CaptureResult's constructor moves the metadata away, so it is filled in afterwards.
		ReflectionHelpers.setField(result, "mResults", settings)
		val stills = request.targets.filter { readerOf(it)?.imageFormat == ImageFormat.JPEG }
		for (surface in stills) {
			val reader = readerOf(surface)!!
			val jpeg = FakeCameras.jpeg(reader.width, reader.height, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0)
			FakeCameras.pending.getOrPut(surface) { ConcurrentLinkedQueue() }.add(Pair(ts, jpeg))
		}
		executor.execute {
			callback?.onCaptureStarted(real, request, ts, number)
			callback?.onCaptureCompleted(real, request, result)
		}
		for (surface in stills) surface.unlockCanvasAndPost(surface.lockCanvas(null))
	}

	private fun readerOf(surface: Surface): ImageReader? {
		if (!surface.javaClass.name.startsWith(ShadowImageReader::class.java.name)) return null
		return ReflectionHelpers.getField<ImageReader>(ReflectionHelpers.getField<Any>(surface, "this$0"), "imageReader")
	}

	companion object {
		private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-stand-in").apply { isDaemon = true } }
	}
}

/** An acquired ImageReader image: the next JPEG written for its reader, as its one plane. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowJpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
	@RealObject
	private lateinit var image: Image
	private var jpeg: ByteBuffer = ByteBuffer.allocate(0)

	override fun setTimeStamp(timestamp: Long) {
		val reader = ReflectionHelpers.getField<ImageReader>(image, "this$0")
		val next = FakeCameras.pending[reader.surface]?.poll()
		if (next == null) {
			super.setTimeStamp(timestamp)
			return
		}
		jpeg = ByteBuffer.wrap(next.second)
		super.setTimeStamp(next.first)
	}

	@Implementation
	protected fun getPlanes(): Array<Image.Plane> {
		val planeClass = image.javaClass.declaredClasses.first { it.simpleName == "SurfacePlane" }
		val make = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
		make.isAccessible = true
		return arrayOf(make.newInstance(image, 0, 0, jpeg) as Image.Plane)
	}
}

/** PreviewView's SurfaceView: its holder gets a surface at the size that CameraX asks for. */
@Implements(SurfaceView::class)
class ShadowPreviewSurfaceView : ShadowSurfaceView() {
	private val holder = DisplayHolder()

	@Implementation
	override fun getHolder(): SurfaceHolder = holder

	class DisplayHolder : ShadowSurfaceView.FakeSurfaceHolder() {
		private val display by lazy { Surface(SurfaceTexture(0)) }

		override fun getSurface(): Surface = display

		override fun setFixedSize(width: Int, height: Int) {
			for (c in callbacks.toList()) c.surfaceCreated(this)
			emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)
		}
	}
}
