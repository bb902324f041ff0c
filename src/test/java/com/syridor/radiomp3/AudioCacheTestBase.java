/*
 * Before each test, creates a fresh AudioCacheService through AudioCacheStart and registers a
 * receiver that stores every broadcast it hears as a described string, so subclasses can assert on
 * both service state and broadcast text.
 */
package com.syridor.radiomp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** A created AudioCacheService, and every local broadcast since, as AudioCacheStart describes it. */
abstract class AudioCacheTestBase {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order with texts such as "AudioCache.broadcast.SAVED FILENAME=saved";
     * tests may clear it between steps.
     */
    final List<String> broadcasts = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;

    @Before
    public void createService() {
        controller = AudioCacheStart.createService();
        service = controller.get();
        AudioCacheStart.listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(AudioCacheStart.describe(intent));
            }
        });
    }
}
