package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.AppActivityTest.launch;
import static org.cocos2dx.javascript.AppActivityTest.logs;
import static org.cocos2dx.javascript.AppActivityTest.run;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The process lifecycle is one per JVM and the other tests leave their activities started, so this
 * test has a class, and so a fork, of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {
    @Test
    public void appOpenAdShowsWhenTheAppComesToTheForeground() {
        ActivityController<AppActivity> controller = launch();
        assertEquals(1, logs("MyAdsOpen").stream().filter("isReady"::equals).count());

        // The process counts as stopped once no activity has been resumed for 700 ms.
        controller.pause().stop();
        // Idling the full 700 ms lets the delayed stop run before the activity starts again.
        run(700);
        // Starting after the process has stopped is a return to the foreground, which gives the
        // second isReady.
        controller.start();

        assertEquals(2, logs("MyAdsOpen").stream().filter("isReady"::equals).count());
    }
}
