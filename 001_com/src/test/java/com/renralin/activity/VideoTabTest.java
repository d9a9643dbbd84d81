/*
 * Exercises the video tab of home against the server from the AppHost.Servers rule. The tests
 * cover inline playback in list rows with a stat report on first play, hand-over between rows,
 * taking a row's MediaPlayer to full screen and back, replay after the end, and pull to refresh.
 * They also cover an empty video table, a dropped column and an offline server. ShadowMediaPlayer
 * needs media info registered for a URL before it can play it, so the tests that play register it
 * first. Rows get their surface from drawn, which calls the surface callback by hand.
 */
package com.renralin.activity;

import static com.renralin.AppHost.follow;
import static com.renralin.AppHost.texts;
import static com.renralin.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.AppHost;
import com.renralin.music.R;
import com.renralin.stubs.StandInServer;
import com.renralin.util.StoragePaths;
import com.renralin.view.TextureVideoView;
import com.renralin.view.TextureVideoView.PlayState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoTabTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    /** The video tab of home, with its list loaded. */
    private RecyclerView openVideoTab() {
        // Each call builds a new home, so every test starts from a fresh activity and a freshly
        // loaded list.
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        home.findViewById(R.id.tap_3).performClick();
        waitFor("the video list", () -> texts(home).contains("第三课：跟着歌曲练习"));
        return (RecyclerView) home.findViewById(R.id.rv_vieo_list);
    }

    /** The system gives a row's TextureView its surface once the row is drawn. */
    private static TextureVideoView drawn(View row) {
        TextureVideoView video = (TextureVideoView) row.findViewById(R.id.textureview);
        // Robolectric does not create surfaces for views, so the callback is called directly with
        // a new SurfaceTexture sized 320 by 200; the row needs this before a click can play it.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        return video;
    }

    @Test
    public void videoTabPlaysOneRowInlineReportsTheStatAndGoesFullScreenAndBack() {
        // Each lesson gets a 60000 ms length so the shadow player can prepare it. The full screen
        // later shows this length as 01:00.
        for (int i = 2; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.FILES + "videos/lesson" + i + ".mp4"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        RecyclerView list = openVideoTab();
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("选择模式与计分", ((TextView) first.findViewById(R.id.detail)).getText().toString());
        waitFor("the covers", () -> ((ImageView) second.findViewById(R.id.imv_preview)).getDrawable() != null);
        // Covers are cached on disk as video plus the id plus .png. The first row is vid 3, as the
        // stat body below shows.
        assertTrue(new File(StoragePaths.getCoverCachePath() + "/video3.png").isFile());

        TextureVideoView video3 = drawn(first);
        video3.performClick();
        // The first play sends exactly one request. Each entry in server.received holds the path
        // at index 0 and the body at index 1.
        waitFor("the video stat", () -> host.server.received.size() == 1);
        assertEquals("/api/stat/video/", host.server.received.get(0)[0]);
        assertEquals("vid=3&type=normal&newaud=0&setback=1", host.server.received.get(0)[1]);
        assertEquals(PlayState.PLAYING, video3.getState());
        // A second click on a playing row pauses it.
        video3.performClick();
        assertEquals(PlayState.PAUSE, video3.getState());

        // Another row takes over: the first one stops.
        TextureVideoView video2 = drawn(second);
        video2.performClick();
        // Playing the second row resets the first to INIT and shows its play icon again, so only
        // one row plays at a time.
        waitFor("the first row to stop", () -> video3.getState() == PlayState.INIT
                && first.findViewById(R.id.imv_video_play).getVisibility() == View.VISIBLE);
        assertEquals(PlayState.PLAYING, video2.getState());

        // Full screen takes over the row's player; the row gets it back on return.
        second.findViewById(R.id.full).performClick();
        // The row's surface is destroyed before the full-screen activity is followed; the row is
        // given a new surface when the test comes back.
        video2.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        VideoActivity full = follow(VideoActivity.class);
        // The full screen uses the same MediaPlayer object, held in the static
        // VideoActivity.player, so playback state carries over between the row and the full
        // screen.
        assertSame(video2.getMediaPlayer(), VideoActivity.player);
        TextureView picture = (TextureView) full.findViewById(R.id.textureview);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        // time2 shows the registered 60000 ms length as 01:00.
        assertEquals("01:00", ((TextView) full.findViewById(R.id.time2)).getText().toString());
        // Each tap on the picture toggles between pause and play; while paused, the play icon is
        // visible.
        picture.performClick();
        assertFalse(VideoActivity.player.isPlaying());
        assertEquals(View.VISIBLE, full.findViewById(R.id.imv_video_play).getVisibility());
        picture.performClick();
        assertTrue(VideoActivity.player.isPlaying());
        full.returnClick(null);
        assertTrue(full.isFinishing());
        // Once it has a surface again, the row is expected back in PLAYING, because the shared
        // player went on playing.
        video2.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        assertEquals(PlayState.PLAYING, video2.getState());
    }

    @Test
    public void aFinishedRowOffersReplayAndPullingReloadsTheList() throws Exception {
        // A 1500 ms length lets the video end within the two seconds of looper time that follow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.FILES + "videos/lesson3.mp4"),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        RecyclerView list = openVideoTab();
        View first = list.getChildAt(0);
        TextureVideoView video = drawn(first);
        video.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // layout2 holds the replay control. It is visible once playback completes, and replay
        // hides it again and restarts the player.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout2).getVisibility());
        first.findViewById(R.id.replay).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.layout2).getVisibility());
        assertTrue(video.getMediaPlayer().isPlaying());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) ((View) list.getParent());
        // SwipeRefreshLayout offers no public way to fire its listener, so the test reads the
        // private mListener field by reflection and calls onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        assertEquals("正在刷新，请稍后...", ShadowToast.getTextOfLatestToast());
        // The reload counts as done once the adapter again holds the three videos and the refresh
        // spinner has stopped.
        waitFor("the reloaded list", () -> list.getAdapter().getItemCount() == 3 && !pull.isRefreshing());
    }

    @Test
    public void fullScreenOfAPausedRowUpdatesItsProgressOncePlayed() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandInServer.FILES + "videos/lesson3.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        RecyclerView list = openVideoTab();
        View first = list.getChildAt(0);
        TextureVideoView video = drawn(first);
        video.performClick();
        waitFor("the row to play", () -> video.getState() == PlayState.PLAYING);
        // The row is played and then paused, so the full screen opens on a paused player and must
        // be tapped to resume.
        video.performClick();
        first.findViewById(R.id.full).performClick();
        video.onSurfaceTextureDestroyed(new SurfaceTexture(0));
        VideoActivity full = follow(VideoActivity.class);
        TextureView picture = (TextureView) full.findViewById(R.id.textureview);
        picture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        picture.performClick();
        assertTrue(VideoActivity.player.isPlaying());
        // Seven seconds of looper time let the elapsed-time label move past 00:00 and give layout
        // time to be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNotEquals("00:00", ((TextView) full.findViewById(R.id.time1)).getText().toString());
        assertEquals(View.GONE, full.findViewById(R.id.layout).getVisibility());
    }

    /** The video tab of home, opened on what the server holds now. */
    private SwipeRefreshLayout openVideoTabLoading(SongListActivity home) {
        // Unlike openVideoTab, this waits for no rows, so the tests can watch the load end on
        // whatever the server now returns.
        home.findViewById(R.id.tap_3).performClick();
        return (SwipeRefreshLayout) home.findViewById(R.id.rv_vieo_list).getParent();
    }

    @Test
    public void anEmptyVideoListEndsTheLoad() throws Exception {
        // ae_video is emptied before home is built, so the first load already sees no videos.
        host.server.sql("DELETE FROM ae_video");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        SwipeRefreshLayout pull = openVideoTabLoading(home);
        // The spinner must stop even though no row ever arrives.
        waitFor("the empty list to stop refreshing", () -> !pull.isRefreshing());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_vieo_list)).getAdapter().getItemCount());
    }

    @Test
    public void rowsWithoutASubTitleAreNotListedAndTheCoversStillLoadToTheEnd() throws Exception {
        // With the sub_title column gone, none of the rows is listed, yet the covers are still
        // fetched down to video1.
        host.server.sql("ALTER TABLE ae_video DROP COLUMN sub_title");
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        SwipeRefreshLayout pull = openVideoTabLoading(home);
        waitFor("the last cover", () -> new File(StoragePaths.getCoverCachePath() + "/video1.png").isFile());
        waitFor("the load to end", () -> !pull.isRefreshing());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.rv_vieo_list)).getAdapter().getItemCount());
    }

    @Test
    public void unreachableServerShowsTheLoadFailureToast() {
        // With the server offline, the video load fails and home shows a toast asking the user to
        // check the network settings.
        host.server.online = false;
        SongListActivity home = Robolectric.buildActivity(SongListActivity.class).setup().get();
        home.findViewById(R.id.tap_3).performClick();
        waitFor("the failure toast", () -> ShadowToast.showedToast("数据加载失败，请检查网络设置。"));
    }
}
