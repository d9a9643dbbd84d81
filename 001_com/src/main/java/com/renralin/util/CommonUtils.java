/*
 * Static helpers for an Android app: unit conversion, a single shared toast, recursive asset
 * copying, an HTTP download and RAR extraction that report progress, and assorted window,
 * file-name, device-ID and install helpers. The download and extraction methods use a
 * SeekBar.OnSeekBarChangeListener as a progress callback in a fixed order: onStartTrackingTouch
 * once, onProgressChanged with a value from 0 to 100, then onStopTrackingTouch. They always pass
 * null as the SeekBar and false as fromUser, so listeners must not use the SeekBar argument. The
 * only shared state is the current toast and the toast switch; everything else works on its
 * arguments.
 */
package com.renralin.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("NewApi")
public class CommonUtils {

    /**
     * Converts density-independent pixels to pixels, rounding to nearest by adding 0.5 before
     * truncation: with density 1.5, 3 dp gives 4.5 + 0.5 = 5.0, so 5 px; with density 2.0, 10 dp
     * gives 20 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.density) + 0.5f);
    }

    /**
     * Toast last shown by showToast, kept so the next call can cancel it; null when this class is
     * showing none.
     */
    public static Toast currentToast = null;
    /**
     * When false, showToast still cancels any visible toast but shows nothing new.
     */
    public static boolean toastEnabled = true;

    public static void showToast(Context context, String message) {
        // Cancelling first stops rapid calls from queueing long toasts one after another, so only
        // the latest message stays on screen.
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        if (toastEnabled) {
            currentToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            currentToast.show();
        }
    }

    /**
     * Reads a byte as 0–255 instead of -128–127: -1 gives 256 − 1 = 255, -128 gives 128, and
     * non-negative values are returned unchanged.
     */
    public static int unsignedByte(byte b) {
        return b<0 ? (256 + b) : b;
    }

