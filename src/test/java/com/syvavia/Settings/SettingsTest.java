/*
 * Drives the Settings tab of Home end to end against a test server. Each test signs in and builds
 * HomeActivity through openSettings, then taps views and fills the dialogs they open. It then
 * waits for the stored UserDB or the screen to show the change. openSettings must run first in
 * every test, because it sets the homeScreen, home and realm fields that dialog, me, unread and
 * confirm read. Taps go through click, which idles the main looper so dialogs land before the next
 * lookup; server results arrive later, so they are polled with waitFor.
 */
package com.syvavia.Settings;

import static com.syvavia.Login.LoginTest.waitFor;
import static com.syvavia.Login.LoginTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.syvavia.App.AccountManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedAppTest;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Login.RegisterLoginActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.Models.UserDB;
import com.syvavia.Sticker.StickerKeyboardDialogFragment;
import com.syvavia.Sticker.StickerKeyboardView;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.CallbackWithError;

import io.realm.Realm;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings tab of Home, against the stand-in server.
 */
public class SettingsTest extends ServedAppTest {
    /**
     * Controller of the Home screen built by openSettings, kept so a test can drive its lifecycle,
     * as the pause, stop and destroy in aProfileFieldSavedJustBeforeLeavingIsStored does.
     */
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;
    /**
     * Taken from home.getRealm() and never closed here; me, unread and the tests' own queries read
     * through it.
     */
    private Realm realm;

