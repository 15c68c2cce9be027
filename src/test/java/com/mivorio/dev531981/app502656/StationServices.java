/*
 * Holds one AudioService, created when the helper is constructed. Construction also installs the
 * fake media info and the bind mapping, so the helper must exist before the app first binds to or
 * plays through AudioService.
 */
package com.mivorio.dev531981.app502656;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Does for the stations under Robolectric what Android does and Robolectric does not: runs the
 * services they start. Every bind to AudioService reaches one running AudioService, whose
 * MediaPlayer takes any data source as a minute of audio; run() hands each intent that the app
 * started to its service, until no more are started.
 */
final class StationServices {
    private final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();

    StationServices() {
        // The second MediaInfo argument is a preparation delay of 0, so prepare completes without
        // waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Maps binds to AudioService onto the binder of the one created player, so every bind
        // reaches that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));
    }

    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, because a service that has just been handled may start
        // more services.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                // Start commands go to the same long-lived player instead of a new AudioService.
                player.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(service.asSubclass(Service.class), intent).create();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                // Each IntentService is destroyed right after its single request, as the system
                // does once its queue is empty.
                controller.destroy();
            }
            // Idles after each intent so that what the service posted to the main thread runs
            // before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
