package com.renralin.activity;

import static com.renralin.AppHost.copy;
import static com.renralin.AppHost.waitFor;
import static com.renralin.fragment.NetSongListFragment2Test.click;
import static com.renralin.fragment.NetSongListFragment2Test.started;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.media.SoundPool;

import com.renralin.AppHost;
import com.renralin.server.BluetoothService;
import com.renralin.stubs.StandInDevice;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Free drum: from home's button, with the bound pick linked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DrumPlayActivity2Test.Pools.class)
public class DrumPlayActivity2Test {

    /** Keeps each pool that loads a sample, so the test can ask which samples were played. */
    @Implements(SoundPool.class)
    public static class Pools extends ShadowSoundPool {
        /**
         * The list is static and is never cleared, so it keeps pools from earlier tests. The
         * copy-on-write list lets loads from another thread add to it while played streams it.
         */
        static final List<SoundPool> pools = new CopyOnWriteArrayList<>();
        @RealObject
        SoundPool pool;

        @Implementation
        @Override
        protected int load(String path, int priority) {
            // A pool loads many samples but is kept only once.
            if (!pools.contains(pool)) {
                pools.add(pool);
            }
            return super.load(path, priority);
        }

        static boolean played(String sample) {
            // The path must match exactly the path the app loaded. For example, "1.OGG" becomes
            // the root dir followed by /Drum/CLASSIC/1.OGG.
            String path = StoragePaths.getRootDir() + "/Drum/CLASSIC/" + sample;
            return pools.stream().anyMatch(p -> shadowOf(p).wasPathPlayed(path));
        }
    }

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Test
    public void thePadsPlayTheirSamplesWhenTappedAndWhenHitOnThePick() throws Exception {
        copy("resources", StoragePaths.getRootDir());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SettingsStore.getInstance().putString("DEVICE_ADDRESS", "C0:FF:EE:00:00:21");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        waitFor("the update check", () -> ShadowToast.showedToast("已是最新版本"));
        StandInDevice device = StandInDevice.install("RenraLin-01", "C0:FF:EE:00:00:21");
        waitFor("the link", () -> BluetoothService.getInstance().getState() == 2);

        click(home.getWindow().getDecorView(), "自由打鼓");
        // The drum screen is built from the intent that home's button started, so it gets the same
        // extras.
        ActivityController<DrumPlayActivity2> drum = Robolectric.buildActivity(DrumPlayActivity2.class, started(DrumPlayActivity2.class)).setup();
        assertTrue(ShadowToast.showedToast("正在初始化鼓音色…"));
        waitFor("the samples", () -> ShadowToast.showedToast("鼓音色加载完成"));
        // Drum mode, then pad reports once the samples are in.
        List<String> sent = device.received();
        // Requires "0B 00" to be present and to come before "00 02". If "00 02" is missing, its
        // index of -1 fails the comparison. For example, ["0B 00", "00 02"] gives 0 < 1, which
        // passes.
        assertTrue(sent.indexOf("0B 00") >= 0 && sent.indexOf("0B 00") < sent.indexOf("00 02"));

        // Each pad is labelled by the sample it plays; the pick's pad n plays sample n.
        click(drum.get().getWindow().getDecorView(), "鼓1");
        assertTrue(Pools.played("1.OGG"));
        // A pad hit on the pick reaches the screen through the Bluetooth link on another thread,
        // so the test waits for the sample instead of asserting at once.
        device.pad(9);
        waitFor("pad 9", () -> Pools.played("9.OGG"));

        drum.pause().stop().destroy();
        // The whole lifecycle is run down to destroy so the command the screen sends on leaving
        // can be checked.
        assertTrue(device.received().contains("00 47"));
        BluetoothService.getInstance().setAutoReconnect(false);
        BluetoothService.getInstance().disconnect();
    }

    @Test
    public void aTapAndLeavingWhileThePlayerIsNotThereYetDoNotCrash() throws Exception {
        // Built without an intent, and with no device or stored address.
        ActivityController<DrumPlayActivity2> drum = Robolectric.buildActivity(DrumPlayActivity2.class).setup();
        waitFor("the samples", () -> ShadowToast.showedToast("鼓音色加载完成"));
        // As before the sound thread has made the player.
        Field player = DrumPlayActivity2.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(drum.get(), null);

        click(drum.get().getWindow().getDecorView(), "鼓1");
        drum.pause().stop().destroy();
    }
}
