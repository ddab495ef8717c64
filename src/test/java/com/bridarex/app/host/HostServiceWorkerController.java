/*
 * Replaces ServiceWorkerController.getInstance, so each call returns a new controller whose
 * settings getter throws and whose client setter keeps nothing.
 */
package com.bridarex.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView's service-worker controller, which Robolectric lacks. */
@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A fresh anonymous instance per call, with no state shared between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                throw new UnsupportedOperationException();
            }

            // The client passed in is dropped.
            @Override
            public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
            }
        };
    }
}
