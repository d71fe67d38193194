/*
 * Carries the option set for a camera capture screen as one object: mark size and position values,
 * guide and mark image paths, camera settings, button and hint texts, and success and fail
 * callbacks. Every property is a nullable var that defaults to null, so a caller sets only the
 * options it needs and any reader must treat null as not given.
 */
package uts.sdk.modules.aiceLidar

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Extends UTSJSONObject and declares members only in its constructor; every property is open, so a
 * subclass may override any of them.
 */
open class PlainCameraOptionsJSONObject(

	// ===== 检测镜片参数 =====
	open var markSize: Number? = null, // 识别框尺寸
	open var markU1: Number? = null,
	open var markU2: Number? = null,
	open var markV: Number? = null,
	open var guideImagePath: String? = null, // 拍摄引导图路径
	open var markImagePath: String? = null, // 识别框图路径
	open var sideMode: Boolean? = null,

	// ===== 相机参数 =====
	open var facing: String? = null, // 初始相机方向
	open var showModeSwitch: Boolean? = null, // 是否显示拍摄模式切换
	open var showTorch: Boolean? = null, // 是否显示闪光灯按钮
	open var initSideFace: Boolean? = null, // 是否初始为侧面模式
	open var initOldFace: Boolean? = null,
	open var hiQuality: Boolean? = null, // 是否使用高清拍照
	open var saveDir: String? = null, // 保存目录

	// ===== 镜片识别文案 =====
	open var txtFrame: String? = null,
	open var txtTemple: String? = null, // 镜腿方向提示文字

	// ===== 其他按钮 / Tab 文案 =====
	open var txtBack: String? = null, // 返回按钮文字
	open var txtSwitch: String? = null, // 切换摄像头按钮文字
	open var txtOld: String? = null,
	open var txtSide: String? = null, // 侧面切换按钮文字
	open var txtTorch: String? = null, // 闪光灯按钮文字

	// ===== 回调 =====
	open var success: UTSCallback? = null, // 拍摄成功回调
	open var fail: UTSCallback? = null // 拍摄失败回调

) : UTSJSONObject()
