/*
 * Exercises picking, uploading, sending and viewing media under Robolectric against the server
 * inherited from ServedTest. signIn connects the stream and logs in; openThread then has the
 * server post a message into a thread and waits until that thread is stored in Realm before
 * building ThreadActivity. Sending tests find the newest message of a given type in Realm, expect
 * sync state 2 while its upload is pending, and wait for state 0. They then compare the local file
 * with the bytes that the server's HTTP port returns under /file/image/ or /file/video/ for the
 * message's data. Avatar tests open the last tab in Home and choose from the camera-or-gallery
 * dialog. Each Realm helper opens its own instance and closes it before returning.
 */
package com.syvavia.eko;

import static com.syvavia.App.EkoHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.VideoView;

import com.callaro.ZoomableDraweeView;
import com.facebook.drawee.controller.ControllerListener;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;

import com.syvavia.App.AccountManager;
import com.syvavia.App.AppManager;
import com.syvavia.App.EkoHost;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.EkoTestApp;
import com.syvavia.App.ServedTest;
import com.syvavia.EventBus.AuthState;
import com.syvavia.EventBus.SyncEventBus;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Models.Account;
import com.syvavia.Models.MessageDB;
import com.syvavia.Models.UploadMediaDB;
import com.syvavia.Models.UserDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.Activities.ImageViewer2Activity;
import com.syvavia.eko.Activities.VideoPreViewActivity;
import com.syvavia.eko.Activities.VideoViewActivity;
import com.syvavia.eko.Fragments.CameraGalleryDialogFragment;
import com.syvavia.eko.Fragments.ImageFragment;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.intent.OpenThreadIntent;
import com.syvavia.eko.intent.OpenVideoViewerIntent;
import com.syvavia.uploader.mediaupload.PendingUpload;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Photos and videos picked, uploaded to the stand-in server, sent and shown. */
@Config(application = EkoTestApp.class)
public class MediaTest extends ServedTest {
    private final EkoTestApp app = (EkoTestApp) RuntimeEnvironment.getApplication();

    @After
    public void endApp() throws Exception {
        // EkoHost.forget runs after every test, including tests that fail.
        EkoHost.forget();
    }

    @Test
    public void aPhotoFromTheGalleryIsSentAsAPictureWithItsRatio() throws Exception {
        ThreadActivity thread = openThread("t-launch");
        thread.findViewById(R.id.galleryButton).performClick();
        // Robolectric only records an activity started for a result, so the test reads the gallery
        // request back and then answers it itself.
        Intent pick = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 300 by 200 picture, which gives the ratio 300 / 200 = 1.5 checked below.
        File photo = picture(300, 200);
        // receiveResult delivers this result to the thread screen's onActivityResult, with the
        // file's Uri as data.
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The placeholder shows at once, with the picture's ratio, until the upload is done.
        final MessageDB placeholder = lastOfType("t-launch", "picture");
        // Sync state 2 marks a message whose upload is still pending; sentAsPicture later waits
        // for 0.
        assertEquals(2, placeholder.getSyncState());
        // 0.001 is the tolerance allowed on the double comparison.
        assertEquals(1.5, placeholder.getRatio(), 0.001);
        sentAsPicture(placeholder, photo);
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSentAsAPicture() throws Exception {
        // Registered before the camera button is pressed, so the lookup for the output file's Uri
        // finds MediaScanner under the MediaStore authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ThreadActivity thread = openThread("t-launch");
        thread.findViewById(R.id.cameraButton).performClick();
        Intent camera = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // Given an output file, the camera writes the photo there and returns no Intent.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test writes a real 300 by 200 JPEG to the path the app gave as EXTRA_OUTPUT, then
        // returns RESULT_OK with no data, so the app has to read the photo from the file it named.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(thread).receiveResult(camera, Activity.RESULT_OK, null);
        final MessageDB placeholder = lastOfType("t-launch", "picture");
        assertEquals(2, placeholder.getSyncState());
        sentAsPicture(placeholder, photo);
    }

    @Test
    public void aVideoWhoseUploadFailedIsUploadedOnTheNextPassAndSent() throws Exception {
        // The media host is down while the thread screen is open; it is back by the next pass.
        String setting = server.setting();
        // Keeps the first comma-separated part of the setting and replaces the rest with a local
        // address on port 9; the original value is put back right after the activity is built.
        System.setProperty("eko.server", setting.split(",")[0] + ",http://127.0.0.1:9");
        ThreadActivity thread = openThread("t-launch");
        System.setProperty("eko.server", setting);

        thread.findViewById(R.id.filmVideoButton).performClick();
        Intent previewer = shadowOf(thread).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the preview screen is built by hand
        // from the intent the thread screen sent.
        VideoPreViewActivity preview = Robolectric.buildActivity(VideoPreViewActivity.class, previewer).setup().get();
        Intent pick = shadowOf(preview).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // The bytes are not a real video; the test only follows them through the upload and back.
        Files.write(clip.toPath(), "not really a film".getBytes("UTF-8"));
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        preview.findViewById(R.id.send_vdo).performClick();
        assertTrue(preview.isFinishing());
        // Hands the preview's result code and data back to the thread screen, just as the system
        // would after the preview finishes.
        shadowOf(thread).receiveResult(previewer, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        // The id is kept so the test can later show that the same message was updated rather than
        // replaced.
        final String id = lastOfType("t-launch", "video").get_id();
        assertEquals(2, lastOfType("t-launch", "video").getSyncState());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the failed upload's record is back in STATE_READY_UPLOAD.
                return PendingUpload.STATE_READY_UPLOAD.equals(upload().getState());
            }
        });

