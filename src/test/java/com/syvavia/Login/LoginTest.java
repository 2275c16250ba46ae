/*
 * Covers the login screen's flows against the served test server: sign-in, sign-up with a
 * verification code, password reset, web registration, the user agreement and the tutorial. The
 * helpers act as a user would. openLogin connects the stream and waits for AppManager to start
 * RegisterLoginActivity, click performs a click and then idles the main looper, and waitForStart
 * takes started intents until one for the wanted class appears. Outcomes are read from dialogs,
 * toasts, view state, the auth state and the Realm account. signIn, click, type and waitForStart
 * are public and static for use by other tests.
 */
package com.syvavia.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.syvavia.App.AppManager;
import com.syvavia.App.CustomNetworkValues;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedAppTest;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Account;
import com.syvavia.eko.Activities.WebViewActivity;
import com.syvavia.eko.R;

import io.realm.Realm;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing up and in, from the login screen AppManager opens when nobody is signed in, against the
 * stand-in server.
 */
public class LoginTest extends ServedAppTest {
    @Test
    public void signInWithEmailAndPasswordReachesHome() throws Exception {
        // Passes once Home has been started after the login answer.
        signIn("ann@acme.example", "ann-pass");
        assertEquals(AuthState.AuthStateAuthenticated, AppManager.getInstance().getAuthState());
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordShowsTheMessageAndStays() throws Exception {
        RegisterLoginActivity login = openLogin();
        // Opens the sign-in form; the first submit below has the email but an empty password.
        click(login, R.id.loginButton);
        type(login, R.id.email, "ann@acme.example");
        click(login, R.id.button);
        assertEquals(login.getString(R.string.empty_error), ((EditText) login.findViewById(R.id.password)).getError());

        // A filled but wrong password goes to the server, whose refusal comes back as an alert
        // dialog.
        type(login, R.id.password, "wrong");
        click(login, R.id.button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("Incorrect email or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal the button is enabled again, nobody is signed in and the screen stays
        // open.
        assertTrue(login.findViewById(R.id.button).isEnabled());
        assertEquals(AuthState.AuthStateNone, AppManager.getInstance().getAuthState());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signUpThenVerifyTheCodeSignsIn() throws Exception {
        // Reaches the code step with a code pending on the server.
        RegisterLoginActivity login = signUp("new@acme.example");
        click(login, R.id.resendCode);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(login.getString(R.string.sending_verif_code), ShadowToast.getTextOfLatestToast());

        // The code the server issued for this address, typed as a user would type it from the
        // mail.
        String pending = server.pendingCode("new@acme.example");
        type(login, R.id.verifCode, pending);
        click(login, R.id.button);
        waitForStart(HomeActivity.class);
        // The account stored in Realm is now the new address.
        assertEquals("new@acme.example", me());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        RegisterLoginActivity login = signUp("wes@acme.example");
        // Picks a code that surely differs from the pending one: "1001" when the pending code is
        // "1000", otherwise "1000".
        type(login, R.id.verifCode, server.pendingCode("wes@acme.example").equals("1000") ? "1001" : "1000");
        click(login, R.id.button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("The verification code is incorrect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.verifCodeContainer).getVisibility());
        // A refused code leaves the server's pending code in place.
        assertNotNull(server.pendingCode("wes@acme.example"));
    }

    @Test
    public void aWrongCodeAnsweredWhileAwayIsNoSuccess() throws Exception {
        RegisterLoginActivity login = signUp("wes@acme.example");
        type(login, R.id.verifCode, server.pendingCode("wes@acme.example").equals("1000") ? "1001" : "1000");
        // The refusal arrives while the screen is stopped.
        submitAndStop(login);
        // No toast was shown while stopped, and the code step stays visible.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.verifCodeContainer).getVisibility());
    }

    @Test
    public void aTakenAddressAnsweredWhileAwayStaysOnTheNameStep() throws Exception {
        // The address already belongs to Ann, so the server refuses the sign-up.
        RegisterLoginActivity login = signUpNames("ann@acme.example");
        submitAndStop(login);
        // The code step was never shown, so the screen is still at names and password.
        assertEquals(View.GONE, login.findViewById(R.id.verifCodeContainer).getVisibility());
    }

    @Test
    public void aForgottenPasswordIsReset() throws Exception {
        RegisterLoginActivity login = openLogin();
        click(login, R.id.loginButton);
        click(login, R.id.forgotPassword);
        type(login, R.id.email, "bob@acme.example");
        click(login, R.id.button);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast names the address the reset was sent to.
        assertEquals(login.getString(R.string.sending_reset_instructions_to, "bob@acme.example"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webRegistrationOpensRegisterAndClosesAtDone() throws Exception {
        RegisterLoginActivity login = openLogin();
        click(login, R.id.signupButton);
        // Tapping sign up opens the web screen instead of native steps.
        Intent web = waitForStart(WebViewActivity.class);
        String host = CustomNetworkValues.HTTPServerHost();
        // The HTTP host comes from the server's HTTP port.
        assertEquals("http://127.0.0.1:" + server.httpPort(), host);

        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.webView);
        assertEquals(host + "/register", shadowOf(webView).getLastLoadedUrl());
        // Acts as if the page had started loading the done address; the client then returns to the
        // login screen.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, host + "/register/done", null);
        Intent back = waitForStart(RegisterLoginActivity.class);
        // CLEAR_TASK is tested as one bit of the flags.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theUserAgreementIsStoredWhenAcceptedAndSignsOutWhenDeclined() throws Exception {
        signIn("ann@acme.example", "ann-pass");
        // The agreement the sign-in returned, opened as Home's first-run screens open it.
        Context app = RuntimeEnvironment.getApplication();
        // The agreement URL that sign-in stored under this key.
        String uaUrl = app.getSharedPreferences("Eko.sharedPreferences", 0).getString(UserAgreementActivity.SHARED_PREF_PRESENT_USER_AGREEMENT, null);
        assertEquals(CustomNetworkValues.HTTPServerHost() + "/user-agreement", uaUrl);
        Intent ua = new Intent(app, UserAgreementActivity.class).putExtra(WebViewActivity.INTENT_EXTRA_URL, uaUrl);

        // pageLoaded reports the page as finished, as the WebView would once it has loaded.
        UserAgreementActivity accept = pageLoaded(ua);
        click(accept, R.id.accept);
        assertTrue(accept.isFinishing());
        // The acceptance is stored for this user and this URL.
        assertTrue(UserAgreementActivity.getAlreadyShowedUserAgreementTo(app, "u-ann", uaUrl).get());

        // A second screen from the same intent; declining signs out and reopens login.
        UserAgreementActivity decline = pageLoaded(ua);
        click(decline, R.id.decline);
        waitForStart(RegisterLoginActivity.class);
        assertEquals(AuthState.AuthStateNone, AppManager.getInstance().getAuthState());
        // me gives null because the stored account no longer has a user.
        assertNull(me());
    }

    @Test
    public void theTutorialPagesEndWithGetStarted() throws Exception {
        signIn("ann@acme.example", "ann-pass");
        // Home's first run and Settings' "restart tutorial" both start it with a plain intent.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TextView next = (TextView) tutorial.findViewById(R.id.nextButton);
        // The four expected page titles in order; each loop idles, finds the current page by its
        // pager tag, checks its title and clicks next.
        int[] titles = {R.string.edit_and_delete_messages, R.string.find_coworkers, R.string.build_teams, R.string.search_messages};
        for (int title : titles) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView shown = (TextView) tutorial.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                    + ((android.support.v4.view.ViewPager) tutorial.findViewById(R.id.pager)).getCurrentItem()).getView().findViewById(R.id.title);
            assertEquals(tutorial.getString(title), shown.getText().toString());
            assertFalse(tutorial.isFinishing());
            next.performClick();
        }
        // After the fourth click the button reads get_started, the screen finishes and the shown
        // flag is stored.
        assertEquals(tutorial.getString(R.string.get_started), next.getText().toString());
        assertTrue(tutorial.isFinishing());
        assertTrue(tutorial.getSharedPreferences("Eko.sharedPreferences", 0).getBoolean(TutorialActivity.SHARED_PREF_ALREADY_SHOWED_TUTORIAL, false));
    }

    /** The app comes to the foreground: the stream connects and, nobody signed in, AppManager opens login. */
    private static RegisterLoginActivity openLogin() throws Exception {
        // Gives the device a fixed Android ID before the stream connects.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppManager.getInstance().stream.connectToServer();
        // Waits for AppManager's login intent and builds that screen from it.
        return Robolectric.buildActivity(RegisterLoginActivity.class, waitForStart(RegisterLoginActivity.class)).setup().get();
    }

    /** Email, then name and password, on the login screen's sign-up steps. */
    private RegisterLoginActivity signUp(String email) throws Exception {
        RegisterLoginActivity login = signUpNames(email);
        click(login, R.id.button);
        // The code step shows once the server has taken the names and sent a code.
        final View code = login.findViewById(R.id.verifCodeContainer);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return code.getVisibility() == View.VISIBLE;
            }
        });
        return login;
    }

    /** The sign-up steps up to the name and password, filled in but not sent. */
    private RegisterLoginActivity signUpNames(String email) throws Exception {
        RegisterLoginActivity login = openLogin();
        click(login, R.id.loginButton);
        // This brand sends Sign up to the web (job 1.5); the native steps start from the toggle's handler.
        Method toggle = RegisterLoginActivity.class.getDeclaredMethod("loginSignupToggleClicked");
        toggle.setAccessible(true);
        toggle.invoke(login);
        type(login, R.id.email, email);
        click(login, R.id.button);
        // Submitting the email opens the name and password fields.
        assertEquals(View.VISIBLE, login.findViewById(R.id.firstName).getVisibility());
        type(login, R.id.firstName, "Nia");
        type(login, R.id.lastName, "New");
        type(login, R.id.password, "new-pass");
        return login;
    }

    /** Sends the step, the user switches away before the answer, and the refusal comes in. */
    private static void submitAndStop(RegisterLoginActivity login) throws Exception {
        final View button = login.findViewById(R.id.button);
        // Clicks without idling, so the screen is stopped before the answer is handled.
        button.performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(login);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The button is enabled again once the refusal has been handled.
                return button.isEnabled();
            }
        });
    }

    /** Signs in on the login screen; AppManager then opens Home. */
    public static void signIn(String email, String password) throws Exception {
        RegisterLoginActivity login = openLogin();
        click(login, R.id.loginButton);
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.button);
        // Waits for AppManager to start Home after the login answer.
        waitForStart(HomeActivity.class);
    }

    private UserAgreementActivity pageLoaded(Intent intent) {
        UserAgreementActivity screen = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        WebView webView = (WebView) screen.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, intent.getStringExtra(WebViewActivity.INTENT_EXTRA_URL));
        return screen;
    }

    private static String me() {
        Realm realm = RealmLogger.getRealmInstance();
        try {
            // Null when the stored account has no user, otherwise that user's email.
            return Account.getAccount(realm).db.getUser() == null ? null : Account.getAccount(realm).db.getUser().getEmail();
        } finally {
            // Closes the Realm instance on every path, including when getAccount throws.
            realm.close();
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The next started screen of that class; others started meanwhile are passed over. */
    public static Intent waitForStart(final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next;
                // Each poll takes every started intent, passes over those for other classes and
                // stops at the first match; the null check skips intents with no component.
                while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
