/*
 * Source of the current session id. SessionTracker implements it and returns null until its first
 * session starts.
 */
package com.seldara.android.internal;

public interface SessionIdProvider {
  String getSessionId();
}
