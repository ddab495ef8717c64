/*
 * Receives the completion callback of an Android PixelCopy request. It passes the result, along
 * with the state captured when the copy began, to FeedbackScreenshotPlugin.finishCapture. All
 * fields are set once in the constructor and forwarded unchanged.
 */
package com.bridarex.app;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.webkit.WebView;

import com.getcapacitor.PluginCall;

public final class ScreenshotPixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final MainActivity.FeedbackScreenshotPlugin plugin;
    public final long snapshotTime;
    /**
     * The destination that PixelCopy writes into; its pixels are complete only once the callback
     * fires.
     */
    public final Bitmap bitmap;
    public final PluginCall call;
    public final int requestCode;
    public final WebView webView;

    public ScreenshotPixelCopyListener(
        MainActivity.FeedbackScreenshotPlugin plugin,
        long snapshotTime,
        Bitmap bitmap,
        PluginCall call,
        int requestCode,
        WebView webView
    ) {
        this.plugin = plugin;
        this.snapshotTime = snapshotTime;
        this.bitmap = bitmap;
        this.call = call;
        this.requestCode = requestCode;
        this.webView = webView;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        // copyResult is the PixelCopy status code. It is forwarded without any check here, so a
        // failed copy also reaches finishCapture.
        MainActivity.FeedbackScreenshotPlugin.finishCapture(
            plugin,
            snapshotTime,
            bitmap,
            call,
            requestCode,
            webView,
            copyResult
        );
    }
}
