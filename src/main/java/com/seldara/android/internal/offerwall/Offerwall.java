package com.seldara.android.internal.offerwall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.seldara.android.internal.Config;
import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.SessionTracker;
import com.seldara.android.internal.Util;
import com.seldara.android.internal.data.SeldaRaAction;
import com.seldara.android.internal.transport.Internet;
import com.seldara.android.internal.transport.Transport;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n2.SeldaRaError;
import n2.OfferwallCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * States set here: 0 initial, 1 config loading, -1 disabled, -2 error or offline, 5 loading with a
 * presenter attached, 6 ready.
 */
public final class Offerwall implements SessionTracker.SessionCallback, Internet.ConnectivityCallback
{
	private final Internet                    mInternet;
	private final Transport                   mTransport;
	private final String                      mSalt;
	private final OfferCompletionChecker      mOfferChecker;
	private final Context                     mContext;
	private final List<OfferwallCallback>     mCallbacks = new CopyOnWriteArrayList<>();
	private       Call<Void>                  mOngoingLogOfferwallCall;
	private       int                         mBackground;
	private       int                         mState     = 0;
	private       SeldaRaError                mError;
	private       OfferwallPresenter          mOwner;

	public interface OfferwallPresenter
	{
		void close();

		boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

		void openPlayStore(String appId);

		void openUrl(Uri uri);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public Offerwall(Context context, Transport transport)
	{
		mContext = context.getApplicationContext();
		mTransport = transport;
		mInternet = Internet.get(context);
		// One salt per instance goes into both the offer wall URL and completion checks. Reward
		// signatures are verified against it, so it must not change.
		mSalt = generateSalt();
		mOfferChecker = new OfferCompletionChecker(transport, mSalt, this::notifyRewardReceived);
	}

	private static SeldaRaError createOfflineError()
	{
		return SeldaRaError.create("No internet connectivity");
	}

	private static String generateSalt()
	{
		// 10 symbols from a 36-symbol set give 36^10, about 3.7 × 10^15 values.
		char[] chars = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();
		StringBuilder salt = new StringBuilder();
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < 10; i++)
		{
			salt.append(chars[random.nextInt(chars.length)]);
		}
		return salt.toString();
	}

