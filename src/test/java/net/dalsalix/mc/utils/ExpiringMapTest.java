/*
 * Checks that ExpiringMap drops an entry once its time has passed unless fixItem exempted it, and
 * that the last map reported to observers holds only the fixed entry. Expiry needs both the
 * looper-driven timer and the wall clock to pass the time-to-live.
 */
package net.dalsalix.mc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpiringMapTest {

    @Test
    public void dropsAnItemAfterItsTimeUnlessFixed() throws Exception {
        // 50 is the time-to-live; the timings below treat it as milliseconds.
        ExpiringMap<String, String> map = new ExpiringMap<>(50);
        List<Map<String, String>> updates = new ArrayList<>();
        map.getObservable().addObserver(updates::add);

        map.put("seen", "1");
        map.put("fixed", "2");
        map.fixItem("fixed");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(40));
        // Only 40 of the 50 have passed on the looper, so the entry is still there.
        assertEquals("1", map.get("seen"));

        // The timer runs on the looper's clock, the last-seen check on the wall clock.
        Thread.sleep(120);
        // Both clocks pass 50: the sleep moves the wall clock, idling the looper fires the timer.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(120));
        assertNull(map.get("seen"));
        assertEquals("2", map.get("fixed"));
        assertEquals(Collections.singletonMap("fixed", "2"), updates.get(updates.size() - 1));
    }
}
