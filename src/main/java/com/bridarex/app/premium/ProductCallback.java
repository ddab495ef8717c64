/*
 * Bridges Play's product-details listener to the plugin: each instance carries the plugin, the
 * waiting call and the action for one query, and passes the response to
 * FamilyPremiumPlugin.handleProduct, which either rejects the call or runs the action.
 */
package com.bridarex.app.premium;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.getcapacitor.PluginCall;

// Receives the Play product details response for a plugin call.
public final class ProductCallback implements ProductDetailsResponseListener {
    public final FamilyPremiumPlugin plugin;
    public final PluginCall call;
    public final FamilyPremiumPlugin.ProductAction action;

    public ProductCallback(FamilyPremiumPlugin plugin, PluginCall call, FamilyPremiumPlugin.ProductAction action) {
        this.plugin = plugin;
        this.call = call;
        this.action = action;
    }

    public final void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult products) {
        FamilyPremiumPlugin.handleProduct(plugin, call, action, result, products);
    }
}
