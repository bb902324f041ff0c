/*
 * A Robolectric harness that plays the Android system's part around AudioCacheService. It builds
 * the service and turns short text specs into start intents. It starts whichever service an intent
 * names, then keeps pumping until every consequence has settled. Other tests use its static intent
 * and send so they drive the service the same way. Helper services are kept one instance per class
 * in running, each with its latest start id, and destroyed once they stop themselves with that id;
 * AsyncTask work is counted so drain knows when it is finished.
 */
package com.syridor.radiomp3;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs AudioCacheService in Robolectric, its Android host here, and tests nothing.
 * <pre>mvn -q test -Dtest=AudioCacheStart -Dintents="START; DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3"</pre>
 * Intents are separated by ';'. Each is an AudioCacheService action (START, DOWNLOAD, DELETE,
 * SAVE_CACHE, LOAD_CACHE, SET_ITEM) or the class name of another of the project's services,
 * followed by extras NAME=value (true and false give booleans, whole numbers ints, the rest
 * strings). It does Android's part and no more: each service that the app starts is run with its
 * intent, the loopers and background threads run until the work is done, and every local
 * broadcast is printed with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {
    static final String PACKAGE = "com.syridor.radiomp3.";
    /**
     * The first word of each row is the sender prefix and the rest are broadcast names; listen
     * subscribes to prefix.broadcast.name for each, so a broadcast missing here is never printed.
     */
    private static final String[][] BROADCASTS = {
            {"AudioCache", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED",
                    "CANCELLED", "DELETED", "ERROR"},
            {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
            {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"}};

    /**
     * Raised before a task is handed to the pool and lowered after it runs, even when it throws,
     * so zero means no AsyncTask work is waiting or running.
     */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * Started helper services with the id of each one's most recent start, compared with the id
     * the service passes to stopSelf.
     */
    private static final Map<ServiceController<? extends Service>, Integer> running = new HashMap<>();
    /**
     * One counter serves every start, AudioCacheService's included, so ids only grow across a run.
     */
    private static int startId;

    @Test
    public void start() throws Exception {
        ServiceController<AudioCacheService> service = createService();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + describe(intent));
            }
        });
        System.out.println("AudioCacheService is running; cache directory " + service.get().getCacheDirectory());
        // Without the intents property this only sends START; each spec splits on whitespace into
        // a target word followed by NAME=value words.
        for (String spec : System.getProperty("intents", "START").split(";")) {
            String[] words = spec.trim().split("\\s+");
            Object[] extras = new Object[2 * (words.length - 1)];
            for (int i = 1; i < words.length; i++) {
                // Splits at the first equals sign, so a value may contain more of them. Example:
                // SIZE=5 gives Integer 5, FLAG=true gives Boolean true, and SIZE=-3 gives Integer
                // -3.
                String value = words[i].substring(words[i].indexOf('=') + 1);
                extras[2 * i - 2] = words[i].substring(0, words[i].indexOf('='));
                extras[2 * i - 1] = value.equals("true") || value.equals("false") ? Boolean.valueOf(value)
                        : value.matches("-?\\d+") ? Integer.valueOf(value) : value;
            }
            Intent intent = intent(words[0], extras);
            System.out.println("start " + describe(intent));
            send(service, intent);
        }
    }

    /**
     * An intent for AudioCacheService's action target (START, DOWNLOAD, ...) or for the service
     * whose class name target is, with extras given as short name and value pairs.
     */
    static Intent intent(String target, Object... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        try {
            // A target that names a class in the package, such as FileDownloader, gives an
            // explicit intent for that service; any other word becomes an AudioCache.action.
            // action aimed at AudioCacheService.
            intent = new Intent(app, Class.forName(PACKAGE + target));
        } catch (ClassNotFoundException e) {
            intent = new Intent(PACKAGE + "AudioCache.action." + target).setClass(app, AudioCacheService.class);
        }
        for (int i = 0; i < extras.length; i += 2) {
            String name = PACKAGE + "extra." + extras[i];
            // Booleans and ints keep their types so typed getters such as getBooleanExtra find
            // them; anything else is stored as its String.valueOf text, so null becomes the text
            // null.
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (boolean) (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(name, (int) (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Parcelable) {
                intent.putExtra(name, (Parcelable) extras[i + 1]);
            } else {
                intent.putExtra(name, String.valueOf(extras[i + 1]));
            }
        }
        return intent;
    }

    /** Starts the service that the intent names and runs until all that follows is done. */
    static void send(ServiceController<AudioCacheService> service, Intent intent) throws Exception {
        // Every send drains fully, so a test sees all effects of one intent before it sends the
        // next.
        run(service, intent);
        drain(service);
    }

    static String describe(Intent intent) {
        // Broadcasts print their action without the package prefix, and an intent with no action
        // prints its component's class name. Extras print in sorted key order, so the text is the
        // same on every run.
        StringBuilder text = new StringBuilder(intent.getAction() != null ? intent.getAction().replace(PACKAGE, "")
                : intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                text.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }

    /** Registers receiver for every local broadcast that the service and its helpers send. */
    static void listen(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // Matches the DEFAULT category that AudioCacheSaver.answer adds to every reply.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String[] names : BROADCASTS) {
            for (int i = 1; i < names.length; i++) {
                filter.addAction(PACKAGE + names[0] + ".broadcast." + names[i]);
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /**
     * Creates AudioCacheService with a new LocalBroadcastManager (its instance is static and would
     * keep an earlier test's receivers). AsyncTask work runs on its real pool, counted so that
     * drain can wait for it.
     */
    static ServiceController<AudioCacheService> createService() {
        // Clearing the singleton makes the next getInstance build a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run on the real pool instead of the paused looper, so FileDeleteTask really
        // runs in the background.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    /** Android's part of a started service: one instance per class, each start a new start id. */
    static void run(ServiceController<AudioCacheService> service, Intent intent) throws ClassNotFoundException {
        // asSubclass throws for a class that is not a Service.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // AudioCacheService keeps its one controller and only gets another start command; it never
        // enters running, so drain never destroys it.
        if (cls == AudioCacheService.class) {
            service.withIntent(intent).startCommand(0, ++startId);
            return;
        }
        ServiceController<? extends Service> controller = null;
        // An existing instance of the class is reused, as Android runs one per service class;
        // there is at most one, since a controller is only built when none matches.
        for (ServiceController<? extends Service> candidate : running.keySet()) {
            if (candidate.get().getClass() == cls) {
                controller = candidate;
            }
        }
        if (controller == null) {
            // create runs onCreate, which for an IntentService starts its worker thread.
            controller = Robolectric.buildService(cls).create();
        }
        // The service counts as finished only when it calls stopSelf with this newest id.
        running.put(controller, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    /**
     * Runs what the app started until all is done: started services, the main looper, the
     * services' own threads (a service is destroyed once it stops itself after its last start)
     * and AsyncTask work.
     */
    static void drain(ServiceController<AudioCacheService> service) throws Exception {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Each round runs the main looper's posted work and starts at most one service that the
        // app asked for. Finished helpers are destroyed only in rounds with nothing to start. The
        // loop gives up after 30000 rounds.
        for (int round = 0; round < 30000; round++) {
            mainLooper.idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                run(service, next);
                continue;
            }
            running.entrySet().removeIf(entry -> {
                // IntentService stops itself with the id of the intent it just handled, so
                // equality with the latest id means no later start is queued.
                boolean stopped = shadowOf(entry.getKey().get()).getStopSelfId() == entry.getValue();
                if (stopped) {
                    entry.getKey().destroy();
                }
                return stopped;
            });
            // Done only when no helper runs, no AsyncTask is counted and the main looper has no
            // due work, since a task that just ended may still have posted its result.
            if (running.isEmpty() && backgroundTasks.get() == 0 && mainLooper.isIdle()) {
                return;
            }
            Thread.sleep(1);
        }
        // Reached when some service never stops itself or work keeps posting more work.
        throw new IllegalStateException("the work did not end");
    }
}
