/*
 * Retrofit endpoints for the SeldaRa API. The annotated paths resolve against the client's base
 * URL, so the interceptor adds the common query parameters to them.
 */
package com.seldara.android.internal.transport;


import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.SessionStartAction;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitService {
  @GET("statuscheck")
  Call<SeldaRaResponse<Boolean>> checkStatus(@Query("ids") String ids);

  @GET("checkforoffercompletion")
  Call<SeldaRaResponse<SeldaRaAction.Reward>> checkOfferwallCompletion(@Query("salt") String salt);

  @GET("wallopen")
  Call<Void> trackOfferwallOpen();

  @GET("session")
  Call<SeldaRaResponse<SessionStartAction>> trackSession();

  /**
   * Takes an absolute URL that overrides the base URL.
   */
  @GET
  Call<ResponseBody> get(@Url String url);
}
