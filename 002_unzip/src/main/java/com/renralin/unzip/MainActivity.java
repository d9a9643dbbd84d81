/*
 * Extracts the RAR archive named by the launching intent's extras into a target directory, renames
 * each extracted file, and returns the outcome to the caller. onCreate does all of this on a
 * worker thread, then finishes the activity and kills its own process. unRarFile writes every file
 * entry and collects the written paths. getRename and getFileNameByPath build the new names.
 * isInsideDirectory keeps both the extracted entries and the renamed files under the target
 * directory.
 */
package com.renralin.unzip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Extraction and renaming run off the main thread. Any exception anywhere in the block
        // becomes RESULT_CANCELED.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = getIntent();
                final String srcRarPath = intent.getStringExtra("srcRarPath");
                final String dstDirectoryPath = intent.getStringExtra("dstDirectoryPath");
                final String fileName = intent.getStringExtra("fileName");

                try {
                    final ArrayList<String> outFileList = new ArrayList<>();
                    // A null listener means no progress callbacks are made. outFileList gets only
                    // file entries, not directories.
                    unRarFile(srcRarPath, dstDirectoryPath, null, outFileList);
                    File dstDirectory = new File(dstDirectoryPath);
                    // Files whose new names match are caught by this set before renaming. For
                    // example, "a.txt" and "c.txt" in one folder with fileName "b" both become
                    // "b.txt", so the second add fails.
                    HashSet<File> renamedFiles = new HashSet<>();
                    for (int i = 0; i < outFileList.size(); i++) {
                        File file = new File(outFileList.get(i));
                        File renamed = new File(getRename(file.getPath(), fileName));
                        // The fileName extra could hold "../" parts, so each new name is checked
                        // against the target directory before anything is renamed.
                        if (!isInsideDirectory(dstDirectory, renamed)) {
                            throw new IOException("非法路径：" + fileName);
                        }
                        if (!renamedFiles.add(renamed) || !file.renameTo(renamed)) {
                            throw new IOException("重命名失败：" + renamed);
                        }
                    }

                    Intent data = new Intent();
                    // The caller gets this process's pid along with the name that was applied.
                    data.putExtra("myPid", android.os.Process.myPid());
                    data.putExtra("fileName", fileName);
                    setResult(RESULT_OK, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                }
                finish();

                // The one-second pause comes after finish() and before the process is killed. An
                // interrupt only shortens the wait.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
            }
        }).start();
    }

    /**
     * 解压文件(包含文件夹)
     *
     * @param srcRarPath 欲解压的rar文件的全路径
     * @param dstPath    解压到的文件夹
     * @throws Exception
     */
    public static void unRarFile(String srcRarPath, String dstPath, SeekBar.OnSeekBarChangeListener listener, ArrayList<String> outFileList) throws Exception {
        // Only the suffix is checked, case-insensitively, so "X.RAR" passes.
        if (!srcRarPath.toLowerCase().endsWith(".rar")) {
            System.out.println("非rar文件！");
            throw new Exception(srcRarPath + " 非rar文件！");
        }
        File dstDirectory = new File(dstPath);
        if (!dstDirectory.exists()) {// 目标目录不存在时，创建该文件夹
            dstDirectory.mkdirs();
        }
        Archive archive = new Archive(new File(srcRarPath));
        if (listener != null) {
            listener.onStartTrackingTouch(null);
        }
        // size is the entry count. It is the divisor for the progress percentage below.
        int size = archive.getFileHeaders().size();

        if (archive != null) {
            archive.getMainHeader().print(); //打印文件信息.
            FileHeader fh = archive.nextFileHeader();
            int step = 0;
            while (fh != null) {

                // 防止文件名中文乱码问题的处理
                String entrypath = "";

                // The Unicode name is used when present, so non-ASCII names survive. Backslash
                // separators are then turned into '/'.
                if (fh.getFileNameW().isEmpty()) {
                    entrypath = fh.getFileNameString().trim();
                } else {
                    entrypath = fh.getFileNameW().trim();
                }
                entrypath = entrypath.replaceAll("\\\\", "/");

                if (fh.isDirectory()) { //文件夹
                    File fol = new File(dstPath + "/" + entrypath);
                    // A directory entry that resolves outside dstPath is skipped without an error.
                    if (isInsideDirectory(dstDirectory, fol)) {// 忽略越出目标目录的条目
                        fol.mkdirs();
                    }
                } else { //文件
                    File out = new File(dstPath + "/" + entrypath);
                    try {
                        // This throw is caught just below. Because the entry is outside the
                        // directory, the catch swallows it, so only that entry is skipped.
                        if (!isInsideDirectory(dstDirectory, out)) {// 忽略越出目标目录的条目
                            throw new IOException("非法路径：" + entrypath);
                        }
                        if (!out.exists()) {
                            if (!out.getParentFile().exists()) {// 相对路径可能多级，可能需要创建父目录.
                                out.getParentFile().mkdirs();
                            }
                            out.createNewFile();
                        }
                        FileOutputStream oss = new FileOutputStream(out);
                        archive.extractFile(fh, oss);
                        oss.close();
                        if (outFileList != null) {
                            outFileList.add(out.getPath());
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (isInsideDirectory(dstDirectory, out)) {
                            throw ex;
                        }
                    }
                }
                fh = archive.nextFileHeader();

                step++;
                if (listener != null) {
                    // This is an integer percent. With 4 entries, it reports 25, 50, 75 and 100.
                    listener.onProgressChanged(null, (step * 100 / size), false);
                }
            }
            archive.close();
        }

        if (listener != null) {
            listener.onStopTrackingTouch(null);
        }
    }

    // 判断文件是否位于目标目录之内
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".." and symlinks. The trailing separator stops "/out2/x" from
        // matching "/out", and it also means the directory itself counts as outside.
        String dirPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public static String getRename(String fileName, String newName) {
        // Only the base name in the last path part is replaced, e.g. "/out/a.txt" with "b" gives
        // "/out/b.txt".
        int start = fileName.lastIndexOf('/') + 1;
        // The cut ends at the first dot of the base name, so "/out/a.tar.gz" with "b" gives
        // "/out/b.tar.gz". A name without a dot is replaced whole.
        return fileName.substring(0, start) + newName + fileName.substring(start + getFileNameByPath(fileName, false).length());
    }

    public static String getFileNameByPath(String filePath, boolean withSuffix) {
        int index = filePath.length() - 1;
        // The scan runs backwards to the last '/'. If there is none, index ends at -1 and the
        // whole string is the name.
        while (index > -1 && filePath.charAt(index) != '/') {
            index--;
        }
        if (!withSuffix) {
            String fileNameSuf = filePath.substring(index + 1);
            // The first dot is used, so "x.y.z" without suffix gives "x", and ".hidden" gives an
            // empty string.
            int dotIndex = fileNameSuf.indexOf('.');
            if (dotIndex == -1) {
                return fileNameSuf;
            }
            return fileNameSuf.substring(0, dotIndex);
        }
        return filePath.substring(index + 1);
    }

}
