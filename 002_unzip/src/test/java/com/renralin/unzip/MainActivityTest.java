/*
 * Robolectric tests that start MainActivity with a launch intent naming a source .rar, a
 * destination folder and a new base name, then check its result code, its result extras and the
 * files left on disk. Each test builds a stored-entry archive with RarWriter in the rule's
 * temporary folder, runs it through extract and reads the outputs back as UTF-8. The cases cover
 * renaming, paths that would leave the destination, clashing names, a damaged entry and a non-.rar
 * source.
 */
package com.renralin.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renralin.stubs.RarWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts MainActivity as a caller does and waits for the worker thread to finish it. */
    static ShadowActivity extract(String srcRarPath, File dst, String fileName) throws Exception {
        Intent intent = new Intent()
                .putExtra("srcRarPath", srcRarPath)
                .putExtra("dstDirectoryPath", dst.getPath())
                .putExtra("fileName", fileName);
        // Only create() is run, never start or resume, so these tests expect the activity to begin
        // its work and call finish from onCreate alone.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        ShadowActivity shadow = shadowOf(activity);
        // The poll gives up after 500 rounds of 10 ms, about five seconds, and the assertion below
        // then fails the test if the activity has still not finished.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        return shadow;
    }

    File rar(Map<String, String> entries) throws Exception {
        Map<String, byte[]> data = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : entries.entrySet()) {
            // A null value marks a folder entry, whose key ends in "/"; RarWriter writes no data
            // for it.
            data.put(e.getKey(), e.getValue() == null ? null : e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        // newFile fails when the file already exists, so each test can build at most one archive
        // with this method.
        File file = tmp.newFile("song.rar");
        Files.write(file.toPath(), RarWriter.write(data));
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void extractsAndRenamesForTheCaller() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("song.txt", "lyrics");
        entries.put("song.fj", "chords");
        entries.put("parts/", null);
        entries.put("parts/song.jp", "melody");
        File dst = new File(tmp.getRoot(), "out");

        ShadowActivity result = extract(rar(entries).getPath(), dst, "晴天-周杰伦-7");

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("晴天-周杰伦-7", result.getResultIntent().getStringExtra("fileName"));
        // Robolectric runs the activity in the test's own process, so the process id it reports
        // must equal the test's myPid.
        assertEquals(android.os.Process.myPid(), result.getResultIntent().getIntExtra("myPid", 0));
        // Each file keeps its extension and its folder while the base name "song" is swapped for
        // the given name: parts/song.jp becomes parts/晴天-周杰伦-7.jp.
        assertEquals("lyrics", read(new File(dst, "晴天-周杰伦-7.txt")));
        assertEquals("chords", read(new File(dst, "晴天-周杰伦-7.fj")));
        assertEquals("melody", read(new File(dst, "parts/晴天-周杰伦-7.jp")));
        assertFalse(new File(dst, "song.txt").exists());
    }

    @Test
    public void skipsAnEntryThatWouldLeaveTheFolder() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("../evil.txt", "outside");
        entries.put("song.txt", "lyrics");
        File dst = new File(tmp.getRoot(), "out");

        ShadowActivity result = extract(rar(entries).getPath(), dst, "a");

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Neither the escaping entry nor its renamed form may land above dst, yet the result stays
        // RESULT_OK and the other entry is still extracted, so one skipped entry does not cancel
        // the run.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "a.txt").exists());
        assertEquals("lyrics", read(new File(dst, "a.txt")));
    }

    @Test
    public void renamesOnlyTheFileNameWhenAFolderHasTheSameName() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("song/", null);
        entries.put("song/song.jp", "melody");
        File dst = new File(tmp.getRoot(), "out");

        ShadowActivity result = extract(rar(entries).getPath(), dst, "a");

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Only the file's base name changes; the folder "song" keeps its name, so the path is
        // song/a.jp and not a/a.jp.
        assertEquals("melody", read(new File(dst, "song/a.jp")));
    }

    @Test
    public void cancelsWhenTwoFilesWouldGetOneName() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("verse.txt", "lyrics");
        entries.put("chorus.txt", "more lyrics");
        File dst = new File(tmp.getRoot(), "out");

        ShadowActivity result = extract(rar(entries).getPath(), dst, "a");

        // Both entries would become a.txt, so the run is expected to be cancelled, with chorus.txt
        // still found under its original name.
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertEquals("more lyrics", read(new File(dst, "chorus.txt")));
    }

    @Test
    public void cancelsWhenAnEntryIsDamaged() throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("song.txt", "lyrics");
        entries.put("song.fj", "chords");
        File file = rar(entries);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the index of "chords" in the string is its
        // byte offset; replacing that byte keeps the size but breaks the CRC32 stored for the
        // entry.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[text.indexOf("chords")] = 'C'; // a byte damaged in the download
        Files.write(file.toPath(), bytes);

        ShadowActivity result = extract(file.getPath(), new File(tmp.getRoot(), "out"), "a");

        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
    }

    @Test
    public void cancelsForANonRarPathOrANameThatWouldLeaveTheFolder() throws Exception {
        File zip = tmp.newFile("song.zip");
        ShadowActivity notRar = extract(zip.getPath(), new File(tmp.getRoot(), "out1"), "a");
        assertEquals(Activity.RESULT_CANCELED, notRar.getResultCode());
        assertNull(notRar.getResultIntent());

        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("song.txt", "lyrics");
        File dst = new File(tmp.getRoot(), "out2");
        // With "../escaped" as the name, song.txt would become escaped.txt in the folder above
        // out2; the run must be cancelled and that file must not appear.
        ShadowActivity badName = extract(rar(entries).getPath(), dst, "../escaped");
        assertEquals(Activity.RESULT_CANCELED, badName.getResultCode());
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
