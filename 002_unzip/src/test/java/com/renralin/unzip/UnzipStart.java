/*
 * Builds a two-entry sample archive in a fresh temp directory, extracts it through
 * MainActivityTest.extract with the name song-1, and prints the files written and the result code
 * and extras; apart from extract's check that the activity finished, nothing is asserted.
 */
package com.renralin.unzip;

import android.content.Intent;

import com.renralin.stubs.RarWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts 002_unzip under Robolectric as a caller would: an intent with a sample .rar, then prints
 * what it extracted and its result extras. Run by the README's start command (-Dtest=UnzipStart).
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipStart {

    @Test
    public void start() throws Exception {
        // Unlike TemporaryFolder, this directory is not deleted after the run, so the printed
        // paths still exist afterwards.
        File dir = Files.createTempDirectory("unzip").toFile();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("sample.txt", "sample lyrics".getBytes(StandardCharsets.UTF_8));
        entries.put("sample.fj", "sample chords".getBytes(StandardCharsets.UTF_8));
        File rar = new File(dir, "sample.rar");
        Files.write(rar.toPath(), RarWriter.write(entries));
        File dst = new File(dir, "out");
        System.out.println("srcRarPath=" + rar + " dstDirectoryPath=" + dst + " fileName=song-1");

        ShadowActivity result = MainActivityTest.extract(rar.getPath(), dst, "song-1");

        for (File file : dst.listFiles()) {
            System.out.println("extracted: " + file + " (" + file.length() + " bytes)");
        }
        // getResultIntent is null when no data came with the result, as for a non-.rar source in
        // MainActivityTest, so the print falls back to "(no data)".
        Intent data = result.getResultIntent();
        System.out.println("resultCode=" + result.getResultCode()
                + (data == null ? " (no data)" : " fileName=" + data.getStringExtra("fileName")
                + " myPid=" + data.getIntExtra("myPid", 0)));
    }
}
