package com.priredex.ui.activities.main;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.priredex.common.purchase.IabBroadcastReceiver;
import com.priredex.common.purchase.IabHelper;
import com.priredex.common.purchase.IabResult;
import com.priredex.common.purchase.Inventory;
import com.priredex.common.purchase.Purchase;
import com.priredex.common.purchase.SkuDetails;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.ui.rx.MySKUs;
import com.priredex.ui.rx.PaymentVerification;
import com.priredex.ui.rx.events.VerificationEvent;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * Billing related handling is here.
 */
public abstract class BillingStagedActivity extends MainStatedActivityWithTimeOutControl//
		implements IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * Cleared in onDestroy. Every async callback checks it for null to tell that the activity was
	 * destroyed while the call was running.
	 */
	private IabHelper mHelper;

	/**
	 * Set only after setup succeeds, so onDestroy unregisters it only when it is non-null.
	 */
	private IabBroadcastReceiver mBroadcastReceiver;

	// [BEGIN] payment related constants
	private String                    base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Passed to launchPurchaseFlow. handleActivityResult uses the request code to recognise the
	 * purchase result.
	 */
	static final int    RC_REQUEST = 10001; // request IAB's Intent
	// SKUs for our products
	protected static final String SKU_PREMIUM_MONTHLY= "premium_monthly2";
	protected static final String SKU_PREMIUM_YEARLY= "premium_yearly";
	// [END] payment related constants

	// we need to communicate sku prices to views to purchase screen
	protected BehaviorSubject<MySKUs.Detail[]> mySKUs = BehaviorSubject.create();

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the helper, passing it our context and the public key to verify signatures with
		LogUtil.logDebug("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		LogUtil.logDebug("Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				LogUtil.logDebug("Setup finished.");

				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					LogUtil.logDebug("Problem setting up in-app billing: " + result);
							// On setup failure nothing is registered and mySKUs never receives a
							// value.
							return;
				}
				// skip if we have been disposed of in the meantime
				if ( null != mHelper ) {
					// Dynamically register for broadcast messages about updated purchases.
					mBroadcastReceiver = new IabBroadcastReceiver(BillingStagedActivity.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					registerReceiver(mBroadcastReceiver, broadcastFilter);
					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					LogUtil.logDebug("Setup successful. Querying inventory.");

					// maybe these details are cached, so first look on sharedpref
					MySKUs.Details.load()
							.switchIfEmpty(
									Observable.create(new Action1<Emitter<MySKUs.Detail[]>>() {
										// Runs only when no details are cached. It emits one
										// array, monthly first and yearly second, then completes.
										@Override public void call(final Emitter<MySKUs.Detail[]> emitter)
										{
											try {
												mHelper.queryInventoryAsync(true, Lists.newArrayList(SKU_PREMIUM_MONTHLY, SKU_PREMIUM_YEARLY), null, new IabHelper.QueryInventoryFinishedListener() {
													@Override public void onQueryInventoryFinished(//
																								   IabResult result,//
																								   Inventory inv) {
														if ( result.isSuccess() ) {
															// Both SKUs must have details. If either is missing,
															// the error below becomes an empty stream and
															// nothing is saved.
															if ( inv.hasDetails(SKU_PREMIUM_MONTHLY) && inv.hasDetails(SKU_PREMIUM_YEARLY)) {
																SkuDetails skuMountly = inv.getSkuDetails(SKU_PREMIUM_MONTHLY);
																SkuDetails skuYearly = inv.getSkuDetails(SKU_PREMIUM_YEARLY);

																// A null price is shown as "Not found" instead of
																// failing the emission.
																String para1 = "Not found";
																String para2 = "Not found";

																if(null != skuMountly.getPrice()) {
																	para1 = skuMountly.getPrice();
																}
																if(null != skuYearly.getPrice()) {
																	para2 = skuYearly.getPrice();
																}

																emitter.onNext(new MySKUs.Detail[]{
																		new MySKUs.Detail(para1, SKU_PREMIUM_MONTHLY),//
																		new MySKUs.Detail(para2, SKU_PREMIUM_YEARLY),//
																});
																emitter.onCompleted();
															} else {
																emitter.onError(new RuntimeException("problem getting SKU details, may ignore this"));
															}
														} else {
															emitter.onError(new RuntimeException("problem getting SKU details, may ignore this"));
														}
													}
												});

											} catch (IabHelper.IabAsyncInProgressException e) {
												e.printStackTrace();
												emitter.onError(new RuntimeException("problem getting SKU details, may ignore this"));
											}
										}
									}, Emitter.BackpressureMode.NONE)
											.onErrorResumeNext(new Func1<Throwable, Observable<MySKUs.Detail[]>>() {
												// Turns every query error into an empty stream.
												// mySKUs then gets no value, never an error, and
												// save() is skipped.
												@Override public Observable<MySKUs.Detail[]> call(Throwable throwable)
												{
													return Observable.empty();
												}
											})
											.map(MySKUs.Details.save())
							)
							.map(new Func1<MySKUs.Detail[], MySKUs.Detail[]>() {
								// Runs for cached or freshly queried details alike. If the cache
								// and the query both came up empty, the owned-purchase query is
								// not started here.
								@Override public MySKUs.Detail[] call(MySKUs.Detail[] in)
								{
									try {
										// If another helper operation is still running, this
										// throws. The exception is logged and this query is
										// skipped.
										mHelper.queryInventoryAsync(mGotInventoryListener);
									} catch (IabHelper.IabAsyncInProgressException e) {
										LogUtil.logException("Error querying inventory. Another async operation in progress.", e);
									}
									return in;
								}
							})
							.subscribe(mySKUs);
				}
			}
		});
	}

	/**
	 * Listener that's called when we finish querying the items and subscriptions we own
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Called after setup, on the purchases-updated broadcast, and after a purchase fails with
		// response 7.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			LogUtil.logDebug("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				LogUtil.logDebug("we been disposed of in the meantime, quit." );
				return;
			}
			// Is it a failure?
			if (result.isFailure()) {
				LogUtil.logDebug("Failed to query inventory: " + result);
				return;
			}

			LogUtil.logDebug("Query inventory was successful.");

			// Do we have the premium upgrade?
			Purchase premiumPurchaseMonthly = inventory.getPurchase(SKU_PREMIUM_MONTHLY);
			Purchase premiumPurchaseYearly = inventory.getPurchase(SKU_PREMIUM_YEARLY);
			// Each owned SKU goes to server verification on its own, so both can be sent in one
			// pass.
			if(verifyDeveloperPayload(premiumPurchaseMonthly)) {
				LogUtil.logDebug("Monthly premium is returned by query");
				doPaymentVerification(premiumPurchaseMonthly);
			}
			if(verifyDeveloperPayload(premiumPurchaseYearly)) {
				LogUtil.logDebug("Yearly premium is returned by query");
				doPaymentVerification(premiumPurchaseYearly);
			}

			LogUtil.logDebug("Initial inventory query finished; enabling main UI.");
		}
	};

	@Override protected void onDestroy()
	{
		try {
			// very important:
			if (mBroadcastReceiver != null) {
				unregisterReceiver(mBroadcastReceiver);
			}

			// very important:
			LogUtil.logDebug("Destroying Billing helper in onDestroy" );
			if (mHelper != null) {
				// Dispose before nulling. Pending callbacks then return at their mHelper null
				// checks.
				mHelper.disposeWhenFinished();
				mHelper = null;
			}

		} finally {
			// In finally, so super.onDestroy runs even if unregistering throws.
			super.onDestroy();
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if ( null != mHelper ) {
			// When mHelper is null, the result is not passed to super either.
			if ( !mHelper.handleActivityResult(requestCode, resultCode, data) ) {
				// not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				LogUtil.logDebug("onActivityResult handled by IABUtil.");
			}
		}
	}

	/**
	 * Called when broadcast received
	 */
	@Override public void receivedBroadcast()
	{
		// Received a broadcast notification that the inventory of items has changed
		LogUtil.logDebug("Received broadcast notification. Querying inventory.");
		try {
			// No null check here. onDestroy unregisters the receiver before it clears mHelper, so
			// keep that order.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			LogUtil.logException("Error querying inventory. Another async operation in progress.", e);
		}
	}

	// responsible for consuming a product if premium purchase is succeeded but user has premium state
	// in such a case, consuming the item again to set premium state to false
	private void doConsumeExistingItem() {
		// Only re-runs the inventory query. Any consumption happens later through verification in
		// mGotInventoryListener.
		LogUtil.logDebug("doConsumeExistingItem starts");
		try {
			if (mHelper != null) {
				mHelper.queryInventoryAsync(mGotInventoryListener);
			} else {
				LogUtil.logDebug("trying to consume existing item but mHelper == null, none action happened");
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			LogUtil.logException("error on consuming existing item: ", e);
		}
	}

	// Starts purchasing the given premium sku.
	protected void purchasePremium(String sku) {
		// launch the purchase UI flow.
		// We will be notified of completion via mPurchaseFinishedListener
		String payload = "";

		try {
			// Clears the helper's in-progress flag so that launchPurchaseFlow can start even if an
			// earlier operation left it set.
			mHelper.flagEndAsync();

			mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,//
					mPurchaseFinishedListener, payload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			LogUtil.logException("Error launching purchase flow. Another async operation in progress.", e);
		}
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			LogUtil.logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) {
				LogUtil.logDebug("mPurchaseFinishedListener fired, but we were disposed of in the meantime, quit.");
				return;
			}

			if (result.isFailure()) {
				LogUtil.logDebug("Error purchasing: " + result);

				// On response 7 the inventory is queried again, so the owned item goes through
				// verification and consumption.
				if(7 == result.getResponse()) {
					doConsumeExistingItem();
				}
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				LogUtil.logDebug("Error purchasing. Authenticity verification failed.");
				return;
			}

			LogUtil.logDebug("Purchase successful.");

			// Purchases of any other SKU are ignored.
			if (purchase.getSku().equals(SKU_PREMIUM_MONTHLY)) {
				LogUtil.logDebug("Monthly premium is purchased");
				doPaymentVerification(purchase);
			} else if(purchase.getSku().equals(SKU_PREMIUM_YEARLY)) {
				LogUtil.logDebug("Yearly premium is purchased");
				doPaymentVerification(purchase);
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(Purchase p) {
		// here should be better verification like remote server etc.
		return p != null;
	}

	/**
	 * The purchase is consumed only after server verification succeeds. The result may arrive off
	 * the main thread, so consumption is posted to the UI thread.
	 */
	private void doPaymentVerification(final Purchase purchase)
	{
		PaymentVerification
				.doVerification(getApplicationContext().getPackageName(), purchase.getSku(), purchase.getToken())
				.subscribe(new Action1<VerificationEvent>() {
							   @Override public void call(VerificationEvent verificationEvent)
							   {
								   LogUtil.logDebug("Payment verification from service, verificationEvent:" + verificationEvent);
								   if (verificationEvent.isSuccess()) {

									   runOnUiThread(new Runnable() {
										   @Override public void run()
										   {
											   try {
												   LogUtil.logDebug("so consuming");
												   mHelper.consumeAsync(purchase, mConsumeFinishedListener);
											   } catch (IabHelper.IabAsyncInProgressException e) {
												   LogUtil.logException("Error consuming premium. Another async operation in progress.", e);
											   }
										   }
									   });
								   } else {
									   // showToast posts to the UI thread itself, so this is fine
									   // from any thread.
									   showToast(com.priredex.R.string.upgrade_payment_verification_failed);
								   }
							   }
						   },

						new Action1<Throwable>() {
							@Override public void call(Throwable throwable)
							{
								LogUtil.logException("WTF", ErrorResolver.asException(throwable));
							}
						});
	}

	// Called when consuming a verified purchase finishes
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					LogUtil.logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

					// if we were disposed of in the meantime, quit.
					if (mHelper == null) {
						LogUtil.logDebug("exiting mConsumeFinishedListener because of mHelper == null");
						return;
					}

					if (result.isSuccess()) {
						LogUtil.logDebug("consumption success");
						// Premium is reported only after consumption succeeds, not when the
						// purchase finishes.
						onPremiumUpdated(true);
					}
					else {
						LogUtil.logDebug("Error while consuming: " + result);
					}
				}
			};

	private void showToast(int textResourceId) {
		showToast(getResources().getString(textResourceId));
	}

	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	// [BEGIN] callbacks
	protected abstract void onPremiumUpdated(boolean premium);
	// [END] callbacks
}
