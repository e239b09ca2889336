/*
 * Base for screens that need the app's fonts, a loading overlay and a single reusable alert
 * dialog. onCreate adjusts the font scale and loads three Lato typefaces, which subclasses can use
 * once super.onCreate returns. The spinner methods animate whatever view was passed to setOverlay.
 * Every alert route ends in one private showAlert that reuses a dialog still showing, and
 * onDestroy dismisses that dialog.
 */
package com.priredex.ui.activities;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.common.base.Strings;
import com.priredex.common.utils.AndroidUIUtils;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.ErrorType;

import de.blinkt.openvpn.logging.LogUtil;

public class BaseActivity extends NavigableActivity {
    protected Typeface lightFace;
    protected Typeface mediumFace;
    protected Typeface boldFace;
    /**
     * Shown whenever a message is null or empty.
     */
    private String DEFAULT_ERROR_MESSAGE = "Error has occurred";
    /**
     * The one dialog shared by all alert calls, kept so a showing dialog is reused and can be
     * dismissed on destroy.
     */
    protected AlertDialog alert;
    protected View progressOverlay;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adjustFontScale(getApplicationContext(), getResources().getConfiguration());
        mediumFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Medium.ttf");
        boldFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        lightFace = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window with this activity.
        if (alert != null) {
            alert.dismiss();
        }
        super.onDestroy();
    }

    /**
     * progressOverlay is set only here, so subclasses call this before the spinner methods, as
     * AuthActivity does in onCreate.
     */
    protected void setOverlay(View overlay) {
        progressOverlay = overlay;
    }

    public void showSpinner() {
        AndroidUIUtils.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
    }

    protected void hideSpinner() {
        AndroidUIUtils.animateView(progressOverlay, View.GONE, 0, 200);
    }

    public void showNotice(String msg) {
        showAlert(msg,  null, "Notice");
    }

    /**
     * A new dialog, with this call's title and close action, is built unless one is still
     * showing; a call while it shows replaces just the message.
     */
    private void showAlert(String msg, final Runnable onclose, String title) {
        if (alert == null || !alert.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(DEFAULT_ERROR_MESSAGE)
                    .setCancelable(false)
                    .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (onclose != null) {
                                onclose.run();
                            }
                            dialog.cancel();
                        }
                    });
            alert = builder.create();
        }
        // A null or empty message falls back to the default text.
        if (!Strings.isNullOrEmpty(msg)) {
            alert.setMessage(msg);
        } else {
            alert.setMessage(DEFAULT_ERROR_MESSAGE);
        }
        // An exception from show() is logged together with the message instead of being thrown.
        try {
            alert.show();
        } catch (Exception e) {
            LogUtil.logException("error showing this message:" + msg, e);
        }
    }

    public void showAlert(String msg) {
        showAlert(msg, null);
    }

    protected void showAlert(String msg, final Runnable onclose) {
        showAlert(msg, onclose, "Error");
    }

    /**
     * Known error types get fixed texts; anything else shows the throwable's own message, or the
     * default text when that is null or empty.
     */
    protected void showError(Throwable throwable, Runnable onclose) {
        ErrorType errorType = ErrorResolver.resolve(throwable);
        if (errorType == ErrorType.NO_INTERNET) {
            showAlert("No internet", onclose);
        } else if (errorType == ErrorType.INVALID_CREDENTIALS) {
            showAlert("Could not log in with provided credentials", onclose);
        } else {
            showAlert(throwable.getMessage(), onclose);
        }
    }
    protected void showError(Throwable throwable) {
        showError(throwable, null);
    }

}
