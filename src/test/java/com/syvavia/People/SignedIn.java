package com.syvavia.People;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvavia.App.AccountManager;
import com.syvavia.App.AppManager;
import com.syvavia.App.EkoHost;
import com.syvavia.Home.HomeActivity;
import com.syvavia.eko.R;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Test support for the People and search screens: the stand-in server (with extra colleagues so the
 * People list pages), a user signed in through AccountManager, and a fresh app for the next test.
 */
public class SignedIn {
    private static ActivityController<HomeActivity> controller;

    /** The seed data, Cai's office (a profile field) and `extra` colleagues named "Zed 00", "Zed 01", ... */
    public static StubServer startServer(int extra) throws Exception {
        JsonObject data = EkoHost.seed();
        JsonArray users = data.getAsJsonArray("users");
        JsonObject cai = users.get(2).getAsJsonObject(), office = new JsonObject();
        office.addProperty("f-office", "C3");
        cai.add("extras", office);
        for (int i = 0; i < extra; i++) {
            JsonObject u = new JsonObject();
            u.addProperty("_id", String.format("u-z%02d", i));
            u.addProperty("email", String.format("z%02d@acme.example", i));
            u.addProperty("password", "z-pass");
            u.addProperty("firstname", "Zed");
            u.addProperty("lastname", String.format("%02d", i));
            users.add(u);
        }
        return EkoHost.serve(data);
    }

    /** The manifest's Eko boots (EkoHost) and the user signs in through AccountManager. */
    public static void signIn(String email, String password) throws Exception {
        // A new process: a user.getContacts reply an earlier test left queued never clears this flag.
        Field querying = ContactsManager.class.getDeclaredField("queryingForFavorites");
        querying.setAccessible(true);
        querying.set(null, false);
        EkoHost.boot();
        EkoHost.signIn(email, password);
        // AppManager opens Home on signing in; tests start their screens themselves.
        idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** Home with the named tab selected (the tab names of NetworkDB.appNavigationItems). */
    public static HomeActivity openTab(String name) throws Exception {
        controller = Robolectric.buildActivity(HomeActivity.class).create().start().resume();
        // Selected before the first layout, so the pager makes that tab and its neighbours only.
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        pager.setCurrentItem(Arrays.asList("home", "network", "people", "announcement", "broadcast", "settings").indexOf(name));
        controller.visible();
        idle();
        return controller.get();
    }

    /** Home closes and the app ends as if its process did (EkoHost.forget). */
    public static void reset() throws Exception {
        // Closing Home closes its Realms.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        EkoHost.forget();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
