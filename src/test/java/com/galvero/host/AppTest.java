package com.galvero.host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as it runs on the host: each starts with a fresh host and clean stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHost host;

    @Before
    public void hostUp() {
        host = new AppHost();
        host.screens = false;
    }

    @After
    public void hostDown() {
        AppHost.reset();
    }
}
