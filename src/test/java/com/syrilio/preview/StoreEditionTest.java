/*
 * Calls StoreEdition.onPurchasesUpdated directly with the billing library's own result and
 * purchase objects, then reads back the last script evaluated in the activity's WebView. This
 * second StoreEdition shares the activity's WebView, so its scripts land where the page would
 * receive them.
 */
package com.syrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase callback, with the billing library's own result and purchase objects. */
@RunWith(RobolectricTestRunner.class)
public class StoreEditionTest {
    private final MainActivity activity = MainActivityTest.start();
    private final StoreEdition store = new StoreEdition(activity, activity.web);

    private String update(int code, Purchase... purchases) {
        store.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), List.of(purchases));
        // Runs the queued main-looper tasks so the resulting script has been evaluated before it
        // is read.
        MainActivityTest.idle(0);
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    private static Purchase purchase(String product, int state) throws Exception {
        // Builds a Purchase from its JSON, with the state inside the token, so token-0 identifies
        // the state-0 purchase; the tests expect state 0 to be verified and state 4 to be reported
        // as pending.
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseToken\":\"token-" + state
            + "\",\"purchaseState\":" + state + "}", "signature");
    }

    @Test public void fullAccessIsVerifiedOrReportedPending() throws Exception {
        // The other product is ignored; only full_access in state 0 produces a verify call
        // carrying its token.
        assertEquals("window.chessStoreVerify?.('google',\"token-0\")",
            update(BillingResponseCode.OK, purchase("other", 0), purchase("full_access", 0)));
        assertEquals("window.chessStoreMessage?.(\"Payment is pending. Restore the purchase after approval.\")",
            update(BillingResponseCode.OK, purchase("full_access", 4)));
    }

    @Test public void errorsSayCanceledOrPointToRestore() {
        assertEquals("window.chessStoreMessage?.(\"Purchase canceled.\")", update(BillingResponseCode.USER_CANCELED));
        assertEquals("window.chessStoreMessage?.(\"Use Restore purchase to check your purchase.\")",
            update(BillingResponseCode.ERROR));
    }
}
