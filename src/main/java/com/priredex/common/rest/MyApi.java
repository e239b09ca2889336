/*
 * Implements Api by trying a list of hosts in turn until a request succeeds or fails for a reason
 * other than the network. The host list is built once per process: the configured endpoint first,
 * then up to three hosts whose names come from a digest of the current month and year. Each public
 * call starts a new session that holds its own copy of the list, and doit walks that copy. It
 * moves to the next host only on errors that ErrorResolver classifies as network errors.
 */
package com.priredex.common.rest;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.priredex.Config;
import com.priredex.common.utils.ErrorResolver;

import de.blinkt.openvpn.logging.LogUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.QueryMap;

import rx.Observable;
import rx.functions.Func1;

public class MyApi implements Api {

  /**
   * Shared by all sessions: filled once under the class lock and only copied after that.
   */
  private static LinkedList<Api> cachedList;

  /**
   * @param in list of possible API's
   * @return list of possible API's in the order the app should try them; currently unchanged
   */
  private static LinkedList<Api> maybeReorder(LinkedList<Api> in) {
    return in;
  }

  private static Api loadDefaultApi() {
    return new SingleHostApiComposite(Config.API_ENDPOINT);
  }

  private static Api loadAlternativeDefaultApi() {
    return null;
  }


  /**
   * Returns a copy so that sessions can remove entries without shrinking the cached list. Order
   * matters because sessions try entries front to back: the alternative endpoint if there is one,
   * then the configured endpoint, then derived hosts for iterations 1, 2 and 3. A derived host
   * that fails to build is left out, so the list can be shorter.
   */
  private static LinkedList<SingleHostApiComposite> generateDefaultList() {
    synchronized (MyApi.class) {
      if (cachedList == null) {
        cachedList = new LinkedList<>();
        Api backupOverrideApi = loadAlternativeDefaultApi();
        if (backupOverrideApi != null) {
          cachedList.add(backupOverrideApi);
        }
        Api api = loadDefaultApi();
        if (api != null) {
          cachedList.addLast(api);
        }
        cachedList.addAll(generateTimeDependentHashes(System.currentTimeMillis(), 1));
        cachedList.addAll(generateTimeDependentHashes(System.currentTimeMillis(), 2));
        cachedList.addAll(generateTimeDependentHashes(System.currentTimeMillis(), 3));
      }
    }
    cachedList = maybeReorder(cachedList);
    LogUtil.logDebug("Full list of locations connect to: " + cachedList);
    return (LinkedList<SingleHostApiComposite>) cachedList.clone();
  }

