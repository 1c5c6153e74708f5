package com.seldara.android.internal.transport;

import bf.f_2;
import bf.t_2;
import bf.y_2;

import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.SessionStartAction;

import ie.e0_2;

import ze.d_2;

/**
 * Paths are relative to the Transport base URL. get takes a whole URL instead, as followRedirects
 * uses it.
 */
public interface RetrofitService {
  @f_2("statuscheck")
  d_2<SeldaRaResponse<Boolean>> checkStatus(@t_2("ids") String ids);

  @f_2("checkforoffercompletion")
  d_2<SeldaRaResponse<SeldaRaAction.Reward>> checkOfferwallCompletion(@t_2("salt") String salt);

  @f_2("wallopen")
  d_2<Void> trackOfferwallOpen();

  @f_2("session")
  d_2<SeldaRaResponse<SessionStartAction>> trackSession();

  @f_2
  d_2<e0_2> get(@y_2 String url);
}
