/*
 * Tests CommonUtils' file-name helpers and downloadFile, with the AppHost.Servers rule serving
 * files and a TemporaryFolder as the download target.
 */
package com.renralin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renralin.AppHost;
import com.renralin.stubs.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Rule
    public final AppHost.Servers host = new AppHost.Servers();

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileNamesWithoutAnExtensionOrInAFolderOfTheSameName() {
        assertEquals("song", CommonUtils.fileNameOf("/sdcard/song", false));
        // A path without an extension gets the new name with none added; the next line shows .txt
        // is kept when there is one.
        assertEquals("/sdcard/晴天", CommonUtils.replaceFileName("/sdcard/song", "晴天"));
        assertEquals("/sdcard/song/晴天.txt", CommonUtils.replaceFileName("/sdcard/song/song.txt", "晴天"));
    }

    @Test
    public void aPathWithoutAnExtensionTakesTheOneOfTheUrlEvenInAFolderWithADot() throws Exception {
        // The dot in songs.v2 must not be taken as the file's extension, so the target chuntian
        // gets .fj from the URL.
        File dir = tmp.newFolder("songs.v2");
        assertTrue(CommonUtils.downloadFile(StandInServer.FILES + "songs/chuntian-renralin.fj", dir + "/chuntian", null));
        assertTrue(new File(dir, "chuntian.fj").isFile());
    }
}
