/*
 * Short checks of utility classes: reading cursor columns by name and round-tripping bundles and
 * map collections through serialized strings. It also covers executor thread naming, array
 * cloning, and parsing metrics configuration names into enum values.
 */
package com.amazon.identity.auth.device.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Bundle;

import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.configuration.NetworkType;
import com.amazon.client.metrics.configuration.TransportType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cursorColumnsAreReadByName() {
        try (MatrixCursor cursor = new MatrixCursor(new String[] {"directed_id"})) {
            cursor.addRow(new Object[] {"id-1"});
            cursor.moveToFirst();
            assertEquals("id-1", CursorUtils.getColumnString(cursor, "directed_id"));
            // An absent column name gives null rather than an exception.
            assertNull(CursorUtils.getColumnString(cursor, "missing"));
        }
    }

    @Test
    public void bundlesAndMapsRoundTripThroughBase64Parcels() {
        Bundle bundle = new Bundle();
        bundle.putString("token", "t1");
        // Serializing and then deserializing must keep the string value under its key.
        assertEquals("t1", ParcelUtils.deserializeBundle(ParcelUtils.serializeBundle(bundle)).getString("token"));

        Collection<Map<String, String>> maps = Collections.singletonList(Collections.singletonMap("k", "v"));
        // The expected value is wrapped in an ArrayList, so the result is compared by list
        // equality.
        assertEquals(new ArrayList<>(maps), ParcelUtils.deserializeMaps(ParcelUtils.serializeMaps(maps)));
    }

    @Test
    public void namedExecutorNamesItsThreads() throws Exception {
        CompletableFuture<String> name = new CompletableFuture<>();
        // The future carries the worker thread's name back, and get blocks until the task has run;
        // the first thread is named "worker#1".
        new NamedExecutor("worker").execute(() -> name.complete(Thread.currentThread().getName()));
        assertEquals("worker#1", name.get());
    }

    @Test
    public void cloneValueCopiesAnArray() throws Exception {
        byte[] value = {1, 2, 3};
        byte[] copy = ObjectUtils.cloneValue(value);
        // The copy is a distinct array with the same contents.
        assertNotSame(value, copy);
        assertArrayEquals(value, copy);
    }

    @Test
    public void metricsNetworkAndTransportTypeNamesAreParsed() throws Exception {
        // Parsing accepts lower case, and "OUTPUTSTREAM" maps to OUTPUT_STREAM despite the missing
        // underscore.
        assertEquals(NetworkType.WIFI, NetworkType.fromString("wifi"));
        assertEquals(TransportType.OUTPUT_STREAM, TransportType.fromString("OUTPUTSTREAM"));
        List<String> refused = new ArrayList<>();
        // Both an unknown name and null must throw MetricsConfigurationException; refused collects
        // each one that did, so a size of 2 means both were refused.
        for (String name : new String[] {"Bluetooth", null}) {
            try {
                NetworkType.fromString(name);
            } catch (MetricsConfigurationException e) {
                refused.add(name);
            }
        }
        assertEquals(2, refused.size());
        assertTrue(refused.contains(null));
    }
}
