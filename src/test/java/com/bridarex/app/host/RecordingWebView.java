/*
 * A Robolectric shadow for WebView that records, in call order, every script passed to
 * evaluateJavascript in one static list, and gives the view the size and frame its parent lays out
 * instead of 0 x 0. The list is shared by every WebView, and whoever reads it must lock on it too.
 */
package com.bridarex.app.host;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The page's side of the WebView: keeps every script the app evaluates, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * Static and never cleared here: it holds every script of the run, so readers take a mark of
     * its size and look only past it.
     */
    static final List<String> SCRIPTS = new ArrayList<>();
    @RealObject private WebView webView;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        // The shadowed behaviour still runs, so the callback is handled as Robolectric would.
        super.evaluateJavascript(script, callback);
    }

    /** Takes the size and frame its parent gives, as the device's WebView does (Robolectric's stays 0 x 0). */
    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, an EXACTLY or AT_MOST spec of 1080 gives 1080, and an UNSPECIFIED
        // spec gives 0.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "setMeasuredDimension",
            ClassParameter.from(int.class, View.getDefaultSize(0, widthMeasureSpec)),
            ClassParameter.from(int.class, View.getDefaultSize(0, heightMeasureSpec)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Calls View's own setFrame, skipping the shadow, so the frame is stored and getWidth and
        // getHeight report it.
        return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
            ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }
}
