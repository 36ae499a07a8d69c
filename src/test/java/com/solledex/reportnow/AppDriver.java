/*
 * Drives the app for tests: each instance owns a new LocalServer and the shared Application. The
 * constructor prepares the device before any screen exists, and useServer stores the server URL.
 * After that, launch and follow build each activity and open every activity that the current one
 * starts, until a predicate holds. started and shown keep the screen controllers, so that home and
 * back can pause and restore them. stop must end every test: it detaches the app from the process
 * lifecycle, stops the screens, waits until the server's call log stops growing, and then stops
 * the server.
 */
package com.solledex.reportnow;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import com.solledex.reportnow.activity.AppEntrance;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.WebServiceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.server.LocalServer;

/**
 * Test helper: plays the device and the user around the app under Robolectric. It starts the local
 * server, prepares what Android would (device id, granted permissions, the manifest's startup and
 * lifecycle-process providers), points the app's server setting at the server, and follows the
 * screens the app opens.
 */
public final class AppDriver {
    /**
     * Started when the driver is built and stopped at the end of stop. Tests read its URLs and its
     * state through this field.
     */
    public final LocalServer server = LocalServer.start(0);
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity that follow tests and watches. Every launch sets it, and home leaves it
     * unchanged.
     */
    public Activity current;
    /**
     * Controllers that are currently started, in launch order. home pauses and stops all of them
     * and empties the list.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * The last controller launched, which back restarts. It stays null until the first launch.
     */
    private ActivityController<? extends Activity> shown;

    public AppDriver() {
        // A fixed device id, so the app reads the same id in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0f3c9b2d4e61");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The startup provider runs first. Observers from earlier tests are removed before the
        // lifecycle-process provider runs.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        forgetEarlierApps();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
    }

    /**
     * A new process has a new ProcessLifecycleOwner, but Robolectric keeps one for the whole run and
     * each test's app observes it from onCreate: the apps of earlier tests stop observing it.
     */
    @SuppressWarnings("unchecked")
    private void forgetEarlierApps() {
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        List<LifecycleObserver> earlier = new ArrayList<>();
        try {
            // Reads the registry's private observer map by reflection, since Lifecycle has no way
            // to list its observers. If that field is not found, the constructor throws
            // IllegalStateException.
            Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
            observers.setAccessible(true);
            for (Map.Entry<LifecycleObserver, ?> observer : (Iterable<Map.Entry<LifecycleObserver, ?>>) observers.get(lifecycle)) {
                // Keeps this test's app. Every other observer is one from an earlier test.
                if (observer.getKey() != app) {
                    earlier.add(observer.getKey());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Removal happens after the loop, so the map is not changed while it is being iterated.
        earlier.forEach(lifecycle::removeObserver);
    }

    /** Sets the app's server URL setting the way SettingScreen stores it. */
    public AppDriver useServer(String url) {
        AppConfig.getInstance().setServiceURL(url);
        // Saving persists the setting, so code that reloads the config reads this URL.
        AppConfig.getInstance().saveAppConfig(app);
        return this;
    }

    public Activity launch(Class<? extends Activity> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible.
        shown = Robolectric.buildActivity(type, intent).setup();
        started.add(shown);
        current = shown.get();
        return current;
    }

    /** The user presses Home: every screen still started is paused and stopped. */
    public void home() {
        // Screens are only paused and stopped, not destroyed, so back can restart the last one.
        started.forEach(screen -> screen.pause().stop());
        started.clear();
    }

    /** The user comes back to the app: the screen shown last starts and resumes again. */
    public void back() {
        // Needs an earlier launch, because shown is null until then. The resumed controller goes
        // back into started, so a later home stops it again.
        started.add(shown.restart().resume());
    }

    /** Starts the app and follows it to its first settled screen once it holds a session of this server. */
    public Activity startWithSession() throws Exception {
        launch(AppEntrance.class, new Intent(Intent.ACTION_MAIN));
        // Settled means a screen past the entrance that is not busy, with the app's session id
        // among the server's sessions.
        return follow(20000, a -> !(a instanceof AppEntrance) && !((BaseActivity) a).isBusy()
                && server.getSessions().containsKey(WebServiceUtil.getInstance().getSessionId()));
    }

    /** Runs the main looper and the app's threads for up to the given time, opening each screen started. */
    public Activity follow(long millis, Predicate<Activity> until) throws Exception {
        // The limit is wall-clock time, so the app's own threads also get real time, not just
        // looper time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            // Only intents with a component are launched. Others, such as picker or view intents,
            // are still taken from the queue and then dropped.
            if (next != null && next.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                // The new screen becomes current, and the predicate is first tested on it in a
                // later round.
                launch(type, next);
            } else if (until.test(current)) {
                return current;
            } else {
                Thread.sleep(50);
            }
        }
        // On timeout it returns the current screen without failing, so callers must assert on the
        // result.
        return current;
    }

    /** The title and the text of every visible text view of the current screen. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        texts.add(String.valueOf(current.getTitle()));
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Ends the app as its process ends, since Robolectric keeps the process-wide lifecycle and the
     * app's threads for the next test: the app stops observing the lifecycle, its screens stop, the
     * lifecycle settles (ON_STOP comes 700 ms after the last pause) and the calls under way end.
     * Then stops the server.
     */
    public void stop() {
        // The cast needs the application to implement LifecycleObserver, as it does when it is the
        // observer kept in forgetEarlierApps.
        ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) app);
        home();
        // Repeats until a round adds no server call. Each round idles the looper 1 s and sleeps
        // 300 ms. calls starts at -1, so at least one round runs.
        for (int calls = -1; calls != server.getCallLog().size(); ) {
            calls = server.getCallLog().size();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, but the server is still stopped.
                Thread.currentThread().interrupt();
                break;
            }
        }
        server.stop();
    }
}
