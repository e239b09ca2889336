/*
 * Runs the main VPN screen. It shows the location list, the selected location, the connection
 * state and the user's traffic and premium status, and it passes user actions on to the bound
 * IPriredexService. Each data feed starts with a one-off snapshot fetched from the service and
 * then continues with a live stream, joined by startWith or concat and delivered on the main
 * thread. currentCountrySubject holds the chosen location: list mapping, state restore, the stored
 * desired location and list taps write to it, and the flag view and the VPN start and restart
 * calls read it. isPremium is shared by list mapping, the menu, the header and the adapter.
 */
package com.priredex.ui.activities.main;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.priredex.App;
import com.priredex.Config;
import com.priredex.R;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.parcels.EState;
import com.priredex.common.parcels.ServerLocation;
import com.priredex.common.parcels.UserData;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.AndroidUIUtils;
import com.priredex.common.utils.FlagService;
import com.priredex.common.utils.Storage;
import com.priredex.ui.EstateToScreenStateFunctor;
import com.priredex.ui.activities.PreferencesScreen;
import com.priredex.ui.rx.MySKUs;
import com.priredex.ui.widgets.LocationListAdapter;
import com.priredex.ui.widgets.LocationListItem;
import com.priredex.ui.widgets.LocationStateBundle;
import com.priredex.ui.widgets.MenuAdapter;
import com.priredex.ui.widgets.SendReportTask;

