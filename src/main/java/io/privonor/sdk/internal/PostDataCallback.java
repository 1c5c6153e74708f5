/*
 * Wraps the action's callback for the post_data upload. The success hooks are the inherited ones,
 * so actionCallback hears nothing when the upload succeeds.
 */
package io.privonor.sdk.internal;

import android.content.Context;

import app.telemetry.HttpException;

/**
 * The answer to a post_data upload: a failure goes on to the action's callback, which aborts the
 * broadcast; a success is only logged and counted.
 */
final class PostDataCallback extends BackendCallback {
    private final BackendCallback actionCallback;

    PostDataCallback(BackendCallback actionCallback, Context context) {
        super(context);
        this.actionCallback = actionCallback;
    }

    @Override
    public void onError(HttpException exception) {
        // Replaces the counting onError. The failure counter is incremented only if
        // actionCallback's own onError does so.
        actionCallback.onError(exception);
    }
}
