/*
 * Helpers for Robolectric tests. startServer points the repository at a fresh StandInServer with a
 * translation set. waitUntil polls a condition, and layout forces a measure and layout pass. map
 * and list build the nested data the server is given.
 */
package com.privonor.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.privonor.android.sdk.data.source.PrivonorRepository;
import com.privonor.stubs.StandInServer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in service for a test and drives the main looper until the screens have loaded.
 */
public final class SdkTestSupport {

    public static final String TOKEN = "user-token";

    public static StandInServer startServer(int pageSize, int port) throws Exception {
        StandInServer server = new StandInServer(TOKEN, pageSize, port);
        // Tests expect these translations as labels, for example "total" → "Total" and
        // "card_number" → "Card number".
        server.setUtils("Gold", map("op_purchase", "Purchase", "op_refund", "Refund", "total", "Total",
                "card_number", "Card number", "card_holder", "Cardholder", "card_cvv", "CVV"));
        // Later repository requests go to this server.
        PrivonorRepository.setBaseUrl(server.getBaseUrl());
        return server;
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // After 10 s, fail throws AssertionError; an exception from condition ends the wait at
            // once.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling runs the work posted to the main thread, such as Rx callbacks, and the sleep
            // gives I/O threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Measures and lays out a screen, so lists bind their rows.
     */
    public static void layout(View root, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> map = new LinkedHashMap<>();
        // Keys and values alternate: an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps the later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    public static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }
}
