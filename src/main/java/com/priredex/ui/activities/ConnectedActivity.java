/*
 * Base for screens tied to the app's service: it listens to the system channel from
 * getSystemChannel() and splits it into typed streams. A main-thread subscriber handles error and
 * logout messages itself. Three filtered streams turn USER_DATA_UPDATE, SERVER_LOCATION_UPDATE and
 * VPN_STATE_CHANGE messages into UserData, ServerLocation and EState values. Server locations feed
 * a BehaviorSubject so late subscribers get the latest one; the other two streams are handed out
 * unsubscribed. onDestroy releases the two subscriptions made in onCreate.
 */
package com.priredex.ui.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.priredex.App;
import com.priredex.common.parcels.EState;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.SystemChannelMessage;
import com.priredex.common.parcels.UserData;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.service.PriredexService;

import de.blinkt.openvpn.logging.LogUtil;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public abstract class ConnectedActivity extends BaseActivity {

  /**
   * Runs on the main thread; message types other than the two below are not acted on here, since
   * the filtered streams in onCreate carry them.
   */
  private Action1<SystemChannelMessage> systemChannelSubscriber = new Action1<SystemChannelMessage>() {
    @Override
    public void call(SystemChannelMessage channelMessage) {
      // The top activity's name is looked up once, on the first message, and is only used in the
      // debug log.
      if (current == null) {
        current = getCurrentActivity();
      }
      LogUtil.logDebug("INFINITECONN: systemChannelSubscriber fired with type(from(" + current + ")): " + channelMessage.getType());
      switch (channelMessage.getType()) {
        case ERROR_NO_ACTION: {
          // dialogs are only shown while the activity is visible
          if (isVisible()) {
            final String message = channelMessage.getMessage();
            // The out-of-traffic message goes to a prompt hook instead of a plain alert.
            if (PriredexService.OUT_OF_TRAFFIC.equals(message)) {
              showOutOfTrafficPrompt();
            } else {
              showAlert(message);
            }
          }
          break;
        }
        case LOGOUT: {
          // Logout is acted on whether or not the screen is visible.
          goToLogin();
          break;
        }
      }
    }
  };

  /**
   * Does nothing here; subclasses can override it to show their own prompt.
   */
  protected void showOutOfTrafficPrompt() {

  }

  private String current;

  /**
   * Class name of the top activity in the most recent task.
   */
  private String getCurrentActivity() {
    ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
    return taskInfo.get(0).topActivity.getClassName();
  }

  protected boolean isVisible() {
    // True only while the window's decor view and all its ancestors are visible.
    return getWindow().getDecorView().isShown();
  }

  protected boolean isAlive() {
    return !isFinishing();
  }


  private Subscription systemChannelSubscription;
  private Subscription serverLocationSubscription;
  private Observable<UserData> userDataObservable;
  private Observable<EState> vpnStateObservable;
  /**
   * Holds the latest server location and replays it to each new subscriber.
   */
  BehaviorSubject<ServerLocation> serverLocationSubject = BehaviorSubject.create();

  public synchronized Observable<ServerLocation> getServerLocationObservable() {
    return serverLocationSubject;
  }

  public synchronized Observable<EState> getVpnStateObservable() {
    return vpnStateObservable;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    systemChannelSubscription = getSystemChannel()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(systemChannelSubscriber);
    Observable<SystemChannelMessage> channelMessageObservable = getSystemChannel();
    userDataObservable = channelMessageObservable.filter(new Func1<SystemChannelMessage, Boolean>() {
      @Override
      public Boolean call(SystemChannelMessage systemChannelMessage) {
        return systemChannelMessage.getType() == SystemChannelMessage.Type.USER_DATA_UPDATE;
      }
    }).map(new Func1<SystemChannelMessage, UserData>() {
      @Override
      public UserData call(SystemChannelMessage systemChannelMessage) {
        return UserData.of(systemChannelMessage.getExtra());
      }
    }).observeOn(AndroidSchedulers.mainThread());
    Observable<ServerLocation> serverLocationObservable = channelMessageObservable.filter(new Func1<SystemChannelMessage, Boolean>() {
      @Override
      public Boolean call(SystemChannelMessage systemChannelMessage) {
        return systemChannelMessage.getType() == SystemChannelMessage.Type.SERVER_LOCATION_UPDATE;
      }
    }).map(new Func1<SystemChannelMessage, ServerLocation>() {
      @Override
      public ServerLocation call(SystemChannelMessage systemChannelMessage) {
        return ServerLocation.of(systemChannelMessage.getExtra());
      }
    }).observeOn(AndroidSchedulers.mainThread());
    // The subject subscribes to the channel-backed stream right away, so it starts collecting
    // locations when the activity is created, before any screen subscribes.
    serverLocationSubscription = serverLocationObservable.subscribe(serverLocationSubject);
    // Unlike the other two streams, this one has no observeOn, so values arrive on whatever thread
    // the channel emits on.
    vpnStateObservable = channelMessageObservable.filter(new Func1<SystemChannelMessage, Boolean>() {
      @Override
      public Boolean call(SystemChannelMessage systemChannelMessage) {
        return systemChannelMessage.getType() == SystemChannelMessage.Type.VPN_STATE_CHANGE;
      }
    }).map(new Func1<SystemChannelMessage, EState>() {
      @Override
      public EState call(SystemChannelMessage systemChannelMessage) {
        return EState.of(systemChannelMessage.getExtra());
      }
    });
  }

  @Override
  protected void onDestroy() {
    // The finally block makes sure super.onDestroy runs even if an unsubscribe throws.
    try {
      serverLocationSubscription.unsubscribe();
      systemChannelSubscription.unsubscribe();
    } finally {
      super.onDestroy();
    }
  }

  public Observable<UserData> getUserDataObservable() {
    return userDataObservable;
  }

  public void doLogout() {
    getService().subscribe(new Action1<IPriredexService>() {
      @Override
      public void call(IPriredexService service) {
        try {
          // A RemoteException from the logout call is only logged.
          service.logout();
        } catch (RemoteException e) {
          LogUtil.logException(e);
        }
      }
    });
  }

  /**
   * Static on the application context; false when there is no active network, true while it is
   * connected or connecting.
   */
  public static boolean isNetworkPresent() {
    ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    @SuppressWarnings("deprecation") final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }
}
