/*
 * Runs under Robolectric with EkoTestApp and no server. Two tests drive the PIN screens by feeding
 * digits to the PIN keyboard and then idling the main looper. Three tests read the KMS Realm
 * directly and check that the Realm key is the data key wrapped by a key-encryption key, which in
 * turn is wrapped by the master key. One of those three backdates the KEK before a screen-off
 * broadcast. EkoTestApp.stop ends every test.
 */
package com.syvavia.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalvelio.android.pin.view.PinKeyboardView;
import com.syvavia.App.RealmLogger;
import com.syvavia.App.EkoTestApp;
import com.syvavia.crypto.kms.DEK;
import com.syvavia.crypto.kms.KEK;
import com.syvavia.crypto.kms.KMS;
import com.syvavia.eko.R;
import com.syvavia.eko.intent.PinLockSettingIntent;

import io.realm.Realm;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The PIN set and removed, the PIN screen on foreground, the KMS keys. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EkoTestApp.class)
public class SecurityTest {
    private final EkoTestApp app = (EkoTestApp) RuntimeEnvironment.getApplication();

    @Test
    public void pinIsCreatedByEnteringItTwiceAndRemovedByEnteringIt() throws Exception {
        final PinLockSettingActivity create = Robolectric.buildActivity(PinLockSettingActivity.class, new PinLockSettingIntent(app)).setup().get();
        // Two entries that differ leave no PIN set and show the mismatch toast; the two following
        // entries match and do set one.
        type(create, "1234");
        type(create, "4321");
        assertEquals(app.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(PinLock.keyStore(app).isSet());
        type(create, "1234");
        type(create, "1234");
        // The keystore then holds the exact string "pin_set".
        assertEquals("pin_set", PinLock.keyStore(app).get());
        waitFor(finished(create));

        // A setting screen opened while a PIN exists acts as removal: a single entry of the
        // correct PIN clears it.
        final PinLockSettingActivity remove = Robolectric.buildActivity(PinLockSettingActivity.class, new PinLockSettingIntent(app)).setup().get();
        type(remove, "1234");
        assertFalse(PinLock.keyStore(app).isSet());
        waitFor(finished(remove));
    }

    @Test
    public void withAPinTheForegroundShowsThePinScreen() {
        // Saving through the fragment configuration's saver sets a PIN directly, so any activity
        // that comes to the foreground afterwards should start the verify screen.
        new EkoPinFragmentConfiguration(app).getPinSaver().save("1234");
        // A bare Activity is used, so the lock is triggered by the app's foreground handling and
        // not by any particular screen.
        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        Intent lock = shadowOf(current).getNextStartedActivity();
        assertEquals(PinLockVerifyActivity.class.getName(), lock.getComponent().getClassName());

        PinLockVerifyActivity verify = Robolectric.buildActivity(PinLockVerifyActivity.class, lock).setup().get();
        type(verify, "4321");
        // A wrong PIN leaves the verify screen open and shows the same mismatch toast.
        assertFalse(verify.isFinishing());
        assertEquals(app.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        // Back does not close the lock; it starts the home launcher instead (ACTION_MAIN with
        // CATEGORY_HOME).
        verify.onBackPressed();
        Intent home = shadowOf(verify).getNextStartedActivity();
        assertTrue(Intent.ACTION_MAIN.equals(home.getAction()) && home.hasCategory(Intent.CATEGORY_HOME));
        // The same verify instance still accepts the correct PIN after Back and then finishes.
        type(verify, "1234");
        assertTrue(verify.isFinishing());
    }

    @Test
    public void kmsKeepsTheRealmKeyUnderTheKekAcrossRestarts() throws Exception {
        byte[] key = RealmLogger.getConfig().getEncryptionKey();
        // Realm needs a 64-byte encryption key.
        assertEquals(64, key.length);
        Realm realm = Realm.getInstance(KMS.getRealmConfig());
        // Unwraps the chain in two steps: the master key decrypts the stored KEK, then the KEK
        // decrypts the DEK row whose id is "realm".
        byte[] kek = KMS.decryptKey(KMS.getMek(), realm.where(KEK.class).findFirst().getEncryptedKey());
        String wrapped = realm.where(DEK.class).equalTo("id", "realm").findFirst().getEncryptedKey();
        assertArrayEquals(key, KMS.decryptKey(kek, wrapped));
        realm.close();
        // A new KMS instance stands for a restart; 64 * Byte.SIZE asks for 512 bits, which is the
        // same 64 bytes.
        assertArrayEquals(key, new KMS().getDek("realm", 64 * Byte.SIZE));
    }

    @Test
    public void screenOffRewrapsAnOldKekAndTheKeysStillDecrypt() throws Exception {
        byte[] key = KMS.get().getDek("realm", 64 * Byte.SIZE);
        final Realm realm = Realm.getInstance(KMS.getRealmConfig());
        final KEK old = new KEK();
        // Backdated by 26 days; the test expects a screen-off broadcast to treat a KEK this old as
        // due for rewrapping.
        old.setCreated(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(26));
        old.setEncryptedKey(realm.where(KEK.class).findFirst().getEncryptedKey());
        String wrapped = realm.where(DEK.class).equalTo("id", "realm").findFirst().getEncryptedKey();
        realm.beginTransaction();
        // Clearing and then copying inside one transaction leaves exactly one KEK, the backdated
        // one, with the same ciphertext.
        realm.clear(KEK.class);
        realm.copyToRealmOrUpdate(old);
        realm.commitTransaction();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the stored KEK's created time differs from the backdated one,
                // meaning it has been replaced.
                return realm.where(KEK.class).findFirst().getCreated() != old.getCreated();
            }
        });
        // After rewrapping there is still just one KEK; both its ciphertext and the DEK's
        // ciphertext must differ from before.
        assertEquals(1, realm.where(KEK.class).findAll().size());
        assertNotEquals(old.getEncryptedKey(), realm.where(KEK.class).findFirst().getEncryptedKey());
        assertNotEquals(wrapped, realm.where(DEK.class).equalTo("id", "realm").findFirst().getEncryptedKey());
        realm.close();
        // The unwrapped Realm key must be unchanged after the rewrap.
        assertArrayEquals(key, new KMS().getDek("realm", 64 * Byte.SIZE));
    }

    @Test
    public void aDataKeyThatCannotBeMadeIsNoKeyRatherThanTheMasterKey() throws Exception {
        Realm realm = Realm.getInstance(KMS.getRealmConfig());
        realm.beginTransaction();
        realm.clear(KEK.class);
        realm.commitTransaction();
        realm.close();
        // With no KEK left to wrap a new data key, getDek must return null rather than any key.
        assertNull(new KMS().getDek("fresh"));
    }

    @After
    public void stopApp() throws Exception {
        EkoTestApp.stop();
    }

    private static void type(Activity screen, String pin) {
        // The keyboard's id comes from the PIN library's own R class.
        PinKeyboardView keyboard = (PinKeyboardView) screen.findViewById(com.jalvelio.android.pin.R.id.pin_keyboard);
        for (char digit : pin.toCharArray()) {
            // Each character is passed as its key code; the key-codes array argument is null.
            keyboard.onKey(digit, null);
        }
        // Runs the work the key presses posted to the main looper (toasts, finish) for up to one
        // second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Callable<Boolean> finished(final Activity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times with a 10 ms sleep and a main-looper idle each time, about five
        // seconds in all; the final assertTrue fails with no message if the condition is still
        // false.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
