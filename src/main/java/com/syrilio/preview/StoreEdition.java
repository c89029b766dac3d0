/*
 * Connects Google Play Billing for one one-time product to a page shown in a WebView. open first
 * checks what the user already owns, then either reports the result of a restore or fetches
 * product details and starts checkout. A completed purchase token goes to the page through a
 * JavaScript verify callback, and failures and status go through a message callback. A shared busy
 * flag blocks overlapping requests and is cleared when a request ends in a message, a delivered
 * purchase or a purchase update.
 */
package com.syrilio.preview;

import android.app.Activity;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class StoreEdition implements PurchasesUpdatedListener {
  private static final String PRODUCT = "full_access";
  private final Activity activity;
  private final WebView web;
  private final BillingClient client;
  /**
   * Set by open; during checkout it stays true until onPurchasesUpdated clears it.
   */
  private boolean busy;

  StoreEdition(Activity a, WebView w) {
    activity = a; web = w;
    client = BillingClient.newBuilder(a).setListener(this).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
  }

  /**
   * JSONObject.quote turns the text into an escaped JS string literal, post runs it on the
   * WebView's thread, and the optional call does nothing if the page has no handler.
   */
  private void message(String text) { web.post(() -> web.evaluateJavascript("window.chessStoreMessage?.(" + JSONObject.quote(text) + ")", null)); }

  void open(String action, String account) {
    // Repeated calls while a request is in flight are dropped silently.
    if (busy) return;
    busy = true;
    // When not connected, the query runs only from the setup callback and only on an OK result.
    if (client.isReady()) query(action, account);
    else client.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult r) {
        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) query(action, account);
        else { busy = false; message("Google Play is unavailable on this device."); }
      }
      @Override public void onBillingServiceDisconnected() { busy = false; message("Google Play disconnected. Try again."); }
    });
  }

  /** Hands a completed Full Access purchase token to the page for verification; reports a pending one. */
  private boolean deliver(List<Purchase> purchases) {
    // Only the first purchase that includes the product is handled, and a pending one still
    // returns true so callers stop there.
    if (purchases != null) for (Purchase p : purchases) if (p.getProducts().contains(PRODUCT)) {
      if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) web.post(() -> web.evaluateJavascript("window.chessStoreVerify?.('google'," + JSONObject.quote(p.getPurchaseToken()) + ")", null));
      else message("Payment is pending. Restore the purchase after approval.");
      return true;
    }
    return false;
  }
  private void query(String action, String account) {
    client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (r, p) -> {
    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) { busy = false; message("Could not check purchases."); return; }
    if (deliver(p)) { busy = false; return; }
    // Any action other than "restore" goes on to checkout when nothing is owned.
    if ("restore".equals(action)) { busy = false; message("No Full Access purchase found in Google Play."); return; }
    QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(PRODUCT).setProductType(BillingClient.ProductType.INAPP).build();
    client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(), (pr, products) -> {
    // An OK response with an empty details list is treated the same as a failure.
    if (pr.getResponseCode() != BillingClient.BillingResponseCode.OK || products.getProductDetailsList().isEmpty()) { busy = false; message("Full Access is unavailable in this storefront."); return; }
    ProductDetails d = products.getProductDetailsList().get(0);
    BillingFlowParams.ProductDetailsParams.Builder dp = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
    List<ProductDetails.OneTimePurchaseOfferDetails> offers = d.getOneTimePurchaseOfferDetailsList();
    // The first one-time offer's token is used when the product has offers.
    if (offers != null && !offers.isEmpty()) dp.setOfferToken(offers.get(0).getOfferToken());
    BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(dp.build())).setObfuscatedAccountId(account).build();
    // launchBillingFlow must run on the main thread, and this callback's thread is not guaranteed
    // to be it.
    activity.runOnUiThread(() -> {
    // On OK, busy stays set; the outcome arrives later in onPurchasesUpdated.
    if (client.launchBillingFlow(activity, params).getResponseCode() != BillingClient.BillingResponseCode.OK) { busy = false; message("Google Play could not open checkout."); }
    });
    });
    });
  }

  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // Cleared on every update, including ones not started by open.
    busy = false;
    // deliver's result is ignored, so an OK update without the product reports nothing;
    // cancellation gets its own message and other codes point to restore.
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) deliver(purchases);
    else message(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ? "Purchase canceled." : "Use Restore purchase to check your purchase.");
  }
}
