package com.syvavia.eko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.syvavia.App.AccountManager;
import com.syvavia.App.AppManager;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.TestEko;
import com.syvavia.EventBus.AuthState;
import com.syvavia.Models.MessageDB;
import com.syvavia.Thread.ThreadActivity;
import com.syvavia.eko.Utils.CallbackWithError;
import com.syvavia.eko.intent.OpenThreadIntent;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** Jobs 3.5, 3.6, 9.1, 11.3, 11.4: photos and videos picked, uploaded to the stand-in server, sent and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestEko.class)
public class MediaTest {
    private static StubServer server;
    private final TestEko app = (TestEko) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0, 0, new File("stubs/server/data.json"));
        System.setProperty("eko.server", server.setting());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("eko.server");
        server.stop();
    }

    @Test
    public void aPhotoFromTheGalleryIsSentAsAPictureWithItsRatio() throws Exception {
        ThreadActivity thread = openThread("t-launch");
        thread.findViewById(R.id.galleryButton).performClick();
        Intent pick = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = picture(300, 200);
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The placeholder shows at once, with the picture's ratio, until the upload is done.
        final MessageDB placeholder = lastOfType("t-launch", "picture");
        assertEquals(2, placeholder.getSyncState());
        assertEquals(1.5, placeholder.getRatio(), 0.001);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lastOfType("t-launch", "picture").getSyncState() == 0;
            }
        });
        MessageDB sent = lastOfType("t-launch", "picture");
        assertEquals(placeholder.get_id(), sent.get_id());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served("/file/image/" + sent.getData()));
    }

    /** Ann, signed in, opens the thread in which Bob has just written to her. */
    private ThreadActivity openThread(final String tid) throws Exception {
        signIn();
        server.say("bob@acme.example", tid, "Can you send it?");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Realm realm = RealmLogger.getRealmInstance();
                boolean arrived = com.syvavia.Models.Thread.findById(realm, tid) != null;
                realm.close();
                return arrived;
            }
        });
        return Robolectric.buildActivity(ThreadActivity.class, new OpenThreadIntent(app).withId(tid)).setup().get();
    }

    private void signIn() throws Exception {
        // A device has an ANDROID_ID (AppManager hands it to Parse); Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppManager.getInstance().stream.connectToServer();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateNone;
            }
        });
        AccountManager.getInstance().loginWithUsernameAndPassword("ann@acme.example", "ann-pass", "", new CallbackWithError() {
            @Override
            public void run(boolean success, String error) {
                assertTrue(error, success);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppManager.getInstance().getAuthState() == AuthState.AuthStateAuthenticated;
            }
        });
    }

    private static MessageDB lastOfType(String tid, String type) {
        Realm realm = RealmLogger.getRealmInstance();
        MessageDB last = null;
        for (MessageDB m : realm.where(MessageDB.class).equalTo("tid", tid).equalTo("type", type).findAll()) {
            if (last == null || m.getCreated() >= last.getCreated()) last = m;
        }
        realm.close();
        return last;
    }

    private File picture(int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static byte[] served(String path) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + path).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
