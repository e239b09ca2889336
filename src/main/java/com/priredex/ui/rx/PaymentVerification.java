/*
 * Sends a Google Play purchase to the backend for verification and exposes the outcome as an
 * Observable of VerificationEvent. On subscription it builds a JSON body with package, product,
 * token, current time, an MD5 of Config.AUTHORIZATION_KEY plus that time, and the stored session
 * hash. It then calls verifyPayment on an IO thread and observes results on the main thread.
 * Success and failure both become one VerificationEvent followed by completion, so this stream
 * does not deliver onError.
 */
package com.priredex.ui.rx;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.priredex.Config;
import com.priredex.common.rest.ApiFactory;
import com.priredex.common.utils.MD5Helper;
import com.priredex.common.utils.Storage;
import com.priredex.ui.rx.events.VerificationEvent;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.observers.Subscribers;
import rx.schedulers.Schedulers;

public class PaymentVerification {

    static public Observable<VerificationEvent> doVerification(final String packageName, final String productId, final String purchaseToken) {

        // BackpressureMode.NONE is used; at most one event is emitted per subscription.
        return Observable.create(new Action1<Emitter<VerificationEvent>>() {
            @Override
            public void call(final Emitter<VerificationEvent> emitter) {

                // Without a session hash, nothing is emitted and the emitter is never completed,
                // so the subscriber receives no event and no termination.
                if (!Storage.session_auth_hash.isPresent()) {
                    return;
                }

                JsonObject userData = new JsonObject();

                userData.addProperty("gp_package_name", packageName);
                userData.addProperty("gp_product_id", productId);
                userData.addProperty("purchase_token", purchaseToken);

                // One millisecond value is both sent and hashed. For example, time 1000 gives
                // md5(AUTHORIZATION_KEY + "1000"), so the hash matches the "time" field.
                long time = System.currentTimeMillis();
                userData.addProperty("time", time);
                userData.addProperty("client_auth_hash", MD5Helper.md5(Config.AUTHORIZATION_KEY + time));
                userData.addProperty("session_auth_hash", Storage.session_auth_hash.get());

                LogUtil.logDebug("sending payment verification for product:" + productId);

                Observable<JsonElement> verifyPaymentObservable = ApiFactory.get().verifyPayment(userData)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

                handleVerificationResponse(emitter, verifyPaymentObservable);

            }
        }, Emitter.BackpressureMode.NONE);


    };

    /**
     * Both callbacks emit exactly one event and then complete. A network or HTTP error therefore
     * reaches the subscriber as a VerificationEvent that wraps the Throwable.
     */
    static private void handleVerificationResponse(final Emitter<VerificationEvent> emitter, Observable<JsonElement> verifyPaymentObservable) {

        Subscriber<JsonElement> verifyPaymentSubscriber = Subscribers.create(new Action1<JsonElement>() {
            @Override
            public void call(JsonElement jsonElement) {
                VerificationEvent ev = new VerificationEvent(jsonElement);
                emitter.onNext(ev);
                emitter.onCompleted();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                VerificationEvent ev = new VerificationEvent(throwable);
                emitter.onNext(ev);
                emitter.onCompleted();
            }
        });

        verifyPaymentObservable.subscribe(verifyPaymentSubscriber);

    }

}
