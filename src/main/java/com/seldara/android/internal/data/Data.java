/*
 * Holds one Gson created when the class loads and returned on every call.
 */
package com.seldara.android.internal.data;

import com.google.gson.Gson;

/**
 * The one Gson that Retrofit and SeldaRaAction.parse share.
 */
public final class Data {
  private static final Gson GSON = new Gson();

  public static Gson jsonParser() {
    return GSON;
  }
}