  /**
   * Builds a backup API url from a hash of the iteration number, month and year.
   *
   * @param date date
   * @param iter iteration number
   * @return collection with the backup Api, or an empty collection on failure
   */
  private static Collection<Api> generateTimeDependentHashes(long date, int iter) {
    // Calendar.MONTH is zero-based, so January adds 0 and December adds 11 to the hashed text.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date);
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);
    try {
      // The digest algorithm name is put together from bytes at run time. If the algorithm is not
      // available, the exception is handled by the catch below.
      MessageDigest md = MessageDigest.getInstance(new Object() {
        int t;

        public String toString() {
          byte[] buf = new byte[5];
          t = 712991780;
          buf[0] = (byte) (t >>> 21);
          t = 94668475;
          buf[1] = (byte) (t >>> 12);
          t = 348665922;
          buf[2] = (byte) (t >>> 13);
          t = -2036935288;
          buf[3] = (byte) (t >>> 15);
          t = -749790982;
          buf[4] = (byte) (t >>> 7);
          return new String(buf);
        }
      }.toString());
      md.reset();
      // Hashes a fixed prefix followed by iter, month and year written as decimal text with no
      // separators. For example, iter 3 and month 4 give the text "34" followed by the year after
      // the prefix.
      md.update((new Object() {
        int t;

        public String toString() {
          byte[] buf = new byte[19];
          t = 1939161916;
          buf[0] = (byte) (t >>> 3);
          t = 2063201700;
          buf[1] = (byte) (t >>> 2);
          t = -1502155794;
          buf[2] = (byte) (t >>> 16);
          t = -1034834774;
          buf[3] = (byte) (t >>> 5);
          t = 233101526;
          buf[4] = (byte) (t >>> 12);
          t = -2107927925;
          buf[5] = (byte) (t >>> 1);
          t = 767597773;
          buf[6] = (byte) (t >>> 6);
          t = 345403329;
          buf[7] = (byte) (t >>> 8);
          t = 1564360410;
          buf[8] = (byte) (t >>> 1);
          t = -1047738800;
          buf[9] = (byte) (t >>> 4);
          t = -548347456;
          buf[10] = (byte) (t >>> 16);
          t = -1810113993;
          buf[11] = (byte) (t >>> 20);
          t = 8757671;
          buf[12] = (byte) (t >>> 7);
          t = 1391513165;
          buf[13] = (byte) (t >>> 22);
          t = -2145102946;
          buf[14] = (byte) (t >>> 12);
          t = -1794511898;
          buf[15] = (byte) (t >>> 22);
          t = -2123961529;
          buf[16] = (byte) (t >>> 5);
          t = 120021904;
          buf[17] = (byte) (t >>> 21);
          t = 1487755533;
          buf[18] = (byte) (t >>> 3);
          return new String(buf);
        }
      }.toString() + iter + month + year).getBytes("UTF-8"));
      // Signum 1 reads the digest as a non-negative number. toString(16) drops leading zeros, so
      // the hex part is shorter when the digest starts with zero bits.
      String mdVal = new BigInteger(1, md.digest()).toString(16);
      String hostname = (new Object() {
        int t;

        public String toString() {
          byte[] buf = new byte[12];
          t = 760956472;
          buf[0] = (byte) (t >>> 11);
          t = 663301773;
          buf[1] = (byte) (t >>> 5);
          t = -1369627479;
          buf[2] = (byte) (t >>> 14);
          t = 399601915;
          buf[3] = (byte) (t >>> 8);
          t = -41469518;
          buf[4] = (byte) (t >>> 7);
          t = 1895185141;
          buf[5] = (byte) (t >>> 8);
          t = 72080798;
          buf[6] = (byte) (t >>> 14);
          t = -882823200;
          buf[7] = (byte) (t >>> 8);
          t = 471354174;
          buf[8] = (byte) (t >>> 14);
          t = 117555667;
          buf[9] = (byte) (t >>> 10);
          t = 758064397;
          buf[10] = (byte) (t >>> 21);
          t = -855255753;
          buf[11] = (byte) (t >>> 13);
          return new String(buf);
        }
      }.toString());
      String suffix = new Object() {
        int t;

        public String toString() {
          byte[] buf = new byte[4];
          t = -481655203;
          buf[0] = (byte) (t >>> 1);
          t = -1312677621;
          buf[1] = (byte) (t >>> 23);
          t = -426966593;
          buf[2] = (byte) (t >>> 2);
          t = 1845127955;
          buf[3] = (byte) (t >>> 24);
          return new String(buf);
        }
      }.toString();
      // The URL is the fixed prefix, the hex digest and the fixed suffix joined directly, so the
      // same iter, month and year always give the same URL.
      String url = hostname + mdVal + suffix;
      LogUtil.logDebug("used backup API: " + url);
      Api newApi = new SingleHostApiComposite(url);
      return Lists.newArrayList(newApi);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
    return Lists.newArrayList();
  }

  private final StrategyPickerSessionFactory spsf = new StrategyPickerSessionFactory();

  static class StrategyPickerSession {

    /**
     * Each session copies the list again when it is created, so two sessions never share progress
     * through it.
     */
    private final LinkedList<SingleHostApiComposite> list = (LinkedList<SingleHostApiComposite>) generateDefaultList().clone();

    /**
     * you always should check for null result
     * Non null shall be sent as request
     *
     * @return next API to try, or null when none are left
     */
    public SingleHostApiComposite getRequestStrategy() {
      // pollFirst removes the head, so each host is handed out at most once per session.
      SingleHostApiComposite res = list.pollFirst();
      return res;
    }

  }

