package com.renrilin.blackpinkalbumoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Robolectric only records: runs the services the app starts, in the
 * order Android would, and hands AudioCacheService's binder to whoever binds it.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The running audio cache service that starts and binds reach. */
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** AudioService starts, kept for the test to look at. */
    final List<Intent> audioServiceStarts = new ArrayList<>();
    /** One downloader instance, as a running IntentService keeps its queue. */
    private FileDownloader downloader;

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** What the ConnectivityManager reports as the active network. */
    void setNetworkConnected(boolean connected) {
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Runs the recorded service starts, and those they lead to, delivering broadcasts between. */
    void runServices() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final List<Intent> arrived = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) arrived.add(intent);
            if (arrived.isEmpty()) return;
            // An IntentService sees each start at once in onStartCommand, and handles them in turn.
            for (Intent intent : arrived) {
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) downloader().onStartCommand(intent, 0, 1);
            }
            for (Intent intent : arrived) handle(intent);
        }
    }

    /** Runs services and delivers broadcasts until the condition holds (background work included). */
    void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private FileDownloader downloader() {
        if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
        return downloader;
    }

    @SuppressWarnings("unchecked")
    private void handle(Intent intent) {
        final Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (type == AudioCacheService.class) {
            // Robolectric records a bind (no action) among the starts; a bind reaches onBind only.
            if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
        } else if (type == AudioService.class) {
            audioServiceStarts.add(intent);
        } else if (type == FileDownloader.class) {
            if (!FileDownloader.ACTION_CANCEL.equals(intent.getAction())) onHandleIntent(downloader(), intent);
        } else {
            final Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            onHandleIntent((IntentService) service, intent);
            service.onDestroy();
        }
    }

    private static void onHandleIntent(IntentService service, Intent intent) {
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }
}
