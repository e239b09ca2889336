/*
 * Base activity that gives its subclasses navigation to the login and main screens and to external
 * URLs, plus access to the app-wide remote service and system channel. Both screen helpers finish
 * the current activity after starting the next one. The main-screen helper passes its options as
 * intent extras only when they are set.
 */
package com.priredex.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.priredex.App;
import com.priredex.common.parcels.SystemChannelMessage;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.ui.activities.main.MainActivity;
import com.priredex.ui.activities.main.MainStatedActivity;

import rx.Observable;

public class NavigableActivity extends AppCompatActivity {


    /**
     * Intent extra keys that goToMain writes on the main-screen intent.
     */
    protected static final String EXTRAS_START_STATE = "START_STATE";
    protected static final String EXTRAS_OPEN_UPGRADE_SCREEN = "OPEN_UPGRADE_SCREEN";
    protected static final String EXTRAS_IS_PREMIUM = "IS_PREMIUM";

    public void goToLogin() {
        final Intent i = new Intent(this, AuthActivity.class);
        i.putExtra(AuthActivity.START_SCREEN_STATE, AuthActivity.START_SCREEN_LOGIN);
        startActivity(i);
        finish();
    }

    /**
     * Leaves the premium flag absent, so no IS_PREMIUM extra is put.
     */
    protected void goToMain(boolean openUpgradeScreen, Optional<MainStatedActivity.ScreenState> startState)
    {
        goToMain(openUpgradeScreen, Optional.<Boolean>absent(), startState);
    }

    protected void goToMain(boolean openUpgradeScreen, Optional<Boolean> isPremium, Optional<MainStatedActivity.ScreenState> startState) {
        // start main activity first
        final Intent i = new Intent(this, MainActivity.class);

        // Only a true flag is written; false is conveyed by the extra being missing.
        if (openUpgradeScreen)
            i.putExtra(EXTRAS_OPEN_UPGRADE_SCREEN, true);

        if (isPremium.isPresent())
            i.putExtra(EXTRAS_IS_PREMIUM, isPremium.get());

        if (startState.isPresent())
            i.putExtra(EXTRAS_START_STATE, startState.get());

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(i);
        finish();
    }

    protected void navigateToUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    /**
     * Get remote service
     */
    protected Observable<IPriredexService> getService() {
        // Delegates to the holder on the App singleton; callers get the service by subscribing.
        return App.getInstance().serviceHolder.getService();
    }

    protected Observable<SystemChannelMessage> getSystemChannel() {
        return App.getInstance().serviceHolder.getSystemChannel();
    }


    /**
     * Pins the font scale to 1.0 so the system text-size setting has no effect. With a density of
     * 2.0 the scaled density becomes 1.0 × 2.0 = 2.0. Nothing changes when the scale is already
     * 1.0.
     */
    public void adjustFontScale(Context context, Configuration configuration) {
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }
}
