package com.syvavia.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A test class's own stand-in server, from the seed unless the class serves another, named by
 * eko.server; the class starts with none of the app's statics that an earlier one left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {
    public static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        EkoHost.endProcess();
        server = EkoHost.serve();
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("eko.server");
        server.stop();
    }
}
