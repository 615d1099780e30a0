/*
 * Tests PurchaseManager against a bound billing service through the game calls it makes.
 * startWithCatalogue starts the app and registers two products. Each test then triggers a fetch, a
 * purchase, a purchase result, a consume or a recovery and reads the native call that follows.
 * Payloads are JSON arrays inside the logged call text, and payload extracts them.
 */
package com.mellatix.chanrio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PurchaseManagerTest extends AppTestCase {

    private PurchaseManager startWithCatalogue() throws Exception {
        PurchaseManager purchases = startApp().getPurchaseManager();
        // The products are added after startApp, so the catalogue is only read when a request is
        // made.
        billing.addProduct("gem_100", "$0.99", "100 gems");
        billing.addProduct("gem_500", "$3.99", "500 gems");
        return purchases;
    }

    private static JSONArray payload(String line, String suffix) throws Exception {
        assertTrue(line, line.endsWith(suffix + ")"));
        // Takes the text between the first '(' and the trailing suffix plus ')'. For
        // "sendPurchaseVerification([...], true)" with the suffix ", true" it parses "[...]", and
        // with an empty suffix it drops only the ')'.
        return new JSONArray(line.substring(line.indexOf('(') + 1, line.length() - suffix.length() - 1));
    }

    private void assertOwned(String productId, String order) throws Exception {
        assertEquals(productId, new JSONObject(order).getString("productId"));
    }

    @Test
    public void fetchProductInfoGivesTheCataloguedOnes() throws Exception {
        // An id the billing service does not know must be left out rather than reported.
        startWithCatalogue().startFetchProductInfo(new String[] {"gem_100", "gem_unknown"});
        JSONArray products = payload(awaitGame("onFinishFetchProductInfo"), "");
        assertEquals(1, products.length());
        assertEquals("gem_100", products.getJSONObject(0).getString("productId"));
    }

    @Test
    public void fetchProductInfoWithoutBillingGivesEmptyList() throws Exception {
        startAppWithoutBilling().getPurchaseManager().startFetchProductInfo(new String[] {"gem_100"});
        assertEquals("onFinishFetchProductInfo([])", awaitGame("onFinishFetchProductInfo"));
    }

    @Test
    public void purchaseLaunchesTheBuyIntentForResult() throws Exception {
        startWithCatalogue().startPurchase("gem_100");
        ShadowActivity activity = shadowOf(controller.get());
        // Polled because the buy intent may launch after startPurchase returns. The code must
        // equal BILLING_REQUEST_CODE, since AppActivity forwards only that code.
        for (int i = 0; i < 500 && activity.getLastIntentSenderRequest() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(PurchaseManager.BILLING_REQUEST_CODE, activity.getLastIntentSenderRequest().requestCode);
        assertTrue(gameLog().isEmpty());
    }

    @Test
    public void purchaseWhenBillingUnavailableIsNotSupported() throws Exception {
        PurchaseManager purchases = startWithCatalogue();
        // Billing is switched off after binding, so the connection exists but the purchase is
        // refused with code 4.
        billing.setBillingAvailable(false);
        purchases.startPurchase("gem_100");
        assertEquals("onFinishPurchase(4)", awaitGame("onFinishPurchase"));
    }

    @Test
    public void purchaseWithoutBillingCannotPurchase() throws Exception {
        startAppWithoutBilling().getPurchaseManager().startPurchase("gem_100");
        // With no service bound at all, the expected code is 6.
        assertEquals("onFinishPurchase(6)", awaitGame("onFinishPurchase"));
    }

    @Test
    public void purchaseResultIsSentForVerification() throws Exception {
        startWithCatalogue();
        Intent result = billing.completePurchase("gem_100");
        // Delivers the result through AppActivity.onActivityResult, as the buy flow would, and
        // true marks it as a new purchase.
        shadowOf(controller.get()).callOnActivityResult(PurchaseManager.BILLING_REQUEST_CODE, Activity.RESULT_OK, result);
        JSONObject order = payload(awaitGame("sendPurchaseVerification"), ", true").getJSONObject(0);
        assertEquals(result.getStringExtra("INAPP_DATA_SIGNATURE"), order.getString("signature"));
        assertOwned("gem_100", order.getString("order"));
    }

    @Test
    public void cancelledPurchaseFlowIsReportedAsCancel() throws Exception {
        startWithCatalogue();
        // A cancelled result carries no Intent, so null data must be accepted; the expected code
        // is 3.
        shadowOf(controller.get()).callOnActivityResult(PurchaseManager.BILLING_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("onFinishPurchase(3)", awaitGame("onFinishPurchase"));
    }

    @Test
    public void consumeTracksThePurchaseAndReleasesIt() throws Exception {
        PurchaseManager purchases = startWithCatalogue();
        String order = billing.completePurchase("gem_100").getStringExtra("INAPP_PURCHASE_DATA");
        purchases.consumePurchase(new String[] {new JSONObject(order).getString("purchaseToken")}, true, new String[] {"gem_100"});
        awaitGame("onFinishPurchase");
        // The order matters: the purchase is tracked before it finishes, and afterwards billing
        // must hold no purchases.
        assertEquals("[trackPurchaseEvent(gem_100), onFinishPurchase(0)]", gameLog().toString());
        assertTrue(billing.getPurchases(3, "com.mellatix.chanrio", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void recoverSendsEveryOwnedPurchase() throws Exception {
        PurchaseManager purchases = startWithCatalogue();
        // With nothing owned, recovery must send no verification call at all.
        purchases.startRecoverPurchase();
        idle();
        assertTrue(gameLog().isEmpty());
        billing.completePurchase("gem_100");
        billing.completePurchase("gem_500");
        purchases.startRecoverPurchase();
        // false marks recovered purchases as not new, and both must arrive in the order they were
        // bought.
        JSONArray recovered = payload(awaitGame("sendPurchaseVerification"), ", false");
        assertEquals(2, recovered.length());
        assertOwned("gem_100", recovered.getJSONObject(0).getString("order"));
        assertOwned("gem_500", recovered.getJSONObject(1).getString("order"));
    }
}
