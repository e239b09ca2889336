/*
 * Implements Api for one base URL by sending each call first through an Api built by ApiFactory.
 * Only when that call fails with an error that ErrorResolver classifies as
 * SPECIAL_CASE_BROKEN_CLIENT_ROUTING does it repeat the same call through an Invoker, which
 * performs the request inside the Executor service. Every Api method follows the same pattern: it
 * calls primaryApi, then composes the result with tryThis, passing a Func0 that builds the
 * fallback call only when it is needed. Any other error is passed on to the subscriber after
 * RetrofitException.wrapIfIsRetrofit. Both delegates are created once in the constructor and use
 * the same base URL.
 */
package com.priredex.common.rest;

import com.google.gson.JsonElement;
import com.priredex.common.rest.inanotherprocess.Invoker;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.ErrorType;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.QueryMap;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

public class SingleHostApiComposite implements Api {
    /**
     * Base URL given to both delegates; it also appears in the debug logs, getBase and toString.
     */
    private final String base;

    /**
     * Receives every call first; a successful result is never repeated through the other delegate.
     */
    private final Api primaryApi;
    /**
     * Used only from inside tryThis, after primaryApi has failed with the routing error type.
     */
    private final Api backedCrossProcessApi;

    /**
     * Returns a transformer that leaves successful emissions untouched. On error it wraps the
     * throwable and chooses the next source by its ErrorType. The alternative is a Func0, so the
     * fallback request is built and subscribed only in the routing case. For any other error the
     * wrapped throwable is re-emitted, so subscribers see the wrapped form rather than the raw
     * one.
     */
    private <T> Observable.Transformer<T, T> tryThis(final Func0<Observable<T>> alternative) {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> primary) {

                return primary.onErrorResumeNext(new Func1<Throwable, Observable<T>>() {
                    @Override
                    public Observable<T> call(Throwable in) {
                        final Observable<T> out;
                        // Wrapping comes before classification, so ErrorResolver examines the same
                        // object that is later re-emitted.
                        Throwable throwable = RetrofitException.wrapIfIsRetrofit(in);
                        ErrorType errorType = ErrorResolver.resolve(throwable);

                        // Only this one ErrorType triggers the fallback. For example, a routing
                        // failure on loginUser reruns loginUser with the same userDto through
                        // backedCrossProcessApi. An error from that second attempt reaches the
                        // subscriber without passing through this check again.
                        if (ErrorType.SPECIAL_CASE_BROKEN_CLIENT_ROUTING.equals(errorType)) {
                            LogUtil.logDebug("some api(" + base + ") fails, and this is 'routing' case, use alternative cross process API");
                            out = alternative.call();
                        } else {
                            LogUtil.logDebug("some api(" + base + ") fails, and this is not 'routing' case, so just throw the exception further");
                            out = Observable.error(throwable);
                        }

                        return out;
                    }
                });
            }
        };
    }

    /**
     * Builds both delegates eagerly, once per instance; the Invoker gets the same URL, so the
     * fallback targets the same host.
     */
    public SingleHostApiComposite(String baseUrl) {
        base = baseUrl;
        primaryApi = ApiFactory.createApi(baseUrl);

        backedCrossProcessApi = new Invoker(base);
    }

    @Override
    public Observable<JsonElement> loginUser(@Body final JsonElement userDto) {
        return primaryApi
                .loginUser(userDto)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.loginUser(userDto);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> getSession(@QueryMap final Map<String, String> sessionMap) {
        return primaryApi
                .getSession(sessionMap)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.getSession(sessionMap);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> register(@Body final JsonElement userDto) {
        return primaryApi
                .register(userDto)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.register(userDto);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> getCredentials(@QueryMap final Map<String, String> sessionMap) {
        return primaryApi
                .getCredentials(sessionMap)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.getCredentials(sessionMap);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> getLocations(@QueryMap final Map<String, String> sessionMap) {
        return primaryApi
                .getLocations(sessionMap)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.getLocations(sessionMap);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> getPortMap(@QueryMap final Map<String, String> sessionMap) {
        return primaryApi
                .getPortMap(sessionMap)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.getPortMap(sessionMap);
                    }
                }));
    }

    @Override
    public Observable<String> getServerConfig(@QueryMap final Map<String, String> sessionMap) {
        return primaryApi
                .getServerConfig(sessionMap)
                .compose(tryThis(new Func0<Observable<String>>() {
                    @Override
                    public Observable<String> call() {
                        return backedCrossProcessApi.getServerConfig(sessionMap);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> verifyPayment(@Body final JsonElement userDto) {
        return primaryApi
                .verifyPayment(userDto)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.verifyPayment(userDto);
                    }
                }));
    }

    @Override
    public Observable<JsonElement> postReport(@FieldMap final Map<String, String> data) {
        return primaryApi
                .postReport(data)
                .compose(tryThis(new Func0<Observable<JsonElement>>() {
                    @Override
                    public Observable<JsonElement> call() {
                        return backedCrossProcessApi.postReport(data);
                    }
                }));
    }

    public String getBase() {
        return base;
    }

    @Override
    public String toString() {
        // Produces, for example, SingleHostApiComposite{'<base>'} with the base URL in single
        // quotes.
        return "SingleHostApiComposite{" +
                "'" + base + '\'' +
                '}';
    }

}
