/*
 * Gson-mapped reply envelope: a status string and a payload of type T.
 */
package com.seldara.android.internal.transport;

import com.google.gson.annotations.SerializedName;

public final class SeldaRaResponse<T> {
  @SerializedName("status")
  public final String status = null;

  @SerializedName("data")
  public final T data = null;
}
