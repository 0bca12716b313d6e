/*
 * Test harness around Robolectric. The constructor sets mounted storage, a fake decoder, a real
 * thread pool for AsyncTasks and a bind map keyed only by component, then creates every declared
 * service once to learn which ones bind. launch starts the launcher activity; idle, idleUntil and
 * pass then pump the main looper, hand queued startService intents to the single kept instance of
 * each service and wait for background tasks and other loopers. Tests call launch first and reach
 * services through service().
 */
package com.bellaria.laguniaspilihan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android system's part under Robolectric: starts the launcher activity, creates each
 * of the app's services on the first intent that reaches it and hands it every intent in order,
 * registers the bound services' binders, and runs the main looper and the background threads
 * until nothing is left to do.
 */
public class Device {
    /** What the device's decoder reports as every track's length. */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, with one instance per service, so every intent reaches the same object
     * as on a device.
     */
    final Map<String, Service> services = new HashMap<>();
    /**
     * Counts AsyncTasks handed to the pool and not yet finished; idleUntil treats any count above
     * 0 as busy.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * A cached pool gives each task its own thread, so no task waits behind another.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Raised before each delivered intent, so every onStartCommand gets a new id starting at 1.
     */
    private int startId;
    /**
     * Set by launch and used by rotate, so rotate must not be called before launch.
     */
    ActivityController<? extends Activity> controller;

    Device() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The decoder reports each track's length; a remote source it can't reach fails at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source reports TRACK_MILLIS as its length and 0 as its preparation delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            // Reads the source's dataSource field by reflection to learn what is being played.
            String s = org.robolectric.util.ReflectionHelpers.getField(source, "dataSource");
            // An http source that reachable() can't open gets an IO error 1 ms into playback.
            if (s.startsWith("http") && !reachable(s)) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        // Tasks run on real pool threads; the count goes up before submission and down in finally,
        // so a task that throws still counts as done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        // A service that answers a bind is created now, as the system does for the first bind,
        // and a bind finds it by its component, whatever else its intent holds
        Object instrumentation = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        // Swaps Robolectric's map of bind results for ByComponent, by reflection on the shadow of
        // the instrumentation.
        ReflectionHelpers.setField(Shadow.extract(instrumentation), "serviceConnectionDataForIntent", new ByComponent());
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            // An intent holding only the component, the same form ByComponent reduces every key
            // to.
            Intent plain = new Intent().setClassName(app, info.name);
            Service service = create(info.name, plain);
            IBinder binder = service.onBind(plain);
            // A service whose onBind gives a binder stays created and registered, so a later
            // bindService receives that binder; one that gives null is removed and destroyed, and
            // deliverStartedServices creates it again on its first started intent.
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, new ComponentName(app, info.name), binder);
            } else {
                services.remove(info.name);
                service.onDestroy();
            }
        }
    }

    /** Robolectric's binders by intent, looked up by the intent's component alone. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final class ByComponent extends HashMap {
        // Reduces any Intent.FilterComparison key to one holding only the component, so action,
        // data and extras don't matter: a bind intent with an action finds the binder stored under
        // the plain intent.
        private static Object key(Object comparison) {
            Intent intent = ((Intent.FilterComparison) comparison).getIntent();
            return new Intent.FilterComparison(new Intent().setComponent(intent.getComponent()));
        }

        @Override
        public boolean containsKey(Object key) {
            return super.containsKey(key(key));
        }

        @Override
        public Object get(Object key) {
            return super.get(key(key));
        }

        @Override
        public Object getOrDefault(Object key, Object fallback) {
            return super.getOrDefault(key(key), fallback);
        }

        @Override
        public Object put(Object key, Object value) {
            return super.put(key(key), value);
        }
    }

    /**
     * True only when a GET returns a body within 2 s to connect and 2 s to read; any exception,
     * including the one getInputStream throws for an error status, gives false.
     */
    private static boolean reachable(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.getInputStream().close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Service create(String className, Intent intent) throws ClassNotFoundException {
        // Builds the service, runs onCreate, and keeps it before returning.
        Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(className), intent).create().get();
        services.put(className, service);
        return service;
    }

    /** Opens the app as tapping its icon does. */
    <T extends Activity> T launch() throws Exception {
        return launch(new Intent());
    }

    /** Opens the app with the launcher's intent and these extras. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent extras) throws Exception {
        // The extras are merged into the package's launcher intent, whose component names the
        // activity class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        // setup runs the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        idle();
        return (T) controller.get();
    }

    /** Turns the device: the activity is recreated from its saved state. */
    <T extends Activity> T rotate() {
        // recreate makes a new activity from the saved state; idle then lets it settle.
        controller.recreate();
        idle();
        @SuppressWarnings("unchecked") T activity = (T) controller.get();
        return activity;
    }

    /** Lets time pass on the device, then runs everything that became due. */
    void pass(long millis) {
        // Time moves in 100 ms steps, each followed by a full idle so that work started by timers
        // finishes before the next step: pass(250) gives steps of 100, 100 and 50 ms.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(100, millis - step)));
            idle();
        }
    }

    <T extends Service> T service(Class<T> cls) {
        // Gives null for a service that has not been created yet, i.e. one that doesn't bind and
        // has had no started intent.
        return cls.cast(services.get(cls.getName()));
    }

    /** Delivers started services' intents and runs every thread until all are idle. */
    void idle() {
        // The condition never holds, so this returns only once everything is idle.
        idleUntil(() -> false);
    }

    /**
     * Delivers started services' intents and runs every thread until all are idle, or until the
     * condition holds. Background threads work on meanwhile, as on a device.
     */
    void idleUntil(java.util.function.BooleanSupplier condition) {
        // Gives up after 60 s of real time.
        for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; ) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idle();
            // Delivering any intent counts as busy, so another round runs to catch the work it
            // caused.
            boolean busy = deliverStartedServices() || runningTasks.get() > 0;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Any other live looper with pending messages counts as busy; loopers of finished
                // threads are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                }
            }
            // The condition is checked after each round, before the idle test, so a caller can
            // stop partway through a download.
            if (condition.getAsBoolean()) {
                return;
            }
            // The main looper must also be idle, since delivering intents may have posted new work
            // to it.
            if (!busy && main.isIdle()) {
                return;
            }
            try {
                // The short sleep lets the real background threads make progress between rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalStateException("the device never became idle");
    }

    private boolean deliverStartedServices() {
        boolean delivered = false;
        // Drains every startService intent Robolectric has queued, including ones queued while
        // delivering.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered = true;
            String className = intent.getComponent().getClassName();
            try {
                // The first intent to a service not yet created creates it with that intent.
                Service service = services.containsKey(className) ? services.get(className) : create(className, intent);
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs work that onStartCommand posted to the main looper before the next intent is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered;
    }
}