        // Posting MessageDB.class on the sync bus starts the next pass, which has to pick up the
        // ready record.
        SyncEventBus.getInstance().post(MessageDB.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastOfType("t-launch", "video").getSyncState() == 0;
            }
        });
        MessageDB sent = lastOfType("t-launch", "video");
        // Same id as the placeholder, so the message was updated in place.
        assertEquals(id, sent.get_id());
        // The bytes the server holds under the message's data must equal the clip's bytes.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), served("/file/video/" + sent.getData()));
    }

    @Test
    public void everyVideoWaitingInTheQueueStartsUploading() throws Exception {
        File clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), "not really a film".getBytes("UTF-8"));
        // Two records with distinct ids share one file and both start ready, so checkUploadQueue
        // has more than one entry to take.
        PendingUpload.createUploadMediaDB("v-1", 1, "video", clip.getPath(), PendingUpload.STATE_READY_UPLOAD);
        PendingUpload.createUploadMediaDB("v-2", 1, "video", clip.getPath(), PendingUpload.STATE_READY_UPLOAD);
        PendingUpload.checkUploadQueue(app);
        Realm realm = RealmLogger.getRealmInstance();
        // Both records must reach STATE_UPLOADING, not just the first one found.
        assertEquals(2, realm.where(UploadMediaDB.class).equalTo("state", PendingUpload.STATE_UPLOADING).findAll().size());
        realm.close();
        // A photo no longer in the queue is deleted without error.
        PendingUpload.setDeletePhotoById("p-gone");
    }

    @Test
    public void aPictureTappedInTheThreadOpensFullScreenAndZooms() throws Exception {
        ThreadActivity thread = openThread("t-launch");
        final ListView list = (ListView) thread.findViewById(R.id.listView);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list fills asynchronously; this polls until some row is a MessageDB of type
                // "picture".
                return positionOf(list, "picture") >= 0;
            }
        });
        // performItemClick is given the first picture's position, with a null view and id 0.
        list.performItemClick(null, positionOf(list, "picture"), 0);
        ImageViewer2Activity viewer = Robolectric.buildActivity(ImageViewer2Activity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        // The tag follows the "android:switcher:<pager id>:<position>" pattern that pager adapters
        // give their fragments; :0 is the first page.
        Fragment page = viewer.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.image_pager + ":0");
        // The first page receives the image key string through its arguments.
        assertEquals("img-mock", page.getArguments().getString(ImageFragment.EXTRA_IMAGE_URL));

        // Fresco decodes nothing here: the image is taken as loaded, filling the screen.
        ZoomableDraweeView image = (ZoomableDraweeView) page.getView();
        // getControllerListener is reached through reflection, and onFinalImageSet is called with
        // an empty id and no image info, so the view acts as though the image has loaded.
        ControllerListener<?> loaded = ReflectionHelpers.callInstanceMethod(image.getController(), "getControllerListener");
        loaded.onFinalImageSet("", null, null);
        // At its starting scale the image cannot scroll right.
        assertFalse(image.canScrollHorizontally(1));
        // Two fingers moving apart zoom in; the enlarged image then pans rather than turning the page.
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (100, 200).
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // The pointer index 1 is shifted into the action bits, so the second finger goes down 140
        // px to the right of the first.
        image.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140));
        // Spreading the fingers from 140 px to 220 px apart scales the image up by about 220 / 140
        // ≈ 1.57.
        image.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 220));
        // Once zoomed in, the image can scroll both left and right.
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
    }

    @Test
    public void aVideoPlaysFromTheServersUrlWithTheSessionCookie() throws Exception {
        signIn();
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, new OpenVideoViewerIntent(app).setVideoKey("img-mock")).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.video_viewer);
        // mUri and mHeaders are private fields of VideoView, read through reflection.
        Uri uri = ReflectionHelpers.getField(video, "mUri");
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals("http://127.0.0.1:" + server.httpPort() + "/file/video/img-mock", uri.toString());
        // The cookie must be exactly "sessionId=" followed by the current session id.
        assertEquals("sessionId=" + AppManager.getInstance().getSessionId(), headers.get("Cookie"));
        // A non-empty body shows the server does serve that URL.
        assertTrue(served("/file/video/img-mock").length > 0);
    }

    @Test
    public void anAvatarFromTheGalleryIsUploadedSquareAndSetOnMyProfile() throws Exception {
        HomeActivity home = editAvatar().get();
        // Index 1 picks the gallery entry.
        choose(home, 1);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(300, 200))));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the avatar key changes from its starting value, img-ann.
                return !"img-ann".equals(me().getAvatar());
            }
        });
        BufferedImage uploaded = ImageIO.read(new java.io.ByteArrayInputStream(served("/file/image/" + me().getAvatar())));
        // A 300 by 200 upload must come back as 200 by 200, which is the shorter side.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
    }

    @Test
    public void theAvatarsPickerChosenAfterARotationAnswersSettings() throws Exception {
        ActivityController<HomeActivity> screen = editAvatar();
        // recreate() stands for a rotation: the dialog then has to route the choice to the new
        // activity instance.
        screen.recreate();
        choose(screen.get(), 1);
        // The new instance must start the picker with request code 5.
        assertEquals(5, shadowOf(screen.get()).getNextStartedActivityForResult().requestCode);
    }

    /** Ann, signed in, opens Home's Settings tab and taps her avatar. */
    private ActivityController<HomeActivity> editAvatar() throws Exception {
        signIn();
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
        // Moves to the last tab, getCount() - 1.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Idling lets the pager attach that page's fragment before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag uses position 5, so the adapter is expected to hold six pages.
        Fragment settings = screen.get().getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":5");
        settings.getView().findViewById(R.id.avatar).performClick();
        // Runs the click's posted work so the dialog exists before choose looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Picks camera (0) or gallery (1) in the dialog the avatar opened. */
    private static void choose(HomeActivity home, int choice) {
        // The same choice is passed as both the position and the id of the list item.
        DialogFragment cameraOrGallery = (DialogFragment) home.getFragmentManager().findFragmentByTag(CameraGalleryDialogFragment.FRAG_TAG);
        ((AlertDialog) cameraOrGallery.getDialog()).getListView().performItemClick(null, choice, choice);
    }

    /** Ann, signed in, opens the thread in which Bob has just written to her. */
    private ThreadActivity openThread(final String tid) throws Exception {
        signIn();
        // The server posts a message into thread tid; the poll below waits until the thread row
        // reaches the local Realm.
        server.say("bob@acme.example", tid, "Can you send it?");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Realm realm = RealmLogger.getRealmInstance();
                boolean arrived = com.syvavia.Models.Thread.findById(realm, tid) != null;
                realm.close();
                return arrived;
            }
        });
        // The thread screen is opened only after the thread is stored, so it finds the thread on
        // creation.
        return Robolectric.buildActivity(ThreadActivity.class, new OpenThreadIntent(app).withId(tid)).setup().get();
    }

    private void signIn() throws Exception {
        // A device has an ANDROID_ID (AppManager hands it to Parse); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Connects first and waits for AuthStateNone, connected but not yet logged in, before
        // sending the login.
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
        // The third argument is an empty string; the callback fails with the server's error text
        // if the login is refused.
        AccountManager.getInstance().loginWithUsernameAndPassword("ann@acme.example", "ann-pass", "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                assertTrue(error, success);
            }
        });
        // Returns only once the state is AuthStateAuthenticated.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated;
            }
        });
    }

    private static UserDB me() {
        Realm realm = RealmLogger.getRealmInstance();
        UserDB me = Account.getAccount(realm).db.getUser();
        realm.close();
        return me;
    }

    private static int positionOf(ListView list, String type) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Returns the first position whose item is a MessageDB of the given type, or -1 if
            // none is.
            if (item instanceof MessageDB && type.equals(((MessageDB) item).getType())) return i;
        }
        return -1;
    }

    /** Two fingers 200 px down: one at x = 100, the other spread px to its right. */
    private static MotionEvent twoFingers(long downTime, int action, float spread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second pointer gets id 1; the first keeps the default id, 0.
        ids[1].id = 1;
        at[0].x = 100;
        at[1].x = 100 + spread;
        // Both pointers sit at y = 200.
        at[0].y = at[1].y = 200;
        // Builds a two-pointer event with precision 1 on both axes and all other flags at 0; the
        // event time is now, while downTime carries over from the first touch.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Android asks the media scanner (none in Robolectric) for a Uri of the camera's output file;
     * this one answers with the file's own Uri.
     */
    private static class MediaScanner extends ContentProvider {
        /**
         * Treats arg as a file path and answers with that file's own Uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining provider methods return null or 0 and are never relied on here.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static UploadMediaDB upload() {
        Realm realm = RealmLogger.getRealmInstance();
        // Takes the first upload row of type "video"; the test that uses it creates only one.
        UploadMediaDB upload = realm.where(UploadMediaDB.class).equalTo("type", "video").findFirst();
        realm.close();
        return upload;
    }

    private static MessageDB lastOfType(String tid, String type) {
        Realm realm = RealmLogger.getRealmInstance();
        MessageDB last = null;
        for (MessageDB m : realm.where(MessageDB.class).equalTo("tid", tid).equalTo("type", type).findAll()) {
            // Using >= lets a later row with an equal created time win; the result is null when no
            // message matches.
            if (last == null || m.getCreated() >= last.getCreated()) last = m;
        }
        realm.close();
        return last;
    }

    /** The placeholder's upload ends, and the server holds the photo's bytes as that message's picture. */
    private static void sentAsPicture(MessageDB placeholder, File photo) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Sync state 0 marks the upload as finished and the message as sent.
                return lastOfType("t-launch", "picture").getSyncState() == 0;
            }
        });
        MessageDB sent = lastOfType("t-launch", "picture");
        // The sent message keeps the placeholder's id, so no second message was created.
        assertEquals(placeholder.get_id(), sent.get_id());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served("/file/image/" + sent.getData()));
    }

    private File picture(int width, int height) throws Exception {
        // Every call writes to the same file name, so a later picture overwrites an earlier one.
        File file = new File(app.getFilesDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static byte[] served(String path) throws Exception {
        // Fetched over plain HTTP from the server's own port.
        InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + path).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
