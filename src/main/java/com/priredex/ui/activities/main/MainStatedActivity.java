/*
 * Drives the main screen through three connection states with one long-lived observer. Each state
 * pushed into it records the state, starts or stops time tracking, sets the status text, swaps the
 * button icon and panel background, and replaces the click handler on the button border.
 * Subclasses push states through getScreenStateObserver and supply the VPN, time-tracking and
 * timeout actions. initiateStates must run after the layout is in place, because it looks up the
 * views and loads the drawables that every later state change uses.
 */
package com.priredex.ui.activities.main;

import android.app.NotificationManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priredex.common.utils.ErrorResolver;
import com.priredex.ui.activities.ConnectedActivity;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.logging.LogUtil;

import rx.Observer;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.observers.Observers;

public abstract class MainStatedActivity extends ConnectedActivity
{
	public enum ScreenState
	{
		CONNECTED,
		DISCONNECTED,
		CONNECTING
	}


	// physical controls on the screen
	private View topPanel;

	private TextView  textState;
	private ImageView ivMainButton;

	// current state of the screen is here
	protected ScreenState currentScreenState = ScreenState.DISCONNECTED;

	// single observer for maintaining screen state as long as the activity exists
	// change the screen state with states' #onNext method
	private Observer<ScreenState> screenStateObserver = Observers.create(
			// onNext
			new Action1<ScreenState>() {
				// Runs for each pushed state. It needs textState, ivMainButton, topPanel and the
				// drawables, so a state pushed before initiateStates fails on a null view. The
				// border's old listener is always overwritten, so a click acts on the latest state
				// only.
				@Override public void call(ScreenState mainScreenState)
				{
					LogUtil.logDebug("new state(TimeTracking too): " + mainScreenState);

					currentScreenState = mainScreenState;

					View.OnClickListener newListener = null;

					switch (mainScreenState) {
						case CONNECTED: {
							stopTimeTracking();
							newListener = new View.OnClickListener() {
								@Override public void onClick(View v)
								{
									// While connected, a click turns the VPN off and also removes
									// any leftover notification.
									doTurnOffVPN();
									cancelNotificationIfAny();
								}
							};
							textState.setText(com.priredex.R.string.ws_connected);
							break;
						}
						case DISCONNECTED:
							newListener = new View.OnClickListener() {
								@Override public void onClick(View v)
								{
									// A turn-on attempt is only made with a network present;
									// otherwise the snackbar offers to enable Wi-Fi instead.
									if(isNetworkPresent()) {
										doTurnOnVPN();
									} else {
										showSnackbar();
									}
								}
							};
							stopTimeTracking();
							textState.setText(com.priredex.R.string.ws_disconnected);
							break;
						case CONNECTING:
							// Only CONNECTING starts time tracking; both other states stop it, so
							// tracking covers just the connecting period.
							startTimeTracking();
							newListener = new View.OnClickListener() {
								@Override public void onClick(View v)
								{
									// Clicking while connecting ends the attempt at once by
									// forcing the timeout, rather than waiting for it.
									forceConnectionTimeout();
								}
							};
							textState.setText(com.priredex.R.string.ws_connecting);
							break;
					}
					setColors(mainScreenState);

					// to listen events prior to item click, we set a listener to super
					// views which encloses buttons
					View border = findViewById(com.priredex.R.id.bigButtonBorder);
					border.setOnClickListener(newListener);
				}
			}
			// onError
			, new Action1<Throwable>() {
				@Override public void call(Throwable throwable)
				{
					LogUtil.logException("error in state observer, should not happened", ErrorResolver.asException(throwable));
				}
			}
			// onCompleted
			, new Action0() {
				@Override public void call()
				{
					LogUtil.logDebug("end of state observer, should not happened");
				}
			}
	);

	// [BEGIN] coloring state related fields and methods
	private Drawable connectedDrawableForBackground;
	private Drawable disconnectedDrawableForBackground;
	private Drawable connectingDrawableForBackground;

	private Drawable onIconDrawable;
	private Drawable offIconDrawable;
	private Drawable blankIconDrawable;

