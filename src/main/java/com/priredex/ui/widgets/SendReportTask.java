/*
 * Sends the app's log file as a report from an AsyncTask background thread, using the first
 * service passed to execute. The log text is read whole, Base64-encoded and posted together with
 * the user's name. Subclasses learn the outcome through the abstract hooks: startSending comes
 * first, then endsWithMessage, endsWithSuccess or endsWithError depending on what happens.
 */
package com.priredex.ui.widgets;

import android.os.AsyncTask;

import com.google.common.io.Files;
import com.google.gson.JsonElement;
import com.priredex.common.parcels.UserData;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.General;

import de.blinkt.openvpn.logging.LogUtil;

import java.io.File;
import java.nio.charset.Charset;

import org.spongycastle.util.encoders.Base64;

import rx.functions.Action1;

public abstract class SendReportTask extends AsyncTask<IPriredexService, Void, Boolean> {

    @Override
    protected Boolean doInBackground(IPriredexService... services) {
        // Only services[0] is used, so execute must be given at least one service, or this access
        // throws before startSending is called.
        final IPriredexService service = services[0];
        startSending();
        try {
            String logFileLocation = service.getLogFileLocation();
            // A missing log file is not treated as an error: the hook gets a message and the task
            // returns true.
            if (logFileLocation == null) {
                endsWithMessage("no log file found");
                return true;
            }
            File logFile = new File(logFileLocation);
            String strFile = Files.toString(logFile, Charset.defaultCharset());
            // The file is read and turned back into bytes with the platform default charset before
            // Base64 encoding.
            String logfile = new String(Base64.encode(strFile.getBytes(Charset.defaultCharset())));
            final UserData userData = UserData.of(service.getUserData().getData());
            ApiFactory.get().postReport(
                    General.createSessionMap("type", "android", "logfile",
                            logfile, "username", userData.username)
            ).subscribe(new Action1<JsonElement>() {
                            @Override
                            public void call(JsonElement jsonElement) {
                                SendReportTask.this.endsWithSuccess();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                SendReportTask.this.endsWithError(throwable);
                            }
                        }
            );
        } catch (Exception error) {
            LogUtil.logException(error);
            endsWithError(error);
        }
        // False is also returned after the post has started, because its result arrives later
        // through the subscriber callbacks.
        return false;
    }

    /**
     * startSending and endsWithMessage are called from doInBackground, so they run on the
     * background thread.
     */
    protected abstract void startSending();

    protected abstract void endsWithMessage(String message);

    protected abstract void endsWithError(Throwable error);

    protected abstract void endsWithSuccess();
}
