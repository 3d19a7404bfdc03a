// Stand-in for Amazon Appstore in-app purchasing's PurchasingService: a local billing service that
// answers unpaid. A purchase FAILS and the user owns no receipts, unless a test's own call to
// setNextPurchaseStatus says otherwise. Receipts and the local app-store user id are kept in the app's
// SharedPreferences; answers reach the registered listener later on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Mimics the Appstore purchasing API on the device: purchase, getUserData and getPurchaseUpdates
 * return nothing and answer on the main looper, whereas the SDK's versions each return a RequestId
 * that the app matches against the later response.
 */
public final class PurchasingService {

    private static final String TAG = "PurchasingService";
    private static final String PREFS = "iap_stand_in";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_RECEIPTS = "receipts";

    private static Context sContext;
    private static PurchasingListener sListener;
    private static PurchaseResponse.RequestStatus sNextPurchaseStatus;

    private PurchasingService() {
    }

    /** For tests only: the next purchase ends with this status (SUCCESSFUL grants a receipt). */
    public static synchronized void setNextPurchaseStatus(PurchaseResponse.RequestStatus status) {
        sNextPurchaseStatus = status;
    }

    public static synchronized void registerListener(Context context, PurchasingListener listener) {
        sContext = context.getApplicationContext();
        sListener = listener;
    }

    public static synchronized void getUserData() {
        if (sListener == null) {
            Log.e(TAG, "No listener registered");
            return;
        }
        SharedPreferences prefs = prefs();
        String userId = prefs.getString(PREF_USER_ID, null);
        if (userId == null) {
            userId = "local-appstore-user-" + UUID.randomUUID();
            prefs.edit().putString(PREF_USER_ID, userId).apply();
        }
        final UserDataResponse response =
                new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, new UserData(userId));
        final PurchasingListener listener = sListener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
    }

    /**
     * The reset flag is ignored, so every call reports all stored receipts; in the SDK, false asks
     * only for changes since the last call.
     */
    public static synchronized void getPurchaseUpdates(boolean reset) {
        if (sListener == null) {
            Log.e(TAG, "No listener registered");
            return;
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(ownedReceipts());
        final PurchasingListener listener = sListener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static synchronized void purchase(String sku) {
        if (sListener == null) {
            Log.e(TAG, "No listener registered");
            return;
        }
        PurchaseResponse.RequestStatus status = sNextPurchaseStatus == null
                ? PurchaseResponse.RequestStatus.FAILED : sNextPurchaseStatus;
        sNextPurchaseStatus = null;
        Receipt receipt = null;
        for (Receipt owned : ownedReceipts()) {
            if (owned.getSku().equals(sku)) {
                status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
            }
        }
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            receipt = new Receipt("local-receipt-" + UUID.randomUUID(), sku, false);
            Set<String> stored = new HashSet<>(prefs().getStringSet(PREF_RECEIPTS, new HashSet<String>()));
            stored.add(receipt.getReceiptId() + " " + sku);
            prefs().edit().putStringSet(PREF_RECEIPTS, stored).apply();
        }
        Log.i(TAG, "Purchase of " + sku + ": " + status);
        final PurchaseResponse response = new PurchaseResponse(status, receipt);
        final PurchasingListener listener = sListener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    /**
     * Only logs; the SDK reports the fulfillment result to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Log.i(TAG, "Receipt " + receiptId + " fulfillment: " + result);
    }

    private static List<Receipt> ownedReceipts() {
        List<Receipt> receipts = new ArrayList<>();
        for (String entry : prefs().getStringSet(PREF_RECEIPTS, new HashSet<String>())) {
            String[] parts = entry.split(" ", 2);
            receipts.add(new Receipt(parts[0], parts[1], false));
        }
        return receipts;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
