/*
 * Wraps Google Play In-app Billing version 3 through a bound IInAppBillingService and reports
 * results back to AppActivity on its GL thread. onCreate binds asynchronously, and the connection
 * callbacks set or clear mBillingService, so isEnable stays false until binding completes;
 * onDestroy unbinds. Product lookup, purchase start and consumption each run on a new thread
 * because the service calls are blocking IPC. onPurchaseResult takes the buy flow's activity
 * result and passes the signed order to sendPurchaseVerification. startRecoverPurchase gathers
 * owned purchases page by page and sends them for verification as well.
 */
package com.mellatix.chanrio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {
    /**
     * Codes delivered to onFinishPurchase; 0 is also the value Play returns as RESPONSE_CODE for
     * success, which startRecoverPurchase relies on.
     */
    public static final int BILLING_SUCCESS = 0;
    public static final int BILLING_ERROR_UNKNOWN = 1;
    public static final int BILLING_ERROR_DISABLE = 2;
    public static final int BILLING_ERROR_CANCEL = 3;
    public static final int BILLING_ERROR_NOT_SUPPORTED = 4;
    public static final int BILLING_ERROR_REMOTE_METHOD = 5;
    public static final int BILLING_ERROR_CANNOT_PURCHASE = 6;
    /**
     * Request code under which the Play buy screen is started, so its activity result can be told
     * apart from others.
     */
    public static final int BILLING_REQUEST_CODE = 79218;
    private AppActivity mActivity;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; callers reach the
     * service only through the worker methods below.
     */
    private IInAppBillingService mBillingService;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public PurchaseManager(AppActivity activity) {
        this.mActivity = activity;
    }

    public void onCreate() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
        serviceIntent.setPackage("com.android.vending");
        mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        if(mServiceConnection != null) {
            mActivity.unbindService(mServiceConnection);
        }
    }

    public boolean isEnable() {
        return mBillingService != null && mServiceConnection != null;
    }

    /**
     * If the service is not yet bound, the NullPointerException lands in the generic catch and
     * "[]" is still delivered.
     */
    public void startFetchProductInfo(final String[] productId) {
        new Thread(new Runnable() {
            public void run() {
                final JSONArray json = new JSONArray();
                try {
                    Bundle bundleProductIds = new Bundle();
                    bundleProductIds.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productId)));
                    Bundle productInfo = mBillingService.getSkuDetails(3, mActivity.getPackageName(), "inapp", bundleProductIds);
                    // A missing RESPONSE_CODE yields -1 and any non-zero code leaves the array
                    // empty.
                    int statusCode = productInfo.getInt("RESPONSE_CODE", -1);
                    if(statusCode == 0) {
                        for(String data : productInfo.getStringArrayList("DETAILS_LIST")) {
                            // Each DETAILS_LIST entry is a JSON string; parsing them gives the
                            // caller one array, e.g. two SKUs produce "[{...},{...}]".
                            json.put(new JSONObject(data));
                        }
                    }
                } catch(Exception e) {
                    mActivity.debugTrace(e);
                } finally {
                    // Running in finally guarantees exactly one onFinishProductInfo callback, even
                    // after an exception.
                    mActivity.runOnGLThread(new Runnable() {
                        public void run() {
                            mActivity.debugLog(json.toString());
                            mActivity.onFinishFetchProductInfo(json.toString());
                        }
                    });
                }
            }
        }).start();
    }

    public void startPurchase(final String productId) {
        new Thread(new Runnable() {
            public void run() {
                // reported from the finally block unless a branch already handled the result
                int code = BILLING_ERROR_UNKNOWN;
                try {
                    int resCode = mBillingService.isBillingSupported(3, mActivity.getPackageName(), "inapp");
                    if (resCode == 0) {
                        // The developer payload is "buy=" plus the id, e.g. "buy=coin100".
                        Bundle buyIntentBundle = mBillingService.getBuyIntent(3, mActivity.getPackageName(), productId, "inapp", "buy=" + productId);
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST_CODE, new Intent(), 0, 0, 0);
                        // Setting success before returning keeps finally from reporting; the real
                        // outcome arrives later as the activity result for BILLING_REQUEST_CODE.
                        code = BILLING_SUCCESS;
                        return;
                    } else {
                        // Success here only suppresses the finally callback, since NOT_SUPPORTED
                        // is reported directly below.
                        code = BILLING_SUCCESS;
                        mActivity.runOnGLThread(new Runnable() {
                            public void run() {
                                mActivity.onFinishPurchase(BILLING_ERROR_NOT_SUPPORTED);
                            }
                        });
                        return;
                    }
                } catch(RemoteException | IntentSender.SendIntentException e) {
                    code = BILLING_ERROR_REMOTE_METHOD;
                    mActivity.debugTrace(e);
                } catch(NullPointerException e) {
                    // Reached when the service is unbound or the bundle lacks BUY_INTENT, since
                    // getParcelable then returns null and getIntentSender fails.
                    code = BILLING_ERROR_CANNOT_PURCHASE;
                    mActivity.debugTrace(e);
                } catch(Exception e) {
                    mActivity.debugTrace(e);
                } finally {
                    if(code != 0) {
                        final int errorCode = code;
                        mActivity.runOnGLThread(new Runnable() {
                            public void run() {
                                mActivity.onFinishPurchase(errorCode);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public void onPurchaseResult(final int resultCode, final Intent data) {
        mActivity.runOnGLThread(new Runnable() {
            public void run() {
                // Any result other than RESULT_OK, such as the user backing out, is reported as a
                // cancel and nothing is sent for verification.
                if(Activity.RESULT_OK != resultCode) {
                    mActivity.onFinishPurchase(BILLING_ERROR_CANCEL);
                    return;
                }
                JSONArray purchaseData = new JSONArray();
                try {
                    JSONObject order = new JSONObject();
                    order.put("signature", data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    order.put("order", data.getStringExtra("INAPP_PURCHASE_DATA"));
                    purchaseData.put(order);
                } catch(JSONException e) {
                    mActivity.debugTrace(e);
                } finally {
                    mActivity.debugLog("----- PurchaseData -----");
                    mActivity.debugLog(purchaseData.toString());
                    // Sent from finally, so a JSONException still produces a call, with "[]"; the
                    // flag is true here and false on the recovery path.
                    mActivity.sendPurchaseVerification(purchaseData.toString(), true);
                }
            }
        });
    }

    /**
     * Tokens are consumed in order and the first RemoteException stops the loop;
     * trackPurchaseEvent runs only after every consume call returns.
     */
    public void consumePurchase(final String[] purchaseToken, final boolean isNeedCallback, final String[] productIds) {
        new Thread(new Runnable() {
            public void run() {
                // Stays 1 (BILLING_ERROR_UNKNOWN) for other exceptions, e.g. a null token array or
                // an unbound service.
                int code = 1;
                try {
                    for(String token : purchaseToken) {
                        mBillingService.consumePurchase(3, mActivity.getPackageName(), token);
                    }
                    code = 0;
                    mActivity.trackPurchaseEvent(productIds);
                } catch(RemoteException e) {
                    mActivity.debugTrace(e);
                    code = BILLING_ERROR_REMOTE_METHOD;
                } catch(Exception e) {
                    mActivity.debugTrace(e);
                } finally {
                    // Without the callback flag the outcome is visible only through debugTrace.
                    if(isNeedCallback) {
                        final int result = code;
                            mActivity.runOnGLThread(new Runnable() {
                                public void run() {
                                mActivity.onFinishPurchase(result);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Unlike the other service calls this runs on the calling thread; only the final report is
     * posted to the GL thread.
     */
    public void startRecoverPurchase() {
        final JSONArray purchaseData = new JSONArray();
        try {
            // When the service is not bound, purchaseData stays empty and finally just logs that
            // nothing needs recovering.
            if(isEnable()) {
                String continuationToken = null;
                do {
                    Bundle bundle = mBillingService.getPurchases(3, mActivity.getPackageName(), "inapp", continuationToken);
                    if(bundle.getInt("RESPONSE_CODE") != BILLING_SUCCESS) {
                        // Returning still runs finally, so pages gathered earlier are sent; e.g.
                        // three purchases on page one and an error on page two sends those three.
                        return;
                    }
                    ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if(dataList == null || signatureList == null) {
                        return;
                    }
                    // The two lists are parallel: the signature at index i belongs to the purchase
                    // data at index i.
                    for(int i = 0; i < dataList.size(); ++i) {
                        JSONObject node = new JSONObject();
                        node.put("signature", signatureList.get(i));
                        node.put("order", dataList.get(i));
                        purchaseData.put(node);
                    }
                    // A null continuation token ends the loop; otherwise the next page is
                    // requested with it.
                    continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                } while(continuationToken != null);
            }
        } catch(RemoteException e) {
            mActivity.debugTrace(e);
        } catch(JSONException e) {
            mActivity.debugTrace(e);
        } finally {
            mActivity.runOnGLThread(new Runnable() {
                public void run() {
                    mActivity.debugLog("----- PurchaseData -----");
                    mActivity.debugLog(purchaseData.toString());
                    if(purchaseData.length() > 0) {
                        mActivity.sendPurchaseVerification(purchaseData.toString(), false);
                    } else {
                        mActivity.debugLog("PurchaseData to recover is empty");
                    }
                }
            });
        }
    }
}
