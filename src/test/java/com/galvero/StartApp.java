package com.galvero;

import static org.junit.Assert.assertTrue;

import com.galvero.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app from its launcher on the Android host; screens go to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.start();
        host.shot();
        assertTrue(host.top() != null);
    }
}
