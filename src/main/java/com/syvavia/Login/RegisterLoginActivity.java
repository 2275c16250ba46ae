/*
 * Runs one screen through a small state machine: choose sign-up or login, enter an email, enter a
 * name and password, enter a verification code, log in, or request a password reset. The integer
 * registerState decides which fields setViewVisibility shows and what the primary button does.
 * handleButtonClick validates the visible fields, then either moves to the next state locally or
 * calls an AccountManager method whose callback re-enables the button or shows an error dialog. A
 * pending verification id and email are written to shared preferences on save and read back and
 * removed on resume, so the screen comes back at the verify step. A non-empty domain resource
 * holds the screen at login.
 */
package com.syvavia.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvavia.App.AccountManager;
import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.Eko;
import com.syvavia.Sticker.StickerKeyboardView;
import com.syvavia.eko.Activities.BaseActivity;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.Fragments.ErrorDialogFragment;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.Utils.ResizeAnimation;
import com.syvavia.eko.Utils.Utilities;
import com.syvavia.eko.Views.ResizeListenerScrollView;

@SuppressWarnings("RedundantifStatement")
public class RegisterLoginActivity extends BaseActivity {
    private final static String SCREEN_LABEL = "Login";
    private final static String TAG = "LOGIN_ACTIVITY";
    /**
     * The length filter stops typing after 4 characters, but validation only requires the field to
     * be non-empty, so a code of 1 to 3 characters is still submitted.
     */
    private static final int VERIF_CODE_LENGTH = 4;

    /**
     * In the shown code, this key and the email key below are used as shared-preferences keys that
     * carry a pending verification across recreation, not as intent extras.
     */
    public static final String BUNDLE_EXTRA_ZYGOTE_INTENT_ID = "com.syvavia.eko.ZYGOTE_INTENT_ID";
    public static final String BUNDLE_EXTRA_EMAIL = "com.syvavia.eko.REGISTER_EMAIL";

    /**
     * Read from a string resource in onCreate. When non-empty it forces the LOGIN state, hides the
     * toggle and forgot-password link, makes back leave the screen, and is passed to the login
     * call.
     */
    private String domain = null;
    /**
     * The verification intent id returned by register(). verifyCode and resendCode both need it.
     * It stays null until registration succeeds or a saved id is restored in onResume.
     */
    private String zygoteIntentId;
    /**
     * The last non-empty email text, captured by setViewVisibility on each state change.
     * registerAccount sends this value because the email field is hidden during the name and
     * password step.
     */
    private String savedEmail;

    /**
     * Always one of the RegisterState constants. The initial value is replaced in onCreate and may
     * be replaced again in onResume.
     */
    private int registerState = RegisterState.SELECT;
    /**
     * Comes from the register callback. It chooses the verification prompt text and whether the
     * resend link shows. It is not persisted, so after a restore it is false.
     */
    private boolean inNetwork;
    /**
     * Set on successful verification, on registration that skips verification, or on login. While
     * true, onSaveInstanceState removes the saved pending id instead of writing it.
     */
    private boolean verifySuccess;

    /**
     * Makes the logo shrink run at most once per activity instance.
     */
    private boolean animated = false;

    /**
     * Drives only the icon. togglePasswordVisibility decides the field's masking from its current
     * transformation method.
     */
    private boolean showingPassword = false;

    private ImageView showPassword;
    private TextView loginSignupToggle;

    private View forgotPassword;
    private TextView resendCode;
    private EditText verificationCode;
    private TextView verifCodeText;
    private View verifCodeContainer;

    private Button primaryActionButton;
    private View primaryActionButtonContainer;
    private ProgressBar progressBar;

    private EditText firstName;
    private View firstNameText;

    private EditText lastName;
    private View lastNameText;
    private EditText email;
    private TextView emailText;
    private EditText password;
    private View passwordText;
    private View selectContainer;

    /**
     * Plain int constants, not an enum, so the switch statements can match on them directly.
     * SELECT shows only the sign-up and login buttons; every other state shows the form.
     */
    private class RegisterState {
        public static final int SELECT = 0;
        public static final int SIGNUP_EMAIL = 1;
        public static final int SIGNUP_NAME_PASSWORD = 2;
        public static final int SIGNUP_VERIFY = 3;
        public static final int LOGIN = 4;
        public static final int FORGOT_PASS = 5;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When sign-up is not allowed, the choice screen is skipped and the screen starts at
        // login. onResume may still override this.
        registerState = CustomNetworkValues.allowSignup() ?
                RegisterState.SELECT : RegisterState.LOGIN;

