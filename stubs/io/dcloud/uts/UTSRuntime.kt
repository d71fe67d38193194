/*
 * Stand-in for the app runtime's Kotlin side (io.dcloud.uts), which is not served: only the members
 * that the plug-in calls. The host part hands UTSAndroid its activity, reads back what the plug-in
 * puts in a UTSJSONObject, and subclasses UTSCallback to receive results.
 */
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
	/** Set by the host part to the activity that pages run in. */
	var hostActivity: Activity? = null

	fun getUniActivity(): Activity? {
		return this.hostActivity
	}
}

open class UTSJSONObject {
	private val values = LinkedHashMap<String, Any?>()

	fun set(key: String, value: Any?) {
		this.values[key] = value
	}

	operator fun get(key: String): Any? {
		return this.values[key]
	}

	override fun toString(): String {
		return this.values.toString()
	}
}

abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}
