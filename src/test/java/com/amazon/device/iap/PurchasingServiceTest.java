package com.amazon.device.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasingServiceTest {

    private UserDataResponse mUserData;
    private PurchaseResponse mPurchase;
    private PurchaseUpdatesResponse mUpdates;

    @Test
    public void answersUnpaidUnlessTheTestGrantsThePurchase() {
        PurchasingService.registerListener(RuntimeEnvironment.getApplication(), new PurchasingListener() {
            @Override
            public void onProductDataResponse(ProductDataResponse response) {
            }

            @Override
            public void onUserDataResponse(UserDataResponse response) {
                mUserData = response;
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse response) {
                mPurchase = response;
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                mUpdates = response;
            }
        });
        PurchasingService.getUserData();
        PurchasingService.purchase("amz-rapids-sub");
        PurchasingService.getPurchaseUpdates(false);
        assertNull(mPurchase);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UserDataResponse.RequestStatus.SUCCESSFUL, mUserData.getRequestStatus());
        assertFalse(mUserData.getUserData().getUserId().isEmpty());
        assertEquals(PurchaseResponse.RequestStatus.FAILED, mPurchase.getRequestStatus());
        assertNull(mPurchase.getReceipt());
        assertTrue(mUpdates.getReceipts().isEmpty());

        PurchasingService.setNextPurchaseStatus(PurchaseResponse.RequestStatus.SUCCESSFUL);
        PurchasingService.purchase("amz-rapids-sub");
        PurchasingService.getPurchaseUpdates(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("amz-rapids-sub", mPurchase.getReceipt().getSku());
        assertEquals(mPurchase.getReceipt().getReceiptId(), mUpdates.getReceipts().get(0).getReceiptId());
    }
}
