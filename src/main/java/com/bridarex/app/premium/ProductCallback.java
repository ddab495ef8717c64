package com.bridarex.app.premium;

import com.getcapacitor.PluginCall;

import p3.n_2;

// Receives the Play product details response for a plugin call.
public final class ProductCallback {
    public final FamilyPremiumPlugin plugin;
    public final PluginCall call;
    public final FamilyPremiumPlugin.ProductAction action;

    public ProductCallback(FamilyPremiumPlugin plugin, PluginCall call, FamilyPremiumPlugin.ProductAction action) {
        this.plugin = plugin;
        this.call = call;
        this.action = action;
    }

    /**
     * Passes the Play reply on together with the call and action captured at query time, so each
     * reply answers the call that made it.
     */
    public final void handleResult(p3.g_2 result, n_2 products) {
        FamilyPremiumPlugin.handleProduct(plugin, call, action, result, products);
    }
}
