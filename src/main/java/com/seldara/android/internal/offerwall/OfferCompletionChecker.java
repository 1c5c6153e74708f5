package com.seldara.android.internal.offerwall;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.data.MessageVerifier;
import com.seldara.android.internal.transport.SeldaRaResponse;
import com.seldara.android.internal.transport.Transport;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Polls the backend for offer completion while the offer wall is open, or for a short time after
 * it closes, and acknowledges each reward signature at most once per instance.
 */
final class OfferCompletionChecker
{
	private final Transport          mTransport;
	private final String             mSalt;
	private final Callback           mCallback;
	private final Set<String>        mUsedRewardSignatures = new HashSet<>();
	private final Handler            mMainThreadHandler    = new Handler(Looper.getMainLooper());
	private       boolean            mOfferwallOpen;
	private       boolean            mOfferClicked;
	private       boolean            mPollingEnabled;
	private       long               mLastClosedTimestamp;
	private       MessageVerifier    mMessageVerifier;

	public interface Callback
	{
		void onRewardAck(int reward);
	}

	OfferCompletionChecker(Transport transport, String salt, Callback callback)
	{
		this.mTransport = transport;
		this.mSalt = salt;
		this.mCallback = callback;
	}

	private void checkOfferCompletion()
	{
		// Drops any queued poll so that a direct check does not leave a second timer running next
		// to the one this request schedules.
		mMainThreadHandler.removeCallbacksAndMessages(null);
		mTransport.getRetrofitService().checkOfferwallCompletion(mSalt).enqueue(new retrofit2.Callback<SeldaRaResponse<SeldaRaAction.Reward>>()
		{
			@Override
			public void onFailure(Call<SeldaRaResponse<SeldaRaAction.Reward>> call, Throwable throwable)
			{
				// A failed request still reschedules, so polling carries on through network
				// errors.
				scheduleNextCheck();
			}

			@Override
			public void onResponse(Call<SeldaRaResponse<SeldaRaAction.Reward>> call, Response<SeldaRaResponse<SeldaRaAction.Reward>> httpResponse)
			{
				SeldaRaResponse<SeldaRaAction.Reward> response = httpResponse.body();
				if (response != null && "success".equals(response.status))
				{
					SeldaRaAction.Reward data = response.data;
					// Only completed, positive, signed rewards are verified; anything else waits
					// for the next poll.
					if (data.completed && data.amount > 0 && !TextUtils.isEmpty(data.signature))
					{
						consumeReward(data);
					}
				}
				scheduleNextCheck();
			}
		});
	}

	private void scheduleNextCheck()
	{
		// Clearing first keeps at most one poll queued, however many events call this.
		mMainThreadHandler.removeCallbacksAndMessages(null);
		if (mPollingEnabled)
		{
			// Poll often while the offer wall is open; after it closes, keep polling for a few minutes.
			if (mOfferwallOpen && mOfferClicked)
			{
				mMainThreadHandler.postDelayed(this::checkOfferCompletion, TimeUnit.SECONDS.toMillis(20));
			}
			else if (mOfferClicked && System.currentTimeMillis() - mLastClosedTimestamp < TimeUnit.MINUTES.toMillis(5))
			{
				// Example: closed at t, checks run near t+60 s ... t+300 s, about five, then stop
				// once 5 minutes have passed at scheduling time.
				mMainThreadHandler.postDelayed(this::checkOfferCompletion, TimeUnit.SECONDS.toMillis(60));
			}
		}
	}

	void consumeReward(SeldaRaAction.Reward reward)
	{
		// Rewards come from both polling and page actions. The signature is marked used before it
		// is verified, so a failing signature is also refused on later attempts.
		if (!mUsedRewardSignatures.contains(reward.signature))
		{
			mUsedRewardSignatures.add(reward.signature);
			if (mMessageVerifier == null)
			{
				mMessageVerifier = new MessageVerifier();
			}
			// The signature covers user, campaign, amount and this session's salt.
			String message = reward.user + Long.toString(reward.campaignId) + Integer.toString(reward.amount) + mSalt;
			if (mMessageVerifier.verify(message, reward.signature))
			{
				mCallback.onRewardAck(reward.amount);
			}
			else
			{
				RealGem.logError("Attempt to use invalid reward was blocked!");
			}
		}
		else
		{
			RealGem.logError("Reward " + reward.signature + " was already used");
		}
	}

	void onOfferClick()
	{
		mOfferClicked = true;
		scheduleNextCheck();
	}

	void onOfferwallClosed()
	{
		mOfferwallOpen = false;
		mLastClosedTimestamp = System.currentTimeMillis();
		scheduleNextCheck();
	}

	void onOfferwallOpened()
	{
		mOfferwallOpen = true;
		// A new open clears the click flag, so timed polling resumes only after a fresh click.
		mOfferClicked = false;
		checkOfferCompletion();
	}

	void setPollingEnabled(boolean enabled)
	{
		// Disabling only stops future scheduling; a request already sent still completes and may
		// be consumed.
		mPollingEnabled = enabled;
		scheduleNextCheck();
	}
}
