/*
 * Runs the app's VPN connection as an Android service that clients reach through the
 * IPriredexService binder. It merges configuration, credentials, location list, port map and user
 * data from reactive sources into one cached data set, picks a server endpoint from it, builds an
 * OpenVPN profile and launches it through the OpenVPN library's LaunchVPN activity. Every state
 * change, error and data update goes back to all registered AIDL emitters through
 * sendSystemMessage. It binds to the OpenVPN service and hands it a supervisor callback object;
 * whether that service is working, together with whether a client is bound, decides if the service
 * schedules its own stop ten minutes later. The selected server, port, protocol, location, script,
 * credentials and the should-run flag are kept in Storage, so onStartCommand and
 * loadFromDiskIfNeedTo can rebuild a connection after a restart.
 */
package com.priredex.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.priredex.App;
import com.priredex.common.ComentableBooleanEvent;
import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.OpenVPNSupervisor;
import com.priredex.common.parcels.AppSturtupResult;
import com.priredex.common.parcels.EState;
import com.priredex.common.parcels.EndReason;
import com.priredex.common.parcels.LoginResult;
import com.priredex.common.parcels.PortMapResult;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.SystemChannelMessage;
import com.priredex.common.parcels.UserData;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.common.utils.ErrorType;
import com.priredex.common.utils.NotificationHelper;
import com.priredex.common.utils.Rx;
import com.priredex.common.utils.Storage;
import com.priredex.service.models.ServerAccesData;
import com.priredex.service.models.VpnProtocol;
import com.priredex.service.rx.AuthSubject;
import com.priredex.service.rx.LoggedUserStatus;
import com.priredex.service.rx.OvpnConfigFileSubject;
import com.priredex.service.rx.PortMapSubject;
import com.priredex.service.rx.ServerCredentials;
import com.priredex.service.rx.ServerLocations;
import com.priredex.service.rx.events.DefinitiveDataSet;
import com.priredex.service.rx.events.LoginEvent;
import com.priredex.service.rx.events.OvpnConfigFileEvent;
import com.priredex.service.rx.events.PortMap;
import com.priredex.service.rx.events.ServerCredential;
import com.priredex.service.rx.events.SessionValidationResult;
import com.priredex.service.vpn.VpnController;
import com.priredex.ui.NetworkChangeReceiver;
import com.priredex.ui.activities.main.MainActivity;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.logging.LogUtil;
import de.blinkt.openvpn.logging.ServiceLogHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.javatuples.Quintet;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func5;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class PriredexService extends Service {

	/**
	 * Result of canBeStarted for a user whose status is not fine; messageIsAboutLimitation
	 * recognises it by equals against this same constant.
	 */
	static public final String OUT_OF_TRAFFIC = "Out of traffic";
	/**
	 * Static, so it outlives single service instances and other classes reach it through
	 * getAllYouNeedSubject; as a BehaviorSubject it keeps the newest data set, so getters can read
	 * it synchronously with hasValue and getValue.
	 */
	private static BehaviorSubject<DefinitiveDataSet> allYouNeedSubject =
			BehaviorSubject.create();
	/**
	 * Rebuilt on every onCreate and subscribed into allYouNeedSubject there.
	 */
	private static Observable<DefinitiveDataSet> allYouNeed;

	/**
	 * _latestServerData is created here rather than in onCreate, so getLatestServerData has a
	 * subject to return from the moment the object exists.
	 */
	public PriredexService() {
		Storage.init(App.getContext());
		_latestServerData = BehaviorSubject.create();
	}

	/**
	 * Proxy to the OpenVPN service's internal interface; null until onServiceConnected and again
	 * after onServiceDisconnected, and startVPN, stopVPN, supervisedStarted and
	 * getDefinitiveDataSetObserver each branch on that null.
	 */
	private IOpenVPNServiceInternal disconnectService;
	/**
	 * Last state mapped from VpnStatus. getCurrentState returns it, stopVPN treats OFF as nothing
	 * to stop, and failed start attempts resend it so clients leave the CONNECTING state they were
	 * shown.
	 */
	private EState stateToSent = EState.OFF;
	/**
	 * Locale of the last start that produced a profile; restartVPN starts again with it.
	 */
	private String currentLocale = "";
	private VpnStatus.StateListener stateListener;

	/**
	 * Together with bound, decides in reScheduleServiceEnd whether the service may schedule its
	 * own stop.
	 */
	private SupervisedState supervisedState = SupervisedState.NOT_WORKING;

	private Subscription userDataSubscription;
	private Subscription userDataUpdateSubscription;
	private Subscription serverLocationsSubscription;

	/**
	 * Single thread used only for the delayed stop; shut down in onDestroy.
	 */
	ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
	/**
	 * Runs on the scheduler thread ten minutes after being scheduled: reports the service as no
	 * longer running, then stops it.
	 */
	Runnable scheduleServiceEnd = new Runnable() {
		@Override
		public void run() {
			ScheduledWorkManager.notifyServiceStateChange(false);
			stopSelf();
		}
	};
	/**
	 * The pending stop, if any; each reschedule cancels it before replacing it, so at most one
	 * stop is waiting.
	 */
	ScheduledFuture scheduledFuture;
	/**
	 * True from onBind or onRebind until onUnbind.
	 */
	public boolean bound;

	/**
	 * Restores the VPN when the system starts or restarts the service: it starts again only if a
	 * desired location is stored, the stored should-run flag is true and no VPN is active, so a
	 * start request while connected changes nothing. START_STICKY asks the system to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.logDebug("ws service started");

		LogUtil.logInformation();
		ScheduledWorkManager.notifyServiceStateChange(true);

		if (Storage.desired_location.isPresent() && getShouldBeRunning()
				&& !VpnStatus.isVPNActive()) {
			startVPN(Storage.desired_location.getCode());
		}

		return START_STICKY;
	}

	/**
	 * Unlike the direct assignments elsewhere, this also re-evaluates the pending stop.
	 */
	private void changeSupervisedState(SupervisedState newState){
		supervisedState = newState;
		reScheduleServiceEnd();
	}

	/**
	 * A stop is scheduled only when the OpenVPN side is not working and no client is bound.
	 * Example: the last client unbinds while nothing is connected, so a stop is set for ten
	 * minutes later; if a client binds within that time the else branch cancels it. cancel(false)
	 * does not interrupt a stop that has already begun running.
	 */
	private void reScheduleServiceEnd() {
		if (supervisedState.isNotWorking() && !bound) {
			if (scheduledFuture != null) {
				scheduledFuture.cancel(false);
			}
			scheduledFuture = scheduledExecutorService
					.schedule(scheduleServiceEnd, 10, TimeUnit.MINUTES);
			LogUtil.logDebug("there is no more reasons to live (for service)");
		}else{
			ScheduledWorkManager.notifyServiceStateChange(true);
			LogUtil.logDebug("yep, the service needs to be kept");
			if (scheduledFuture != null) {
				scheduledFuture.cancel(false);
			}
		}
	}


	/**
	 * The LOGOUT message is broadcast before the exit so clients receive it while the process
	 * still lives; Runtime.exit ends the whole process, so onDestroy and its cleanup do not run.
	 */
	private void terminate(boolean wasLogout){
		if (wasLogout){
			sendSystemMessage(new SystemChannelMessage(SystemChannelMessage.Type.LOGOUT));
		}
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Storage is initialised again before each access to the flag; onStartCommand reads it back
	 * through getShouldBeRunning.
	 */
	private void saveShouldBeRunning(boolean shouldRun) {
		Storage.init(App.getContext());
		Storage.is_vpn_on.set(shouldRun);
	}

	/**
	 * A flag that was never stored counts as false.
	 */
	private boolean getShouldBeRunning() {
		Storage.init(App.getContext());
		return Storage.is_vpn_on.isPresent() ? Storage.is_vpn_on.get() : false;
	}

	/**
	 * Order matters here: network receivers, the combined data chain, the state listener, then the
	 * OpenVPN binding, and finally the subscriptions that react to data and user changes;
	 * onDestroy releases them.
	 */
	@Override
	public void onCreate() {
		LogUtil.logDebug("Priredex service created gracefully");
		Storage.init(getApplicationContext());

		NotificationManager mNotificationManager = (NotificationManager) App.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted before the service sets up its own state.
		mNotificationManager.cancelAll();

		regStateRec();

		// combineLatest emits only once each of the five sources has emitted at least once, and
		// after that on every emission of any of them, always carrying the newest value of each.
		allYouNeed = Observable.combineLatest(
				OvpnConfigFileSubject.get(),
				ServerCredentials.get(),
				ServerLocations.get(),
				PortMapSubject.get(),
				AuthSubject.getUserData(),
				new Func5<OvpnConfigFileEvent, ServerCredential, ServerLocation, PortMap, UserData,
						Quintet<OvpnConfigFileEvent, ServerCredential, ServerLocation,
								PortMap, UserData>>() {
					@Override public Quintet<OvpnConfigFileEvent, ServerCredential, ServerLocation, PortMap, UserData> call(final OvpnConfigFileEvent ovpnConfigFileEvent, final ServerCredential serverCredential, final ServerLocation serverLocation, final PortMap portMap, final UserData userData) {
						LogUtil.logDebug("combine latest executed, some data for the connection refreshed");
						return new Quintet<OvpnConfigFileEvent, ServerCredential, ServerLocation, PortMap, UserData>(ovpnConfigFileEvent, serverCredential, serverLocation, portMap, userData);
					}
				}).scan(
				null, new Func2<DefinitiveDataSet, Quintet<OvpnConfigFileEvent,
						ServerCredential, ServerLocation, PortMap, UserData>,
						DefinitiveDataSet>() {
			// scan emits its null seed before the first combined value; afterwards each new
			// DefinitiveDataSet is built from the previous one plus the five newest parts.
			@Override
			public DefinitiveDataSet call(final DefinitiveDataSet definitiveDataSetOld,
										  final Quintet<OvpnConfigFileEvent, ServerCredential,
												  ServerLocation, PortMap, UserData> objects) {
				return new DefinitiveDataSet(definitiveDataSetOld, objects.getValue0(),
						objects.getValue1(), objects.getValue2(), objects.getValue3(),
						objects.getValue4());
			}
		}).filter(Rx.skipNull());

		// Subscribing the static subject starts the chain at once and keeps its newest data set
		// available to every reader.
		allYouNeed.subscribe(allYouNeedSubject);

		// Maps every OpenVPN status level to an EState, stores it and broadcasts it to clients; it
		// is added to VpnStatus right below and removed in onDestroy.
		stateListener = new VpnStatus.StateListener() {
			@Override
			public void setConnectedVPN(String uuid) {}

			@Override public void updateState(final String state, final String logmessage,
											  final int localizedResId,
											  final ConnectionStatus level) {
				LogUtil.logDebug("state update from updateState of VpnStatus.StateListener"
						+ level);
				stateToSent = EState.getEstate(level);
				sendState(stateToSent);
			}
		};

		VpnStatus.addStateListener(stateListener);

		// Binds the OpenVPN service with the start action at creation, so disconnectService and
		// the supervisor are in place before a client asks for a connection.
		forceDisconnectServiceRestart(/*actually start service*/true).subscribe(new Action1<Boolean>() {
			@Override
			public void call(final Boolean aBoolean) {
				LogUtil.logDebug("disconnect service start/restart successful");
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(final Throwable throwable) {
				LogUtil.logException("disconnect service start/restart with error",
						ErrorResolver.asException(throwable));
			}
		});

		LogUtil.logDebug("service initiation fine");

		// For each data set with a location list, forwards the list to clients; if a server has
		// been selected and a VPN is active, it validates that server against the new list:
		// UNRECOVERABLE stops the VPN and shows the message, RECOVERABLE reconnects, and any other
		// result leaves the connection alone.
		serverLocationsSubscription = allYouNeedSubject.map(new Func1<DefinitiveDataSet, ServerLocation>() {
			@Override public ServerLocation call(DefinitiveDataSet definitiveDataSet) {
				return definitiveDataSet == null ? null :
						definitiveDataSet.getServerLocationData();
			}
		}).filter(Rx.<ServerLocation>skipNull()).subscribe(
				new Action1<ServerLocation>() {
					@Override public void call(final ServerLocation serverLocation) {
						sendLocationList(serverLocation);
						LogUtil.logDebug("server location list changed");

						// The subject has a value only after startVPN selected an endpoint or
						// loadFromDiskIfNeedTo restored one from Storage.
						if (getLatestServerData().hasValue()) {
							ServerAccesData serverAccessData = getLatestServerData().getValue();

							if (VpnStatus.isVPNActive()) {
								LogUtil.logDebug("VPN is active, so might need reconnect/disconnect");
								ServerLocation.ValidationResult validationResult =
										serverLocation.validate(serverAccessData);
								LogUtil.logDebug("location validation result is: "
										+ validationResult.type);
								switch (validationResult.type) {
									case UNRECOVERABLE:
										stopVPN(false);
										NotificationHelper.showDisconnectMessage(
												PriredexService.this,
												validationResult.getMessage());
										break;
									case RECOVERABLE:
										restartVPN(true);
										break;
									default:
										break;
								}
							} else {
								LogUtil.logDebug("VPN is not active, no action needed");
							}
						}
					}
				});

		// Logs the user out only for a failed validation that is not marked to be ignored and
		// whose error resolves to INVALID_SESSION_AUTH_HASH; every other failure is left to other
		// handlers.
		sessionValidatedLogoutSubscription = AuthSubject.getSessionValidation().subscribe(
				new Action1<SessionValidationResult>() {
					@Override public void call(final SessionValidationResult res) {
						if (!res.isSuccess() && !res.needIgnore()) {
							if (ErrorResolver.resolve(res.getError()) == ErrorType.INVALID_SESSION_AUTH_HASH) {
								doLogout();
							}
						}
					}
				});

		// Each user-data change is a before and after pair; only the after value is sent to
		// clients as USER_DATA_UPDATE.
		userDataUpdateSubscription = AuthSubject.getUserDataChanged()
				.map(new Func1<Pair<UserData, UserData>, UserData>() {
					@Override public UserData call(final Pair<UserData, UserData> pair) {
						return pair.getValue1();
					}
				}).subscribe(new Action1<UserData>() {
					@Override public void call(final UserData data) {
						final SystemChannelMessage message =
								new SystemChannelMessage(
										SystemChannelMessage.Type.USER_DATA_UPDATE,
										data);
						sendSystemMessage(message);
					}
				});

		// A second, separate subscription to the same change stream that acts on the kind of
		// transition rather than on the new value.
		userDataSubscription = AuthSubject.getUserDataChanged().subscribe(
				new Action1<Pair<UserData, UserData>>() {
					@Override
					public void call(Pair<UserData, UserData> pair) {
						try {

							final UserData before = pair.getValue0();
							final UserData after = pair.getValue1();
							// Labels the transition by old and new status; the refresh calls below
							// receive it as their reason text.
							final String debugMessage = "from user data status change (from "
									+ (before == null ? null :before.status) + " to "
									+ (after == null ? null : after.status) + ")";

							final UserData.ChangeKind changeKind = UserData.getChangeKind(pair);

							LogUtil.logDebug("detected type uf userdata change:" + changeKind);

							// Paid or traffic-available again: refresh the connection data and
							// hide the status notification. Banned: stop, tell clients, notify,
							// refresh. Expired: stop, notify, tell clients. Any other change kind
							// only reaches the log line below.
							switch (changeKind) {
								case isChangedToPaid:
								case isChangedToTrafficAppearAgain:
									doRefreshConnectionDetailsAsync(debugMessage);
									NotificationHelper.hideConnectionStatusNotification(
											PriredexService.this);
									break;
								case isChangedToBanned:
									stopVPN(false);
									sendSystemMessage(
											SystemChannelMessage.Type.SEND_BANNED_EVENT);
									NotificationHelper.showDisconnectMessage(
											PriredexService.this,
											"Priredex service have banned you");
									doRefreshConnectionDetailsAsync(debugMessage);
									break;
								case isChangedToExpired:
									stopVPN(false);
									NotificationHelper.showDisconnectMessage(
											PriredexService.this,
											"You exceeded your bandwidth allowance");
									sendSystemMessage(
											SystemChannelMessage.Type.SEND_OUT_OF_TRAFFIC);
									break;
							}

							LogUtil.logDebug(
									"UserDataChanged: \nbefore: " + pair.getValue0()
											+ "\nafter:" + pair.getValue1());
						} catch (Throwable e) {
							LogUtil.logException(ErrorResolver.asException(e));
						}
					}
				});

		// Notifications are made silent whenever the login event reports that no user is logged
		// in.
		LoggedUserStatus.isUserLoginned().subscribe(new Action1<ComentableBooleanEvent>() {
			@Override public void call(final ComentableBooleanEvent event) {
				NotificationHelper.makeSilent(!event.isTrue());
			}
		});
	}

	private void sendSystemMessage(SystemChannelMessage.Type type) {
		SystemChannelMessage message = new SystemChannelMessage(type);
		sendSystemMessage(message);
	}

	/**
	 * Starts three refreshes at once without waiting for any of them. A failed credential or
	 * port-map refresh sets its Storage flag so it can be retried later; the location refresh
	 * result is not inspected.
	 */
	private void doRefreshConnectionDetailsAsync(String debugMessage) {
		ServerLocations.doRefresh(debugMessage).subscribe();
		ServerCredentials.doRefresh(debugMessage).subscribe(new Action1<ServerCredential>() {
			@Override
			public void call(ServerCredential serverCredential) {
				if (!serverCredential.isSuccess()){
					Storage.needRefreshServerCredentials.set(true);
				}
			}
		});
		PortMapSubject.doRefresh(debugMessage).subscribe(new Action1<PortMap>() {
			@Override
			public void call(PortMap portMap) {
				if (!portMap.isSuccess()){
					Storage.needRefreshPortMap.set(true);
				}
			}
		});
	}

	/**
	 * Builds the action that marks the supervised side as working, re-evaluates the stop timer,
	 * hands over the supervisor and lets the OpenVPN service go on with its start. If bound it
	 * runs at once; otherwise a rebind is started and onServiceConnected runs it, since it is
	 * stored in onTheServiceRestoredAction. The action clears that field first, so it runs once
	 * per request.
	 */
	private void supervisedStarted(final boolean doStart, final int startId) {
		LogUtil.logDebug(
				"Priredex service(this is a supervisor) receive message about plans to get started from supervised service");
		onTheServiceRestoredAction = new Runnable() {
			@Override public void run() {
				try {
					onTheServiceRestoredAction = null;
					supervisedState = SupervisedState.WORKING;
					reScheduleServiceEnd();
					disconnectService.setSupervisorWR(supervisor);
					disconnectService.controlledStart(doStart, startId);
				} catch (RemoteException e) {
					LogUtil.logException(e);
				}
			}
		};

		if (disconnectService != null) {
			onTheServiceRestoredAction.run();
		} else {
			forceDisconnectServiceRestart(/*actually start service*/false)
					.subscribe(new Action1<Boolean>() {
						@Override public void call(final Boolean aBoolean) {
							onTheServiceRestoredAction.run();
						}
					}, new Action1<Throwable>() {
						@Override public void call(final Throwable throwable) {
							LogUtil.logException(
									"even if error - who know, maybe we got the connection",
									ErrorResolver.asException(throwable));
							// Reached when handing over the supervisor failed in
							// onServiceConnected before the action ran, so the field still holds
							// it and the hand-over and start are tried once more.
							onTheServiceRestoredAction.run();
						}
					});
		}
	}

	/**
	 * Action to run once the OpenVPN service is connected; null when none is waiting.
	 */
	Runnable onTheServiceRestoredAction;
	/**
	 * The binding currently held; each forceDisconnectServiceRestart subscription replaces it.
	 */
	ServiceConnection disconnectServiceConnection = null;

	/**
	 * Releases what onCreate set up: the binding, the state listener, the four stored
	 * subscriptions, the emitter list, the network receivers and the stop scheduler.
	 */
	@Override
	public void onDestroy() {
		LogUtil.logDebug("ws service died");
		if (disconnectServiceConnection != null) {
			// Unbinding has to use the same application context that bindService was called on in
			// forceDisconnectServiceRestart.
			App.getContext().unbindService(disconnectServiceConnection);
		}
		VpnStatus.removeStateListener(stateListener);

		userDataSubscription.unsubscribe();
		userDataUpdateSubscription.unsubscribe();
		serverLocationsSubscription.unsubscribe();
		sessionValidatedLogoutSubscription.unsubscribe();

		// kill unregisters every client emitter, so later broadcasts reach nobody.
		systemChannelEmitters.kill();
		unRegStateRec();
		scheduledExecutorService.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Prefers the cached data set; a failed set still has its user data read after the error is
	 * logged. Falls back to Storage when that gives null, and returns null when neither has any.
	 */
	private UserData getUserData() {
		UserData userData = null;

		if (allYouNeedSubject.hasValue()) {
			final DefinitiveDataSet ads = allYouNeedSubject.getValue();
			if (!ads.isSuccess()) {
				ErrorResolver.maybeLogError(ads.getError(), "getting userdata");
			}
			userData = ads.getUserData();
		}

		if (userData == null) {
			userData = Storage.readUserData();
		}
		return userData;
	}

	private Subscription sessionValidatedLogoutSubscription;


	/**
	 * Loads locations, credentials, port map and config file, plus a step that puts the last
	 * selected endpoint from Storage into latestServerData when it holds none. The combined event
	 * is emitted once every source has emitted, and the individual results are not inspected;
	 * observeOn moves the subscriber onto the io scheduler.
	 */
	private Observable<ComentableBooleanEvent> loadFromDiskIfNeedTo() {
		final Observable<ComentableBooleanEvent> serverDataLoadedEvent =
				Observable.create(new Action1<Emitter<ComentableBooleanEvent>>() {
					@Override public void call(final Emitter<ComentableBooleanEvent> emitter) {
						if (!getLatestServerData().hasValue()) {
							// All four keys are required; with any one missing nothing is restored
							// and the event still reports true.
							final boolean allSelectedDataPresent =
									Storage.selected_server.isPresent() &&
											Storage.selected_port.isPresent() &&
											Storage.selected_protocol.isPresent() &&
											Storage.desired_location.isPresent();

							if (allSelectedDataPresent) {
								// The protocol is read back from the enum name that startVPN
								// stored with name().
								final ServerAccesData data = new ServerAccesData(
										Storage.selected_server.get(),
										Storage.selected_port.get(),
										VpnProtocol
												.valueOf(Storage.selected_protocol.get()),
										Storage.desired_location.get());
								getLatestServerData().onNext(data);
								emitter.onNext(new ComentableBooleanEvent(true,
										"data loaded and sent to latestServerData"));
							} else {
								emitter.onNext(new ComentableBooleanEvent(true,
										"was not loaded and was not load because lack of data"));
							}
						} else {
							emitter.onNext(new ComentableBooleanEvent(true, "data was already"));
						}
						emitter.onCompleted();
					}
				}, Emitter.BackpressureMode.NONE);

		// Each inner branch above emits true once and completes, so this source never holds up the
		// combination.
		return Observable.combineLatest(ServerLocations.load(),
				ServerCredentials.load(),
				PortMapSubject.load(),
				OvpnConfigFileSubject.load(),
				serverDataLoadedEvent,
				new Func5<ComentableBooleanEvent, ComentableBooleanEvent, ComentableBooleanEvent, ComentableBooleanEvent, ComentableBooleanEvent, ComentableBooleanEvent>() {
					@Override public ComentableBooleanEvent call(
							final ComentableBooleanEvent serverLocationsLoadedEvent,
							final ComentableBooleanEvent serverCredentialLoadedEvent,
							final ComentableBooleanEvent config, final ComentableBooleanEvent map,
							final ComentableBooleanEvent addData) {
						return new ComentableBooleanEvent(true, "all the data loaded");
					}
				}).observeOn(Schedulers.io());
	}

	/**
	 * Stored data is wiped and the user marked logged out before stopping. With the logout flag,
	 * stopVPN either exits the process through terminate when nothing is connected or the OpenVPN
	 * service is not bound, or passes the flag on to that service.
	 */
	private void doLogout() {
		Storage.deleteAll();
		LoggedUserStatus.logOut();
		stopVPN(true);
	}

	//	Binders	///
	private IBinder binder = new IPriredexService.Stub() {
		@Override
		public boolean isUserLogined() throws RemoteException {
			return Storage.username.isPresent() && Storage.session_auth_hash.isPresent();
		}

		@Override
		public void startVPN(String locale) throws RemoteException {
			LogUtil.logDebug("actual service connection initiate start VPN");
			PriredexService.this.startVPN(locale);
		}

		@Override
		public void restartVPN(boolean lollipopReconnect) throws RemoteException {
			LogUtil.logDebug("actual service connection initiate restart VPN");
			PriredexService.this.restartVPN(lollipopReconnect);
		}

		@Override
		public void stopVPN() throws RemoteException {
			LogUtil.logDebug("actual service connection initiate stop VPN");
			PriredexService.this.stopVPN(false);
		}

		@Override
		public void regStateRec() throws RemoteException {
			LogUtil.logDebug("Registering network change");
			PriredexService.this.regStateRec();

		}

		@Override
		public void unRegStateRec() throws RemoteException {
			LogUtil.logDebug("Unregistering network change");
			PriredexService.this.unRegStateRec();
		}


		@Override
		public void acceptSystemChannelEmitter(AIDLEmitter emitter) throws RemoteException {
			LogUtil.logDebug("INFINITECONN: registered system channel emitter");
			systemChannelEmitters.register(emitter);
		}

		@Override
		public void cleanSystemChannelEmitter(AIDLEmitter emitter) throws RemoteException {
			LogUtil.logDebug("INFINITECONN: unregistered system channel emitter");
			systemChannelEmitters.unregister(emitter);
		}

		@Override
		public AIDLEvent getCurrentState() throws RemoteException {
			LogUtil.logDebug("getting current state whitch is " + stateToSent);
			return new AIDLEvent(stateToSent);
		}

		@Override
		public void getPortMap(final AIDLEmitter emitter, final String ipGroup)
				throws RemoteException {
			LogUtil.logDebug("getting current port map");
			PortMapSubject.get().first().subscribe(new Action1<PortMap>() {
				@Override public void call(final PortMap portMap) {
					List<Integer> tcpPorts = portMap
							.findPortsByProtoAndIpGroup(VpnProtocol.TCP, ipGroup);
					List<Integer> udpPorts = portMap
							.findPortsByProtoAndIpGroup(VpnProtocol.UDP, ipGroup);
					try {
						emitter.onNext(new AIDLEvent(new PortMapResult(
								PortMapResult.State.SUCCESS, tcpPorts, udpPorts)));
						emitter.onComplete();
					} catch (RemoteException e) {
						LogUtil.logException(e);
					}
				}
			}, new Action1<Throwable>() {
				@Override public void call(final Throwable throwable) {
					try {
						emitter.onNext(new AIDLEvent(
								new PortMapResult(PortMapResult.State.ERROR, null,
										null)));
						emitter.onComplete();
					} catch (RemoteException e) {
						LogUtil.logException(e);
					}
				}
			});
		}

		@Override
		public AIDLEvent getUserData() throws RemoteException {
			final AIDLEvent result;
			final UserData userData = PriredexService.this.getUserData();
			result = userData == null ? null : new AIDLEvent(userData);
			return result;
		}

		@Override
		public AIDLEvent getServerLocation() throws RemoteException {
			ServerLocation serverLocation = null;
			if (allYouNeedSubject.hasValue()) {
				final DefinitiveDataSet ads = allYouNeedSubject.getValue();
				if (!ads.isSuccess()) {
					ErrorResolver.maybeLogError(ads.getError(), "updating server locations");
				}
				serverLocation = ads.getServerLocationData();
			}
			if (serverLocation == null) {
				serverLocation = Storage.readLocationListFromStore();
			}
			LogUtil.logDebug("ServerLocation for write: " + serverLocation);
			return serverLocation == null ? null : new AIDLEvent(serverLocation);
		}

		@Override
		public String getLogFileLocation() throws RemoteException {
			String fname = null;
			try {
				fname = ServiceLogHandler.getLatestLogFile().getAbsolutePath();
			} catch (IOException e) {
			}
			return fname;
		}

		@Override
		public void supervisedStarted(boolean doStart, int startId) throws RemoteException {
			PriredexService.this.supervisedStarted(doStart, startId);
		}

		@Override
		public void onAppStartup(final AIDLEmitter emitter) throws RemoteException {
			LogUtil.logDebug("onAppStartup service called");
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override public void run() {
					try {
						final boolean isLogined = isUserLogined();
						// A logged-in user gets GOTO_MAIN_SCREEN after the stored data has been
						// loaded; anyone else gets GOTO_LOGIN_SCREEN right away.
						if (isLogined) {
							loadFromDiskIfNeedTo()
									.subscribe(new Action1<ComentableBooleanEvent>() {
										@Override public void call(
												final ComentableBooleanEvent event) {
											try {
												emitter.onNext(new AIDLEvent(
														AppSturtupResult.GOTO_MAIN_SCREEN));
											} catch (RemoteException e) {
												LogUtil.logException(e);
											}
										}
									});
						} else {
							emitter.onNext(new AIDLEvent(AppSturtupResult.GOTO_LOGIN_SCREEN));
						}
						// The session is validated in both cases; its result is not used here.
						boolean isIgnore = true, isOnAppStart = true;
						AuthSubject.validateSession(isIgnore, isOnAppStart).subscribe();
					} catch (Exception e) {
						sendError(e.getMessage());
					}
				}
			});
			executor.shutdown();
		}

		// Success carries an empty message. On failure a known error type gets the text of
		// ErrorResolver, and CUSTOM gets the throwable's own message.
		@NonNull private LoginResult getLoginResult(final LoginEvent loginEvent) {
			String message = "";

			final LoginResult rs;
			if (loginEvent.isSuccess()) {
				rs = new LoginResult(LoginResult.State.SUCCESS, message);
			} else {
				final Throwable error = loginEvent.getError();
				final ErrorType errorType = ErrorResolver.resolve(error);
				if (errorType != ErrorType.CUSTOM) {
					message = ErrorResolver.getMessage(errorType);
				} else {
					message = error.getMessage();
				}
				rs = new LoginResult(LoginResult.State.ERROR, message);

			}
			LogUtil.logDebug("getLoginResult service result" + rs);
			return rs;
		}

		@Override
		public void login(final AIDLEmitter emitter, final String uname, final String passw)
				throws RemoteException {
			AuthSubject.doLoginWithData(uname, passw).subscribe(new Action1<LoginEvent>() {
				@Override public void call(final LoginEvent loginEvent) {
					try {
						emitter.onNext(new AIDLEvent(getLoginResult(loginEvent)));
						emitter.onComplete();
					} catch (RemoteException e) {
						LogUtil.logException(e);
					}
				}
			});
		}

		@Override
		public void logout() throws RemoteException {
			LogUtil.logDebug("service logout called");
			doLogout();
		}

		@Override
		public void refetchData() throws RemoteException {
			AuthSubject.doManualCheck()
					.subscribe(new Observer<SessionValidationResult>() {
						@Override public void onCompleted() {
							LogUtil.logDebug("refetchData completed");
						}

						@Override public void onError(final Throwable e) {
							LogUtil.logException("refetchData error",
									ErrorResolver
											.asException(e));
						}

						@Override
						public void onNext(final SessionValidationResult sessionValidationResult) {
							LogUtil.logDebug("refetchData fine:" + sessionValidationResult);
						}
					});
		}

		@Override
		public void register(final AIDLEmitter emitter, final String username, final String email,
							 final String password) throws RemoteException {
			LogUtil.logDebug("start register logic");
			AuthSubject.doRegisterWithData(username, password, email)
					.subscribe(new Action1<LoginEvent>() {
						@Override public void call(final LoginEvent loginEvent) {
							try {
								LogUtil.logDebug("register logic ends with result: "+ loginEvent);
								emitter.onNext(new AIDLEvent(getLoginResult(loginEvent)));
								emitter.onComplete();
							} catch (RemoteException e) {
								LogUtil.logException(e);
							}
						}
					});
		}
	};

	/**
	 * Every client receives the same binder. Binding marks the service as needed and cancels any
	 * pending stop.
	 */
	@Override @Nullable public IBinder onBind(Intent intent) {
			bound = true;
			ScheduledWorkManager.notifyGUIChange(true);
			reScheduleServiceEnd();

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		ScheduledWorkManager.notifyGUIChange(false);
		reScheduleServiceEnd();
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
		ScheduledWorkManager.notifyGUIChange(true);
		reScheduleServiceEnd();
	}

	//real functions
	private void startVPN(final String locale) {
		if (locale == null) {
			sendError("No location selected");
		} else {
			final String message = canBeStarted();
			if (message != null) {
				final boolean isOutOfTraffic = messageIsAboutLimitation(message);
				if (isOutOfTraffic) {
					sendError(message);
				} else {
					sendError(message);
				}
				// After a refusal an account check is started; its result is not used here.
				AuthSubject.doManualCheck().subscribe();
			} else {

				sendState(EState.CONNECTING);
				// The flag is stored before the outcome is known, so after a service restart
				// onStartCommand tries again even if this attempt fails.
				saveShouldBeRunning(true);

				LogUtil.logDebug("actually start VPN function");

				getDefinitiveDataSetObserver()
						.subscribe(
								new Action1<DefinitiveDataSet>() {
									@Override
									public void call(DefinitiveDataSet ds) {
										if (ds.isSuccess()) {
											try {
												final boolean isPremium =
														ds.getUserData().is_premium;

												Optional<ServerAccesData> serverEndpoint =
														ServiceUtils
																.generateServerEndpoint(
																		ds.getServerLocationData(),
																		ds.getPortMap(), locale,
																		isPremium);

												if (serverEndpoint.isPresent()) {
													ServerAccesData currentServerAccessData = serverEndpoint
															.get();

													// Publishing the endpoint lets the location
													// subscription check it whenever the list changes.
													getLatestServerData()
															.onNext(currentServerAccessData);
													Storage.selected_server
															.set(currentServerAccessData.getAddress());
													Storage.selected_port
															.set(currentServerAccessData.getPort());
													Storage.selected_protocol
															.set(currentServerAccessData.getProto()
																	.name());

													LogUtil.logDebug(
															"server after selection:"
																	+ currentServerAccessData);

													final String ovpnscript =
															ds.getoVpnConfig().getData();
													final String uname = ds.getVpnUsername();
													final String passw = ds.getPassword();

													// These values are kept so a later start after a
													// restart, and loadFromDiskIfNeedTo, can rebuild the
													// same connection.
													Storage.vpn_script.set(ovpnscript);
													Storage.credentials_uname.set(uname);
													Storage.credentials_passw.set(passw);
													Storage.desired_location.set(
															currentServerAccessData
																	.getLocationToSave());

													final VpnProfile profile = VpnController
															.genereteSavedProfile(
																	ovpnscript,
																	currentServerAccessData, uname,
																	passw);

													// Only a generated profile leads to a launch and an
													// updated currentLocale.
													if (profile != null) {
														currentLocale = locale;
														launchVPN(profile);
													} else {
														sendState(stateToSent);
														LogUtil.logDebug(
																"even having all the data, we unable to create VPN connection");
														sendError(
																"Error creating VPN profile, please contact us.");
													}
												} else {
													sendState(stateToSent);
													final String msg =
															"Unable to find accessible server for selected location";
													LogUtil.logDebug(msg);
													sendError(msg);
												}
											} catch (final Throwable e) {
												sendState(stateToSent);
												sendError("Service error:" + e.getMessage());
												LogUtil.logException(ErrorResolver.asException(e));
											} finally {
												LogUtil.logDebug("after problematic place");
											}
										} else {
											// A failed data set is reported with its error text,
											// or with a fixed text when it carries no error.
											sendState(stateToSent);
											final Throwable error = ds.getError();
											String reason = error == null ?
													"no error information" :
													error.getMessage();
											sendError(
													"You cannot turn on the VPN, reason is: "
															+ reason);

											if (error != null) {
												ErrorResolver.maybeLogError(error,
														"getting all data for VPN");
											}
										}
									}
								}
								, new Action1<Throwable>() {
									// An error from the data observable only resends the state; no
									// error message is sent.
									@Override public void call(final Throwable throwable) {
										sendState(stateToSent);
									}
								});
			}
		}
	}

	/**
	 * The returned observable never emits an item. It completes once the OpenVPN service is bound
	 * and the supervisor has been handed over, or it errors if that hand-over throws. Nothing
	 * happens until it is subscribed. Each subscription replaces disconnectServiceConnection and
	 * unbinds the one it replaces, so onDestroy unbinds the only one left.
	 */
	private Observable<Boolean> forceDisconnectServiceRestart(final boolean actuallyStartIt) {
		return Observable.create(new Action1<Emitter<Boolean>>() {
			@Override public void call(final Emitter<Boolean> booleanEmitter) {
				// The old binding is released only after the new bind has been issued, so the
				// OpenVPN service keeps a binding throughout the switch.
				final ServiceConnection previousConnection = disconnectServiceConnection;

				disconnectServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName className,
												   IBinder service) {
						LogUtil.logDebug("connecting to disconnect service fine");
						disconnectService = IOpenVPNServiceInternal.Stub
								.asInterface(service);
						try {
							// Runs on every connect of this binding, including a later reconnect
							// after the service comes back.
							disconnectService.setSupervisorWR(supervisor);
							if (onTheServiceRestoredAction != null) {
								onTheServiceRestoredAction.run();
							}
							booleanEmitter.onCompleted();
						} catch (RemoteException e) {
							LogUtil.logException(e);
							booleanEmitter.onError(e);
						}
					}

					@Override
					public void onServiceDisconnected(
							ComponentName arg0) {
						LogUtil.logDebug("disconnect IOpenVPNServiceInternal");
						// Cleared so later calls see the service as unbound and bind again.
						disconnectService = null;
					}
				};

				Intent startOvpnIntent = new Intent(App.getContext(),
						OpenVPNService.class);
				// Only creation in onCreate sets the start action; the recovery paths bind with a
				// plain intent.
				if (actuallyStartIt) {
					startOvpnIntent.setAction("de.blinkt.openvpn.START_SERVICE");
				}

				App.getContext().bindService(startOvpnIntent,
						disconnectServiceConnection, Context.BIND_AUTO_CREATE);
				if (previousConnection != null) {
					App.getContext().unbindService(previousConnection);
				}
			}
		}, Emitter.BackpressureMode.NONE);
	}

	/**
	 * Returns one data set through last(). Example with the service bound and a cached set: the
	 * placeholder from just(true) is followed by the cached set, and last() yields the cached one.
	 * When unbound, concatWith subscribes the data part only after the rebind completes, so data
	 * is requested once the OpenVPN service is connected; a rebind error is logged and treated as
	 * done.
	 */
	private Observable<DefinitiveDataSet> getDefinitiveDataSetObserver() {
		//connection waits for two events - get disconnectService and allYouNeed
		final Observable<Boolean> justStartedConnectionEvent = Observable.just(true);

		final Observable<Boolean> serviceStartedEvent;

		if (disconnectService == null) {
			LogUtil.logDebug("disconnectService==null, will try to recover");
			//ensure the service is started
			serviceStartedEvent = justStartedConnectionEvent
					.concatWith(forceDisconnectServiceRestart(false))
							.map(new Func1<Boolean, Boolean>() {
								@Override
								public Boolean call(Boolean aBoolean) {
									LogUtil.logDebug("looks the service restarted good");
									return aBoolean;
								}
							}).onErrorReturn(new Func1<Throwable, Boolean>() {
								@Override
								public Boolean call(Throwable throwable) {
									LogUtil.logException(
											"dependent service restart problem, well, at least now we know about this",
											ErrorResolver.asException(throwable));
									return true;
								}
							});
		} else {
			serviceStartedEvent = justStartedConnectionEvent;
		}

		Observable<DefinitiveDataSet> serviceStartedEventMapped = serviceStartedEvent
				.map(new Func1<Boolean, DefinitiveDataSet>() {
					@Override
					public DefinitiveDataSet call(Boolean aBoolean) {
						// A failed placeholder; last() replaces it with the real set and passes it
						// on only if the data part completes without an item, and startVPN then
						// reports it as an error.
						return new DefinitiveDataSet(
								new RuntimeException(
										"not an exception actually, but rather an empty value, which will be rewrote"));
					}
				});

		Observable<DefinitiveDataSet> result;

		if (allYouNeedSubject.hasValue()) {
			final DefinitiveDataSet ads = allYouNeedSubject.getValue();

			result = serviceStartedEventMapped
					.concatWith(Observable.just(ads)).last();
		} else {
			final Observable<DefinitiveDataSet> error = Observable
					.error(new RuntimeException(
							"Some required data for making connection is missing"));

			final String place = "some data missing, high chance that this is credentials";
			// With no cached set, credentials are refreshed first; a refresh error becomes the
			// same missing-data error.
			result = serviceStartedEventMapped.concatWith(
					ServerCredentials.doRefresh(place).flatMap(
							new Func1<ServerCredential, Observable<DefinitiveDataSet>>() {
								@Override public Observable<DefinitiveDataSet> call(
										ServerCredential serverCredential) {
									// amb subscribes both and keeps whichever emits first: the
									// first cached data set, or the error, whose subscription is
									// delayed five seconds. Data arriving within five seconds
									// wins.
									return Observable.amb(PriredexService.allYouNeedSubject.first(),
											Observable.defer(new Func0<Observable<DefinitiveDataSet>>() {
												@Override public Observable<DefinitiveDataSet> call() {
													return error;
												}
											}).delaySubscription(5, TimeUnit.SECONDS));
								}
							}).onErrorResumeNext(error)
			).last();
		}

		return result;
	}

	/**
	 * Returns null when a start is allowed, otherwise the refusal text. The status check comes
	 * first, so a banned user whose status is also not fine gets OUT_OF_TRAFFIC rather than User
	 * Banned; missing user data gives Invalid User.
	 */
	private String canBeStarted() {
		String res;
		UserData userData = getUserData();
		if (userData != null) {
			if (!UserData.isStatusFine(userData)) {
				res = OUT_OF_TRAFFIC;
			} else if (UserData.isBanned(userData)) {
				res = "User Banned";
			} else {
				res = null;
			}
		} else {
			res = "Invalid User";
		}
		return res;
	}

	private boolean messageIsAboutLimitation(String message) {
		return OUT_OF_TRAFFIC.equals(message);
	}

	/**
	 * Does nothing unless a VPN is active; stopVPN clears the should-run flag and startVPN sets it
	 * again, using the locale of the last launch.
	 */
	private void restartVPN(boolean lollipopReconnect) {
		if (VpnStatus.isVPNActive()) {
			stopVPN(false);
			startVPN(currentLocale);
		}
	}

	//callbacks
	void sendState(EState state) {
		sendSystemMessage(new SystemChannelMessage(
				SystemChannelMessage.Type.VPN_STATE_CHANGE, state));
	}

	void sendLocationList(ServerLocation serverLocation) {
		sendSystemMessage(new SystemChannelMessage(
				SystemChannelMessage.Type.SERVER_LOCATION_UPDATE, serverLocation));
	}

	public static BehaviorSubject<DefinitiveDataSet> getAllYouNeedSubject() {
		return allYouNeedSubject;
	}

	/**
	 * synchronized because RemoteCallbackList allows only one broadcast at a time, and this is
	 * called from binder threads, Rx threads, the state listener and the main thread. A
	 * RemoteException from one client is skipped so the others still receive the event.
	 */
	private synchronized void sendSystemMessage(SystemChannelMessage message) {
		AIDLEvent event = new AIDLEvent(message);

		final int N = systemChannelEmitters.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				systemChannelEmitters.getBroadcastItem(i).onNext(event);
			} catch (RemoteException e) {
				//ignore it
			}
		}
		systemChannelEmitters.finishBroadcast();
	}

	/**
	 * Errors go to clients as ERROR_NO_ACTION with the given text.
	 */
	private void sendError(String message) {
		final SystemChannelMessage errorParcelable =
				new SystemChannelMessage(SystemChannelMessage.Type.ERROR_NO_ACTION, message);
		sendSystemMessage(errorParcelable);
	}

	/**
	 * Clients registered through acceptSystemChannelEmitter; each system message is broadcast to
	 * all of them.
	 */
	public RemoteCallbackList<AIDLEmitter> systemChannelEmitters =
			new RemoteCallbackList<AIDLEmitter>();

	/**
	 * Callbacks from the OpenVPN service, handed over through setSupervisorWR on each connect.
	 */
	private OpenVPNSupervisor supervisor = new OpenVPNSupervisor.Stub() {
		@Override
		public void onEndVpn(EndReason reason) throws RemoteException {
			// Only a stop by the user clears the should-run flag; any other end reason leaves it
			// set, so onStartCommand may connect again after a restart.
			if (reason == EndReason.USER_STOP_IT) {
				saveShouldBeRunning(false);
			}
			changeSupervisedState(SupervisedState.NOT_WORKING);

			NotificationHelper.hideConnectionStatusNotification(PriredexService.this);
			LogUtil.logDebug("VPN SERVICE STOPPED, SEE REASON: " + reason);
		}

		@Override
		public void onDestroy() throws RemoteException {
			supervisedState = SupervisedState.NOT_WORKING;
			LogUtil.logDebug(
					"VPN SERVICE DESTROYED, this operation must be next after SERVICE STOPPED event");
		}

		// Lets the OpenVPN service end the whole process, for example to finish a logout.
		@Override
		public void terminate(boolean wasLogout) throws RemoteException {
			PriredexService.this.terminate(wasLogout);
		}
	};

	/**
	 * Always clears the should-run flag and marks the profile disconnected. With state OFF there
	 * is nothing to stop, and only a logout exits the process. Otherwise the OpenVPN service is
	 * asked to stop with the logout flag; if it is not bound, a logout exits directly and a plain
	 * stop only logs.
	 */
	private void stopVPN(final boolean isLogout) {
		saveShouldBeRunning(false);
		LogUtil.logDebug("stop VPN actual service function call");
		ProfileManager.setConntectedVpnProfileDisconnected(App.getContext());
		if (stateToSent == EState.OFF){
			if (isLogout){
				terminate(true);
			}
		} else {
			//this can be null, depends on our connection flow semantic
			if (disconnectService != null) {
				try {
					disconnectService.stopVPN(true, isLogout);
				} catch (RemoteException e) {
					LogUtil.logException(e);
				}
			} else {
				LogUtil.logDebug("unable to stop, our service is not bind");
				if (isLogout){
					terminate(true);
				}
			}
		}
	}

	/**
	 * Starts the library's LaunchVPN activity with the profile UUID and the flag that hides the
	 * log window; FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
	 * non-activity context.
	 */
	private void launchVPN(VpnProfile mSelectedProfile) {
		LogUtil.logDebug("we have VPN profile, so we can to start VPN service");
		Context c = App.getContext();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClass(c, LaunchVPN.class);

		i.putExtra("de.blinkt.openvpn.shortcutProfileUUID", mSelectedProfile.getUUIDString());

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("de.blinkt.openvpn.showNoLogWindow", true);

		c.startActivity(i);
	}

	/**
	 * Endpoint chosen by the last start or restored from Storage; read by the location
	 * subscription.
	 */
	BehaviorSubject<ServerAccesData> _latestServerData;

	BehaviorSubject<ServerAccesData> getLatestServerData() {
		return _latestServerData;
	}

	/**
	 * Replaces the subject, so holders of the old reference no longer see new values.
	 */
	void resetLatestServerData() {
		_latestServerData = BehaviorSubject.create();
	}

	private BroadcastReceiver mNetworkChangeReceiver;

	/**
	 * Registers NetworkChangeReceiver for both the system connectivity action and the app's own
	 * action, and on API 21 and later the callback that broadcasts that app action.
	 */
	private void regStateRec() {
		mNetworkChangeReceiver = new NetworkChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(MainActivity.CONNECTIVITY_ACTION_LOLLIPOP);
		registerReceiver(mNetworkChangeReceiver, intentFilter);
		registerConnectivityActionLollipop();
	}

	private void unRegStateRec() {
		if (mNetworkChangeReceiver != null) {
			unregisterReceiver(mNetworkChangeReceiver);
			// avoid unregistering the same receiver twice
			mNetworkChangeReceiver = null;
		}
		// The callback only exists on API 21 and later, so both the null checks and the version
		// check are needed.
		if (connectivityManager != null && networkCallback != null &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
		}
	}

	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private NetworkRequest networkRequest;

	/**
	 * Turns network callbacks into broadcasts of the app's connectivity action with
	 * EXTRA_NO_CONNECTIVITY set to false when a network becomes available and to true when one is
	 * lost, so the receiver registered in regStateRec handles them.
	 */
	@TargetApi(21) private void registerConnectivityActionLollipop() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			connectivityManager =
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			networkRequest = builder.build();
			networkCallback = new ConnectivityManager.NetworkCallback() {
				public void onAvailable(Network network) {
					Intent intent = new Intent(
							MainActivity.CONNECTIVITY_ACTION_LOLLIPOP);
					intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
					sendBroadcast(intent);
				}

				public void onLost(Network network) {
					Intent intent = new Intent(
							MainActivity.CONNECTIVITY_ACTION_LOLLIPOP);
					intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
					sendBroadcast(intent);
				}

				// The callback unregisters itself; unRegStateRec still sees the field set and may
				// unregister it again.
				public void onUnavailable() {
					super.onUnavailable();
					connectivityManager.unregisterNetworkCallback(networkCallback);
				}
			};
			connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
		}
	}

	/**
	 * Whether the OpenVPN service supervised through the callback object is running a connection.
	 */
	private enum SupervisedState {
		WORKING, NOT_WORKING;


		public boolean isNotWorking() {
			return this == NOT_WORKING;
		}
	}
}
