package io.privonor.sdk.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import app.telemetry.HttpException;

/**
 * Handles an privonor action broadcast in the background and sets the
 * result of the pending broadcast once the backend has responded.
 */
final class ActionTask implements Runnable {
	private final Intent intent;
	private final BroadcastReceiver.PendingResult result;
	private final Context context;
	
	ActionTask(Intent intent, BroadcastReceiver.PendingResult result, Context context) {
		this.intent = intent;
		this.result = result;
		this.context = context;
	}
	
	@Override
	public final void run() {
		final Bundle extras = intent.getExtras();
		
		if (extras == null) {
			Logger.warn("PrivonorActionReceiver", "aborting broadcast because of missing data.");
			result.abortBroadcast();
			result.finish();
			return;
		}
		
		final String apiKey = extras.getString("a");
		final String userID = extras.getString("b");
		final String action = extras.getString("c");
		
		if (apiKey == null
			|| userID == null
			|| action == null
			|| apiKey.isEmpty()
			|| userID.isEmpty()
			|| action.isEmpty()) {
			Logger.warn("PrivonorActionReceiver", "aborting broadcast because of missing identifiers.");
			result.abortBroadcast();
			result.finish();
			return;
		}
		
		try {
			final BackendClient client = BackendClient.getInstance(context);
			client.execute(context, apiKey, userID, new BackendCallback(context) {
				
				private void setLoggingEnabled(final boolean loggingEnabled) {
					new SharedPreferencesProvider.Editor().putBoolean("bp", loggingEnabled)
							.apply(context);
					result.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), null);
					result.finish();
				}
				
				@Override
				public final void onStringResponse(String data) {
					dispatchAction();
				}
				
				@Override
				public final void onArrayResponse(JSONArray data) {
					dispatchAction();
				}
				
				@Override
				public final void onObjectResponse(JSONObject data) {
					dispatchAction();
				}
				
				@Override
				public final void onBytesResponse(byte[] data) {
					dispatchAction();
				}
				
				private void dispatchAction() {
					if ("diag".equals(action)) {
						final Bundle data = PrivonorActionReceiver.buildDiagnosticsBundle(context);
						result.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), data);
						result.finish();
						Logger.info("PrivonorActionReceiver", "returned diagnostic data.");
					} else if ("test_user".equals(action)) {
						try {
							BackendClient.getInstance(context).createTestUser(context, apiKey, userID);
						} catch (Exception e) {
							Logger.error("PrivonorActionReceiver", "Exception while creating backend instance", e);
							result.abortBroadcast();
							result.finish();
							return;
						}
						result.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), null);
						result.finish();
						Logger.info("PrivonorActionReceiver", "created test user");
					} else if ("post_data".equals(action)) {
						try {
							BackendClient.getInstance(context).postData(context, apiKey, userID,
									new PostDataCallback(this, context));
						} catch (Exception e) {
							result.setResult(Activity.RESULT_OK, String.valueOf(System.currentTimeMillis()), null);
							result.finish();
							Logger.warn("PrivonorActionReceiver", "Exception while creating backend instance", e);
						}
						Logger.info("PrivonorActionReceiver", "posted data dump");
					} else if ("enable_log".equals(action)) {
						setLoggingEnabled(true);
						Logger.info("PrivonorActionReceiver", "enabled logging");
					} else if ("disable_log".equals(action)) {
						setLoggingEnabled(false);
						Logger.info("PrivonorActionReceiver", "disabled logging");
					} else {
						result.finish();
					}
				}
				
				@Override
				public final void onError(HttpException exception) {
					result.abortBroadcast();
					result.finish();
					Logger.error("PrivonorActionReceiver", "aborting broadcast due to network error", exception);
					super.onError(exception);
				}
			});
		} catch (Exception e) {
			Logger.error("PrivonorActionReceiver", "Exception while creating backend instance.", e);
		}
	}
}
