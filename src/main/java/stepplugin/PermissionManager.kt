package stepplugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import com.calnovo.pack.PermissionCallback

/**
 * Asks for activity recognition, which the step counter needs from Android 10 on, and answers the
 * grant result: 0 when granted.
 */
class PermissionManager {
    private var pending: PermissionCallback? = null

    fun requestActivityPermission(activity: Activity, callback: PermissionCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            activity.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(PackageManager.PERMISSION_GRANTED)
            return
        }
        try {
            pending = callback
            activity.requestPermissions(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), REQUEST_CODE)
        } catch (e: Exception) {
            pending = null
            callback.onError(e)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        val callback = pending
        if (requestCode != REQUEST_CODE || callback == null) {
            return false
        }
        pending = null
        callback.onResult(grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
        return true
    }

    companion object {
        const val REQUEST_CODE = 4101
    }
}
