/* Stand-in for the Facebook SDK's ShareDialog (not served here): show() posts nothing anywhere
 * and reports success with a fresh made-up post id on the main looper. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.UUID;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /**
     * The CallbackManager is ignored here; in the SDK the result reaches the callback through it,
     * by way of onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", "share " + (content == null ? null : content.getContentUrl()));
        final FacebookCallback<Sharer.Result> target = callback;
        final Sharer.Result result = new Sharer.Result(UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onSuccess(result);
                }
            }
        });
    }
}