	/**
	 * Loads every drawable once, so setColors only swaps references. Must run before the first
	 * setColors call.
	 */
	private void prepareColors()
	{
		connectedDrawableForBackground = ContextCompat.getDrawable(this, com.priredex.R.drawable.background_color);
		disconnectedDrawableForBackground = ContextCompat.getDrawable(this, com.priredex.R.drawable.background_color_disconnected);
		connectingDrawableForBackground = ContextCompat.getDrawable(this, com.priredex.R.drawable.background_color_connecting);

		onIconDrawable = ContextCompat.getDrawable(this, com.priredex.R.drawable.on_button);
		offIconDrawable = ContextCompat.getDrawable(this, com.priredex.R.drawable.off_button);
		blankIconDrawable = ContextCompat.getDrawable(this, com.priredex.R.drawable.spinner_blank);
	}

	private void setColors(ScreenState mainScreenState)
	{
		switch (mainScreenState) {
			case CONNECTED:
				ivMainButton.setImageDrawable(onIconDrawable);
				// Clearing the background removes the spinning animation that CONNECTING may have
				// set.
				ivMainButton.setBackgroundResource(0);
				setBackGroundApiSupport(connectedDrawableForBackground);
				break;
			case DISCONNECTED:
				ivMainButton.setImageDrawable(offIconDrawable);
				ivMainButton.setBackgroundResource(0);
				setBackGroundApiSupport(disconnectedDrawableForBackground);
				break;
			case CONNECTING:
				ivMainButton.setImageDrawable(blankIconDrawable);
				// The cast below works only if this resource inflates to an AnimationDrawable;
				// anything else throws ClassCastException.
				ivMainButton.setBackgroundResource(com.priredex.R.drawable.loading_animation);
				((AnimationDrawable) ivMainButton.getBackground()).start();
				setBackGroundApiSupport(connectingDrawableForBackground);
				break;
		}
	}

	private void setBackGroundApiSupport(Drawable background)
	{
		topPanel.setBackground(background);
	}
	// [END] coloring state related fields and methods

	protected abstract void startTimeTracking();

	/**
	 * Views and drawables must be set before the first onNext below, which uses them. The screen
	 * starts in currentScreenState, DISCONNECTED unless set before.
	 */
	protected void initiateStates()
	{
		topPanel = findViewById(com.priredex.R.id.topPanel);

		ivMainButton = (ImageView) findViewById(com.priredex.R.id.bigButton);
		textState = (TextView) findViewById(com.priredex.R.id.connectingStateText);

		textState.setTypeface(mediumFace);

		prepareColors();

		// Pushes the starting state so text, colors and the click handler are set before any
		// outside state change arrives.
		screenStateObserver.onNext(currentScreenState);
	}

	/**
	 * The single entry point for state changes. Callers use onNext with the new ScreenState.
	 */
	protected Observer<ScreenState> getScreenStateObserver()
	{
		return screenStateObserver;
	}

	protected abstract void stopTimeTracking();

	IOpenVPNServiceInternal mService;

	protected abstract void forceConnectionTimeout();

	private void showSnackbar()
	{
		// The duration 2000 is in milliseconds, a custom length rather than one of the Snackbar
		// length constants.
		final Snackbar disconnectSnack = Snackbar.make(topPanel, "No active network found!", 2000);

		disconnectSnack.setAction("TURN ON WiFi", new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				// Turning Wi-Fi on needs the CHANGE_WIFI_STATE permission. The snackbar is
				// dismissed right after whether or not the request succeeds.
				wifiManager.setWifiEnabled(true);

				disconnectSnack.dismiss();
			}
		});

		disconnectSnack.setActionTextColor(ContextCompat.getColor(getApplicationContext(), com.priredex.R.color.colorWhite));

		View snackView = disconnectSnack.getView();
		snackView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), com.priredex.R.color.colorButtonBack));

		disconnectSnack.show();
	}


	protected abstract void doTurnOnVPN();

	protected abstract void doTurnOffVPN();

	private void cancelNotificationIfAny()
	{
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		// Cancels the notification posted under id 10, if any. If none is showing, nothing
		// happens.
		notificationManager.cancel(10);
	}
}
