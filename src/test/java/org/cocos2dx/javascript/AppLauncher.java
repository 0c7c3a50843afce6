package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.applovin.mediation.MaxAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in Robolectric and plays the JS game's part: each command in -Dcommands (comma
 * separated, such as "showBanner bottom-left") calls AppActivity's static method of that name with
 * its words as arguments, as the JS bridge does, and the main looper runs after it. -Drevenue sets
 * the revenue the ads report. The test suite does not run it; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private View banner;
    private int printedLogs;

    @Test
    public void run() throws Exception {
        // -1, the default, leaves the revenue unknown, so no Adjust event is sent.
        MaxAd.setRevenue(Double.parseDouble(System.getProperty("revenue", "-1")));
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        report("start");
        // An absent -Dcommands splits to one empty command, for which getMethod throws
        // NoSuchMethodException; a run needs at least one command.
        for (String command : System.getProperty("commands", "").split(",")) {
            // Words are split on single spaces, so a double space gives an empty argument.
            String[] words = command.trim().split(" ");
            String[] arguments = Arrays.copyOfRange(words, 1, words.length);
            Class<?>[] types = new Class<?>[arguments.length];
            // Every parameter is a String, as the JS bridge passes them, so only methods taking
            // Strings can be called.
            Arrays.fill(types, String.class);
            // invoke(null, ...) works because the methods are static; the cast makes the array the
            // argument list, not one argument.
            AppActivity.class.getMethod(words[0], types).invoke(null, (Object[]) arguments);
            report(command.trim());
        }
    }

    private void report(String step) {
        // One second covers the 100 ms load delay, so each step's answers are printed with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("> " + step);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only the logs since the last report are printed; printedLogs marks where that was.
        for (ShadowLog.LogItem log : logs.subList(printedLogs, logs.size())) {
            if (log.tag.equals("Cocos2dxJavascriptJavaBridge") || log.tag.equals("Adjust")
                    || log.msg.startsWith("FAEvent")) {
                System.out.println("  " + log.tag + ": " + log.msg);
            }
        }
        printedLogs = logs.size();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // Any gravity other than TOP prints as bottom.
        System.out.println("  banner: gravity=" + (params.gravity == Gravity.TOP ? "top" : "bottom")
                + " leftMargin=" + params.leftMargin
                + (banner.getVisibility() == View.VISIBLE ? " visible" : " invisible"));
    }
}
