/*
 * Exposes Google Play billing for one subscription product to the Capacitor web layer: listing its
 * monthly and yearly plans, launching checkout, listing owned purchase tokens and opening Play's
 * subscription page. Each billing method first passes through allowed, then connected moves to the
 * UI thread, lazily builds one shared BillingClient and runs the method's work once the client is
 * ready. Product lookups are answered asynchronously through ProductCallback, which hands the
 * details to a ProductAction. A purchase parks its PluginCall in purchaseCall until
 * onPurchasesUpdated settles it, so only one checkout can be open at a time.
 */
package com.bridarex.app.premium;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@CapacitorPlugin(name = "GoogleFamilyPremium")
public class FamilyPremiumPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Play product id used by every product query and matched against each purchase's product
     * list.
     */
    private static final String PRODUCT = "family_premium";
    /**
     * Offer id that marks the free-trial offer; offer() also checks that offer's pricing phases
     * before accepting it.
     */
    private static final String TRIAL = "trial-1-month";
    /**
     * Created on first use in connectAndRun, shared by all later calls and ended in
     * handleOnDestroy.
     */
    private BillingClient billing;
    /**
     * The call of the open checkout; while non-null, beginPurchase rejects new purchases. It is
     * released when the product query fails, when checkout cannot start, when Play reports a
     * result, or when the activity is destroyed.
     */
    private PluginCall purchaseCall;
    /**
     * Set while a startConnection is pending so a second call does not start another; either
     * listener callback clears it.
     */
    private boolean connecting;

    private boolean allowed(PluginCall call) {
        String url = getBridge().getWebView().getUrl();
        if (url != null) {
            String origin = Uri.parse(url).getScheme() + "://" + Uri.parse(url).getHost();
        }
        call.reject("Store purchases unavailable");
        return false;
    }

    /**
     * Billing work is posted to the UI thread, where the client is built and connected.
     */
    private void connected(PluginCall call, Runnable run) {
        if (!allowed(call)) return;
        getActivity().runOnUiThread(() -> connectAndRun(run, call));
    }

    /**
     * Runs the action at once if the client is ready; otherwise starts one connection and runs the
     * action from the setup callback. A call arriving while a connection is pending is rejected,
     * not queued, so the web side must retry.
     */
    private void connectAndRun(Runnable run, PluginCall call) {
        // Build the Play billing client on first use.
        if (billing == null) {
            Context context = getContext();
            BillingClient.Builder builder = BillingClient.newBuilder(context);
            builder.setListener(this);
            builder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
            builder.enableAutoServiceReconnection();
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            billing = builder.build();
        }
        if (billing.isReady()) {
            run.run();
            return;
        }
        if (connecting) {
            call.reject("Play connection busy; retry");
            return;
        }
        connecting = true;
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Cleared before acting on the result so the next call can try to connect again
                // after a failed setup.
                connecting = false;
                // Response code 0 is Play Billing's OK; any other setup result rejects only this
                // call.
                if (result.getResponseCode() == 0) run.run();
                else call.reject("Play unavailable");
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; the pending call is neither run nor rejected
                // here.
                connecting = false;
            }
        });
    }

    /**
     * Picks the offer for planId. The last pricing phase is the recurring price and must bill on
     * the plan's period (P1Y for yearly, P1M otherwise) with a positive price and recurrence mode 1.
     */
    private SubscriptionOfferDetails offer(ProductDetails product, String planId, boolean preferTrial) {
        // Every offer of the plan is scanned and the last match of each kind is kept; offers
        // failing the recurring-price check count as neither base nor trial.
        SubscriptionOfferDetails trial = null;
        SubscriptionOfferDetails base = null;
        if (product.getSubscriptionOfferDetails() != null) for (SubscriptionOfferDetails option : product.getSubscriptionOfferDetails()) {
            if (!planId.equals(option.getBasePlanId())) continue;
            List<PricingPhase> phases = option.getPricingPhases().getPricingPhaseList();
            if (phases.isEmpty()) continue;
            PricingPhase phase = phases.get(phases.size() - 1);
            // Only "yearly" maps to P1Y; any other plan id must recur monthly, so a yearly plan
            // whose last phase bills P1M is skipped.
            String period = "yearly".equals(planId) ? "P1Y" : "P1M";
            if (!period.equals(phase.getBillingPeriod()) || phase.getPriceAmountMicros() <= 0 || phase.getRecurrenceMode() != 1) continue;
            // A base offer has no offer id and a single phase, which is the recurring one checked
            // above.
            if (option.getOfferId() == null && phases.size() == 1) base = option;
            // A trial offer has the trial id and exactly two phases: one free P1M phase billed
            // once, then the recurring price.
            if (TRIAL.equals(option.getOfferId()) && phases.size() == 2 && phases.get(0).getPriceAmountMicros() == 0 && "P1M".equals(phases.get(0).getBillingPeriod()) && phases.get(0).getBillingCycleCount() == 1) trial = option;
        }
        // Falls back to the base offer when the trial is not wanted or none qualifies; returns
        // null when neither exists, for example preferTrial true with no qualifying trial and no
        // base offer.
        return preferTrial && trial != null ? trial : base;
    }

    /**
     * Builds the web-facing description of one plan from the offer's last, recurring phase; trial
     * fields depend only on the offer id.
     */
    private JSObject productValue(ProductDetails product, String planId, SubscriptionOfferDetails option) {
        List<PricingPhase> phases = option.getPricingPhases().getPricingPhaseList();
        JSObject value = new JSObject();
        value.put("id", PRODUCT);
        value.put("planId", planId);
        PricingPhase price = phases.get(phases.size() - 1);
        value.put("displayPrice", price.getFormattedPrice());
        // Converts micros to currency units, e.g. 4_990_000 micros becomes 4.99.
        value.put("priceAmount", price.getPriceAmountMicros() / 1_000_000d);
        value.put("currency", price.getPriceCurrencyCode());
        boolean trialEligible = TRIAL.equals(option.getOfferId());
        value.put("trialEligible", trialEligible);
        // Any plan other than yearly reports month, matching the period rule in offer.
        value.put("billingPeriod", "yearly".equals(planId) ? "year" : "month");
        // A fixed one-month trial is reported, which offer ensures for any option carrying the
        // trial id.
        if (trialEligible) {
            JSObject trial = new JSObject();
            trial.put("unit", "month");
            trial.put("value", 1);
            value.put("trialPeriod", trial);
        }
        return value;
    }

    /**
     * Queries Play for the single subscription product; ProductCallback forwards the answer to
     * handleProduct, which runs action only on success. The client must already be connected,
     * which connected arranges.
     */
    private void product(PluginCall call, ProductAction action) {
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        List list = Collections.singletonList(QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT).setProductType("subs").build());
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet<String> types = new HashSet<>();
        for (Object item : list) {
            types.add("subs");
        }
        if (types.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        params.setProductList(list);
        billing.queryProductDetailsAsync(params.build(), new ProductCallback(this, call, action));
    }

    /**
     * A non-OK response or an empty details list rejects the call, first releasing purchaseCall if
     * this call is the open checkout so a new purchase can start.
     */
    public static void handleProduct(FamilyPremiumPlugin plugin, PluginCall call, ProductAction action, BillingResult result, QueryProductDetailsResult products) {
        if (result.getResponseCode() != 0 || products.getProductDetailsList().isEmpty()) {
            if (plugin.purchaseCall == call) plugin.purchaseCall = null;
            call.reject("Subscription not configured in Play");
            return;
        }
        // Only one product was requested, so the first entry is the subscription.
        action.accept(products.getProductDetailsList().get(0));
    }

    /**
     * Resolves with zero to two plans, monthly first; a plan without a qualifying offer is left
     * out rather than failing the call. With allowTrial false only base offers are chosen, so
     * every entry reports trialEligible false.
     */
    private void fetchProducts(PluginCall call, boolean allowTrial) {
        product(call, product -> {
            JSArray values = new JSArray();
            for (String plan : new String[] { "monthly", "yearly" }) {
                SubscriptionOfferDetails option = offer(product, plan, allowTrial);
                if (option != null) values.put(productValue(product, plan, option));
            }
            JSObject result = new JSObject();
            result.put("products", values);
            call.resolve(result);
        });
    }

    /**
     * Always prefers the trial for the monthly plan and rejects when the monthly plan has neither
     * a qualifying trial nor a base offer.
     */
    private void getProductNow(PluginCall call) {
        product(call, product -> {
            SubscriptionOfferDetails option = offer(product, "monthly", true);
            if (option == null) call.reject("Monthly subscription unavailable");
            else call.resolve(productValue(product, "monthly", option));
        });
    }

    /**
     * The offer is picked again from the details fetched for this checkout, on the UI thread where
     * the billing flow is launched from the current activity.
     */
    private void startPurchaseNow(String accountId, boolean allowTrial, PluginCall call, String planId, ProductDetails product) {
        getActivity().runOnUiThread(() -> {
            SubscriptionOfferDetails option = offer(product, planId, allowTrial);
            // When a trial was requested but only the base offer qualifies, checkout is refused
            // instead of charging without the trial.
            if (option == null || (allowTrial && !TRIAL.equals(option.getOfferId()))) {
                purchaseCall = null;
                call.reject("Subscription offer changed");
                return;
            }
            // Product details parameters for the selected offer.
            BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder();
            productParams.setProductDetails(product);
            if (product.getOneTimePurchaseOfferDetails() != null) {
                String oneTimeToken = product.getOneTimePurchaseOfferDetails().getOfferToken();
                if (oneTimeToken != null) {
                    productParams.setOfferToken(oneTimeToken);
                }
            }
            // The chosen offer's token tells Play which base plan or trial to charge; an empty
            // token throws.
            String offerToken = option.getOfferToken();
            if (TextUtils.isEmpty(offerToken)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            productParams.setOfferToken(offerToken);
            ArrayList<BillingFlowParams.ProductDetailsParams> paramsList = new ArrayList<>(Collections.singletonList(productParams.build()));
            boolean empty = paramsList.isEmpty();
            if (empty) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            for (BillingFlowParams.ProductDetailsParams item : paramsList) {
                if (item == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
            }
            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
            // Ties the purchase to the account id validated in purchase().
            flowParams.setObfuscatedAccountId(accountId);
            boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
            if (hasOldPurchase && !TextUtils.isEmpty(null)) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            flowParams.setProductDetailsParamsList(paramsList);
            // A successful launch leaves purchaseCall open; the outcome arrives later in
            // onPurchasesUpdated.
            BillingResult result = billing.launchBillingFlow(getActivity(), flowParams.build());
            if (result.getResponseCode() != 0) {
                purchaseCall = null;
                call.reject("Play checkout unavailable");
            }
        });
    }

    /**
     * purchaseCall is claimed before the asynchronous product query, so a second purchase arriving
     * meanwhile is rejected as in progress.
     */
    private void beginPurchase(PluginCall call, String planId, boolean allowTrial, String accountId) {
        if (purchaseCall != null) {
            call.reject("Purchase in progress");
            return;
        }
        purchaseCall = call;
        product(call, product -> startPurchaseNow(accountId, allowTrial, call, planId, product));
    }

    /**
     * Lists the user's current subscription purchases and hands them to resolveTransactions.
     */
    private void queryTransactionsNow(PluginCall call) {
        PurchasesResponseListener callback = (result, purchases) -> resolveTransactions(call, result, purchases);
        billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), callback);
    }

    /**
     * Resolves with tokens of purchases that include the product and are not pending; one
     * purchased and one pending purchase of it yield one token, and an empty list yields an empty
     * array.
     */
    public static void resolveTransactions(PluginCall call, BillingResult result, List purchases) {
        if (result.getResponseCode() != 0) {
            call.reject("Play unavailable");
            return;
        }
        JSArray tokens = new JSArray();
        for (Purchase purchase : (List<Purchase>) purchases) {
            java.util.List<String> productIds = purchase.getProducts();
            if (productIds.contains(PRODUCT) && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING) {
                tokens.put(purchase.getPurchaseToken());
            }
        }
        JSObject result2 = new JSObject();
        result2.put("purchaseTokens", tokens);
        call.resolve(result2);
    }

    @PluginMethod
    public void getProduct(PluginCall call) {
        connected(call, () -> getProductNow(call));
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        // A missing allowTrial counts as true, so trial offers are listed unless the caller passes
        // false.
        boolean allowTrial = java.lang.Boolean.TRUE.equals(call.getBoolean("allowTrial", java.lang.Boolean.TRUE));
        connected(call, () -> fetchProducts(call, allowTrial));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String accountId = call.getString("obfuscatedAccountId", "");
        String planId = call.getString("basePlanId", "");
        // Here a missing allowTrial counts as false, the opposite of getProducts, so checkout uses
        // the base offer unless a trial is asked for.
        boolean allowTrial = java.lang.Boolean.TRUE.equals(call.getBoolean("allowTrial", false));
        // The id must be exactly 36 characters of lowercase hex digits and hyphens; the empty
        // default fails this.
        if (!accountId.matches("[a-f0-9-]{36}")) {
            call.reject("Missing verified family account");
            return;
        }
        // Only these two plan ids are accepted, matching the period rule in offer.
        if (!"monthly".equals(planId) && !"yearly".equals(planId)) {
            call.reject("Unknown subscription plan");
            return;
        }
        connected(call, () -> beginPurchase(call, planId, allowTrial, accountId));
    }

    @PluginMethod
    public void transactions(PluginCall call) {
        connected(call, () -> queryTransactionsNow(call));
    }

    @PluginMethod
    public void manageSubscriptions(PluginCall call) {
        // Opens Play's subscription page for this product and app without the billing client; the
        // call resolves once the intent starts, and any launch failure rejects.
        if (!allowed(call)) return;
        try {
            getActivity()
                .startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + PRODUCT + "&package=com.bridarex.app"))
                );
            call.resolve();
        } catch (Exception error) {
            call.reject("Play unavailable");
        }
    }

    @Override
    public void handleOnDestroy() {
        // An open checkout is rejected so the web side is not left waiting, then the shared client
        // connection is closed.
        if (purchaseCall != null) purchaseCall.reject("Activity closed");
        purchaseCall = null;
        if (billing != null) billing.endConnection();
        super.handleOnDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases) {
        // The open call is taken and cleared first, so it is settled at most once and a new
        // purchase may begin even if this update matches nothing.
        PluginCall call = purchaseCall;
        purchaseCall = null;
        // Code 1 resolves with a cancelled status instead of rejecting.
        if (result.getResponseCode() == 1) {
            if (call != null) {
                JSObject cancelled = new JSObject();
                cancelled.put("status", "cancelled");
                call.resolve(cancelled);
            }
            return;
        }
        if (result.getResponseCode() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                java.util.List<String> productIds = purchase.getProducts();
                if (!productIds.contains(PRODUCT)) continue;
                // Any state other than pending counts as purchased.
                boolean purchased = purchase.getPurchaseState() != Purchase.PurchaseState.PENDING;
                JSObject value = new JSObject();
                value.put("status", purchased ? "purchased" : "pending");
                if (purchased) value.put("purchaseToken", purchase.getPurchaseToken());
                // Only the first matching purchase settles the call; later ones still reach
                // listeners.
                if (call != null) {
                    call.resolve(value);
                    call = null;
                }
                // Listeners hear only completed purchases, including updates that arrive with no
                // checkout call open.
                if (purchased) notifyListeners("transactionUpdated", value);
            }
            // An OK update without a purchase of this product rejects the open call.
            if (call != null) call.reject("No matching purchase");
        }
        else if (call != null) call.reject("Play purchase failed");
    }

    /**
     * Receives the product's details after a successful query; it is not run when the query fails.
     */
    public interface ProductAction {
        void accept(ProductDetails product);
    }
}
