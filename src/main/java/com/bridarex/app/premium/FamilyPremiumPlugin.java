package com.bridarex.app.premium;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.internal.play_billing.p_2;
import com.google.android.gms.internal.play_billing.r_2;
import com.google.android.gms.internal.play_billing.v_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import k3.t_2;

import org.json.JSONObject;

import p3.a_2;
import p3.b_2;
import p3.c_2;
import p3.f_2;
import p3.i;
import p3.j_2;
import p3.k_2;
import p3.l_2;
import p3.m_2;
import p3.n_2;
import p3.s_2;
import p3.w_2;

import purchases.TransactionsCallback;

@CapacitorPlugin(name = "GoogleFamilyPremium")
public class FamilyPremiumPlugin extends Plugin implements l_2 {
    private static final String PRODUCT = "family_premium";
    private static final String TRIAL = "trial-1-month";
    private b_2 billing;
    private PluginCall purchaseCall;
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
     * Building the client and connecting are posted to the UI thread, so the connecting flag and
     * client creation are only ever touched from that thread.
     */
    private void connected(PluginCall call, Runnable run) {
        if (!allowed(call)) return;
        getActivity().runOnUiThread(() -> connectAndRun(run, call));
    }

    private void connectAndRun(Runnable run, PluginCall call) {
        // Build the Play billing client on first use.
        if (billing == null) {
            Context context = getContext();
            a_2 builder = new a_2(context);
            builder.c = this;
            builder.a = new q7.a_2(11);
            builder.d = true;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (builder.c == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (builder.a == null) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            if (builder.c != null) {
                billing = builder.a() ? new w_2(builder.a, context, builder.c, builder) : new c_2(builder.a, context, builder.c, builder);
            } else {
                billing = builder.a() ? new w_2(builder.a, context, builder) : new c_2(builder.a, context, builder);
            }
        }
        c_2 client = (c_2) billing;
        // A client that is already ready runs the action at once without starting another
        // connection.
        if (client.y || client.u()) {
            run.run();
            return;
        }
        // Only one connection attempt runs at a time; a second caller is rejected rather than
        // queued, so it has to retry.
        if (connecting) {
            call.reject("Play connection busy; retry");
            return;
        }
        connecting = true;
        billing.d(new p3.d_2() {
            @Override
            public void onBillingSetupFinished(p3.g_2 result) {
                // The flag is cleared on both completion and disconnect, so a later call can start
                // a fresh connection.
                connecting = false;
                // Only response code 0 runs the action; any other code rejects the call.
                if (result.a == 0) run.run();
                else call.reject("Play unavailable");
            }

            @Override
            public void onBillingServiceDisconnected() {
                connecting = false;
            }
        });
    }

    /**
     * Picks the offer for planId. The last pricing phase is the recurring price and must bill on
     * the plan's period (P1Y for yearly, P1M otherwise) with a positive price and f equal to 1.
     */
    private j_2 offer(k_2 product, String planId, boolean preferTrial) {
        j_2 trial = null;
        j_2 base = null;
        if (product.h != null) for (j_2 option : (List<j_2>) product.h) {
            if (!planId.equals(option.a)) continue;
            List<i> phases = (List<i>) option.d.l;
            if (phases.isEmpty()) continue;
            i phase = phases.get(phases.size() - 1);
            String period = "yearly".equals(planId) ? "P1Y" : "P1M";
            if (!period.equals(phase.d) || phase.b <= 0 || phase.f != 1) continue;
            // The base plan has no offer id and exactly one phase. If several options qualify, the
            // later one wins.
            if (option.b == null && phases.size() == 1) base = option;
            // The trial offer has two phases: a free first phase of one P1M cycle, then the
            // recurring price.
            if (TRIAL.equals(option.b) && phases.size() == 2 && phases.get(0).b == 0 && "P1M".equals(phases.get(0).d) && phases.get(0).e == 1) trial = option;
        }
        // Returns the trial only when it is preferred and found; otherwise returns the base, which
        // may be null.
        return preferTrial && trial != null ? trial : base;
    }

    private JSObject productValue(k_2 product, String planId, j_2 option) {
        List<i> phases = (List<i>) option.d.l;
        JSObject value = new JSObject();
        value.put("id", PRODUCT);
        value.put("planId", planId);
        i price = phases.get(phases.size() - 1);
        value.put("displayPrice", price.a);
        // Amounts are in millionths of the currency unit, so 4990000 becomes 4.99.
        value.put("priceAmount", price.b / 1_000_000d);
        value.put("currency", price.c);
        boolean trialEligible = TRIAL.equals(option.b);
        value.put("trialEligible", trialEligible);
        value.put("billingPeriod", "yearly".equals(planId) ? "year" : "month");
        // The one-month trial matches the only trial shape that offer() accepts.
        if (trialEligible) {
            JSObject trial = new JSObject();
            trial.put("unit", "month");
            trial.put("value", 1);
            value.put("trialPeriod", trial);
        }
        return value;
    }

    private void product(PluginCall call, ProductAction action) {
        a8.k_2 params = new a8.k_2(19, false);
        // The query always holds a single subs entry, so the type and emptiness checks below only
        // guard the builder's contract.
        List list = Collections.singletonList(new m_2());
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
        if ((params.l_3 = r_2.l(list)) == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        billing.c(new b3.i(params), new ProductCallback(this, call, action));
    }

    public static void handleProduct(FamilyPremiumPlugin plugin, PluginCall call, ProductAction action, p3.g_2 result, n_2 products) {
        if (result.a != 0 || products.a.isEmpty()) {
            // Releases the purchase slot when this call owns it, so a failed lookup does not block
            // later purchases.
            if (plugin.purchaseCall == call) plugin.purchaseCall = null;
            call.reject("Subscription not configured in Play");
            return;
        }
        // Only the first returned product is used.
        action.accept((k_2) products.a.get(0));
    }

    private void fetchProducts(PluginCall call, boolean allowTrial) {
        product(call, product -> {
            JSArray values = new JSArray();
            for (String plan : new String[] { "monthly", "yearly" }) {
                j_2 option = offer(product, plan, allowTrial);
                // Plans without a qualifying offer are left out, so the array may be empty.
                if (option != null) values.put(productValue(product, plan, option));
            }
            JSObject result = new JSObject();
            result.put("products", values);
            call.resolve(result);
        });
    }

    private void getProductNow(PluginCall call) {
        product(call, product -> {
            j_2 option = offer(product, "monthly", true);
            if (option == null) call.reject("Monthly subscription unavailable");
            else call.resolve(productValue(product, "monthly", option));
        });
    }

    private void startPurchaseNow(String accountId, boolean allowTrial, PluginCall call, String planId, k_2 product) {
        getActivity().runOnUiThread(() -> {
            j_2 option = offer(product, planId, allowTrial);
            // When a trial was requested, falling back to the base plan counts as a changed offer.
            // The call is rejected rather than checking out without the trial.
            if (option == null || (allowTrial && !TRIAL.equals(option.b))) {
                purchaseCall = null;
                call.reject("Subscription offer changed");
                return;
            }
            // Product details parameters for the selected offer.
            t_2 productParams = new t_2(9);
            productParams.l = product;
            if (product.a() != null) {
                String oneTimeToken = product.a().a;
                if (oneTimeToken != null) {
                    productParams.m = oneTimeToken;
                }
            }
            String offerToken = option.c;
            if (TextUtils.isEmpty(offerToken)) {
                throw new IllegalArgumentException("offerToken can not be empty");
            }
            // The offer token overwrites any token set above, so the chosen offer is the one that
            // is bought.
            productParams.m = offerToken;
            if (productParams.l == null) {
                throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
            }
            ArrayList<p3.e_2> paramsList = new ArrayList<>(Collections.singletonList(new p3.e_2(productParams)));
            boolean empty = paramsList.isEmpty();
            if (empty) {
                throw new IllegalArgumentException("Details of the products must be provided.");
            }
            for (p3.e_2 item : paramsList) {
                if (item == null) {
                    throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                }
            }
            f_2 flowParams = new f_2();
            flowParams.a = !empty && !paramsList.get(0).a.b.optString("packageName").isEmpty();
            flowParams.b = accountId;
            boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
            if (hasOldPurchase && !TextUtils.isEmpty(null)) {
                throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            }
            flowParams.c = new f7.f_2(11);
            flowParams.e = new ArrayList<>();
            flowParams.d = r_2.l(paramsList);
            p3.g_2 result = billing.b(getActivity(), flowParams);
            // On a successful launch the call stays pending until onPurchasesUpdated settles it.
            if (result.a != 0) {
                purchaseCall = null;
                call.reject("Play checkout unavailable");
            }
        });
    }

    private void beginPurchase(PluginCall call, String planId, boolean allowTrial, String accountId) {
        // Only one purchase may be in flight. The slot is claimed before the product query, so a
        // second purchase is rejected even while the query runs.
        if (purchaseCall != null) {
            call.reject("Purchase in progress");
            return;
        }
        purchaseCall = call;
        product(call, product -> startPurchaseNow(accountId, allowTrial, call, planId, product));
    }

    private void queryTransactionsNow(PluginCall call) {
        TransactionsCallback callback = new TransactionsCallback(call);
        c_2 client = (c_2) billing;
        // The query times out after 30000 ms. Results are posted to the current thread's looper
        // when it has one, otherwise to client.e.
        if (c_2.f(new s_2(client, callback), 30000L, new androidx.biometric.k_2(28, client, callback, false),
                Looper.myLooper() == null ? client.e : new Handler(Looper.myLooper()), client.e()) == null) {
            // If the query cannot be scheduled, the callback is answered at once with client.l()'s
            // result, so the call is not left waiting.
            p3.g_2 result = client.l();
            client.x(25, 9, result);
            p_2 emptyList = r_2.l;
            callback.onResult(result, v_2.o);
        }
    }

    public static void resolveTransactions(PluginCall call, p3.g_2 result, List purchases) {
        if (result.a != 0) {
            call.reject("Play unavailable");
            return;
        }
        JSArray tokens = new JSArray();
        for (Purchase purchase : (List<Purchase>) purchases) {
            java.util.ArrayList<String> productIds = purchase.a();
            JSONObject raw = purchase.c;
            // Pending purchases (state 4) are skipped; a missing state reads as 1 and is kept. The
            // token is read from "token", falling back to "purchaseToken".
            if (productIds.contains(PRODUCT) && raw.optInt("purchaseState", 1) != 4) {
                tokens.put(raw.optString("token", raw.optString("purchaseToken")));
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
        // allowTrial defaults to true here; an explicit null counts as false.
        boolean allowTrial = java.lang.Boolean.TRUE.equals(call.getBoolean("allowTrial", java.lang.Boolean.TRUE));
        connected(call, () -> fetchProducts(call, allowTrial));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String accountId = call.getString("obfuscatedAccountId", "");
        String planId = call.getString("basePlanId", "");
        boolean allowTrial = java.lang.Boolean.TRUE.equals(call.getBoolean("allowTrial", false));
        // The account id must be exactly 36 characters of lowercase hex and hyphens; uppercase is
        // rejected.
        if (!accountId.matches("[a-f0-9-]{36}")) {
            call.reject("Missing verified family account");
            return;
        }
        // The plan is checked before connecting, so a bad plan never claims the purchase slot.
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
        // Rejects the in-flight purchase so the web side is not left waiting after the activity
        // goes away.
        if (purchaseCall != null) purchaseCall.reject("Activity closed");
        purchaseCall = null;
        if (billing != null) billing.a();
        super.handleOnDestroy();
    }

    @Override
    public void onPurchasesUpdated(p3.g_2 result, java.util.List<Purchase> purchases) {
        // Takes and clears the pending call first, so no later update can settle the same call
        // twice.
        PluginCall call = purchaseCall;
        purchaseCall = null;
        // Code 1 resolves with status cancelled instead of rejecting.
        if (result.a == 1) {
            if (call != null) {
                JSObject cancelled = new JSObject();
                cancelled.put("status", "cancelled");
                call.resolve(cancelled);
            }
            return;
        }
        // A code 0 reply with a null list falls through to the failure rejection.
        if (result.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                java.util.ArrayList<String> productIds = purchase.a();
                JSONObject raw = purchase.c;
                if (!productIds.contains(PRODUCT)) continue;
                boolean purchased = raw.optInt("purchaseState", 1) != 4;
                JSObject value = new JSObject();
                value.put("status", purchased ? "purchased" : "pending");
                if (purchased) value.put("purchaseToken", raw.optString("token", raw.optString("purchaseToken")));
                if (call != null) {
                    // Only the first matching purchase settles the call. Later ones, and updates
                    // that arrive with no call pending, reach the web side only through the
                    // listener.
                    call.resolve(value);
                    call = null;
                }
                // Pending purchases do not notify listeners.
                if (purchased) notifyListeners("transactionUpdated", value);
            }
            if (call != null) call.reject("No matching purchase");
        }
        else if (call != null) call.reject("Play purchase failed");
    }

    public interface ProductAction {
        void accept(k_2 product);
    }
}
