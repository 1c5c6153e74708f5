/*
 * Serves the "walk_city_plugin/methods" channel by routing each call from Flutter to the plugin's
 * step and permission managers, the install referrer, or a settings or browser screen.
 * attachChannel must run before any call can arrive, and detachChannel unregisters the handler.
 * setActivity supplies the Activity that requireActivity needs for calls that start screens or ask
 * for permissions. Without an Activity, those calls fail, and the failure becomes an error reply
 * or -1.
 */
package com.calnovo.pack

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import stepplugin.PluginProvider

/**
 * mContext serves the calls that need no Activity, and provider supplies the step manager and the
 * permission manager.
 */
class CalnoVoMethodHandler(private val mContext: Context, private val provider: PluginProvider) : MethodChannel.MethodCallHandler {
    /**
     * This stays null until setActivity runs, so calls that need an Activity fail before that.
     */
    private var activity: Activity? = null
    private var channel: MethodChannel? = null

    /**
     * This throws instead of returning null, so each caller's catch turns a missing Activity into
     * -1 or an error reply.
     */
    @Throws(Exception::class)
    private fun requireActivity(): Activity =
        this.activity ?: throw Exception("Cannot call method using Activity because Activity is not attached to FlutterEngine.")

    fun detachChannel() {
        // The channel reference is kept, and a later attachChannel builds a new channel.
        channel?.setMethodCallHandler(null)
    }

    fun attachChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "walk_city_plugin/methods").apply {
            setMethodCallHandler(this@CalnoVoMethodHandler)
        }
    }

    fun openAppSettings(context: Context) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:${context.packageName}")
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as mContext, start the
            // settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)
        } catch (e: Exception) {
            // The failure is only logged, and Flutter is not told.
            Log.d("appSetting", "error")
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * Any exception a branch does not catch itself reaches the outer catch and becomes an error
     * reply, and unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        Log.d("onMethodCall 111", call.method)
        try {
            when (call.method) {
                "getGoogleReferData" -> {
                    result.success(ReferrerHelper.getReferrer())
                }
                "getCalnoVoStepData" -> {
                    result.success(provider.getStepManager().getStepData(mContext))
                }
                "checkIsDifferentDay" -> {
                    result.success(provider.getStepManager().checkIsDifferentDay(mContext))
                }
                "stopService" -> {
                    provider.getStepManager().stopService(mContext)
                }
                "openProtectApp" -> {
                    try {
                        val intent = Intent()
                        intent.setClassName(
                            "com.google.android.gms",
                            "com.google.android.gms" + ".security.settings.VerifyAppsSettingsActivity"
                        )
                        // The reply is 0 when the screen starts and -1 on any failure, including a
                        // missing Activity.
                        requireActivity().startActivity(intent)
                        result.success(0)
                    } catch (e: Exception) {
                        Log.d("#openProtectApp error# ", e.toString())
                        result.success(-1)
                    }
                }
                "isUsingProxy" -> {
                    result.success(isProxySet())
                }
                "requestActivityPermission" -> {
                    // This sits outside the callback, so a missing Activity reaches the outer
                    // catch as an error reply and not as false.
                    val activity = requireActivity()
                    // The reply arrives later from the callback, not before this method returns. A
                    // granted result maps to true and any other value to false.
                    provider.getPermissionManager().requestActivityPermission(activity, object : PermissionCallback {
                        override fun onError(exception: Exception) {
                            sendError(result, exception)
                        }
                        override fun onResult(grantResult: Int) {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                result.success(true)
                            } else {
                                result.success(false)
                            }
                        }
                    })
                }
                "updateUserInfo" -> {
                    // If the call carries no arguments, this throws a NullPointerException, which
                    // is reported as an error named after that class.
                    provider.getStepManager().updateUserInfo(mContext, args!!)
                }
                "follow" -> {
                    try {
                        // A non-map argument or a missing "link" makes the cast throw, and the
                        // catch below answers -1.
                        val url = (args as Map<*, *>)["link"] as String
                        val launchBrowserIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
                        requireActivity().startActivity(launchBrowserIntent)
                        result.success(0)
                    } catch (e: Exception) {
                        Log.d("#open error# ", e.toString())
                        result.success(-1)
                    }
                }
                "openAppSettings" -> {
                    openAppSettings(mContext)
                }
                else -> result.notImplemented()
            }
        } catch (ex: Exception) {
            sendError(result, ex)
        }
    }

    private fun sendError(result: MethodChannel.Result, e: Exception) {
        // The error code is the exception's simple class name, such as "ClassCastException", and
        // no details object is sent.
        result.error(e.javaClass.simpleName, e.message, null)
    }

    private fun isProxySet(): Boolean {
        // These are the JVM-wide proxy system properties, and the result is true only when both
        // the port and the host are non-empty.
        val host = System.getProperty("http.proxyHost")
        val port = System.getProperty("http.proxyPort")

        return !port.isNullOrEmpty() && host!!.isNotEmpty()
    }
}
