package com.seldara.android.internal.transport;

import bb.g_2;

/**
 * Both fields stay null unless the parser writes them reflectively.
 */
public final class SeldaRaResponse<T> {
  @g_2(name = "status")
  public final String status = null;

  @g_2(name = "data")
  public final T data = null;
}