	private void notifyClosed()
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			callback.onOfferwallClosed();
		}
	}

	private void notifyFailedToLoad(String reason)
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			callback.onOfferwallLoadingFailed(reason);
		}
	}

	private void notifyLoadingFinished()
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			callback.onOfferwallLoadingFinished();
		}
	}

	private void notifyLoadingStarted()
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			callback.onOfferwallLoadingStarted();
		}
	}

	private void notifyRewardReceived(int reward)
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			callback.onOfferwallRewardReceived(reward);
		}
	}

	private void onSeldaRaCallback(String seldaraAction)
	{
		SeldaRaAction action = SeldaRaAction.parse(seldaraAction);
		if (action != null)
		{
			// With no presenter attached, actions are dropped, rewards included.
			if (mOwner == null)
			{
				return;
			}
			if (action instanceof SeldaRaAction.OpenBrowserGemAction)
			{
				SeldaRaAction.OpenBrowserGemAction openBrowserAction = (SeldaRaAction.OpenBrowserGemAction) action;
				mOfferChecker.onOfferClick();
				mOwner.openUrl(Uri.parse(openBrowserAction.url));
			}
			else if (action instanceof SeldaRaAction.OpenPlayStoreGemAction)
			{
				SeldaRaAction.OpenPlayStoreGemAction openPlayStoreAction = (SeldaRaAction.OpenPlayStoreGemAction) action;
				mOfferChecker.onOfferClick();
				mOwner.openPlayStore(openPlayStoreAction.appId);
				// The store opens at once; the tracking URL is followed separately.
				mTransport.followRedirects(openPlayStoreAction.url);
			}
			else if (action instanceof SeldaRaAction.Reward)
			{
				SeldaRaAction.Reward reward = (SeldaRaAction.Reward) action;
				mOfferChecker.consumeReward(reward);
			}
			else
			{
				RealGem.logError("Unknown SeldaRa redirect");
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView onCreateWebView()
	{
		WebView webView = new WebView(mContext);
		webView.setBackgroundColor(mBackground);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				Offerwall.this.onProgressUpdate(newProgress);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
			{
				if (mOwner != null)
				{
					return mOwner.openFileChooser(filePathCallback, fileChooserParams);
				}
				return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView webView, WebResourceRequest resourceRequest, WebResourceError error)
			{
				super.onReceivedError(webView, resourceRequest, error);
				// Only main-frame failures end loading; failed sub-resources are ignored.
				if (resourceRequest.isForMainFrame())
				{
					Offerwall.this.onError(error.getDescription().toString());
				}
			}

			@Override
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(webView, errorCode, description, failingUrl);
				Offerwall.this.onError(description);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Only a load that began with a progress update while a presenter was attached
				// marks the wall ready.
				if (mState == 5)
				{
					setState(6);
					notifyLoadingFinished();
				}
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon)
			{
				notifyLoadingStarted();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return Offerwall.this.onOverrideUrlLoading(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				return Offerwall.this.onOverrideUrlLoading(request.getUrl().toString());
			}
		});
		// The URL is built on a worker thread, but the WebView may only be touched on the main
		// thread.
		final String salt = mSalt;
		RealGem.THREAD_POOL.execute(() ->
		{
			String offerWallUrl = mTransport.getOfferwallUrl(salt);
			Util.runOnMainThread(() -> webView.loadUrl(offerWallUrl));
		});
		return webView;
	}

	private void onError(String reason)
	{
		// Errors while loading are recorded and reported; in every state the presenter is closed.
		if (mState == 5)
		{
			mError = SeldaRaError.create(reason);
			setState(-2);
			notifyFailedToLoad(reason);
		}
		if (mOwner != null)
		{
			mOwner.close();
		}
	}

	private boolean onOverrideUrlLoading(String urlString)
	{
		boolean result = false;
		Uri uri = Uri.parse(urlString);
		OfferwallPresenter owner = mOwner;
		// seldara: links are always consumed, even without a host. "close" closes and detaches the
		// presenter; other hosts are actions.
		if ("seldara".equals(uri.getScheme()))
		{
			String action = uri.getHost();
			if (action != null)
			{
				if (action.equals("close"))
				{
					if (owner != null)
					{
						owner.close();
						close(owner);
					}
				}
				else
				{
					onSeldaRaCallback(action);
				}
			}
			result = true;
		}
		else if (!"adunits.seldara.com".equals(uri.getHost()))
		{
			// Links outside the ad unit host open externally; with no presenter, the WebView loads
			// them itself.
			result = owner != null;
			if (result)
			{
				owner.openUrl(uri);
			}
		}
		return result;
	}

	private void onProgressUpdate(int progress)
	{
		if (mOwner != null)
		{
			// Any progress with a presenter attached puts the state back to 5, even from 6, so the
			// next page finish sets it to ready again.
			setState(5);
		}
	}

	private void refreshState(boolean userInitiated)
	{
		boolean isConnected = mInternet.isConnected();
		// -2 and 6 follow connectivity; earlier states move only on a user-initiated refresh.
		switch (mState)
		{
			case -2:
				if (isConnected)
				{
					setState(6);
				}
				break;
			case 6:
				if (!isConnected)
				{
					mError = createOfflineError();
					setState(-2);
				}
				break;
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (userInitiated)
				{
					setState(isConnected ? 6 : -2);
				}
		}
	}

	private void setState(final int state)
	{
		// Writes are posted to the main thread, so a read right after this may still see the old
		// state.
		Util.runOnMainThread(() -> mState = state);
	}

	public void addCallback(OfferwallCallback callback)
	{
		mCallbacks.add(callback);
	}

	void close(OfferwallPresenter presenter)
	{
		// A close from a presenter that is no longer attached is ignored, such as an older
		// activity destroyed after a newer one opened, and so is a close with none attached.
		if (presenter != null && mOwner == presenter)
		{
			mOwner = null;
			mOfferChecker.onOfferwallClosed();
			notifyClosed();
			refreshState(true);
		}
	}

	public SeldaRaError getError()
	{
		return mError;
	}

	public int getState()
	{
		return mState;
	}

	public boolean isReady()
	{
		return mState == 6;
	}

	@Override
	public void onInternetConnected()
	{
		refreshState(false);
	}

	@Override
	public void onInternetDisconnected()
	{
		refreshState(false);
	}

	@Override
	public void onSessionEnd()
	{
		mInternet.removeConnectivityCallback(this);
	}

	@Override
	public void onSessionStart()
	{
		// Config is loaded only on the first session start; state 1 keeps later starts from
		// loading it again.
		if (mState == 0)
		{
			setState(1);
			RealGem.THREAD_POOL.submit(() ->
			{
				if (Config.get(mContext).offerwallEnabled)
				{
					refreshState(true);
				}
				else
				{
					setState(-1);
					close(mOwner);
				}
			});
		}
		else
		{
			refreshState(false);
		}
		mInternet.addConnectivityCallback(this);
	}

	@NonNull
	WebView open(OfferwallPresenter owner)
	{
		// Tracking and the completion checker start only when nothing is attached; a second
		// presenter replaces the first without repeating them.
		if (mOwner == null)
		{
			mOfferChecker.onOfferwallOpened();
			if (mOngoingLogOfferwallCall != null)
			{
				mOngoingLogOfferwallCall.cancel();
				mOngoingLogOfferwallCall = null;
			}
			mOngoingLogOfferwallCall = mTransport.getRetrofitService().trackOfferwallOpen();
			mOngoingLogOfferwallCall.enqueue(new Callback<Void>()
			{
				@Override
				public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t)
				{
					mOngoingLogOfferwallCall = null;
				}

				@Override
				public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response)
				{
					mOngoingLogOfferwallCall = null;
				}
			});
		}
		mOwner = owner;
		// Every open builds a fresh WebView and loads the URL again.
		return onCreateWebView();
	}

	public boolean removeCallback(OfferwallCallback callback)
	{
		return mCallbacks.remove(callback);
	}

	public void setBackgroundColor(int color)
	{
		mBackground = color;
	}

	public void setOfferCompletionPollingEnabled(boolean enabled)
	{
		mOfferChecker.setPollingEnabled(enabled);
	}

	/**
	 * Listeners move to the replacement instance; a pending open-tracking call is dropped.
	 */
	public void transferTo(Offerwall other)
	{
		for (OfferwallCallback callback : mCallbacks)
		{
			other.addCallback(callback);
		}
		mCallbacks.clear();
		if (mOngoingLogOfferwallCall != null)
		{
			mOngoingLogOfferwallCall.cancel();
			mOngoingLogOfferwallCall = null;
		}
	}
}
