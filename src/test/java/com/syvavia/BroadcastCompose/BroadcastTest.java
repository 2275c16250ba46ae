/*
 * Exercises broadcasting: picking groups on Home's broadcast tab, composing a text with a picked
 * picture to several groups, and posting in one group's broadcast thread from Home's first tab.
 * openHome signs ann in through LoginTest, builds HomeActivity, turns its ViewPager to a page and
 * finds that page's fragment by the pager's "android:switcher:<pager id>:<position>" tag. openTab
 * uses page 4 and waits for the group list to fill. compose() builds the compose screen directly
 * with the same two parallel extras that the tab sends. Outcomes are checked on the server:
 * posted() repeats a message.query call over the app's own stream until the text is in the thread.
 */
package com.syvavia.BroadcastCompose;

import static com.syvavia.Login.LoginTest.click;
import static com.syvavia.Login.LoginTest.type;
import static com.syvavia.Login.LoginTest.waitFor;
import static com.syvavia.Login.LoginTest.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceService;
import com.syvavia.App.AppManager;
import com.syvavia.App.ServedAppTest;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Home.HomeTest;
import com.syvavia.Login.LoginTest;
import com.syvavia.Models.Group;
import com.syvavia.Stream.JSONStream;
import com.syvavia.eko.R;
import com.syvavia.uploader.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Broadcasts from the broadcast tab and Home, against the stand-in server (ann is the network admin).
 */
public class BroadcastTest extends ServedAppTest {
    /**
     * The Home screen from the latest openHome; tests read its fragment manager and Realm.
     */
    private HomeActivity home;

