/*
 * Builds every path from Environment.getExternalStorageDirectory plus fixed folder names, with no
 * caching. Several getters are aliases that return the same string under another name. The getters
 * only compute paths and never create folders; init creates them.
 */
package com.renralin.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Every on-device path. All of them lie under one folder on external storage:
 *
 * <pre>
 * &lt;external storage&gt;/RenraLin/
 *     resources/          getRootDir() = getBasePath(); the init resources are extracted here
 *         sound/ sound2/ sound3/ sound4/  chord samples (ChordPlayer)
 *         PianoSound/ Drum/&lt;kit&gt;/ ElectricGuitarSound/  track samples (SoundPoolPlayer, SoundPlayer)
 *         firmware.bin    getFirmwarePath() = getInitFilePath()
 *         data/           getDataDir(): caches and the drum patterns &lt;drumNames[i]&gt;.ffj
 *     songs/              getSongDir() = getSongRootPath()
 *     download/           getDownloadDir(); also the update APK, getApkPath()
 *     cover/              getCoverCachePath()
 * </pre>
 *
 * The paths are worked out on every call, so they follow the storage root if it changes.
 */
public class StoragePaths {
    // 鼓音源文件夹，按 drumType 个位取
    public static final String[] DRUM_KITS = {"CLASSIC"};
    // 默认鼓点文件名（.ffj），按 drumType 十位取
    public static String[] drumNames = {"pop44", "waltz43", "ballad86"};

    /**
     * Every other path starts from this one.
     */
    private static String getAppDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/RenraLin";
    }

    /**
     * Creates the folders; this needs the storage permission.
     */
    public static void init(Context context) {
        // mkdirs also creates missing parents, so the first entry makes the app folder and its
        // resources folder together.
        String[] dirs = {getRootDir(), getDataDir(), getSongDir(), getDownloadDir(), getCoverCachePath()};
        for (String dir : dirs) {
            File file = new File(dir);
            if (!file.isDirectory()) {
                file.mkdirs();
            }
        }
    }

    public static String getRootDir() {
        // Sample folders and the firmware sit here; ChordPlayer appends /sound/ or /sound<n>/ to
        // it.
        return getAppDir() + "/resources";
    }

    public static String getBasePath() {
        return getRootDir();
    }

    public static String getDataDir() {
        return getRootDir() + "/data";
    }

    public static String getSongDir() {
        return getAppDir() + "/songs";
    }

    public static String getSongRootPath() {
        return getSongDir();
    }

    public static String getDownloadDir() {
        return getAppDir() + "/download";
    }

    public static String getCoverCachePath() {
        return getAppDir() + "/cover";
    }

    public static String getApkPath() {
        // Gives <external storage>/RenraLin/download/RenraLin.apk, the same name on every call.
        return getDownloadDir() + "/RenraLin.apk";
    }

    public static String getFirmwarePath() {
        return getRootDir() + "/firmware.bin";
    }

    public static String getInitFilePath() {
        return getFirmwarePath();
    }
}
