/*
 * Stand-in for the Play Store's billing service: an in-process IInAppBillingService that answers
 * unpaid. Its catalogue is empty and nothing is owned until a test's own call adds a product or
 * completes a payment.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Purchase data of the owned products, by product id. */
    private final Map<String, String> owned = new LinkedHashMap<>();
    /** Product ids of the owned products, by purchase token. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private boolean available = true;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String productId, String price, String title) throws JSONException {
        catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price).put("title", title));
    }

    public synchronized void setBillingAvailable(boolean available) {
        this.available = available;
    }

    /** Completes the payment for a product in the catalogue: it is owned, and this is the purchase flow's result. */
    public synchronized Intent completePurchase(String productId) throws JSONException {
        if (!catalogue.containsKey(productId)) {
            throw new IllegalArgumentException("not in the catalogue: " + productId);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA.0000-" + (++orders)).put("productId", productId)
                .put("purchaseToken", token).toString();
        owned.put(productId, data);
        tokens.put(token, productId);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    /**
     * Unlike the Play Store's RSA signature made with the app's key, this is a Base64 SHA-256
     * digest of the data, so a check against the app's public key fails.
     */
    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only API version 3 with the type "inapp" answers 0 here; the Play Store's service also
        // supports subscriptions ("subs").
        return available && apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(productId)) {
                details.add(catalogue.get(productId).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalogue.containsKey(sku)) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the Play Store, no INAPP_PURCHASE_ITEM_LIST and no continuation token are
        // returned, and type and continuationToken are ignored.
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String purchase : data) {
            signatures.add(sign(purchase));
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String productId = tokens.remove(purchaseToken);
        if (productId == null) {
            return 8;
        }
        owned.remove(productId);
        return 0;
    }
}
