package com.seldara.android.internal.data;

/**
 * The data of the backend's answer to a session start; the SDK reads nothing from it.
 */
public final class SessionStartAction {
}
