/*
 * Stand-in for androidx's process lifecycle, under the names the app imports: the process's
 * lifecycle owner. ON_START comes when the app's first activity starts, and again after all of
 * them had stopped.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

public class b0_2 implements Application.ActivityLifecycleCallbacks {
    private static b0_2 instance;

    private final Application application;
    private final h_2 lifecycle = new h_2();
    private int started;

    private b0_2(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** One owner for the running application. */
    public static b0_2 l() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new b0_2(application);
        }
        return instance;
    }

    public h_2 getLifecycle() {
        return lifecycle;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            lifecycle.dispatch(h_2.a_2.ON_START);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