import de.blinkt.openvpn.logging.LogUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.observers.Subscribers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class MainActivity extends BillingStagedActivity {

    /**
     * Public and non-final, so any code can reassign it; nothing in this class reads it.
     */
    public static String CONNECTIVITY_ACTION_LOLLIPOP = "com.priredex.CONNECTIVITY_ACTION_LOLLIPOP";

    /**
     * Bundle key under which onSaveInstanceState stores the serialized LocationStateBundle and
     * restoreIt reads it back.
     */
    private static final String RECENT_LOCATIONS_KEY = "RECENT_LOCATIONS";
    /**
     * Last location chosen by a tap, by the first list mapping or by a restore; it is saved with
     * the instance state.
     */
    private LocationListItem currentLocation = null;
    private LocationListAdapter countryListAdapter = null;
    /**
     * A single flag shared by the menu, upgrade and preferences overlays. Closing any one of them
     * sets it to false even if another is still open.
     */
    private boolean isPopupVisible = false;

    private static Func1<EState, MainStatedActivity.ScreenState> estateToScreenState = EstateToScreenStateFunctor.INSTANCE;
    private ImageView ivCurrentFlag;
    private TextView tvCurrentCountry;
    /**
     * Starts false and is first set in onCreate after the list and menu are already built.
     * redrawPremiumComponents then brings those views up to date.
     */
    private boolean isPremium = false;

    private View freemiumHeader;
    private View freemiumSeparator;
    private TextView tvTrafficLeft;
    private TextView locationCountOnUpgrade;
    PreferencesScreen preferencesScreen;

    /**
     * Fans each location array out to the adapter and to the location-count text; it is
     * unsubscribed in onDestroy.
     */
    private Subscriber<LocationListItem[]> countriesSubscriber;
    private Subscriber<LocationListItem> currentCountrySubscriber;

    // current location subject.
    BehaviorSubject<LocationListItem> currentCountrySubject = BehaviorSubject.create();

    /**
     * The steps run in a fixed order. The two subscribers must exist before restoreIt pushes into
     * them, and countryListAdapter must exist before redrawPremiumComponents passes it the premium
     * flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logDebug("onCreate of main Activity");
        if (App.runningOnAndroidTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The loader mask view is handed to setOverlay, which is defined in a superclass.
        setOverlay(findViewById(R.id.loader_mask));

        // Walks the whole top panel so that views tagged for a TV-only border are styled before
        // the screen is shown.
        applyNonTVChanges(findViewById(R.id.topPanel));
        initiateStates();
        preferencesScreen = new PreferencesScreen(this);

        ivCurrentFlag = (ImageView) findViewById(R.id.currentFlag);
        tvCurrentCountry = (TextView) findViewById(R.id.currentCountry);
        tvCurrentCountry.setTypeface(mediumFace);

        freemiumHeader = findViewById(R.id.freemiumHeader);
        freemiumSeparator = findViewById(R.id.freemiumSeparator);

        tvTrafficLeft = (TextView) findViewById(R.id.tvTrafficLeft);
        tvTrafficLeft.setTypeface(mediumFace);


        locationCountOnUpgrade = (TextView) findViewById(R.id.locationCountOnUpgrade);
        ((TextView) findViewById(R.id.tvDataLeft)).setTypeface(mediumFace);
        ((TextView) findViewById(R.id.tvUpgrade)).setTypeface(mediumFace);


        // Builds the menu with isPremium still false; redrawPremiumComponents rebuilds it once the
        // real status is known.
        populateMenu();

        countriesSubscriber = initiateCountryList();
        currentCountrySubscriber = getCurrentCountrySubscriber();

        // onBackpressureLatest keeps only the newest pending location, so a burst of selections
        // renders just the last one on the main thread.
        currentCountrySubject
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureLatest()
                .subscribe(currentCountrySubscriber);

        // Runs on the computation thread and reads isPremium when each list arrives, so an item's
        // availability reflects the premium status at that moment.
        Func1<ServerLocation, LocationListItem[]> serverLocationToLocationList =
                new Func1<ServerLocation, LocationListItem[]>() {
                    @Override
                    public LocationListItem[] call(ServerLocation serverLocation) {
                        JsonArray data = serverLocation.getData();
                        LocationListItem[] res = new LocationListItem[data.size()];

                        for (int i = 0; i < data.size(); ++i) {
                            JsonObject el = data.get(i).getAsJsonObject();
                            String countryCode = el.get("country_code").getAsString();
                            String name = el.get("name").getAsString();
                            String shortName = el.get("short_name").getAsString();
                            // Any non-zero premium_only value marks the location as premium-only.
                            Boolean isPremiumLocation = el.get("premium_only").getAsInt() != 0;

                            // Locations without nodes are unavailable unless they are premium only.
                            boolean nodesIsAbsentOrEmpty = !el.has("nodes") || (el.has("nodes") && el.get("nodes").isJsonArray() && el.get("nodes").getAsJsonArray().size() == 0);

                            // A location is usable only when its status is 1 and one of three
                            // cases holds. Example: status 1, premium_only 1 and no nodes gives
                            // true for any user; status 1, premium_only 0 and an empty nodes array
                            // gives false for everyone.
                            Boolean hasNetwork =
                                    el.get("status").getAsInt() == 1 &&
                                            (
                                                    (isPremium && !nodesIsAbsentOrEmpty)
                                                            ||
                                                            ((!isPremium && !isPremiumLocation && !nodesIsAbsentOrEmpty)
                                                                    ||
                                                                    isPremiumLocation
                                                            )
                                            )

                                    ;

                            LocationListItem locationListItem =
                                    new LocationListItem(countryCode, name, isPremiumLocation, hasNetwork, isPremium, shortName);

                            // While no location has been chosen, the first entry of the incoming
                            // list becomes the selection. Once the subject holds a value, later
                            // lists leave the selection alone.
                            if (!currentCountrySubject.hasValue()) {
                                currentLocation = locationListItem;
                                currentCountrySubject.onNext(locationListItem);
                            }
                            res[i] = locationListItem;
                        }

                        return res;
                    }
                };

        // Produces at most one ServerLocation from the service's current snapshot; a null event or
        // a null parse result produces nothing.
        Observable<ServerLocation> startLocationData = Observable.create(new Action1<Emitter<ServerLocation>>() {
            @Override
            public void call(final Emitter<ServerLocation> emitter) {
                getService().subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(IPriredexService service) {
                        try {
                            AIDLEvent aidlEvent = service.getServerLocation();
                            if (aidlEvent != null) {
                                ServerLocation serverLocation =
                                        ServerLocation.of(aidlEvent.getData());
                                if (serverLocation != null) {
                                    emitter.onNext(serverLocation);
                                }
                            }

                            // Completion is required. startWith only subscribes to the live
                            // location stream after this snapshot source completes.
                            emitter.onCompleted();
                        } catch (RemoteException e) {
                            LogUtil.logException(e);
                            // The live location updates that follow still arrive.
                            emitter.onCompleted();
                        }
                    }
                });
            }
        }, Emitter.BackpressureMode.NONE);

        // The snapshot comes first, followed by live updates. Both are mapped to LocationListItem
        // arrays off the main thread and drawn on it.
        getServerLocationObservable()
                .startWith(startLocationData)
                .map(serverLocationToLocationList)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countriesSubscriber);

        // Runs after both subscribers exist, because restoreIt pushes into them directly.
        if (savedInstanceState != null) {
            restoreIt(savedInstanceState);
        }

        // An explicit intent extra takes priority over the stored flag; an absent stored flag
        // counts as not premium.
        if (getIntent().hasExtra(EXTRAS_IS_PREMIUM)) {
            isPremium = getIntent().getBooleanExtra(EXTRAS_IS_PREMIUM, false);
        } else {
            isPremium = Storage.is_premium.isPresent() && Storage.is_premium.get();
        }

        // Shows or hides the freemium header, rebuilds the menu and tells the adapter the real
        // premium status.
        redrawPremiumComponents();

        MainStatedActivity.ScreenState startState = null;

        // The start state is shown straight away, before the service reports its own state.
        if (getIntent().hasExtra(EXTRAS_START_STATE)) {
            startState = (MainStatedActivity.ScreenState) getIntent()
                    .getExtras()
                    .getSerializable(EXTRAS_START_STATE);
        }
        initServiceListners(startState);

        // Opens the upgrade overlay directly when the intent asks for it.
        if (getIntent().getBooleanExtra(EXTRAS_OPEN_UPGRADE_SCREEN, false)) {
            onUpgradeClick(null);
        }

        // init user data
        Observable<UserData> startUserData = Observable.create(new Action1<Emitter<UserData>>() {
            @Override
            public void call(final Emitter<UserData> emitter) {
                getService().subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(IPriredexService service) {
                        try {
                            AIDLEvent event = service.getUserData();
                            Parcelable data = event == null ? null : event.getData();

                            // A null event and an event without data are handled alike: the
                            // snapshot completes empty and only live updates follow.
                            if (data == null) {
                                emitter.onCompleted();
                            } else {
                                UserData userData = UserData.of(data);
                                emitter.onNext(userData);
                                emitter.onCompleted();
                            }
                        } catch (RemoteException e) {
                            LogUtil.logException(e);
                            // The live user data updates that follow still arrive.
                            emitter.onCompleted();
                        }
                    }
                });
            }
        }, Emitter.BackpressureMode.NONE);

        // Snapshot first, then live updates. Each value can flip isPremium and refresh the traffic
        // text.
        getUserDataObservable()
                .startWith(startUserData)
                .subscribe(new Action1<UserData>() {
                    @Override
                    public void call(UserData userData) {
                        renderUserData(userData);
                    }
                });

        // The stored location is pushed after the list pipeline is set up. Once the subject holds
        // it, the list mapping no longer picks the first entry as the default.
        if (Storage.desired_location.isPresent()) {
            currentCountrySubject.onNext(new LocationListItem(Storage.desired_location.get()));
        }

        // Reads element 0 as the monthly price and element 1 as the yearly price, so the array
        // must hold at least two entries.
        mySKUs.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<MySKUs.Detail[]>() {
            @Override
            public void call(MySKUs.Detail[] details) {
                ((Button) findViewById(R.id.monthly_cost_text)).setText(details[0].price);
                ((Button) findViewById(R.id.yearly_cost_text)).setText(details[1].price);
            }
        });
    }

    /**
     * Recursive walk over a view tree. Only views tagged "ws_selector_transparent_border" change:
     * on a TV they get the bordered selector, elsewhere their background is removed. Every child
     * of a ViewGroup is visited at any depth.
     */
    private void applyNonTVChanges(View view) {
        if (view.getTag() != null && "ws_selector_transparent_border".equals(view.getTag())) {
            if (App.runningOnAndroidTV()) {
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackground(AppCompatResources.getDrawable(this, R.drawable.ws_selector_transparent_border));
                } else {
                    view.setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.ws_selector_transparent_border));
                }
            } else {
                // Remove the background.
                view.setBackgroundResource(0);
            }
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                applyNonTVChanges(innerView);
            }
        }
    }

    /**
     * Called from onCreate when state was saved and again from onRestoreInstanceState. It pushes
     * the saved list and selection into the display subscribers and puts the selection back into
     * the subject.
     */
    private void restoreIt(Bundle savedInstanceState) {
        LocationStateBundle recentLocations = LocationStateBundle.fromString(savedInstanceState.getString(RECENT_LOCATIONS_KEY));
        LocationListItem[] locationList = recentLocations.getLocationList();
        currentLocation = recentLocations.getCurrentLocation();
        // A missing list or a missing selection is skipped, so a bundle saved before any list
        // arrived restores nothing.
        if (locationList != null) {
            countriesSubscriber.onNext(locationList);
        }
        if (currentLocation != null) {
            currentCountrySubscriber.onNext(currentLocation);
            currentCountrySubject.onNext(currentLocation);
        }
    }

    /**
     * Redraws the premium views only when the flag actually changes. The remaining-traffic text is
     * updated only for non-premium users whose maximum and used traffic are both known.
     */
    private void renderUserData(UserData userData) {
        if (userData.is_premium.booleanValue() != isPremium) {
            isPremium = userData.is_premium;
            redrawPremiumComponents();
        }
        if (!isPremium && userData.traffic_max != null && userData.traffic_used != null) {
            // Divides the remaining bytes by 2^30 (1073741824) and rounds away from zero to three
            // places. The divisor is a power of two, so the division always terminates. Example:
            // 5368709120 maximum and 4294967296 used give 1.000, shown as "1.0 GB".
            BigDecimal remainingTrafficBig = new BigDecimal(userData.traffic_max.longValue() - userData.traffic_used.longValue()).divide(new BigDecimal(1073741824)).setScale(3, BigDecimal.ROUND_UP);

            DecimalFormat format;
            // The format is chosen before clamping. Values above 10 drop the decimals, for example
            // 12.500 shows as "12"; 10 or less keep one decimal place.
            if (remainingTrafficBig.compareTo(new BigDecimal(10)) > 0) {
                format = new DecimalFormat("0");
            } else {
                format = new DecimalFormat("0.0");
            }

            // Overuse gives a negative value. It is clamped to zero and, with the "0.0" format,
            // shows as "0.0 GB".
            if (remainingTrafficBig.signum() < 0) {
                remainingTrafficBig = BigDecimal.ZERO;
            }

            DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance();
            // The separator is forced to a dot whatever the device locale, so the text always
            // reads like "3.5 GB".
            sym.setDecimalSeparator('.');

            format.setDecimalFormatSymbols(sym);

            String gbLeftValue = format.format(remainingTrafficBig);

            tvTrafficLeft.setText(gbLeftValue + " GB");
        }
    }

    /**
     * Called at start-up and whenever renderUserData sees the premium flag change. The adapter may
     * still be null if this runs before the list is built.
     */
    private void redrawPremiumComponents() {
        setFreemiumHeaderVisible(!isPremium);
        populateMenu();

        if (countryListAdapter != null) {
            countryListAdapter.setIsPremium(isPremium);
        }
    }


    @Override
    protected void onPremiumUpdated(boolean isPremium) {
        if (isPremium) {
            Toast.makeText(this.getApplicationContext(), "Premium is activated", Toast.LENGTH_LONG).show();
        }

        getService()
                .subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(IPriredexService service) {
                        try {
                            LogUtil.logDebug("async call for user session update because of premium updated");
                            service.refetchData();
                        } catch (Exception e) {
                            // Any exception from the refetch is logged and dropped, so a failed
                            // refresh leaves the screen as it is.
                            LogUtil.logException(e);
                        }
                    }
                });
    }

    /**
     * Pushes startState, if given, and then follows the service's VPN state.
     *
     * @param startState initial screen state, may be null
     */
    private void initServiceListners(MainStatedActivity.ScreenState startState) {
        // The given state is shown immediately, before the service connection delivers anything.
        if (startState != null) {
            getScreenStateObserver().onNext(startState);
        }

        getService()
                .subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(IPriredexService service) {
                        try {
                            // concat emits the service's current state first and then follows the
                            // live VPN state stream. Each EState is mapped to a ScreenState and
                            // delivered on the main thread.
                            Observable.concat(
                                    Observable.just(
                                            EState.of(
                                                    service.getCurrentState().getData()
                                            )
                                    ),
                                    getVpnStateObservable()
                            )
                                    .map(estateToScreenState)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(getScreenStateObserver());
                        } catch (RemoteException e) {
                            // getCurrentState is called when the pipeline is built, so if it fails
                            // no state subscription is made for this service instance.
                            LogUtil.logException(e);
                        }
                    }
                });
    }

    /**
     * Draws the flag for the location's country code and shows the location name. It is fed
     * through currentCountrySubject and also directly by restoreIt.
     */
    private Subscriber<LocationListItem> getCurrentCountrySubscriber() {
        return Subscribers.create(new Action1<LocationListItem>() {
            @Override
            public void call(LocationListItem it) {
                String codeForFlag = it.countryCode;
                Drawable drawable = FlagService.getFlag(codeForFlag);
                ivCurrentFlag.setImageDrawable(drawable);

                tvCurrentCountry.setText(it.name);
            }
        });
    }

    /**
     * Sets up the RecyclerView and its adapter. The returned subscriber sends each location array
     * to the adapter's own subscriber and its length to the upgrade-screen count text, and errors
     * and completion go to both.
     */
    private Subscriber<LocationListItem[]> initiateCountryList() {

        RecyclerView countryList = (RecyclerView) findViewById(R.id.countries);
        countryList.setHasFixedSize(false);


        LinearLayoutManager countryListLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);


        countryList.setLayoutManager(countryListLayoutManager);

        countryListAdapter = new LocationListAdapter(
                this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUpgradeClick(null);
                    }
                },
                new LocationListAdapter.OnSelectLocation() {
                    @Override
                    public void select(final LocationListItem item) {
                        // A tap records the selection and starts the VPN straight away with the
                        // item's shortName once the service is available.
                        currentLocation = item;
                        currentCountrySubject.onNext(item);

                        getService()
                                .subscribe(new Action1<IPriredexService>() {
                                    @Override
                                    public void call(IPriredexService service) {

                                        try {
                                            service.startVPN(item.shortName);
                                        } catch (RemoteException e) {
                                            LogUtil.logException(e);
                                        }
                                    }
                                });
                    }
                },
                isPremium,
                new Func0<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Handed to the adapter as a predicate that returns false only while the
                        // screen state is CONNECTING.
                        return !MainStatedActivity.ScreenState.CONNECTING
                                .equals(currentScreenState);
                    }
                }
        );

        countryList.setAdapter(countryListAdapter);

        Drawable verticalDivider = ContextCompat.getDrawable(this, R.drawable.location_divider);
        int margin = 20;
        // The cast requires location_divider to be a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        Drawable res = AndroidUIUtils.getDrawableWithMarginsAside(this, (BitmapDrawable) verticalDivider, margin);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);

        decoration.setDrawable(res);
        countryList.addItemDecoration(decoration);

        final Subscriber<LocationListItem[]> subscriber = countryListAdapter.getSubscriber();
        final Subscriber<Integer> countryCount = createCountryCountSubscriber();


        return new Subscriber<LocationListItem[]>(){

            @Override
            public void onCompleted() {
                subscriber.onCompleted();
                countryCount.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
                countryCount.onError(e);
            }

            @Override
            public void onNext(LocationListItem[] locationListItems) {
                subscriber.onNext(locationListItems);
                countryCount.onNext(locationListItems.length);
            }
        };
    }

    /**
     * onNext shows upgrade_adv4 filled with the location count, for example 25 for a 25-entry
     * list. An error or completion falls back to the text upgrade_adv3, which takes no count.
     */
    private Subscriber<Integer> createCountryCountSubscriber() {
        return Subscribers.create(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                String string = getString(R.string.upgrade_adv4, integer);
                locationCountOnUpgrade.setText(string);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                locationCountOnUpgrade.setText(getString(R.string.upgrade_adv3));
            }
        }, new Action0() {
            @Override
            public void call() {
                locationCountOnUpgrade.setText(getString(R.string.upgrade_adv3));
            }
        });
    }

    private void setFreemiumHeaderVisible(boolean visible) {
        if (visible) {
            freemiumHeader.setVisibility(View.VISIBLE);
            freemiumSeparator.setVisibility(View.VISIBLE);
        } else {
            freemiumHeader.setVisibility(View.GONE);
            freemiumSeparator.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a new MenuAdapter each time, so the menu reflects the current isPremium value.
     */
    private void populateMenu() {
        ListView lvMenu = (ListView) findViewById(R.id.lvMenu);
        MenuAdapter mainMenuAdapter = new MenuAdapter(this, isPremium, lvMenu);
        lvMenu.setAdapter(mainMenuAdapter);
    }


    /**
     * Only delegates to the superclass; the single-argument onCreate does the screen setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Writes the adapter's current items and, if set, the current location as one string that
     * restoreIt reads back. countryListAdapter is created in onCreate, so it is non-null here.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        LocationStateBundle recentLocations = new LocationStateBundle();
        recentLocations.setLocationList(countryListAdapter.getLocationItems());
        if (currentLocation != null) {
            recentLocations.setCurrentLocation(currentLocation);
        }
        savedInstanceState.putString(RECENT_LOCATIONS_KEY, recentLocations.toString());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle st) {
        super.onRestoreInstanceState(st);
        restoreIt(st);
    }

    /**
     * Opens the menu overlay and moves focus to its close button, so remote-control navigation
     * starts inside the menu.
     */
    public void onMenuClicked(View view) {
        View menu = findViewById(R.id.menuViev);
        isPopupVisible = true;
        menu.setVisibility(View.VISIBLE);
        findViewById(R.id.menuButtonCloseIt).requestFocus();
    }

    public void onMenuCloseClick(View view) {
        View menu = findViewById(R.id.menuViev);
        isPopupVisible = false;
        menu.setVisibility(View.GONE);
        findViewById(R.id.menuButton).requestFocus();
    }

    /**
     * On Fire TV this only opens the upgrade URL and leaves the overlay flags alone. Elsewhere it
     * closes the menu first, then either shows a toast for premium users or opens the upgrade
     * overlay.
     */
    public void onUpgradeClick(View view) {
        if (App.getInstance().isFireTV()) {
            this.navigateToUrl(Config.URL_UPGRADE);
        } else {
            onMenuCloseClick(view);

            if (isPremium) {
                Toast.makeText(getApplicationContext(), "Congratulation, you already have Pro account!", Toast.LENGTH_SHORT).show();
            } else {

                View menu = findViewById(R.id.upgradeView);
                isPopupVisible = true;
                menu.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onUpgradeCloseClick(View view) {
        View menu = findViewById(R.id.upgradeView);
        isPopupVisible = false;
        menu.setVisibility(View.GONE);
    }

    /**
     * The string is passed as the product identifier to the inherited purchasePremium.
     */
    public void onPurchaseMonthlyClick(View view) {
        purchasePremium("premium_monthly2");
    }

    public void onPurchaseYearlyClick(View view) {
        purchasePremium("premium_yearly");
    }

    public void doLogout(View view) {
        super.doLogout();
    }

    /**
     * super.onDestroy sits in finally, so it still runs if an unsubscribe call throws.
     */
    @Override
    protected void onDestroy() {
        try {
            countriesSubscriber.unsubscribe();
            currentCountrySubscriber.unsubscribe();
        } finally {
            super.onDestroy();
        }
    }

    /**
     * Starts the VPN for the location the subject holds right now, and shows an error if no
     * location has been chosen yet.
     */
    @Override
    protected void doTurnOnVPN() {
        getService()
                .subscribe(new Action1<IPriredexService>() {
                    @Override
                    public void call(IPriredexService service) {
                        try {
                            if (currentCountrySubject.hasValue()) {
                                String shortName =
                                        currentCountrySubject.getValue().shortName;
                                service.startVPN(shortName);
                            } else {
                                MainActivity.this.showError(new RuntimeException("current country is not selected"));
                            }
                        } catch (RemoteException e) {
                            LogUtil.logException(e);
                            MainActivity.this.showError(e);
                        }
                    }
                });
    }

    @Override
    protected void doTurnOffVPN() {
        // Remote failures are both logged and shown to the user.
        getService().subscribe(new Action1<IPriredexService>() {
            @Override
            public void call(IPriredexService service) {
                try {
                    service.stopVPN();
                } catch (RemoteException e) {
                    LogUtil.logException(e);
                    MainActivity.this.showError(e);
                }
            }
        });
    }

    /**
     * Back first closes any open overlay and only leaves the screen when no overlay is marked
     * visible.
     */
    @Override
    public void onBackPressed() {
        if (isPopupVisible) {
            closeAll();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void showOutOfTrafficPrompt() {
        new AlertDialog.Builder(this)
                .setTitle("Notice")
                .setMessage("You are out of free bandwidth for this month. Please wait until next month, or upgrade to Pro.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        onUpgradeClick(null);
                    }
                })
                .setNegativeButton("I'll Wait", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Does nothing unless the screen state is CONNECTED. Otherwise it stops and then restarts the
     * VPN with the current location in a single service callback.
     */
    public void restartVPN() {
        if (currentScreenState == MainStatedActivity.ScreenState.CONNECTED) {
            getService()
                    .subscribe(new Action1<IPriredexService>() {
                        @Override
                        public void call(IPriredexService service) {
                            try {
                                if (currentCountrySubject.hasValue()) {
                                    String shortName =
                                            currentCountrySubject.getValue().shortName;
                                    service.stopVPN();
                                    service.startVPN(shortName);
                                } else {
                                    MainActivity.this.showError(new RuntimeException("current country is not selected"));
                                }
                            } catch (RemoteException e) {
                                LogUtil.logException(e);
                                MainActivity.this.showError(e);
                            }
                        }
                    });
        }
    }

    /**
     * Marks an overlay as open so that back and the menu key close it.
     */
    public void goToPreferences() {
        isPopupVisible = true;
        findViewById(R.id.allPreferences).setVisibility(View.VISIBLE);
        findViewById(R.id.preferenceClose).requestFocus();
    }

    public void onProtocolsButtonClicked(View view) {
        preferencesScreen.onProtocolsButtonClicked(view);
    }

    public void doOpenHelpVpnMode(View view) {
        preferencesScreen.doOpenHelpVpnMode(view);
    }

    public void vpnModeChange(View view) {
        preferencesScreen.vpnModeChange(view);
    }

    /**
     * The tile itself is hidden by PreferencesScreen.doCloseTile; here the popup flag is cleared
     * and focus goes back to the menu button.
     */
    public void onPreferenceCloseClick(View view) {
        preferencesScreen.doCloseTile();
        isPopupVisible = false;
        findViewById(R.id.menuButton).requestFocus();

    }

    /**
     * Runs a SendReportTask with the service. Every callback moves onto the UI thread and does
     * nothing once the activity is finishing, so no spinner or dialog touches a closing window.
     */
    public void sendLogs(View view) {
        getService().subscribe(new Action1<IPriredexService>() {
            @Override
            public void call(IPriredexService service) {

                new SendReportTask() {
                    @Override
                    protected void startSending() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.this.isFinishing()) {
                                    MainActivity.this.showSpinner();
                                }
                            }
                        });
                    }

                    @Override
                    protected void endsWithMessage(final String msg) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.this.isFinishing()) {
                                    MainActivity.this.hideSpinner();
                                    showAlert(msg);
                                }
                            }
                        });

                    }

                    @Override
                    protected void endsWithError(final Throwable th) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.this.isFinishing()) {
                                    MainActivity.this.hideSpinner();
                                    MainActivity.this.showError(th);
                                }
                            }
                        });
                    }

                    @Override
                    protected void endsWithSuccess() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!MainActivity.this.isFinishing()) {
                                    MainActivity.this.hideSpinner();
                                    // The dialog cannot be cancelled by tapping outside it; only
                                    // its button closes it.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("Success")
                                            .setCancelable(false)
                                            .setMessage("Debug log has been sent successfully")
                                            .setNegativeButton("ОК",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        });
                    }
                }
                        .execute(service);
            }
        });
    }

    /**
     * Only the key-down of MENU is consumed, to toggle the overlays. The key-up and every other
     * key go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (action == KeyEvent.ACTION_DOWN) {
                    onMenuClickedFromMain();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Closes every overlay if any is open, otherwise opens the menu.
     */
    private void onMenuClickedFromMain() {
        if (isPopupVisible) {
            closeAll();
        } else {
            onMenuClicked(null);
        }
    }


    /**
     * Calls all three close handlers whether or not each overlay is open. The preferences close
     * runs last, so focus ends on the menu button.
     */
    private void closeAll() {
        onMenuCloseClick(null);
        onUpgradeCloseClick(null);
        onPreferenceCloseClick(null);
    }
}