        setContentView(R.layout.activity_register_login);

        emailText = (TextView) findViewById(R.id.emailText);
        firstNameText = findViewById(R.id.firstNameText);
        lastNameText = findViewById(R.id.lastNameText);
        passwordText = findViewById(R.id.passwordText);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);


        loginSignupToggle = (TextView) findViewById(R.id.loginSignupToggle);
        loginSignupToggle.setTextColor(CustomNetworkValues.AccentColor());
        loginSignupToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either steps through the local states or opens the web registration page in
                // place of the in-app sign-up.
                if (!CustomNetworkValues.routeToWebViewRegister()) {
                    loginSignupToggleClicked();
                } else {
                    routeToRegister();
                }
            }
        });

        verificationCode = (EditText) findViewById(R.id.verifCode);
        verificationCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VERIF_CODE_LENGTH)});
        verifCodeText = (TextView) findViewById(R.id.verifCodeText);
        verifCodeContainer = findViewById(R.id.verifCodeContainer);

        showPassword = (ImageView) findViewById(R.id.showPassword);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
        forgotPassword = findViewById(R.id.forgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordClicked();
            }
        });

        resendCode = (TextView) findViewById(R.id.resendCode);
        resendCode.setTextColor(CustomNetworkValues.AccentColor());
        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        primaryActionButton = (Button) findViewById(R.id.button);
        primaryActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick();
            }
        });

        View infoButton = findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the error dialog to show help text about the verification code.
                ErrorDialogFragment.newInstance(getString(R.string.verif_code_help)).show(getFragmentManager(), "com.syvavia.eko.ERROR_DIALOG");
            }
        });

        domain = getString(R.string.domain);

        final ImageView logo = (ImageView) findViewById(R.id.logo);

        ResizeListenerScrollView scrollView = (ResizeListenerScrollView) findViewById(R.id.scrollView);
        scrollView.setOnResizeListener(new ResizeListenerScrollView.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldW, int oldH) {
                // Skips the first layout pass (old height 0) and collapsed sizes, so a bogus
                // difference is never stored.
                if (h == 0 || oldH == 0) return;

                // A shrinking height means the soft keyboard opened; remember its height
                int difference = oldH - h;
                // A positive difference is stored. For example, oldH 1800 and h 1100 store 700. A
                // height that grows back when the keyboard closes gives a negative difference and
                // is ignored.
                if (difference > 0) {
                    SharedPreferences sharedPref = getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(StickerKeyboardView.SHARED_PREF_KEYBOARD_HEIGHT, difference).apply();

                    if (!animated) {
                        animated = true;
                        // Resizes the logo to 30 dp over 400 ms. fillAfter keeps the final size,
                        // and the animated flag stops it from restarting on later keyboard
                        // openings.
                        ResizeAnimation animation = new ResizeAnimation(logo, Utilities.dp(30, RegisterLoginActivity.this));
                        animation.setInterpolator(new DecelerateInterpolator());
                        animation.setDuration(400);
                        animation.setFillAfter(true);
                        logo.startAnimation(animation);
                    }
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        primaryActionButtonContainer = findViewById(R.id.buttonContainer);
        selectContainer = findViewById(R.id.selectContainer);

        Button signupButton = (Button) findViewById(R.id.signupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the toggle. Local sign-up starts at the email step.
                if (!CustomNetworkValues.routeToWebViewRegister()) {
                    registerState = RegisterState.SIGNUP_EMAIL;
                    setViewVisibility();
                } else {
                    routeToRegister();
                }
            }
        });

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerState = RegisterState.LOGIN;
                setViewVisibility();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPref = getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // In SharedPreferences, putString with a null value removes the key, so the key is present
        // only if a non-null id was saved. The null check below still guards the state change.
        if (sharedPref.contains(BUNDLE_EXTRA_ZYGOTE_INTENT_ID)) {
            zygoteIntentId = sharedPref.getString(BUNDLE_EXTRA_ZYGOTE_INTENT_ID, null);
            savedEmail = sharedPref.getString(BUNDLE_EXTRA_EMAIL, null);
            // Both keys are removed at once with a synchronous commit, so a later resume does not
            // re-enter the verify step from stale data.
            sharedPref.edit().remove(BUNDLE_EXTRA_ZYGOTE_INTENT_ID).remove(BUNDLE_EXTRA_EMAIL).commit();
            if (zygoteIntentId != null) {
                registerState = RegisterState.SIGNUP_VERIFY;
            }
        }
        // A configured domain wins over everything, including a restored verify state.
        if (!TextUtils.isEmpty(domain)) {
            registerState = RegisterState.LOGIN;
        }

        // setViewVisibility below applies the same rule and also hides the toggle in SELECT, so
        // the final visibility comes from that call.
        loginSignupToggle.setVisibility(CustomNetworkValues.allowSignup() && TextUtils.isEmpty(domain)? View.VISIBLE : View.GONE);

        setViewVisibility();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending verification goes into shared preferences, not the bundle, so onResume can
        // read it whether or not the activity was recreated.
        SharedPreferences sharedPref = getSharedPreferences(Eko.EKO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (verifySuccess) {
            if (sharedPref.contains(BUNDLE_EXTRA_ZYGOTE_INTENT_ID)) {
                sharedPref.edit().remove(BUNDLE_EXTRA_ZYGOTE_INTENT_ID).remove(BUNDLE_EXTRA_EMAIL).commit();
            }
        } else {
            // If zygoteIntentId is null, putString removes the key, so nothing will be restored on
            // resume.
            sharedPref.edit().putString(BUNDLE_EXTRA_ZYGOTE_INTENT_ID, zygoteIntentId).putString(BUNDLE_EXTRA_EMAIL, savedEmail).apply();
        }
    }

    /**
     * The mapping is: email or forgot-password goes to login, login goes to email sign-up, verify
     * goes back to name and password, and name and password goes back to email. SELECT is left
     * unchanged, and the toggle is hidden there anyway.
     */
    private void loginSignupToggleClicked() {
        switch (registerState) {
            case RegisterState.SIGNUP_EMAIL:
            case RegisterState.FORGOT_PASS:
                registerState = RegisterState.LOGIN;
                break;
            case RegisterState.LOGIN:
                registerState = RegisterState.SIGNUP_EMAIL;
                break;
            case RegisterState.SIGNUP_VERIFY:
                registerState = RegisterState.SIGNUP_NAME_PASSWORD;
                break;
            case RegisterState.SIGNUP_NAME_PASSWORD:
                registerState = RegisterState.SIGNUP_EMAIL;
                break;
        }
        setViewVisibility();
    }

    private void forgotPasswordClicked() {
        registerState = RegisterState.FORGOT_PASS;
        // setViewVisibility sets this same label again for FORGOT_PASS.
        loginSignupToggle.setText(R.string.log_in);
        setViewVisibility();
    }

    private void togglePasswordVisibility() {
        showingPassword = !showingPassword;
        if (showingPassword) {
            showPassword.setImageResource(R.drawable.ic_visibility_off_grey600_36dp);
        } else {
            showPassword.setImageResource(R.drawable.ic_visibility_grey600_36dp);
        }

        // The selection end is saved before the swap and restored after it, so the cursor keeps
        // its place when the text switches between masked and plain.
        int index = password.getSelectionEnd();
        if (password.getTransformationMethod() instanceof PasswordTransformationMethod) {
            password.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            password.setTransformationMethod(new PasswordTransformationMethod());
        }
        password.setSelection(index);
    }

    /**
     * Checks only the fields of the current state. Each failing field gets its own error, so
     * several errors can appear at once. SELECT matches no case and returns true. Passwords need 6
     * characters only at sign-up; login and email checks only require non-empty text.
     */
    private boolean validateInputAndUpdateView() {
        boolean valid = true;
        switch (registerState) {
            case RegisterState.SIGNUP_EMAIL:
            case RegisterState.FORGOT_PASS:
                if (email.getText().toString().length() == 0) {
                    email.setError(getString(R.string.invalid_email));
                    valid = false;
                } else {
                    email.setError(null);
                }
                break;
            case RegisterState.LOGIN:
                if (email.getText().length() == 0) {
                    email.setError(getString(R.string.empty_error));
                    valid = false;
                } else {
                    email.setError(null);
                }

                if (password.getText().length() == 0) {
                    password.setError(getString(R.string.empty_error));
                    valid = false;
                } else {
                    password.setError(null);
                }
                break;
            case RegisterState.SIGNUP_VERIFY:
                if (verificationCode.getText().length() == 0) {
                    verificationCode.setError(getString(R.string.empty_error));
                    valid = false;
                } else {
                    verificationCode.setError(null);
                }
                break;
            case RegisterState.SIGNUP_NAME_PASSWORD:
                if (firstName.getText().length() == 0) {
                    firstName.setError(getString(R.string.empty_error));
                    valid = false;
                } else {
                    firstName.setError(null);
                }
                if (lastName.getText().length() == 0) {
                    lastName.setError(getString(R.string.empty_error));
                    valid = false;
                } else {
                    lastName.setError(null);
                }
                if (password.getText().length() < 6) {
                    password.setError(getString(R.string.enter_longer_password));
                    valid = false;
                } else {
                    password.setError(null);
                }
                break;
        }
        return valid;
    }

    /**
     * Disabled means a blank label, a visible spinner and 0.8 alpha while a request runs. Enabling
     * restores the label for the current state; in SELECT the label is left as it was.
     */
    private void setButtonEnabled(boolean enabled) {
        if (enabled) {
            switch (registerState) {
                case RegisterState.SIGNUP_EMAIL:
                    primaryActionButton.setText(R.string.sign_up);
                    break;
                case RegisterState.SIGNUP_NAME_PASSWORD:
                    primaryActionButton.setText(R.string.register);
                    break;
                case RegisterState.SIGNUP_VERIFY:
                    primaryActionButton.setText(R.string.verify);
                    break;
                case RegisterState.LOGIN:
                    primaryActionButton.setText(R.string.log_in);
                    break;
                case RegisterState.FORGOT_PASS:
                    primaryActionButton.setText(R.string.send);
                    break;
            }

            primaryActionButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            primaryActionButton.setAlpha(1f);
        } else {
            primaryActionButton.setText("");
            primaryActionButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            primaryActionButton.setAlpha(0.8f);
        }
    }

    /**
     * Applies the visibility for the current state and resets the password, name and code fields
     * and the email and password errors. The email text itself is kept. Because onResume calls
     * this method, these fields are also cleared on every resume.
     */
    private void setViewVisibility() {
        boolean isSelect = registerState == RegisterState.SELECT;
        primaryActionButtonContainer.setVisibility(isSelect? View.GONE : View.VISIBLE);
        loginSignupToggle.setVisibility(!isSelect && TextUtils.isEmpty(domain) && CustomNetworkValues.allowSignup() ? View.VISIBLE : View.GONE);
        selectContainer.setVisibility(isSelect ? View.VISIBLE : View.GONE);

        boolean isEmail = registerState == RegisterState.LOGIN || registerState == RegisterState.SIGNUP_EMAIL || registerState == RegisterState.FORGOT_PASS;
        boolean isPassword = registerState == RegisterState.LOGIN || registerState == RegisterState.SIGNUP_NAME_PASSWORD;
        boolean isNameAndPassword = registerState == RegisterState.SIGNUP_NAME_PASSWORD;
        boolean isVerif = registerState == RegisterState.SIGNUP_VERIFY;
        // The forgot-password link shows only at login without a configured domain.
        boolean isForgotPassword = registerState == RegisterState.LOGIN && TextUtils.isEmpty(domain);

        emailText.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        email.setVisibility(isEmail ? View.VISIBLE : View.GONE);
        String toSave = email.getText().toString();
        if (!toSave.isEmpty()) {
            savedEmail = toSave;
        }
        email.setError(null);

        passwordText.setVisibility(isPassword ? View.VISIBLE : View.GONE);
        password.setVisibility(isPassword ? View.VISIBLE : View.GONE);
        password.getText().clear();
        password.setError(null);
        showPassword.setVisibility(isPassword ? View.VISIBLE : View.GONE);

        firstNameText.setVisibility(isNameAndPassword ? View.VISIBLE : View.GONE);
        firstName.setVisibility(isNameAndPassword ? View.VISIBLE : View.GONE);
        firstName.getText().clear();
        lastNameText.setVisibility(isNameAndPassword ? View.VISIBLE : View.GONE);
        lastName.setVisibility(isNameAndPassword ? View.VISIBLE : View.GONE);
        lastName.getText().clear();

        verifCodeText.setVisibility(isVerif ? View.VISIBLE : View.GONE);
        // The prompt text is chosen from inNetwork even when the prompt is hidden, so it is
        // already correct once the state reaches verify.
        verifCodeText.setText(inNetwork? R.string.verif_code_invited : R.string.verif_code_not_invited);
        verifCodeContainer.setVisibility(isVerif? View.VISIBLE : View.GONE);
        verificationCode.getText().clear();
        resendCode.setVisibility(isVerif && inNetwork ?  View.VISIBLE : View.GONE);

        forgotPassword.setVisibility(isForgotPassword ? View.VISIBLE : View.GONE);

        if (registerState == RegisterState.SIGNUP_NAME_PASSWORD) {
            firstName.requestFocus();
        }

        // Labels are set here for the state. The setButtonEnabled(true) call that follows also
        // hides the spinner and re-enables the button, in case the state changes while a request
        // is in flight.
        switch (registerState) {
            case RegisterState.SIGNUP_EMAIL:
                primaryActionButton.setText(R.string.sign_up);
                loginSignupToggle.setText(R.string.log_in);
                break;
            case RegisterState.SIGNUP_NAME_PASSWORD:
                primaryActionButton.setText(R.string.register);
                loginSignupToggle.setText(R.string.back);
                break;
            case RegisterState.SIGNUP_VERIFY:
                primaryActionButton.setText(R.string.verify);
                loginSignupToggle.setText(R.string.back);
                break;
            case RegisterState.LOGIN:
                primaryActionButton.setText(R.string.log_in);
                loginSignupToggle.setText(R.string.register);
                break;
            case RegisterState.FORGOT_PASS:
                primaryActionButton.setText(R.string.send);
                loginSignupToggle.setText(R.string.log_in);
                break;
        }

        setButtonEnabled(true);
    }

    /**
     * Validation runs first. SIGNUP_EMAIL only advances locally with no network call; the other
     * states send a request.
     */
    private void handleButtonClick() {
        if (!validateInputAndUpdateView())
            return;

        switch (registerState) {
            case RegisterState.SIGNUP_EMAIL:
                registerState = RegisterState.SIGNUP_NAME_PASSWORD;
                setViewVisibility();
                break;
            case RegisterState.SIGNUP_VERIFY:
                verifyCode();
                break;
            case RegisterState.SIGNUP_NAME_PASSWORD:
                registerAccount();
                break;
            case RegisterState.LOGIN:
                loginClicked();
                break;
            case RegisterState.FORGOT_PASS:
                sendPasswordReset();
                break;
        }
    }

    private void verifyCode() {
        if (!validateInputAndUpdateView())
            return;

        // The button is disabled to block double submission. On failure it is re-enabled. On
        // success it stays disabled while loginAfterVerifySuccess reconnects.
        setButtonEnabled(false);
        final String verifyString = verificationCode.getText().toString();

        AccountManager.getInstance().verifyCode(zygoteIntentId, verifyString, new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (!success) {
                    // commitAllowingStateLoss lets the dialog be added even after instance state
                    // was saved, since the callback can arrive late. A stopped screen shows none.
                    if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();
                    setButtonEnabled(true);

                } else {
                    Toast.makeText(RegisterLoginActivity.this, getString(R.string.verif_success), Toast.LENGTH_SHORT).show();
                    verifySuccess = true;
                    loginAfterVerifySuccess();
                }
            }
        });
    }

    private void sendPasswordReset() {
        if (!validateInputAndUpdateView())
            return;

        setButtonEnabled(false);
        final String emailString = email.getText().toString();
        AccountManager.getInstance().sendPasswordReset(emailString, new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                // The button is re-enabled before branching, so both success and failure restore
                // the Send button.
                setButtonEnabled(true);
                if (!success) {
                    if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();
                } else {
                    // The message is formatted with the address the reset was requested for.
                    Toast.makeText(RegisterLoginActivity.this, String.format(getString(R.string.sending_reset_instructions_to), emailString), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the stored intent id. The button is not disabled here, so each tap sends another
     * request.
     */
    private void resendCode() {
        AccountManager.getInstance().resendCode(zygoteIntentId, new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                if (!success) {
                    if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();

                } else {
                    Toast.makeText(RegisterLoginActivity.this, getString(R.string.sending_verif_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Registration sends the captured savedEmail with the name and password fields. The callback
     * has three outcomes: an error dialog, a direct reconnect when verification is skipped (the
     * button stays disabled), or a move to the verify step.
     */
    private void registerAccount() {
        setButtonEnabled(false);

        AccountManager.getInstance().register(savedEmail, firstName.getText().toString(), lastName.getText().toString(), password.getText().toString(), new AccountManager.CallbackWithErrorAndFlagIntentId() {
            @Override
            public void run(boolean success, String error, boolean skipVerification, boolean inNetworkFlag, String intentId) {
                if (!success) {
                    if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();
                    setButtonEnabled(true);

                } else if (skipVerification) {
                    loginAfterVerifySuccess();

                } else {
                    setButtonEnabled(true);
                    // The state, intent id and inNetwork are all set before setViewVisibility, so
                    // the prompt text and resend link reflect this response.
                    registerState = RegisterState.SIGNUP_VERIFY;
                    zygoteIntentId = intentId;
                    inNetwork = inNetworkFlag;
                    setViewVisibility();
                }
            }
        });
    }

    /**
     * The reconnect is posted to the main looper, so disconnect and connectToServer run on the
     * main thread whatever thread the callback used. Nothing on this screen navigates away here.
     */
    private void loginAfterVerifySuccess() {
        verifySuccess = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AppManager.getInstance().stream.disconnect();
                AppManager.getInstance().stream.connectToServer();
            }
        });
    }

    private void loginClicked() {
        // Sends the current field text together with the configured domain, which may be empty.
        login(email.getText().toString(), password.getText().toString(), domain);
    }

    private void login(String name, String password, String domain) {
        setButtonEnabled(false);
        AccountManager.getInstance().loginWithUsernameAndPassword(name, password, domain, new CallbackWithError() {
            @Override
            public void run(final boolean success, final String error) {
                // The result is handled on the UI thread because it touches views. On success only
                // the flag is set, and the button keeps showing its spinner.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!success) {
                                if (!stopped) getFragmentManager().beginTransaction().add(ErrorDialogFragment.newInstance(error), "com.syvavia.eko.ERROR_DIALOG").commitAllowingStateLoss();
                                setButtonEnabled(true);
                            } else {
                                verifySuccess = true;
                            }
                        }
                    });
            }
        });
    }

    /**
     * Builds the page address and the completion address from the configured server host with
     * "/register" and "/register/done". These are passed to the web view screen along with a title
     * and the route-to-login flag.
     */
    private void routeToRegister() {
        String url = CustomNetworkValues.HTTPServerHost() + "/register";
        String doneUrl = CustomNetworkValues.HTTPServerHost() + "/register/done";

        startActivity(new Intent(this, WebViewActivity.class)
                .putExtra(WebViewActivity.INTENT_EXTRA_URL, url)
                .putExtra(WebViewActivity.INTENT_EXTRA_TITLE, getString(R.string.register_for_eko))
                .putExtra(WebViewActivity.INTENT_EXTRA_DONE_URL, doneUrl)
                .putExtra(WebViewActivity.INTENT_EXTRA_SHOULD_ROUTE_TO_LOGIN, true));
    }

    /**
     * With a domain set, back leaves the screen. Otherwise it steps backward through the flow.
     * Email sign-up and login return to SELECT only when sign-up is allowed, and SELECT falls to
     * the default and leaves.
     */
    @Override
    public void onBackPressed() {
        if (!domain.isEmpty()) {
            super.onBackPressed();

        } else {
            switch (registerState) {
                case RegisterState.SIGNUP_EMAIL:
                case RegisterState.LOGIN:
                    if (CustomNetworkValues.allowSignup()) {
                        registerState = RegisterState.SELECT;
                        setViewVisibility();
                    } else {
                        super.onBackPressed();
                    }
                    break;

                case RegisterState.SIGNUP_NAME_PASSWORD:
                    registerState = RegisterState.SIGNUP_EMAIL;
                    setViewVisibility();
                    break;

                case RegisterState.SIGNUP_VERIFY:
                    registerState = RegisterState.SIGNUP_NAME_PASSWORD;
                    setViewVisibility();
                    break;

                case RegisterState.FORGOT_PASS:
                    registerState = RegisterState.LOGIN;
                    setViewVisibility();
                    break;

                default:
                    super.onBackPressed();
            }
        }
    }
}
