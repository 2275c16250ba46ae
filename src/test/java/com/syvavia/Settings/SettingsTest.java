package com.syvavia.Settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.syvavia.App.ConnectionTestApp;
import com.syvavia.Home.HomeActivity;
import com.syvavia.Login.LoginTest;
import com.syvavia.eko.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConnectionTestApp.class)
public class SettingsTest {
    @BeforeClass
    public static void startServer() {
        LoginTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        LoginTest.stopServer();
    }

    @After
    public void resetApp() throws Exception {
        new LoginTest().resetApp();
    }

    @Test
    public void probe() throws Exception {
        LoginTest.signIn("ann@acme.example", "ann-pass");
        Intent home = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        System.out.println("tabs " + pager.getAdapter().getCount());
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("settings " + activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":5"));
    }
}