    @Test
    public void theTabListsGroupsRefusesAnEmptySelectionAndSendsTheSelectedOnes() throws Exception {
        Fragment tab = openTab();
        // With no group selected, tapping create must put up the error dialog fragment instead of
        // starting the compose screen.
        tab.getView().findViewById(R.id.create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getFragmentManager().findFragmentByTag("com.syvavia.eko.ERROR_DIALOG"));
        ListView list = (ListView) tab.getView().findViewById(R.id.broadcast_group_recyclerview);
        // Rows show group names, not ids, so the name of g-design is read from Realm to find its
        // row.
        String design = Group.findById(home.getRealm(), "g-design").getName();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, and the matching row view itself is
            // clicked to select it.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (design.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) row.performClick();
        }
        tab.getView().findViewById(R.id.create).performClick();
        Intent compose = waitForStart(BroadcastComposeActivity.class);
        // The "id" and "data" extras are parallel lists: each group's id and display name sit at
        // the same index.
        assertEquals(Arrays.<CharSequence>asList("g-design"), compose.getCharSequenceArrayListExtra("id"));
        assertEquals(Arrays.<CharSequence>asList(design), compose.getCharSequenceArrayListExtra("data"));
    }

    @Test
    public void aTextAndAPickedPictureReachEachSelectedGroupsThread() throws Exception {
        final BroadcastComposeActivity compose = compose();
        // Must be in place before the send, which binds UploadService for the picture's upload.
        uploadsRun();
        click(compose, R.id.layoutAttach);
        // Clicking the attach chooser's item at index 1 starts an activity for result, which is
        // answered two lines below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File picked = new File(compose.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        // Writes a real 40 by 30 JPEG, so that the picked URI points to a readable picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result is delivered to the request the screen just started, carrying the picture's
        // file URI as its data.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        type(compose, R.id.composeBar, "To all teams");
        click(compose, R.id.create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return compose.isFinishing();
            }
        });
        // Both selected groups' threads must receive the text: t-design for g-design and t-news
        // for g-news.
        posted("t-design", "To all teams");
        posted("t-news", "To all teams");
        // The wait for the upload ends with the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The uploaded picture's reference is kept in url_image, and it is then posted to both
        // threads as its own message.
        assertEquals(24, compose.url_image.length());
        posted("t-design", compose.url_image);
        posted("t-news", compose.url_image);
    }

    @Test
    public void aPictureThatCannotBeReadLeavesTheTextToSend() throws Exception {
        final BroadcastComposeActivity compose = compose();
        click(compose, R.id.layoutAttach);
        // The returned URI names a file that was never written, so the picture cannot be read.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(compose.getCacheDir(), "deleted.jpg"))));
        type(compose, R.id.composeBar, "Text only");
        click(compose, R.id.create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return compose.isFinishing();
            }
        });
        // The text alone still reaches the server.
        posted("t-news", "Text only");
    }

    @Test
    public void theAdminsTapOnTheAnnouncementGroupOpensItsBroadcastThreadAndAPostReachesIt() throws Exception {
        // Page 0 of Home is a ListFragment whose rows are found by group id through HomeTest.row.
        final ListFragment tab = (ListFragment) openHome(0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HomeTest.row(tab, "g-news") >= 0;
            }
        });
        BroadcastComposeThreadActivity thread = Robolectric.buildActivity(BroadcastComposeThreadActivity.class,
                HomeTest.tap(tab, "g-news", BroadcastComposeThreadActivity.class)).setup().get();
        type(thread, R.id.composeBar, "Launch moved");
        click(thread, R.id.sendIcon);
        // The post is first confirmed on the server, then in the thread's own list below.
        posted("t-news", "Launch moved");
        final ListView list = (ListView) thread.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only rows that are currently laid out are searched, and rows without a message
                // view are passed over.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(R.id.message);
                    if (text != null && text.getText().toString().equals("Launch moved")) return true;
                }
                return false;
            }
        });
    }

    /** Opens the compose screen for Design and News as the tab does. */
    private BroadcastComposeActivity compose() throws Exception {
        // Signs ann in and loads the groups, as the tab would have before opening this screen.
        openTab();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BroadcastComposeActivity.class);
        // The names and ids are given in matching order, Design with g-design and News with
        // g-news.
        intent.putCharSequenceArrayListExtra("data", new ArrayList<CharSequence>(Arrays.asList("Design", "News")));
        intent.putCharSequenceArrayListExtra("id", new ArrayList<CharSequence>(Arrays.asList("g-design", "g-news")));
        return Robolectric.buildActivity(BroadcastComposeActivity.class, intent).setup().get();
    }

    /** Signs in as ann and opens Home on the broadcast tab, waiting for the server's groups. */
    private Fragment openTab() throws Exception {
        final Fragment tab = openHome(4);
        assertTrue(tab instanceof BroadcastComposeFragment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) tab.getView().findViewById(R.id.broadcast_group_recyclerview)).getAdapter().getCount() > 0;
            }
        });
        return tab;
    }

    /** Signs in as ann and opens Home on that tab. */
    private Fragment openHome(int position) throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // Idling after the switch lets the pager attach the page's fragment before it is looked up
        // by tag.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** Robolectric binds no service by itself: the picture's upload runs on a created UploadService. */
    private static void uploadsRun() {
        // The UploadService component is mapped to a binder whose getSpiceService returns one
        // UploadService that Robolectric builds and creates along with the binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), new SpiceService.SpiceServiceBinder(null) {
                    private final SpiceService created = Robolectric.buildService(UploadService.class).create().get();

                    @Override
                    public SpiceService getSpiceService() {
                        return created;
                    }
                });
    }

    /** Waits until the server holds that text in that thread. */
    private static void posted(final String tid, final String text) throws Exception {
        // The query is repeated until the text appears, because the post can reach the server
        // after the screen finishes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return posts(tid).contains(text);
            }
        });
    }

    private static List<String> posts(String tid) throws Exception {
        final List<String> texts = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // Asks for the thread's messages with an empty options object; only the page that the call
        // returns is read.
        AppManager.getInstance().stream.rpcWithParametersAndStandardCallback("message.query",
                new Object[]{new JSONObject().put("tid", tid), new JSONObject()}, new JSONStream.StandardRpcCallback() {
                    public void result(Object result) {
                        JSONArray page = (JSONArray) result;
                        // Each message's text is collected from its "data" field.
                        for (int i = 0; i < page.length(); i++) texts.add(page.optJSONObject(i).optString("data"));
                        done[0] = true;
                    }

                    public void error(String errorMessage) {
                        // An error also ends the wait, with an empty list, so posted simply asks
                        // again.
                        done[0] = true;
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return texts;
    }
}
