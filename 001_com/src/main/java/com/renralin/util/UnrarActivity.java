/*
 * Downloads the parts of a RAR archive listed by a remote service and renames them to a base name
 * supplied by the caller. It reports the outcome through setResult. The work runs on a background
 * thread started in onCreate, and back presses and outside touches are ignored so the screen stays
 * until that thread calls finish. A success result carries fileName and the process id; a failure
 * carries the exception message and the process id, and also shows a toast. isDirectChild keeps
 * every written or renamed file directly inside its target directory.
 */
package com.renralin.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.util.net.AdviceSender;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnrarActivity extends Activity {
    @Override
    public void onBackPressed() {
     // disable the back button
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unrar);

        setFinishOnTouchOutside(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                String srcRarPath = intent.getStringExtra("srcRarPath");
                String dstDirectoryPath = intent.getStringExtra("dstDirectoryPath");
                String fileName = intent.getStringExtra("fileName");

                try {
                    ArrayList<String> partPaths = new ArrayList<String>();
                    downloadRarParts(srcRarPath, dstDirectoryPath, null, partPaths);
                    for (int i = 0; i < partPaths.size(); i++) {
                        File rf = new File(partPaths.get(i));
                        File target = new File(renameBaseName(rf.getPath(), fileName));
                        // Rejects names that would leave the directory: a fileName of "../x" puts
                        // the target's parent outside it and aborts the remaining renames.
                        if (!isDirectChild(rf.getAbsoluteFile().getParentFile(), target)) {
                            throw new Exception("文件名无效");
                        }
                        if (!rf.renameTo(target)) {
                            throw new Exception("rename failed");
                        }
                    }
                    Intent rintent = new Intent();
                    rintent.putExtra("fileName", fileName);
                    rintent.putExtra("myPid", android.os.Process.myPid());
                    setResult(RESULT_OK, rintent);
                } catch (final Exception e) {
                    e.printStackTrace();
                    Intent rintent = new Intent();
                    rintent.putExtra("msg", e.getMessage());
                    rintent.putExtra("myPid", android.os.Process.myPid());
                    setResult(RESULT_CANCELED, rintent);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnrarActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                finish();
            }
        }).start();
    }

    /**
     * Posts the URL to the service and expects JSON with code 200 and a data array. It downloads
     * entries from index 1 onward to rarPath/MusicCacheSong<i><extension>, and the first failure
     * throws and stops the loop.
     */
    public static void downloadRarParts(String rarUrl, String rarPath, SeekBar.OnSeekBarChangeListener listener, ArrayList<String> listToAdd) throws Exception {
        //获取服务器文件地址并逐个下载
        String response[] = new String[1];
        boolean ok = AdviceSender.postForm("http://api.rar-service.example:5000/api/stat/rar/", "url=" + rarUrl, response);
        if (!ok) {
            throw new Exception("网络连接失败");
        }
        JSONObject result = new JSONObject(response[0]);
        if (result.getInt("code") != 200) {
            throw new Exception(result.getString("message"));
        }
        JSONArray ary = result.getJSONArray("data");
        String savePath;
        for (int i = 1; i < ary.length(); i++) {
            String downloadUrl = ary.getString(i);
            new File(rarPath).mkdirs();
            savePath = rarPath + "/MusicCacheSong" + i + getExtension(downloadUrl);
            if (!isDirectChild(new File(rarPath + "/"), new File(savePath))) {
                throw new Exception("下载地址无效");
            }
            if (!CommonUtils.downloadFile(downloadUrl, savePath, null, null)) {
                throw new Exception("下载失败");
            }
            if (listToAdd != null) { //记下各分卷的路径
                listToAdd.add(savePath);
            }
        }
    }

    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Replaces the base name, so /d/MusicCacheSong1.rar with newName song gives /d/song.rar;
     * String.replace changes every occurrence of the old base name in the path.
     */
    public static String renameBaseName(String fullName, String newName) {
        String oldName = getFileName(fullName, false);
        return fullName.replace(oldName, newName);
    }

    /**
     * Scans back to the last '/'. Without the extension it cuts at the first '.', so a.b.rar gives
     * a, and a name with no dot makes substring throw.
     */
    public static String getFileName(String fileName, boolean withExtension) {
        int start = fileName.length() - 1;
        while (start > -1 && fileName.charAt(start) != '/') {
            start--;
        }
        if (withExtension) {
            start++;
            fileName = fileName.substring(start);
        } else {
            start++;
            fileName = fileName.substring(start);
            start = fileName.indexOf('.');
            fileName = fileName.substring(0, start);
        }
        return fileName;
    }

    /**
     * Returns the suffix from the last dot, such as .rar, or null when there is no dot or the dot
     * is the last character.
     */
    public static String getExtension(String file) {
        int index = file.lastIndexOf('.');
        if (index != -1 && index < file.length() - 1) {
            return file.substring(index);
        }
        return null;
    }

}
