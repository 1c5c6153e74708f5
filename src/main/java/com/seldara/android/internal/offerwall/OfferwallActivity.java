package com.seldara.android.internal.offerwall;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.seldara.android.internal.SeldaRaActivity;
import com.seldara.android.internal.RealGem;
import com.seldara.android.internal.Util;

import n2.SeldaRa;
import n2.OfferwallCallback;

/**
 * Shows the offer wall WebView full screen, acting as its presenter and finishing when the offer
 * wall reports it closed.
 */
public final class OfferwallActivity extends SeldaRaActivity implements Offerwall.OfferwallPresenter, OfferwallCallback
{
	private static final int               REQUEST_CODE_OPEN_FILE_CHOOSER = 1;
	private final        Offerwall         mOfferwall                     = RealGem.get().getOfferWall();
	private final        SeldaRa           mSeldaRa                       = SeldaRa.get();
	private ValueCallback<Uri[]> mFilePathCallback;
	private WebView              mWebView;

	public static void start(Context context)
	{
		Intent intent = new Intent(context, OfferwallActivity.class);
		if (!(context instanceof Activity))
		{
			// Starting an activity from a non-activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	public void close()
	{
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The WebView waits for exactly one answer per chooser request, null when cancelled;
		// otherwise the page's file input stays pending.
		if (requestCode == REQUEST_CODE_OPEN_FILE_CHOOSER
		    && mFilePathCallback != null)
		{
			if (resultCode == RESULT_OK)
			{
				// A multiple selection arrives as ClipData; a single pick is read by parseResult.
				ClipData clipData = intent.getClipData();
				if (clipData != null)
				{
					int count = clipData.getItemCount();
					if (count > 0)
					{
						Uri[] uris = new Uri[count];
						for (int i = 0; i < count; i++)
						{
							uris[i] = clipData.getItemAt(i).getUri();
						}
						mFilePathCallback.onReceiveValue(uris);
					}
					else
					{
						mFilePathCallback.onReceiveValue(null);
					}
				}
				else
				{
					mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
				}
			}
			else
			{
				mFilePathCallback.onReceiveValue(null);
			}
			mFilePathCallback = null;
			return;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		if (mWebView != null)
		{
			if (mWebView.canGoBack())
			{
				mWebView.goBack();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only states 5 and 6 open the wall; in every other state the activity finishes at once.
		switch (mOfferwall.getState())
		{
			case -2:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				Log.e("SeldaRa", "Could not start offer wall while it's not ready.");
				finish();
				break;
			case -1:
				Log.e("SeldaRa", "Offer wall is disabled. Check your SeldaRa config.");
				finish();
				break;
			case 5:
			case 6:
				mWebView = mOfferwall.open(this);
				getWindow().setBackgroundDrawable(mWebView.getBackground());
				mSeldaRa.registerOfferwallCallback(this);
				setContentView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mSeldaRa.unregisterOfferwallCallback(this);
		// Only a finishing activity detaches. A destroy for recreation leaves it attached, so the
		// new instance takes over without close callbacks.
		if (isFinishing())
		{
			mOfferwall.close(this);
		}
	}

	@Override
	public void onOfferwallClosed()
	{
		// Skips the finish when this activity's own finishing caused the close.
		if (!isFinishing())
		{
			Log.e("SeldaRa", "Shutting down offer wall.");
			finish();
		}
	}

	@Override
	public boolean openFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
	{
		// An earlier unanswered request gets null before it is replaced.
		if (mFilePathCallback != null)
		{
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;
		startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_OPEN_FILE_CHOOSER);
		return true;
	}

	@Override
	public void openPlayStore(String appId)
	{
		Util.openPlayStore(this, appId);
	}

	@Override
	public void openUrl(Uri url)
	{
		Util.openBrowser(this, url);
	}
}
