package com.calnovo.pack

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

class ReferrerHelper {
    companion object ReferrerManager {
        private var referrer: String = ""
        private lateinit var referrerClient: InstallReferrerClient

        /**
         * This holds its initial value until readReferrer succeeds, and it stays that way if the
         * lookup fails.
         */
        fun getReferrer(): String {
            return referrer
        }

        fun connect(context: Context) {
            // Failures here are dropped silently, so the referrer simply stays at its initial
            // value. A client from an earlier call is closed before it is replaced.
            try {
                if (::referrerClient.isInitialized) endConnection()
                referrerClient = InstallReferrerClient.newBuilder(context).build()
                referrerClient.startConnection(ReferrerStateListener())
            } catch (e: Exception) { }
        }

        private fun endConnection() {
            try {
                referrerClient.endConnection()
            } catch (e: Exception) { }
        }

        /**
         * The connection is closed after one read, whether it succeeds or not. Only installReferrer
         * is kept.
         */
        private fun readReferrer() {
            try {
                val response = referrerClient.installReferrer
                referrer = response.installReferrer
                endConnection()
            } catch (e: Exception) {
                endConnection()
            }
        }

        private class ReferrerStateListener : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> readReferrer()
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> endConnection()
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> endConnection()
                    else -> endConnection()
                }
            }

            /**
             * There is no reconnect, so any referrer already read stays cached.
             */
            override fun onInstallReferrerServiceDisconnected() {
            }
        }
    }
}
