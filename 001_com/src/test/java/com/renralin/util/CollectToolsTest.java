/*
 * Checks that CollectTools keeps favourite paths and their JSON rows as two parallel lists, and
 * that only committed changes survive a simulated restart. restart() clears both singletons by
 * reflection and initialises SettingsStore with the application before CollectTools.getInstance(),
 * so the new instance can only hold what commit() stored.
 */
package com.renralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollectToolsTest {

    /** As after a process restart: both singletons are gone and the app initialises SettingsStore again. */
    private static CollectTools restart() throws Exception {
        for (Class<?> c : new Class<?>[] {CollectTools.class, SettingsStore.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // init has to run before CollectTools.getInstance(), so the new instance starts from the
        // freshly initialised store.
        SettingsStore.getInstance().init(RuntimeEnvironment.getApplication());
        return CollectTools.getInstance();
    }

    @Test
    public void pathsAndJsonsStayInStepAndCommitSurvivesRestart() throws Exception {
        CollectTools tools = restart();
        tools.addCollect("/s/a.txt", "{a}");
        tools.addCollect("/s/b.txt", "{b}");
        tools.addCollect("/s/c.txt", "{c}");
        tools.addCollect("/s/a.txt", "{a2}"); // collected again: moves to the end with its new row
        tools.removeCollect("/s/b.txt");
        // Removing a path that was never collected leaves both lists unchanged.
        tools.removeCollect("/s/none.txt");
        List<String> paths = Arrays.asList("/s/c.txt", "/s/a.txt");
        List<String> jsons = Arrays.asList("{c}", "{a2}");
        assertEquals(paths, tools.getCollectPath());
        assertEquals(jsons, tools.getCollectList());
        assertTrue(tools.isHaveCollected("/s/a.txt"));
        assertFalse(tools.isHaveCollected("/s/b.txt"));

        tools.commit();
        tools.removeCollect("/s/c.txt"); // not committed: lost on restart
        CollectTools after = restart();
        // Only c is missing from these lists after the uncommitted remove, so the restarted
        // instance reads exactly the committed state.
        assertEquals(paths, after.getCollectPath());
        assertEquals(jsons, after.getCollectList());
    }
}
