/*
 * Two-method interface taking either a permission request's failure or its grant result.
 */
package com.calnovo.pack

/**
 * The answer to a permission request: the grant result (0 when granted), or the failure.
 */
interface PermissionCallback {
    fun onError(exception: Exception)
    fun onResult(grantResult: Int)
}