    @Test
    public void aMoodStickerFromTheKeyboardIsSaved() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        click(settings.findViewById(R.id.stickerMoodContainer));
        View keyboard = dialog(StickerKeyboardDialogFragment.FRAG_TAG).getView();
        // The sticker keyboard dialog's window height must equal the popup height
        // StickerKeyboardView computes for Home.
        assertEquals(StickerKeyboardView.measureStickerPopupHeight(home),
                dialog(StickerKeyboardDialogFragment.FRAG_TAG).getDialog().getWindow().getAttributes().height);
        // Child 1 of the keyboard is taken as its ViewPager and the pager's child 0 as the first
        // pack's grid, so this depends on the keyboard layout's child order.
        GridView pack = (GridView) ((ViewPager) ((ViewGroup) keyboard).getChildAt(1)).getChildAt(0);
        // The cell at adapter position 3 is built fresh with getView and its first child is
        // clicked; the poll below expects the stored mood to become default/3.
        click(((ViewGroup) pack.getAdapter().getView(3, null, pack)).getChildAt(0));
        // Saving goes through the server, so the stored mood is polled until it matches instead of
        // being asserted at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "default/3".equals(me().getMood_sticker());
            }
        });
    }

    @Test
    public void aStatusOver40CharactersIsRefusedAndAShorterOneSaved() throws Exception {
        final View settings = openSettings("ann@acme.example", "ann-pass");
        click(settings.findViewById(R.id.statusContainer));
        DialogFragment dialog = dialog(StatusDialogFragment.FRAG_TAG);
        EditText status = (EditText) dialog.getView().findViewById(R.id.currentStatus);
        // This text is 41 characters, one past the limit in the test name, so save must set the
        // too_long error and leave the dialog showing.
        status.setText("Designing the new workplace app all week!");
        click(dialog.getView().findViewById(R.id.saveButton));
        assertEquals(home.getString(R.string.too_long), status.getError());
        assertTrue(dialog.getDialog().isShowing());

        // At 18 characters this is under the limit, so the same dialog now saves it and the status
        // row on the tab updates.
        status.setText("Designing all week");
        click(dialog.getView().findViewById(R.id.saveButton));
        waitForText(settings, R.id.status, "Designing all week");
        assertEquals("Designing all week", me().getStatus());
    }

    @Test
    public void theJobTitleIsChanged() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        click(settings.findViewById(R.id.titleContainer));
        // Looked up by the literal tag changeJobTitle, unlike the status dialog, which uses its
        // FRAG_TAG constant.
        DialogFragment dialog = dialog("changeJobTitle");
        ((EditText) dialog.getView().findViewById(R.id.jobTitle)).setText("Design director");
        click(dialog.getView().findViewById(R.id.saveButton));
        waitForText(settings, R.id.title, "Design director");
        assertEquals("Design director", me().getPosition());
    }

    @Test
    public void aCustomProfileFieldIsSavedAndReadBack() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        // Custom profile fields are inflated as children of this container; the test expects the
        // first one to be the field whose dialog has the tag f-phone.
        final ViewGroup fields = (ViewGroup) settings.findViewById(R.id.dynamicViewContainer);
        click(fields.getChildAt(0));
        Dialog edit = dialog("f-phone").getDialog();
        EditText value = (EditText) edit.findViewById(R.id.dialog_text_edittext);
        // The dialog opens filled with the value the account already holds for this field.
        assertEquals("555-0101", value.getText().toString());
        value.setText("555-0199");
        click(edit.findViewById(R.id.dialog_positive_button));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each field row holds its value as child 1, so polling it checks that the row is
                // refreshed after the save.
                return "555-0199".equals(((TextView) ((ViewGroup) fields.getChildAt(0)).getChildAt(1)).getText().toString());
            }
        });
        // Field values are read back from the user's extra data string, so a substring check is
        // enough.
        assertTrue(me().getExtraData().contains("555-0199"));
    }

    @Test
    public void aProfileFieldSavedJustBeforeLeavingIsStored() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        click(((ViewGroup) settings.findViewById(R.id.dynamicViewContainer)).getChildAt(0));
        Dialog edit = dialog("f-phone").getDialog();
        ((EditText) edit.findViewById(R.id.dialog_text_edittext)).setText("555-0177");
        // No idle follows this click, so the save is still pending when Home is destroyed on the
        // next line; the poll then checks that the value is stored even so.
        edit.findViewById(R.id.dialog_positive_button).performClick();
        homeScreen.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Home has been destroyed, so each poll opens its own Realm and closes it in
                // finally.
                Realm stored = RealmLogger.getRealmInstance();
                try {
                    return Account.getAccount(stored).db.getUser().getExtraData().contains("555-0177");
                } finally {
                    stored.close();
                }
            }
        });
    }

    @Test
    public void myNameIsChangedAndAnEmptyOneRefused() throws Exception {
        // The name editor lives in AccountActivity, reached through the My account row, so its
        // dialogs are looked up on that activity's fragment manager and not on Home's.
        AccountActivity account = openAccount("ann@acme.example", "ann-pass");
        click(account.findViewById(R.id.nameContainer));
        DialogFragment dialog = (DialogFragment) account.getFragmentManager().findFragmentByTag("changeName");
        EditText first = (EditText) dialog.getView().findViewById(R.id.firstName);
        // An empty first name must be refused with the empty_error message on the field.
        first.setText("");
        click(dialog.getView().findViewById(R.id.saveButton));
        assertEquals(account.getString(R.string.empty_error), first.getError());

        first.setText("Annie");
        click(dialog.getView().findViewById(R.id.saveButton));
        // The name row shows first and last name joined by a space, so the expected text is built
        // from the stored last name.
        waitForText(account.getWindow().getDecorView(), R.id.name, "Annie " + me().getLastname());
        assertEquals("Annie", me().getFirstname());
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheNewOneSignsIn() throws Exception {
        // Signs in as an account whose password this test then changes.
        AccountActivity account = openAccount("cai@acme.example", "cai-pass");
        click(account.findViewById(R.id.passwordContainer));
        DialogFragment dialog = (DialogFragment) account.getFragmentManager().findFragmentByTag("changePwd");
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.oldPass)).setText("wrong");
        ((EditText) form.findViewById(R.id.newPass)).setText("cai-new-pass");
        ((EditText) form.findViewById(R.id.confirmPass)).setText("cai-new-pass");
        click(form.findViewById(R.id.saveButton));
        // The server's refusal of the old password appears in the form's error view, and the same
        // form is reused for the second attempt.
        waitForText(form, R.id.error, "Your current password is incorrect");

        ((EditText) form.findViewById(R.id.oldPass)).setText("cai-pass");
        // Only the old password is corrected; the new and confirm fields keep their earlier
        // values.
        click(form.findViewById(R.id.saveButton));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Success shows a toast; its text is compared once one has appeared.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(account.getString(R.string.password_change_success), ShadowToast.getTextOfLatestToast());

        // A one-element array lets the anonymous callback hand its result to the test thread.
        final String[] signedIn = new String[1];
        AccountManager.getInstance().loginWithUsernameAndPassword("cai@acme.example", "cai-new-pass", "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                // Success and error are joined into one string so that a single assert checks
                // both: true with a null error reads "true null".
                signedIn[0] = success + " " + error;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return signedIn[0] != null;
            }
        });
        assertEquals("true null", signedIn[0]);
    }

    @Test
    public void markingEverythingReadZeroesTheUnreadCounts() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        // Another member posts to a thread of the signed-in user, which must raise that thread's
        // unread count once the message syncs.
        LoginTest.server.say("bob@acme.example", "t-design", "Unread for Ann");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unread() > 0;
            }
        });
        click(settings.findViewById(R.id.clearUnreads));
        // Clearing asks for confirmation first; confirm taps the positive button and idles.
        confirm();
        // Asserted without waiting, so the counts must already be reset once the main looper has
        // idled.
        assertEquals(0, unread());
    }

    @Test
    public void contactSupportOpensTheSupportGroupsThread() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        click(settings.findViewById(R.id.contactSupport));
        // Contact support starts ThreadActivity with the thread id as an extra; that thread must
        // be a discussion in a group of type support.
        String tid = waitForStart(ThreadActivity.class).getStringExtra("com.syvavia.eko.THREAD_ID");
        ThreadDB thread = realm.where(ThreadDB.class).equalTo("_id", tid).findFirst();
        assertEquals("discussion", thread.getType());
        assertEquals("support", realm.where(GroupDB.class).equalTo("_id", thread.getGid()).findFirst().getType());
    }

    @Test
    public void signingOutAfterConfirmingLandsOnLoginWithTheDataCleared() throws Exception {
        View settings = openSettings("ann@acme.example", "ann-pass");
        click(settings.findViewById(R.id.logout));
        // Once confirmed, signing out must start the login screen, leave no current user and empty
        // the thread and group tables.
        confirm();
        waitForStart(RegisterLoginActivity.class);
        assertNull(me());
        assertEquals(0, realm.where(ThreadDB.class).findAll().size());
        assertEquals(0, realm.where(GroupDB.class).findAll().size());
    }

    /** Signs in on the login screen, opens Home and selects its last tab, Settings. */
    private View openSettings(String email, String password) throws Exception {
        LoginTest.signIn(email, password);
        // setup runs the activity through create, start and resume, so its views and pager exist
        // on return.
        homeScreen = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        home = homeScreen.get();
        realm = home.getRealm();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Settings is the last page, so its index is the adapter count minus one.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Idling lets the pager attach the new page's fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page fragment with android:switcher:, the pager id and
        // the position; position 5 is the last page when the adapter holds six.
        Fragment settings = home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":5");
        assertTrue(settings instanceof SettingFragment);
        return settings.getView();
    }

    private AccountActivity openAccount(String email, String password) throws Exception {
        click(openSettings(email, password).findViewById(R.id.myAccount));
        // The row click only records the started intent; building AccountActivity from it with
        // setup gives the live screen.
        return Robolectric.buildActivity(AccountActivity.class, waitForStart(AccountActivity.class)).setup().get();
    }

    /**
     * Dialog fragments are found by tag on Home's fragment manager; the result is null if no such
     * fragment is attached.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) home.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Taps the positive button of the dialog Home shows under the ConfirmDialog tag, then idles so
     * its handler runs.
     */
    private void confirm() {
        ((AlertDialog) dialog("com.syvavia.eko.ConfirmDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The signed-in user read through Home's Realm; the sign-out test expects null here
     * afterwards.
     */
    private UserDB me() {
        return Account.getAccount(realm).db.getUser();
    }

    /**
     * Counts the threads whose unreadCount is above zero, not the sum of the counts.
     */
    private int unread() {
        return realm.where(ThreadDB.class).greaterThan("unreadCount", 0).findAll().size();
    }

    /**
     * Clicks and then idles the main looper, so posted work such as showing a dialog has run
     * before the caller looks for it.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls until the view with that id shows exactly the text; the view is looked up again on
     * every poll.
     */
    private static void waitForText(final View screen, final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) screen.findViewById(id)).getText().toString());
            }
        });
    }
}
