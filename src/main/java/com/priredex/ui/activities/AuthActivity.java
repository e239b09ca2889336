/*
 * Shows the login and registration forms on one screen, only one visible at a time, and sends
 * their contents to the bound service. onCreate picks the starting form from a first-run flag and
 * the launch extras, then applyState hides one form and clears its fields. Submitting reads the
 * visible form's fields and waits for getService() to emit the service. It then runs login or
 * register through an ObservableCreator and, on the main thread, either opens the main screen or
 * shows an alert. The checked plan radio button sets the registration type and decides whether the
 * email must be valid; D-pad keys move between these buttons on TV.
 */
package com.priredex.ui.activities;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.priredex.App;
import com.priredex.Config;
import com.priredex.R;
import com.priredex.common.aidlheplers.AIDLEmitter;
import com.priredex.common.aidlheplers.AIDLEvent;
import com.priredex.common.aidlheplers.ObservableCreator;
import com.priredex.common.aidlheplers.SimpleServiceOperation;
import com.priredex.common.parcels.LoginResult;
import com.priredex.common.rmi.IPriredexService;
import com.priredex.common.utils.ErrorResolver;
import com.priredex.ui.RegistrationType;
import com.priredex.ui.activities.main.MainStatedActivity;

import de.blinkt.openvpn.logging.LogUtil;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AuthActivity extends ConnectedActivity {

    public static final String START_SCREEN_LOGIN = "START_SCREEN_LOGIN";
    public static final String START_SCREEN_REGISTRATION = "START_SCREEN_REGISTRATION";
    public static final String START_SCREEN_STATE = "START_SCREEN_STATE";


  private enum WhichSate {
    LOGIN, REGISTRATION
  }

  /**
   * Holders for the two forms' views, each built once in onCreate.
   */
  private LoginControlsHolder lg;
  private RegistrationControlsHolder rg;
  /**
   * Which form is showing; set by getState at start and by the doGoTo handlers afterwards.
   */
  private WhichSate whichSate;
  /**
   * The plan group, looked up by the same id as rg.registrationRadioPlan, so both fields refer to
   * one view.
   */
  RadioGroup radioGroup;

  @Override
  public void onCreate(@Nullable Bundle state) {
    // super.onCreate runs first because BaseActivity loads the typefaces the holders apply, and
    // setContentView must come before the holders because their fields are looked up in this
    // layout.
    super.onCreate(state);
    setContentView(R.layout.activity_auth);

    if (runningOnAndroidTV()) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    // Registers the loader mask as the view that showSpinner and hideSpinner animate.
    setOverlay(findViewById(R.id.loader_mask));
    lg = new LoginControlsHolder();
    rg = new RegistrationControlsHolder();

    // getState also consumes the first-run flag, so the very first launch opens registration
    // whatever the extras say.
    whichSate = getState(getIntent().getExtras());
    applyState(whichSate);
    radioGroup = (RadioGroup) findViewById(R.id.registration_radio_plan);
      ((RadioButton)findViewById(R.id.radio1)).setChecked(true);
      // Walks the whole view tree from the root, so a touch anywhere outside a text field
      // dismisses the keyboard.
      setupUI(findViewById(R.id.activity_auth));
  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up from the registration username moves focus to the checked plan button; the
				// key still goes on to super below.
				if(getCurrentFocus() == null){break;}
				switch (getCurrentFocus().getId()) {
					case R.id.registration_username:
						findViewById(radioGroup.getCheckedRadioButtonId()).requestFocus();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// While focus is in the group, left and right move the check to the neighbouring
				// button by adding or subtracting one from the focused view's id. This relies on the
				// radio ids being consecutive in on-screen order, with radio1 and radio3 as the two
				// ends.
				if (radioGroup.findFocus() != null && radioGroup.getCheckedRadioButtonId() != R.id.radio1) {
					radioGroup.clearCheck();
					radioGroup.check(radioGroup.findFocus().getId() - 1);
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Mirror of the left case: one id higher, and nothing happens while radio3 is
				// already checked.
				if (radioGroup.findFocus() != null && radioGroup.getCheckedRadioButtonId() != R.id.radio3) {
					radioGroup.clearCheck();
					radioGroup.check(radioGroup.findFocus().getId() + 1);
				}
				break;
		}
        // Every key is handed to super as well, so the default key handling still runs.
        return super.onKeyDown(keyCode, event);
    }

  /**
   * Order matters: the hidden form is cleared first, since its clear() moves focus into it, and
   * only then does the shown form's username take focus. Example: going to REGISTRATION empties
   * the login fields, then focuses registration_username.
   */
  private void applyState(WhichSate whichSate) {
    switch (whichSate) {
      case LOGIN:
        rg.clear();
        lg.username.requestFocus();
        findViewById(R.id.login_parent).setVisibility(View.VISIBLE);
        findViewById(R.id.registration_parent).setVisibility(View.GONE);
        break;
      case REGISTRATION:
        lg.clear();
        rg.username.requestFocus();
        findViewById(R.id.login_parent).setVisibility(View.GONE);
        findViewById(R.id.registration_parent).setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Switches to the registration form; the login fields it hides are emptied.
   */
  public void doGoToRegistration(View view) {
    whichSate = WhichSate.REGISTRATION;
    applyState(whichSate);
  }

  public void doGoToLogin(View view) {
    whichSate = WhichSate.LOGIN;
    applyState(whichSate);
  }

  /**
   * Extras count only after the first run. Example: a null bundle, a missing key or
   * START_SCREEN_STATE set to START_SCREEN_LOGIN all give LOGIN; only START_SCREEN_REGISTRATION
   * gives REGISTRATION.
   */
  @SuppressLint("CommitPrefEdits")
  private WhichSate getState(@Nullable Bundle state) {
    SharedPreferences settings = getSharedPreferences("com.priredex", MODE_PRIVATE);
    // The flag defaults to true, so a missing key counts as a first run; commit() writes the new
    // value synchronously.
    if (settings.getBoolean("firstrun", true)) {
      // first launch: record it and start with registration
      settings.edit().putBoolean("firstrun", false).commit();
        return WhichSate.REGISTRATION;
    } else {
      if (state != null) {
        String strState = state.getString(START_SCREEN_STATE);
        if (START_SCREEN_REGISTRATION.equals(strState)) {
          return WhichSate.REGISTRATION;
        }
      }
        return WhichSate.LOGIN;
    }
  }

  /**
   * Checks the tapped button explicitly and sets the email hint from getRegistrationType():
   * SECOND_PLAN, the only plan whose email isRegistrationFormValid checks, marks it required, and
   * any other plan marks it optional.
   */
  public void onRadioButtonClicked(View view) {
    RegistrationType regType = getRegistrationType();
    radioGroup.clearCheck();
    radioGroup.check(view.getId());
    if (regType == RegistrationType.SECOND_PLAN) {
      rg.email.setHint(R.string.email);
    } else {
      rg.email.setHint(R.string.email_optional);
    }
  }

  /**
   * Maps the checked button's position among the group's children to a RegistrationType, so the
   * children's order, not their ids, decides the plan. Example: if the checked button is the
   * group's third child, fromInteger receives 2.
   */
  private RegistrationType getRegistrationType() {
    int indexOfChild = rg.registrationRadioPlan.indexOfChild(findViewById(rg.registrationRadioPlan.getCheckedRadioButtonId()));
    return RegistrationType.fromInteger(indexOfChild);
  }


    /**
     * Recursive: each non-EditText view gets a listener that hides the keyboard and returns false,
     * so the touch still reaches the view's normal click handling. Setting it replaces any touch
     * listener those views already had.
     */
    public void setupUI(View view)
    {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }


    private void hideSoftKeyboard()
    {
        try {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus() can return null when nothing has focus; that and any other failure
            // here is logged rather than thrown.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable t) {
            LogUtil.logException(ErrorResolver.asException(t));
        }
    }

  public void doGoToForgotPassword(View view) {
      // On Fire TV the address is shown as text instead of being opened.
      if (App.getInstance().isFireTV()) {
          showNotice("Please go to " + Config.URL_FORGOT_PASSWORD + " in your browser to reset the password");
      } else {
          navigateToUrl(Config.URL_FORGOT_PASSWORD);
      }
  }

  /**
   * Sends the login form as typed, with no local checks; both fields are read here, on the UI
   * thread, before waiting for the service.
   */
  public void sendLoginCredentials(View view) {
    final String username = lg.username.getText().toString();
    final String password = lg.password.getText().toString();
    getService().subscribe(new Action1<IPriredexService>() {
      @Override
      public void call(final IPriredexService service) {
        ObservableCreator creator = new ObservableCreator();
        // observeOn(main thread) lets the result handler below update views directly.
        Observable<AIDLEvent> observable = creator.getEventObservable(
                new SimpleServiceOperation() {
                  @Override
                  public void exec(AIDLEmitter.Stub emitter) throws RemoteException {
                    service.login(
                            emitter,
                            username,
                            password);
                  }
                }
        ).observeOn(AndroidSchedulers.mainThread());
        observable.subscribe(
                new Action1<AIDLEvent>() {
                  @Override
                  public void call(AIDLEvent aidlEvent) {
                    hideSpinner();
                    Parcelable data = aidlEvent.getData();
                    LoginResult result = LoginResult.of(data);
                    if (result.state == LoginResult.State.SUCCESS) {
                      // A successful login opens the main screen in the DISCONNECTED state; the
                      // first argument is false here, while registration passes true for the
                      // UNLIMITED plan.
                      goToMain(false, Optional.of(MainStatedActivity.ScreenState.DISCONNECTED));
                    } else {
                      // A failure whose message contains 403 gets a clearer text; a null message
                      // is treated as empty for this test, and showAlert then falls back to its
                      // default text.
                      if (Strings.nullToEmpty(result.getMessage()).contains("403")) {
                        showAlert("No account found associated with the username or email");
                      } else {
                        showAlert(result.getMessage());
                      }
                    }
                  }
                }
        );
        // The spinner is shown and the handler attached before creator.exec() starts the call, so
        // the handler is in place when the result comes back.
        showSpinner();
        creator.exec();
      }
    });
  }

  /**
   * Only a valid form is sent, since isRegistrationFormValid shows its own alert otherwise. The
   * plan is read up front so the success handler uses the plan chosen at submit time.
   */
  public void sendRegistrationData(View view) {
    if (isRegistrationFormValid()) {
      final RegistrationType regType = getRegistrationType();
      final String username = rg.username.getText().toString();
      final String password = rg.password.getText().toString();
      final String email = rg.email.getText().toString();
      showSpinner();
      LogUtil.logDebug("start registration from ui");
      getService()
              .subscribeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<IPriredexService>() {
                @Override
                public void call(final IPriredexService service) {
                  LogUtil.logDebug("we have service for registration");
                  ObservableCreator creator = new ObservableCreator();
                  Observable<AIDLEvent> observable = creator.getEventObservable(
                          new SimpleServiceOperation() {
                            @Override
                            public void exec(AIDLEmitter.Stub emitter) throws RemoteException {
                              LogUtil.logDebug("creating listener");
                              service.register(
                                      emitter,
                                      username,
                                      email,
                                      password);
                              LogUtil.logDebug("register function start normally (from UI)");
                            }
                          }
                  );
                  showSpinner();
                  observable.subscribe(
                          new Action1<AIDLEvent>() {
                            @Override
                            public void call(AIDLEvent aidlEvent) {
                              final LoginResult loginResult = LoginResult.of(aidlEvent.getData());
                              LogUtil.logDebug("register result is here: " + loginResult);
                              // This observable is not moved to the main thread, so the result is
                              // handed over with runOnUiThread before any view is touched.
                              runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                  hideSpinner();
                                  if (loginResult.state == LoginResult.State.SUCCESS) {
                                    LogUtil.logDebug("should go to main");
                                    // The first argument is true only for the UNLIMITED plan.
                                    AuthActivity.this.goToMain(regType == RegistrationType.UNLIMITED, Optional.of(MainStatedActivity.ScreenState.DISCONNECTED));
                                  } else {
                                    String errorMessage = loginResult.getMessage();
                                    // A message containing 409 is replaced by the account-in-use
                                    // string; other messages are shown as they are.
                                    if (Strings.nullToEmpty(errorMessage).contains("409")) {
                                      errorMessage = getString(R.string.account_already_in_use);
                                    }
                                    showAlert(errorMessage);
                                  }
                                }

                              });
                            }
                          }
                  );
                  creator.exec();
                }
              });
    }
  }

  /**
   * Checks run in order, and the first failure shows its alert and returns false. Example: "a b"
   * with matching passwords fails on whitespace; "ab" with a blank email passes unless the plan is
   * SECOND_PLAN, which alone requires an address matching Patterns.EMAIL_ADDRESS.
   */
  private boolean isRegistrationFormValid() {
    String uname = rg.username.getText().toString();
    String passw = rg.password.getText().toString();
    String passw2 = rg.password2.getText().toString();
    String email = rg.email.getText().toString();
    boolean valid = false;
    if (uname.isEmpty()) {
      showAlert("Username cannot be empty");
    } else if (uname.contains(" ")) {
      showAlert("Username cannot contain whitespace");
    } else if (!Objects.equal(passw, passw2)) {
      showAlert("Passwords not match");
    } else {
      RegistrationType regType = getRegistrationType();
      LogUtil.logDebug("regType:" + regType);
      if (regType == RegistrationType.SECOND_PLAN) {
        email = Strings.nullToEmpty(email);
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
          showAlert("Please enter valid email");
          return valid;
        }
      }
      valid = true;
    }
    return valid;
  }

  /**
   * Static and built on the application instance, so it needs no activity; true only when the UI
   * mode type is television.
   */
  public static boolean runningOnAndroidTV() {
    UiModeManager uiModeManager = (UiModeManager) App.getInstance().getSystemService(UI_MODE_SERVICE);
    if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
      return true;
    }else{
      return false;
    }
  }

  /**
   * Must be built after setContentView, since its field initializers look the views up in the
   * current layout.
   */
  private class LoginControlsHolder {
    public final EditText username = (EditText) findViewById(R.id.login_username);
    public final EditText password = (EditText) findViewById(R.id.login_password);

    public LoginControlsHolder() {
      username.setTypeface(lightFace);
      password.setTypeface(lightFace);
      ((TextView) findViewById(R.id.login_forget_password_link)).setTypeface(boldFace);
    }

    /**
     * Empties both fields and leaves focus on the username.
     */
    public void clear() {
      username.requestFocus();
      username.setText("");
      password.setText("");
    }
  }

  /**
   * Holds the registration views; registrationRadioPlan is the same view as
   * AuthActivity.radioGroup.
   */
  private class RegistrationControlsHolder {
    public final RadioGroup registrationRadioPlan = (RadioGroup) findViewById(R.id.registration_radio_plan);
    public final TextView username = (TextView) findViewById(R.id.registration_username);
    public final TextView password = (TextView) findViewById(R.id.registration_password);
    public final TextView password2 = (TextView) findViewById(R.id.registration_password2);
    public final TextView email = (TextView) findViewById(R.id.registration_emeil);

    public RegistrationControlsHolder() {
      ((TextView) findViewById(R.id.registration_create_account_title)).setTypeface(lightFace);
      username.setTypeface(lightFace);
      password.setTypeface(lightFace);
      password2.setTypeface(lightFace);
      email.setTypeface(lightFace);
    }

    /**
     * Focus goes to email before the fields are emptied; applyState then moves it to the visible
     * form.
     */
    public void clear() {
      email.requestFocus();
      email.setText("");
      password.setText("");
      password2.setText("");
      username.setText("");
    }
  }
}
