/*
 * Drives UserProfileActivity under Robolectric against a server started once for the class. Each
 * test signs in first and opens a profile through ShowUserProfileIntent. The first test waits for
 * the field rows to load, then checks the favourite toggle, the commend button and the message
 * button in that order. The second test closes its screen while a favourite request is still
 * unanswered. Only the first test stores its activity in the controller field, so only that one is
 * torn down by the @After method before SignedIn.reset runs.
 */
package com.syvavia.UserProfile;

import static com.syvavia.App.EkoHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavia.App.AppManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.ServedTest;
import com.syvavia.Commendation.CommendationActivity;
import com.syvavia.People.SignedIn;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.ShowUserProfileIntent;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Cai's profile, as Ann sees it (no direct message between them yet). */
public class UserProfileTest extends ServedTest {
    /**
     * JUnit builds a fresh instance for each test, so this stays null in tests that never assign
     * it; the null check in reset relies on that.
     */
    private ActivityController<UserProfileActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server field is inherited and static, and it is set once here for every test in the
        // class; the second test synchronizes on this same object.
        server = SignedIn.startServer(0);
    }

    @After
    public void reset() throws Exception {
        if (controller != null) {
            // Walks the activity back through pause, stop and destroy, so no live profile screen
            // is left behind for the next test.
            controller.pause().stop().destroy();
        }
        // Runs whether or not a controller was built.
        SignedIn.reset();
    }

    @Test
    public void aProfileShowsTheNetworksFieldsAndItsButtonsWork() throws Exception {
        SignedIn.signIn("ann@acme.example", "ann-pass");
        // setup() carries the activity through create, start and resume, so its views exist once
        // this returns.
        controller = Robolectric.buildActivity(UserProfileActivity.class,
                new ShowUserProfileIntent(RuntimeEnvironment.getApplication(), "u-cai")).setup();
        final UserProfileActivity profile = controller.get();
        final LinearLayout fields = (LinearLayout) profile.findViewById(R.id.dynamicViewContainer);
        // The field rows arrive asynchronously, so the test polls until the container holds
        // exactly four child views before it reads any of them.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fields.getChildCount() == 4;
            }
        });
        // Only children 0 and 2 are checked as label/value pairs; each is read through the text
        // helper at the bottom.
        assertEquals("Phone", text(fields.getChildAt(0), 0));
        // The Phone row is still rendered when its value is empty, with "" as its text.
        assertEquals("", text(fields.getChildAt(0), 1));
        assertEquals("Office", text(fields.getChildAt(2), 0));
        assertEquals("C3", text(fields.getChildAt(2), 1));

        final ImageView star = (ImageView) profile.findViewById(R.id.favoriteIcon);
        // getCreatedFromResId shows which drawable resource the star was given; gray means the
        // profile starts out as not a favourite.
        assertEquals(R.drawable.ic_fav_gray, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The toggle waits on a server reply, so each click is followed by polling rather than an
        // immediate assertion.
        profile.findViewById(R.id.favoriteButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return star.getVisibility() == View.VISIBLE && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_yellow;
            }
        });
        // A second click must bring the star back to gray, so the favourite state ends where it
        // began.
        profile.findViewById(R.id.favoriteButton).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return star.getVisibility() == View.VISIBLE && shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.ic_fav_gray;
            }
        });

        profile.findViewById(R.id.commendButton).performClick();
        // No wait is needed here, because the commend screen is started during the click itself.
        Intent commend = shadowOf(profile).getNextStartedActivity();
        assertEquals(CommendationActivity.class.getName(), commend.getComponent().getClassName());
        assertEquals("u-cai", commend.getStringExtra("com.syvavia.eko.USER_ID"));

        profile.findViewById(R.id.messageButton).performClick();
        // A one-element array lets the anonymous Callable hand the intent back out, since a
        // captured local variable must be final.
        final Intent[] thread = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each call takes the next queued intent, so the poll keeps going until a started
                // activity carries a THREAD_ID extra.
                thread[0] = shadowOf(profile).getNextStartedActivity();
                return thread[0] != null && thread[0].hasExtra("com.syvavia.eko.THREAD_ID");
            }
        });
        assertEquals(ThreadActivity.class.getName(), thread[0].getComponent().getClassName());
    }

    @Test
    public void aFavouriteAnsweredAfterTheProfileClosedDoesNotCrash() throws Exception {
        SignedIn.signIn("ann@acme.example", "ann-pass");
        // Uses a local controller rather than the field, so the @After method does not destroy
        // this activity a second time.
        ActivityController<UserProfileActivity> closed = Robolectric.buildActivity(UserProfileActivity.class,
                new ShowUserProfileIntent(RuntimeEnvironment.getApplication(), "u-dee")).setup();
        // The user leaves before the server answers, and the app in the background disconnects.
        synchronized (server) {
            // The click, the destroy and the move to the background all run in this order inside
            // the block on server.
            closed.get().findViewById(R.id.favoriteButton).performClick();
            closed.pause().stop().destroy();
            AppManager.getInstance().onAppEnterBackground();
        }
        // Has no assertion: the test passes if waiting for the outstanding answers completes
        // without an exception.
        EkoHost.waitForAnswers();
    }

    private static String text(View row, int child) {
        // Casts the row to ViewGroup and the chosen child to TextView, so a layout change that
        // breaks either cast fails with ClassCastException.
        return ((TextView) ((android.view.ViewGroup) row).getChildAt(child)).getText().toString();
    }
}
