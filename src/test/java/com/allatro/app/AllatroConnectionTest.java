package com.allatro.app;

import static com.allatro.app.AppStart.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllatroConnectionTest {

    @Test
    public void startsWithThePluginRegisteredAndAnswersTheWebApp() throws Exception {
        launch();
        assertNotNull(activity.getBridge().getPlugin("AllatroConnection"));
        assertTrue(call("setForegroundState", "{\"visible\":false}"), call("setForegroundState", "{\"visible\":false}").contains("\"data\":{\"ok\":true}"));
    }
}