    /**
     * 复制（或从assets目录复制）文件到指定路径
     */
    public static void copyAssets(Context context, String assetPath, File target)
            throws IOException {
        // AssetManager.list returns the children of a directory and an empty array for a plain
        // file, which is how the branch below tells the two apart; an empty asset directory
        // therefore takes the file branch.
        String[] fileNames = context.getAssets().list(assetPath);
        if (fileNames.length > 0) {// 如果是目录
            target.mkdirs();
            for (String fileName : fileNames) {
                // Recurses with "/"-joined paths on both sides, so the asset tree is mirrored
                // under target.
                copyAssets(context, assetPath + "/" + fileName,
                        new File(target.getPath() + "/" + fileName));
            }
        } else {// 如果是文件
            // An existing target file is never overwritten, so an earlier copy is kept even if the
            // asset has changed.
            if (target.isFile() && target.exists())
                return;
            InputStream is = context.getAssets().open(assetPath);
            FileOutputStream fos = new FileOutputStream(target);
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = is.read(buffer)) != -1) {// 循环从输入流读取
                // buffer字节
                fos.write(buffer, 0, byteCount);// 将读取的输入流写入到输出流
            }
            fos.flush();// 刷新缓冲区
            is.close();
            fos.close();
        }
    }

    /**
     * Convenience overload that wraps the path string in a File.
     */
    public static void copyAssets(Context context, String assetPath, String target)
            throws IOException {
        copyAssets(context, assetPath, new File(target));
    }

    /**
     * 可更新进度条的下载方式
     */
    public static boolean downloadFile(String urlStr, String savePathWithName,
                                       @Nullable SeekBar.OnSeekBarChangeListener seekBarListener) {
        // Delegates with no error array, so a failure shows only as the false return value and the
        // printed stack trace.
        return downloadFile(urlStr, savePathWithName, seekBarListener, (String[]) null);
    }
    /**
     * @param urlStr               要下载的文件的地址
     * @param savePathWithName     要保存到的路径（文件名在此处可有可无）
     * @param seekBarListener      如要显示进度，传入此参数
     * @param errorInfoStringArray 当返回false时，传入此参数可以获取错误信息，若传入空，则不提供错误信息，传入长度大于0的数组才有效
     * @return 是否下载成功
     */
    public static boolean downloadFile(String urlStr, String savePathWithName,
                                       @Nullable SeekBar.OnSeekBarChangeListener seekBarListener,
                                       @Nullable String[] errorInfoStringArray) {
        // Stays true unless the try block throws; any exception, from a malformed URL to a failed
        // connection or an unwritable file, turns it false.
        boolean isSuccess = true;
        // The literal text "null" is treated as no URL and fails at once, without opening a
        // connection.
        if (urlStr.equals("null")) return false;
        URL url;
        HttpURLConnection urlConnection;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            // 构造URL
            url = new URL(urlStr);
            // 打开连接
            urlConnection = (HttpURLConnection) url.openConnection();
            // 连接
            urlConnection.connect();
            // 构造输入流
            bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
            // 获取文件总长度
            int totalLength = urlConnection.getContentLength();
            // getContentLength returns -1 when the server sends no length, in which case the size
            // is not printed.
            if (totalLength != -1)
                System.out.println("文件长度：" + totalLength / 1024F + "Kb");
            // 缓冲区
            int BUFFER_SIZE = 2048;
            byte[] bytes = new byte[BUFFER_SIZE];
            int readedLength, readedTotalLength = 0;
            // 获取存储路径
            if (savePathWithName.indexOf('.', savePathWithName.lastIndexOf('/') + 1) == -1) {
                //路径中未提供文件名
                int i;
                for (i = urlStr.length() - 1; i >= 0; i--) {
                    if (urlStr.charAt(i) == '.')
                        break;
                }
                // i stays -1 only when the URL contains no '.', and the save path is then used as
                // given.
                if (i >= 0)
                    savePathWithName += urlStr.substring(i, urlStr.length());
            }
            // FileOutputStream creates or truncates this file; if its parent directory does not
            // exist the constructor throws and the method returns false.
            File toSave = new File(savePathWithName);
            // 构造输出流
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(toSave));
            // UI开始显示
            if (seekBarListener != null)
                seekBarListener.onStartTrackingTouch(null);
            // progressTemp holds the last reported percentage, starting at -1 so the first
            // computed value is always sent.
            int progressTemp = -1, progressCurrent;
            // 从输入流中读出，写到输出流里
            while ((readedLength = bufferedInputStream.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, readedLength);
                // UI更新进度
                readedTotalLength += readedLength;
                // Whole percentage of bytes received: 1,024 of 2,048 gives 50. Because a value is
                // sent only when it changes, the listener gets at most one call per percent
                // instead of one per 2 KB chunk.
                progressCurrent = (int) (((float) readedTotalLength / totalLength) * 100f);
                if (seekBarListener != null) {
                    if (progressTemp != progressCurrent) {
                        seekBarListener.onProgressChanged(null, progressCurrent, false);
                        progressTemp = progressCurrent;
                    }
                }
            }
            // 输出流刷新
            bufferedOutputStream.flush();
            // 关闭连接
            bufferedInputStream.close();
            urlConnection.disconnect();
            // UI结束显示
            if (seekBarListener != null)
                seekBarListener.onStopTrackingTouch(null);
        } catch (Exception e) {
            // onStopTrackingTouch is not called on this path, so a listener that shows progress UI
            // must also check the return value to close it.
            isSuccess = false;
            e.printStackTrace();
            // Only slot 0 of the caller's array is written; it receives the full trace text,
            // causes included, from stackTraceToString.
            if (errorInfoStringArray != null && errorInfoStringArray.length > 0)
                errorInfoStringArray[0] = stackTraceToString(e);
        } finally {
            // Runs on success and failure alike; closing the buffered output stream also flushes
            // any bytes still buffered when the loop threw.
            try {
                if (bufferedInputStream != null)
                    bufferedInputStream.close();
                if (bufferedOutputStream != null)
                    bufferedOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * Checks that file, once getCanonicalPath has resolved ".." segments and symbolic links, is
     * basePath itself or lies beneath it. A separator is appended to the prefix so that
     * "/data/out2/x" is not accepted for the base "/data/out". basePath must already be canonical,
     * as the extraction methods make it.
     */
    private static boolean isInsideDir(String basePath, File file) throws IOException {
        String filePath = file.getCanonicalPath();
        if (filePath.equals(basePath)) return true;
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Extracts every entry of a RAR archive into extractDir, creating folders as needed, and
     * reports progress by entry count. Only the ".rar" suffix of the name is checked,
     * case-insensitively. Failing to open the archive throws to the caller, while a failure on one
     * file is printed and the loop moves on to the next entry.
     */
    public static void extractRar(String unrarPath, String extractDir,
                                  SeekBar.OnSeekBarChangeListener listener) throws Exception {
        //判断是否是rar文件
        if (!unrarPath.toLowerCase().endsWith(".rar")) {
            System.out.println("非rar文件！");
            throw new Exception(unrarPath + " 非rar文件！");
        }
        FileOutputStream fileOutputStream;
        // 判断是否存在解压文件夹
        File dir = new File(extractDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Canonical form of the target directory, computed once and used as the base for every
        // entry's containment check.
        String baseDir = new File(extractDir + "/").getCanonicalPath();
        //获取rar压缩文件
        Archive archive = new Archive(new File(unrarPath));
        if (listener != null)
            listener.onStartTrackingTouch(null);
        int searchBarProgress;
        // The total comes from the archive's header list, so progress is measured in entries, not
        // bytes.
        int totalCount = archive.getFileHeaders().size(), countCurrent = 0;//进度条测试
        if (archive != null) {
            //打印头文件信息
            archive.getMainHeader().print();
            //遍历
            FileHeader fileHeader = archive.nextFileHeader();
            // nextFileHeader returns null after the last entry, which ends the loop.
            while (fileHeader != null) {
                //优先使用Unicode文件名
                String fileName = fileHeader.getFileNameW().isEmpty() ? fileHeader.getFileNameString() : fileHeader.getFileNameW();
                //去除名称前后可能存在的空格
                fileName = fileName.trim();
                //将\転为/
                fileName = fileName.replaceAll("\\\\", "/");
                //路径不在解压目录内则跳过
                if (!isInsideDir(baseDir, new File(extractDir + "/" + fileName))) {
                    // Entries whose resolved path would leave extractDir, such as names containing
                    // "../", are only logged and never written.
                    System.out.println("跳过: " + fileName);
                }
                //如果是文件夹则创建
                else if (fileHeader.isDirectory())
                    new File(extractDir + "/" + fileName).mkdirs();
                //否则为文件，则解压
                else {
                    File file = new File(extractDir + "/" + fileName);

                    try {
                        // The parent is created first because createNewFile and FileOutputStream
                        // fail when it is missing; a file that already exists is opened again and
                        // overwritten.
                        if (!file.exists()) {
                            //如果父级目录不存在就创建
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        // Each entry gets its own stream, closed right after its data is written,
                        // so only one output file is open at a time.
                        fileOutputStream = new FileOutputStream(file);
                        archive.extractFile(fileHeader, fileOutputStream);
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //获取下一个
                fileHeader = archive.nextFileHeader();

                // 更新进度条测试
                countCurrent++;
                // Skipped entries and directories count too: in a 12-entry archive the third entry
                // reports 3 * 100 / 12 = 25, and the last reports exactly 100. Multiplying before
                // dividing keeps whole-percent precision.
                searchBarProgress = countCurrent * 100 / totalCount;
                if (listener != null) {
                    listener.onProgressChanged(null, searchBarProgress, false);
                }
            }
            archive.close();
        }
        // As in downloadFile, onStopTrackingTouch is reached only when no exception escaped.
        if (listener != null)
            listener.onStopTrackingTouch(null);
    }

    /**
     * Same extraction as extractRar, entry for entry, but it also appends to extractedFiles the
     * path of each file written without an exception. Directories and skipped entries are never
     * added, and a null list is allowed.
     */
    public static void extractRarWithList(String unrarPath, String extractDir,
                                  SeekBar.OnSeekBarChangeListener listener,
                                          ArrayList<String> extractedFiles) throws Exception {
        //判断是否是rar文件
        if (!unrarPath.toLowerCase().endsWith(".rar")) {
            System.out.println("非rar文件！");
            throw new Exception(unrarPath + " 非rar文件！");
        }
        FileOutputStream fileOutputStream;
        // 判断是否存在解压文件夹
        File dir = new File(extractDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String baseDir = new File(extractDir + "/").getCanonicalPath();
        //获取rar压缩文件
        Archive archive = new Archive(new File(unrarPath));
        if (listener != null)
            listener.onStartTrackingTouch(null);
        int searchBarProgress;
        int totalCount = archive.getFileHeaders().size(), countCurrent = 0;//进度条测试
        if (archive != null) {
            //打印头文件信息
            archive.getMainHeader().print();
            //遍历
            FileHeader fileHeader = archive.nextFileHeader();
            while (fileHeader != null) {
                //优先使用Unicode文件名
                String fileName = fileHeader.getFileNameW().isEmpty() ? fileHeader.getFileNameString() : fileHeader.getFileNameW();
                //去除名称前后可能存在的空格
                fileName = fileName.trim();
                //将\転为/
                fileName = fileName.replaceAll("\\\\", "/");
                //路径不在解压目录内则跳过
                if (!isInsideDir(baseDir, new File(extractDir + "/" + fileName))) {
                    System.out.println("跳过: " + fileName);
                }
                //如果是文件夹则创建
                else if (fileHeader.isDirectory())
                    new File(extractDir + "/" + fileName).mkdirs();
                //否则为文件，则解压
                else {
                    File file = new File(extractDir + "/" + fileName);

                    try {
                        if (!file.exists()) {
                            //如果父级目录不存在就创建
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            file.createNewFile();
                        }
                        fileOutputStream = new FileOutputStream(file);
                        archive.extractFile(fileHeader, fileOutputStream);
                        fileOutputStream.close();
                        // Added only after the write and close succeed; the paths are built from
                        // extractDir as given, not canonicalized.
                        if (extractedFiles != null)
                            extractedFiles.add(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //获取下一个
                fileHeader = archive.nextFileHeader();

                // 更新进度条测试
                countCurrent++;
                searchBarProgress = countCurrent * 100 / totalCount;
                if (listener != null) {
                    listener.onProgressChanged(null, searchBarProgress, false);
                }
            }
            archive.close();
        }
        if (listener != null)
            listener.onStopTrackingTouch(null);
    }

    /**
     * 状态栏收起方法
     */
    public static void collapseStatusBar(Context context) {
        try {
            // The status bar service is looked up by its string name and driven by reflection; any
            // failure, such as a missing method or a refused call, is printed and ignored, leaving
            // the bar as it was.
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            // On API 16 and below the method is named collapse; later releases name it
            // collapsePanels.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                collapse = statusBarManager.getClass().getMethod("collapse");
            else
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            collapse.invoke(statusBarManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public static Drawable loadDrawable(Context context, int resId) {
        // getDrawable(int) without a theme is deprecated, hence the suppression on the method.
        Drawable drawable = context.getResources().getDrawable(resId);
        // A new drawable's bounds are empty, so without this it would draw nothing when used
        // directly, for example in setCompoundDrawables; here they are set to its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }

    public static void enterImmersiveMode(Activity activity) {
        // requestFeature must run before the activity's content is set, so this helper has to be
        // called before setContentView.
        activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Below Lollipop only the title bar is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            View decorView = window.getDecorView();
            // Lays content out behind the status and navigation bars while both bars stay visible;
            // LAYOUT_STABLE keeps the reported insets constant as the bars change.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(option);
            // This flag is needed for the two bar colours below to take effect; the navigation bar
            // becomes a partly transparent black.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(0x55000000);
        }
    }

    /**
     * Takes the part of path after its last '/', or the whole string when there is none. Without
     * the extension it cuts at the first '.', so "/a/b.tar.gz" gives "b", or "b.tar.gz" with
     * withExt true; a name starting with '.' yields an empty string.
     */
    public static String fileNameOf(String path, boolean withExt) {
        int index = path.length() - 1;
        while (index > -1) {
            if (path.charAt(index) == '/') break;
            index--;
        }
        if (!withExt) {
            String name = path.substring(index + 1);
            return name.indexOf('.') == -1 ? name : name.substring(0, name.indexOf('.'));
        } else
            return path.substring(index + 1);
    }

    /**
     * 由设备ID、SIM卡序列号和ANDROID_ID生成设备UUID
     */
    public static String deviceUuid(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // These calls need the phone-state permission at run time; the annotations only silence
        // lint.
        @SuppressLint("MissingPermission") final String tmDevice = tm.getDeviceId();
        @SuppressLint("MissingPermission") final String tmSerial = tm.getSimSerialNumber();
        @SuppressLint("HardwareIds") final String androidId =
                android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // The hash of ANDROID_ID forms the high 64 bits; the device ID hash shifted into the upper
        // half, ORed with the SIM serial hash, forms the low 64 bits. String.valueOf turns a null
        // device ID or serial into "null" so hashing still works, but a null ANDROID_ID would
        // throw here.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) String.valueOf(tmDevice).hashCode() << 32) | String.valueOf(tmSerial).hashCode());
        return deviceUuid.toString();
    }

    /**
     * Replaces the base name, meaning the text after the last '/' and before the first following
     * '.', with target, keeping the directory and extension. For ("/sdcard/1.txt", "2"),
     * sourceName is "1" and start is 8, giving "/sdcard/" + "2" + ".txt". A name without '.' is
     * replaced whole.
     */
    public static String replaceFileName(String filePathOrName, String target) {
        // /sdcard/1.txt -> /sdcard/2.txt
        String sourceName = CommonUtils.fileNameOf(filePathOrName, false);
        int start = filePathOrName.lastIndexOf('/') + 1;
        return filePathOrName.substring(0, start) + target + filePathOrName.substring(start + sourceName.length());
    }

    /**
     * Prints e's trace into a string, then the trace of each cause in turn until getCause returns
     * null; downloadFile uses it to fill its error slot.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return writer.toString();
    }

    public static void installApk(Context context, String apkLocalPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 由于没有在Activity环境下启动Activity,设置下面的标签
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = FileProvider.getUriForFile(context, "com.renralin.music.fileProvider", new File(apkLocalPath));
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(apkLocalPath)), "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context, such as a service, start the installer.
            // setFlags replaces any earlier flags, which is why each branch sets its full set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
