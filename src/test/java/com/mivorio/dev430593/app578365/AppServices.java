package com.mivorio.dev430593.app578365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app's services for the screens under test as the system would: AudioService and
 * AudioCacheService are bound to every screen that binds them, and each intent started on a
 * service is handed to that service (an IntentService's work runs on its own thread).
 */
final class AppServices {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    AppServices() {
        // every audio file plays for two seconds, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the device's external storage, where downloads go
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable();
    }

    <S extends Service> S get(Class<S> type) {
        return type.cast(controller(type.getName()).get());
    }

    /**
     * Hands on every started intent until none is left, waiting for the services' work and the
     * broadcasts and callbacks it posts to the main thread.
     */
    void settle() {
        Intent intent;
        do {
            idleMain();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                ServiceController<? extends Service> service = controller(intent.getComponent().getClassName());
                service.withIntent(intent).startCommand(0, ++startId);
                idleWorker(service.get());
            }
        } while (intent != null);
        idleMain();
    }

    /**
     * Settles until done holds (tasks and downloads run on real threads); fails after 10 s.
     */
    void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Screens bind AudioCacheService with its START intent and AudioService with any of its
     * intents (Robolectric matches the intent, extras aside, else takes the default).
     */
    private void bindable() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                get(AudioService.class).onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev430593.app578365.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), get(AudioCacheService.class).onBind(new Intent()));
    }

    private ServiceController<? extends Service> controller(String className) {
        return running.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Ends the app of a test as its process would end: the screens and services it ran stay
     * registered with the static LocalBroadcastManager instance and the audio cache keeps its maps
     * in a static field, so the next test gets a new instance and no maps.
     */
    static void endApp() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleWorker(Service service) {
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
