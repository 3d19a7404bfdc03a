/*
 * Saves a file-backed repository, restores it into a new one over the same directory, and checks
 * what survives; then it corrupts the backup and expects restore to fail. Both repositories use
 * the name Main and a one-hour TTL cache policy, and the backup is the Main.weblabs.json file in
 * that directory. The assignment helper fixes treatment T1, a time of now and a true flag, so
 * entries differ only by name, version and the last constructor value.
 */
package com.amazon.weblab.mobile.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.amazon.weblab.mobile.cache.CachePolicyFactory;
import com.amazon.weblab.mobile.cache.CachePolicyType;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.Interval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    private static IRepository repository(String dir) {
        return RepositoryFactory.createRepository(RepositoryType.FILE, dir, "Main",
                CachePolicyFactory.createCachePolicy(CachePolicyType.TTL, new Interval(1, TimeUnit.HOURS)));
    }

    private static TreatmentAssignment assignment(String weblab, String version, long keepInCache) {
        long now = System.currentTimeMillis();
        return new TreatmentAssignment(weblab, "T1", version, new Date(now), null, true, keepInCache);
    }

    @Test
    public void restoreDropsExpiredAndDefaultAssignmentsAndFailsOnAnUnreadableBackup() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();
        IRepository saved = repository(dir);
        saved.setSessionInfo(new SessionInfo("123", "ATVPDKIKX0DER"));
        saved.setApplicationVersion("1.0");
        long now = System.currentTimeMillis();
        Map<String, TreatmentAssignment> map = new HashMap<>();
        // KEPT has that last value at now and survives. EXPIRED has it 31 days back and DEFAULT
        // carries the default version string, and neither comes back from restore.
        map.put("KEPT", assignment("KEPT", "v1", now));
        map.put("EXPIRED", assignment("EXPIRED", "v1", now - TimeUnit.DAYS.toMillis(31)));
        map.put("DEFAULT", assignment("DEFAULT", "com.amazon.weblab.mobile.version.Default", now));
        saved.pushAll(map, new CustomerInfo(null));
        // save writes the backup that the second repository restores from.
        saved.save();

        IRepository restored = repository(dir);
        restored.restore();
        assertEquals(Collections.singleton("KEPT"), restored.getWeblabNames());
        // Session info is restored as well and compared by value.
        assertEquals(new SessionInfo("123", "ATVPDKIKX0DER"), restored.getSessionInfo());
        assertEquals("v1", restored.getTreatmentAssignment("KEPT").getVersion());

        try (FileWriter writer = new FileWriter(new File(dir, "Main.weblabs.json"))) {
            // An unfinished JSON object is written over the backup, so reading it fails.
            writer.write("{\"mTreatments\":");
        }
        try {
            // A fresh repository is used, so nothing restored above is involved.
            repository(dir).restore();
            fail("an unreadable backup can't be restored");
        } catch (MobileWeblabException expected) {
        }
    }
}