  private static class StrategyPickerSessionFactory {

    StrategyPickerSession startSession() {
      return new StrategyPickerSession();
    }

  }

  interface StrategyAction<T> {

    Observable<T> go(SingleHostApiComposite api);

  }

  <T> Observable<T> doit(StrategyAction<T> action) {
    // Every Api method starts here. It opens a new session and seeds the fallback error with a
    // RuntimeException, which subscribers receive if the session has no hosts at all.
    LogUtil.logDebug("start trying get data via api in session");
    StrategyPickerSession session = spsf.startSession();
    return doit(action, session, new RuntimeException("api trying session do not contain any API's, are you using staled object?"));

  }

  <T> Observable<T> doit(StrategyAction<T> action, StrategyPickerSession session, Throwable captured) {
    Observable<T> res;
    // The first host is taken as soon as doit is called, not at subscription. Each later host is
    // taken only inside onErrorResumeNext after the current request fails. The session is consumed
    // this way, so it walks its list only once.
    SingleHostApiComposite requestStrategy = session.getRequestStrategy();
    if (requestStrategy != null) {
      LogUtil.logDebug("we have more request strategies(api's in list) will try them"
              + "(" + requestStrategy.getBase() + ")"
      );
      res = action.go(requestStrategy).onErrorResumeNext(new Func1<Throwable, Observable<T>>() {
        @Override
        public Observable<T> call(Throwable throwable) {
          Observable<T> res;
          // Only network errors move on to the next host, and the new error is passed along so
          // that the final failure reports the most recent network error. Any other error is
          // emitted at once without trying the remaining hosts.
          if (ErrorResolver.isNetworkError(throwable)) {
            LogUtil.logDebug("the error is:" + throwable + " and it cause is " + throwable.getCause() + ", so this is network problem, and we should try another api");
            res = doit(action, session, throwable);
          } else {
            LogUtil.logDebug("the error is:" + throwable + " and it cause is " + throwable.getCause() + ", so this NOT network problem, and we just return this");
            res = Observable.error(throwable);
          }
          return res;
        }
      });
    } else {
      LogUtil.logException("no more requests strategies, returning initial error", captured);
      // When the list runs out, the captured error is emitted: either the last network error seen,
      // or the initial RuntimeException if no host was ever tried.
      res = Observable.error(captured);
    }
    return res;
  }

  /**
   * Each Api method wraps its call in a StrategyAction, so doit can replay the call against each
   * host with the same captured arguments.
   */
  @Override
  public Observable<JsonElement> loginUser(@Body final JsonElement userDto) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.loginUser(userDto);
      }
    });
  }

  @Override
  public Observable<JsonElement> getSession(@QueryMap final Map<String, String> sessionMap) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.getSession(sessionMap);
      }
    });
  }

  @Override
  public Observable<JsonElement> register(@Body final JsonElement userDto) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.register(userDto);
      }
    });
  }

  @Override
  public Observable<JsonElement> getCredentials(@QueryMap final Map<String, String> sessionMap) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.getCredentials(sessionMap);
      }
    });
  }

  @Override
  public Observable<JsonElement> getLocations(@QueryMap final Map<String, String> sessionMap) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.getLocations(sessionMap);
      }
    });
  }

  @Override
  public Observable<JsonElement> getPortMap(@QueryMap final Map<String, String> sessionMap) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.getPortMap(sessionMap);
      }
    });
  }

  @Override
  public Observable<String> getServerConfig(@QueryMap final Map<String, String> sessionMap) {
    return doit(new StrategyAction<String>() {
      @Override
      public Observable<String> go(SingleHostApiComposite api) {
        return api.getServerConfig(sessionMap);
      }
    });
  }

  @Override
  public Observable<JsonElement> verifyPayment(@Body final JsonElement userDto) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.verifyPayment(userDto);
      }
    });
  }

  @Override
  public Observable<JsonElement> postReport(@FieldMap final Map<String, String> data) {
    return doit(new StrategyAction<JsonElement>() {
      @Override
      public Observable<JsonElement> go(SingleHostApiComposite api) {
        return api.postReport(data);
      }
    });
  }


}
