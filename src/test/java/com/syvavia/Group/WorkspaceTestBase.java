package com.syvavia.Group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvavia.App.AccountManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.ServedAppTest;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.GroupDB;
import com.syvavia.Models.ThreadDB;
import com.syvavia.eko.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.realm.Realm;

/**
 * Each job's class has a stand-in server of its own, fresh from the seed; a test signs Ann in,
 * lets Home load her groups and opens a workspace as Home's tap does.
 */
public abstract class WorkspaceTestBase extends ServedAppTest {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        serveWithTopics("g-design");
    }

    /** Serves the seed with topics added to a group, each newer than the one before. */
    protected static void serveWithTopics(String groupId, String... names) {
        try {
            JsonObject seed = EkoHost.seed();
            for (JsonElement group : seed.getAsJsonArray("groups")) {
                if (!groupId.equals(group.getAsJsonObject().get("_id").getAsString())) continue;
                for (String name : names) {
                    JsonObject topic = new JsonObject();
                    topic.addProperty("name", name);
                    group.getAsJsonObject().getAsJsonArray("threads").add(topic);
                }
            }
            server = EkoHost.serve(seed);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screens a test started close before the app disconnects (its reset) and the server stops. */
    @After
    public void resetApp() throws Exception {
        try {
            for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
        } finally {
            started.clear();
            super.resetApp();
        }
    }

    /** Builds the screen the app started last of that class; resetApp closes it. */
    protected static <T extends Activity> T start(Class<T> screen) throws Exception {
        return start(screen, LoginTest.waitForStart(screen));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Rebuilds the screen started last, as a rotation does, and returns the new one. */
    protected static Activity recreateLast() {
        ActivityController<?> last = started.get(started.size() - 1);
        last.recreate();
        return last.get();
    }

    /** The user leaves a screen that start built: it pauses, saves its state and stops, as Android does. */
    protected static void stop(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) controller.pause().saveInstanceState(new Bundle()).stop();
        }
    }

    /** Ann signs in (through AccountManager, as the login screen does), Home loads and she opens the workspace. */
    protected static GroupActivity openWorkspace(final String groupId) throws Exception {
        EkoHost.signIn("ann@acme.example", "ann-pass");
        start(HomeActivity.class);
        final Realm realm = RealmLogger.getRealmInstance();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return realm.where(GroupDB.class).equalTo("_id", groupId).findFirst() != null;
            }
        });
        realm.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("com.syvavia.eko.GROUP_ID", groupId);
        GroupActivity group = start(GroupActivity.class, intent);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return group;
    }

    /** Names of the thread rows the list shows, in order. */
    protected static List<String> topics(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ThreadDB) names.add(((ThreadDB) item).getName());
        }
        return names;
    }

    protected static GroupListView list(GroupActivity activity) {
        return (GroupListView) activity.findViewById(R.id.listView);
    }

    /** Long-presses the named thread's row and picks the context menu's item with that title. */
    protected static void longPressAndPick(ListView list, String topic, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof ThreadDB && topic.equals(((ThreadDB) row).getName())) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick();
                AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
                Adapter items = shadowOf(menu).getAdapter();
                for (int j = 0; j < items.getCount(); j++) {
                    if (item.contentEquals(((MenuItem) items.getItem(j)).getTitle())) {
                        shadowOf(menu).clickOnItem(j);
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
                throw new AssertionError(item + " not in the menu");
            }
        }
        throw new AssertionError(topic + " not listed");
    }

    /** Confirms the dialog shown last (ConfirmDialogFragment's). */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
