/*
 * Handles subscription purchases through the Amazon Appstore in-app purchasing service and records
 * receipts on a backend service. Call initialize to register the listener, then onResume to fetch
 * the user's appstore id and recent receipts. purchase asks the backend for the current SKU,
 * starts the Appstore purchase and holds the caller's callback in pendingCallback until the
 * listener reports the outcome. A successful receipt is sent to the backend with the user's
 * directed id and appstore id before the Appstore is told it was fulfilled. Only one purchase can
 * be pending: a call made while one is pending leaves its callback uncalled.
 */
package com.amazon.edu.dialog.iap;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.edu.dialog.databases.persistent.PersistentUserModel;
import com.amazon.edu.dialog.network.responses.AMZNResponse;
import com.amazon.edu.dialog.network.responses.AMZNVoidResponse;
import com.amazon.edu.dialog.network.v2.subscription.AMZNSkuResponse;
import com.amazon.edu.dialog.network.v2.subscription.AMZNSubscriptionInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InAppPurchaseManager {
    private static final String TAG = "InAppPurchaseManager";
    private final AMZNSubscriptionInterface mInterface;
    private final PersistentUserModel mCurrentUser;
    private final Context mContext;
    /**
     * Callback of the purchase in progress; non-null means a purchase is pending. It is cleared
     * once an outcome is reported to it.
     */
    private PurchaseCallback pendingCallback = null;
    /**
     * SKU used when the backend response has no body or no data.
     */
    private static final String RAPIDS_DEFAULT_SKU = "amz-rapids-sub";
    /**
     * Prefix that a receipt's SKU needs for the receipt to count as valid.
     */
    private static final String RAPIDS_SKU_BASE = "amz-rapids";
    /**
     * Appstore user id, set by onUserDataResponse; while it is null, purchases are reported as
     * cancelled and receipts are not sent.
     */
    private String mAmazonAppstoreId = null;


    public InAppPurchaseManager(Context context, AMZNSubscriptionInterface mInterface, PersistentUserModel currentUser) {
        this.mContext = context;
        this.mInterface = mInterface;
        this.mCurrentUser = currentUser;
    }

    /**
     * Registers the listener that receives every PurchasingService response; it has to run before
     * the requests below, or their answers have no receiver.
     */
    public void initialize() {
        PurchasingService.registerListener(mContext, new SamplePurchasingListener());
    }

    /**
     * Asks for the user data and for receipts changed since the last sync (false means no full
     * reset); the answers arrive in onUserDataResponse and onPurchaseUpdatesResponse.
     */
    public void onResume() {
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * synchronized makes the check and set of pendingCallback one step when two purchase calls
     * race.
     */
    public synchronized void purchase(final PurchaseCallback callback) {
        toast("Making request to purchase");
        if (pendingCallback != null) {
            toast("Pending callback is NOT null");
        } else {
            pendingCallback = callback;
            mInterface.getCurrentSku().enqueue(new Callback<AMZNResponse<AMZNSkuResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNSkuResponse>> call, Response<AMZNResponse<AMZNSkuResponse>> response) {
                    String sku;
                    // A missing response, body or data falls back to the default SKU. Only data
                    // that is present with a null sku skips the Appstore purchase.
                    if (response == null) {
                        sku = RAPIDS_DEFAULT_SKU;
                    } else if (response.body() == null) {
                        sku = RAPIDS_DEFAULT_SKU;
                    } else if (response.body().data == null) {
                        sku = RAPIDS_DEFAULT_SKU;
                    } else if (response.body().data.sku == null) {
                        // No SKU from the service: skip the Fire purchase and let the caller handle it
                        pendingCallback = null;
                        callback.overrideFire();
                        return;
                    } else {
                        sku = response.body().data.sku;
                    }

                    Log.d(TAG, "Using sku: " + sku);

                    // The outcome arrives later in onPurchaseResponse, which reports it through
                    // pendingCallback.
                    PurchasingService.purchase(sku);
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNSkuResponse>> call, Throwable t) {
                    // Cleared before reporting, so the caller can call purchase again from
                    // networkError.
                    pendingCallback = null;
                    callback.networkError();
                }
            });
        }
    }

    /**
     * Sends the receipt id to the backend together with the directed id and appstore id. Without
     * an appstore id it reports onNullAppstoreId immediately and makes no network call.
     */
    private void updateReceipt(Receipt receipt, final UpdateReceiptCallback callback) {
        if (mAmazonAppstoreId == null) {
            Log.e(TAG, "Unable to update receipt - null appstore id");
            callback.onNullAppstoreId();
        } else {
            mInterface.updateReceipt(mCurrentUser.getDirectedId(), mAmazonAppstoreId, receipt.getReceiptId())
                    .enqueue(new Callback<AMZNResponse<AMZNVoidResponse>>() {
                @Override
                public void onResponse(Call<AMZNResponse<AMZNVoidResponse>> call, Response<AMZNResponse<AMZNVoidResponse>> response) {
                    // Retrofit calls onResponse for any HTTP reply, error statuses included, so
                    // every reply counts as success here; only transport failures reach onFailure.
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Call<AMZNResponse<AMZNVoidResponse>> call, Throwable t) {
                    callback.onNetworkFailure();
                }
            });
        }

    }

    private boolean validateReceipt(Receipt receipt) {
        // A receipt is valid when it is non-null, not canceled and its SKU starts with
        // "amz-rapids": "amz-rapids-sub" passes, a canceled receipt for it does not. A null
        // receipt returns false before getSku is called.
        return receipt != null && receipt.getSku().startsWith(RAPIDS_SKU_BASE) && !receipt.isCanceled();
    }



    private void toast(String text) {
    }

    private interface UpdateReceiptCallback {
        void onSuccess();
        void onNullAppstoreId();
        void onNetworkFailure();
    }

    /**
     * Outcomes reported to the caller of purchase; overrideFire means the backend gave no SKU and
     * no Appstore purchase was started.
     */
    public interface PurchaseCallback {
        void success();
        void cancelled();
        void networkError();
        void overrideFire();
    }

    private class SamplePurchasingListener implements PurchasingListener {
        @Override
        public void onProductDataResponse(ProductDataResponse response) {

        }

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            // A status not listed here leaves the stored id unchanged.
            switch (userDataResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    mAmazonAppstoreId = userDataResponse.getUserData().getUserId();
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    toast("Unable to get Fire App Store user data");
                    Log.e(TAG, "Unable to get Fire App Store user data");
                    mAmazonAppstoreId = null;
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            toast("Purchase Response");
            if (pendingCallback != null) {
                // Without an appstore id the receipt cannot be recorded, so the purchase is
                // reported as cancelled even when the Appstore request succeeded.
                if (mAmazonAppstoreId == null) {
                    toast("Appstore ID is null");
                    Log.e(TAG, "Null appstore id");
                    pendingCallback.cancelled();
                    pendingCallback = null;
                } else {
                    switch (purchaseResponse.getRequestStatus()) {
                        case SUCCESSFUL:
                            final Receipt receipt = purchaseResponse.getReceipt();
                            if (validateReceipt(receipt)) {
                                // pendingCallback stays set until the backend answers, so purchase
                                // calls made in the meantime are ignored.
                                updateReceipt(receipt, new UpdateReceiptCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Fulfillment is confirmed to the Appstore only after the
                                        // backend call has returned.
                                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                                        pendingCallback.success();
                                        pendingCallback = null;
                                    }

                                    @Override
                                    public void onNullAppstoreId() {
                                        toast("Error contacting app store");
                                        pendingCallback.cancelled();
                                        pendingCallback = null;
                                    }

                                    @Override
                                    public void onNetworkFailure() {
                                        toast("Error updating receipt on service");
                                        Log.e(TAG, "Error updating receipt");
                                        // UNAVAILABLE tells the Appstore that the item could not
                                        // be delivered.
                                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                                        pendingCallback.networkError();
                                        pendingCallback = null;
                                    }
                                });
                                break;
                            }
                            // An invalid receipt is handled as a failed purchase
                        case NOT_SUPPORTED:
                        case INVALID_SKU:
                        case FAILED:
                            toast("PurchaseResponse has an error: " + purchaseResponse.getRequestStatus());
                            Log.e(TAG, "Purchase failure: " + purchaseResponse.getRequestStatus());
                            pendingCallback.cancelled();
                            pendingCallback = null;
                            break;
                        // Counts as success without sending any receipt to the backend.
                        case ALREADY_PURCHASED:
                            toast("Purchase Response is ALREADY_PURCHASED");
                            pendingCallback.success();
                            pendingCallback = null;
                            break;
                    }
                }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // Sends each valid receipt from the sync to the backend and ignores the outcome; this
            // runs whether or not a purchase is pending, and fulfillment is not reported here.
            for (final Receipt receipt : response.getReceipts()) {
                if (validateReceipt(receipt)) {
                    Log.d(TAG, "Updating existing receipt");
                    updateReceipt(receipt, new UpdateReceiptCallback() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onNullAppstoreId() {}

                        @Override
                        public void onNetworkFailure() {}
                    });
                }
            }
        }
    }
}
