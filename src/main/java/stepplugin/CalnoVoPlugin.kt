package stepplugin

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import com.calnovo.pack.CalnoVoMethodHandler
import io.flutter.embedding.engine.FlutterPlugin

/**
 * The app's engine plug-in: serves the method channel and hands the activity and its permission
 * answers on.
 */
class CalnoVoPlugin : FlutterPlugin, PluginProvider {
    private val stepManager = StepManager()
    private val permissionManager = PermissionManager()
    private var handler: CalnoVoMethodHandler? = null

    override fun getStepManager(): StepManager = stepManager

    override fun getPermissionManager(): PermissionManager = permissionManager

    override fun onAttachedToEngine(applicationContext: Context, messenger: BinaryMessenger) {
        handler = CalnoVoMethodHandler(applicationContext, this).apply { attachChannel(messenger) }
    }

    override fun onDetachedFromEngine() {
        handler?.detachChannel()
        handler = null
    }

    override fun onAttachedToActivity(activity: Activity) {
        handler?.setActivity(activity)
    }

    override fun onDetachedFromActivity() {
        handler?.setActivity(null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionManager.onRequestPermissionsResult(requestCode, grantResults)
}
