/*
 * Stand-in for the Google Play billing helper, whose store can't be had here. It answers unpaid:
 * setup succeeds, both SKUs have prices, nothing is owned, and the purchase flow ends without
 * payment. Only a test may mark a SKU paid (markPaid); a paid SKU's purchase then succeeds and is
 * owned until consumed. Results are posted to the main thread, as the store's would be.
 */
package com.priredex.common.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("premium_monthly2", "US$4.99");
        PRICES.put("premium_yearly", "US$39.99");
    }

    /**
     * Tokens of the SKUs a test has paid for, and the purchases owned and not yet consumed.
     */
    private static final Map<String, String> paid = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The context and key are ignored, so no purchase signature is ever checked, unlike the
     * billing helper, which verifies each purchase against base64PublicKey.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the next purchase of this SKU is paid, under this token.
     */
    public static synchronized void markPaid(String sku, String token) {
        paid.put(sku, token);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * This method never throws IabAsyncInProgressException, and neither do the other async calls,
     * unlike the billing helper, which throws it while another async operation is unfinished; that
     * is why flagEndAsync has nothing to clear.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (PRICES.containsKey(sku)) {
                    inventory.details.put(sku, new SkuDetails(sku, PRICES.get(sku)));
                }
            }
        }
        synchronized (IabHelper.class) {
            inventory.purchases.putAll(owned);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        final Purchase purchase;
        synchronized (IabHelper.class) {
            String token = paid.remove(sku);
            purchase = token == null ? null : new Purchase(sku, token);
            if (purchase != null) {
                owned.put(sku, purchase);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment was made."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final boolean wasOwned;
        synchronized (IabHelper.class) {
            wasOwned = owned.remove(purchase.getSku()) != null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, wasOwned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(8, "Item not owned"));
            }
        });
    }

    /**
     * This always answers false, because launchPurchaseFlow has already posted the purchase
     * result; the billing helper answers true for its own request code and delivers the purchase
     * result from here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    public void disposeWhenFinished() {
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }
}
