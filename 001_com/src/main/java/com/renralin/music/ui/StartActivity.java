/*
 * Runs the launch screen: once permissions are granted it switches Bluetooth on, starts a timed
 * progress bar, wipes the app directories when a first-run flag asks for it, makes sure the UnRAR
 * asset is on disk, initialises the app and then, one second later, opens the main or login
 * screen. A separate resource chain fetches a JSON list of resource items, serving a cached copy
 * first, and compares it with the .rar files already in the download directory. Missing items are
 * downloaded one at a time and then unpacked one at a time, each step starting the next from its
 * own success callback. After the last unpack, the ids of all items are stored in the cache under
 * the ResConfig key. The timer, the downloads and the unpacks all draw on the same progress bar
 * and status text.
 */
package com.renralin.music.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.renralin.music.R;
import com.renralin.music.common.ApiConstants;
import com.renralin.music.bean.InitResourceItem;
import com.renralin.music.bean.ProgressEmitter;
import com.renralin.music.net.HttpClient;
import com.renralin.music.net.cache.CacheEntry;
import com.renralin.music.net.cache.CacheMode;
import com.renralin.music.net.callback.FileCallback;
import com.renralin.music.net.callback.JsonCallback;
import com.renralin.music.net.db.CacheManager;
import com.renralin.music.net.model.Progress;
import com.renralin.music.net.model.Response;
import com.renralin.music.net.request.base.BaseRequest;
import com.renralin.music.net.utils.FileCacheUtils;
import com.renralin.music.database.DatabaseHelper;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.data.DataStore;
import com.renralin.music.util.AppSetup;
import com.renralin.music.util.Logger;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.StorageUtils;
import com.renralin.music.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Extends the permission base so that setup starts only from onPermissionsGranted; initData just
 * inflates the layout and binds the two views.
 */
public class StartActivity extends PermissionActivity {

    private ProgressBar progressBar;
    private TextView initText;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Guards onPermissionsGranted so runSetup runs once per activity instance, even if the
     * callback fires again.
     */
    private boolean initStarted;
    /**
     * Handle for the 200 ms progress ticker; the ticker disposes it itself, or onDestroy does if
     * it is still live.
     */
    private Disposable timerDisposable;

    /**
     * Cache key for the array of resource ids; it is written when the ids are rebuilt from
     * ResConfig.cache and after every archive has been unpacked.
     */
    private String resConfigKey = "ResConfig";

    @Override
    public void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcome);

        initText = findViewById(R.id.init_text);
        progressBar = findViewById(R.id.init_progress);
    }

    @Override
    public void onPermissionsGranted() {
        if (initStarted)  {
            return;
        }
        initStarted = true;

        runSetup();
    }

    private void runSetup() {
        // getAdapter returns null on devices without Bluetooth; setup is then abandoned and only
        // the delayed navigation in finishInit runs.
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showToast(this, getString(R.string.activity_welcome_ble_not_support));
            finishInit();
            return;
        } else {// 打开本地蓝牙
            bluetoothAdapter.enable();
        }
        // 启动进度条计时器
        startProgressTimer();


        // markInitDone clears the flag right after the wipe, so the directories are wiped only on
        // the first launch that reaches this point.
        if(PrefsUtils.getInstance().needInit()) {
            clearAppDirs();
            PrefsUtils.getInstance().markInitDone();
        }

        // 检查Unrar的文件夹是否存在
        checkUnrarAsset();

        // 初始化
        initApp();
        // 完成Welcome的初始化
        finishInit();

        // This still runs before the navigation, because finishInit only posts its Runnable, which
        // waits 1000 ms on this thread's looper.
        if(!DatabaseHelper.isCreated()) {
            DatabaseHelper.create();
        }
    }

    private void initApp() {
        AppSetup.init();
    }

    /**
     * Fetches the resource list with a cache-first mode and decides whether downloading is needed.
     * With no ResConfig entry in the cache, or when the number of files in the download directory
     * differs from the list length, it hands over to confirmDownload; otherwise it checks that
     * each item has a matching <id>.rar file.
     */
    private void checkResources() {
        HttpClient.get(ApiConstants.initResourceUrl)
            .cacheMode(CacheMode.FIRST_CACHE_THEN_REQUEST)
            .execute(new JsonCallback<List<InitResourceItem>>() {
                @Override
                public void onError(Response<List<InitResourceItem>> response) {
                    super.onError(response);
                    Logger.log("StartActivity: 网络请求错误");
                    ToastUtil.showToast(StartActivity.this, "请检查网络");
                    // A network error still leads on to the next screen after a toast.
                    finishInit();
                }

                @Override
                public void onSuccess(Response<List<InitResourceItem>> response) {
                    try {
                        // A null or empty list returns without calling finishInit or
                        // confirmDownload.
                        if (response.body() == null || response.body().isEmpty()) {
                            return;
                        }
                        CacheEntry<?> cacheData = CacheManager.getInstance().get(resConfigKey);
                        if (cacheData == null) {
                            confirmDownload(response);
                        } else {
                            String resRoot = StorageUtils.getDownloadDir();
                            List<String> resFiles = FileCacheUtils.listNames(resRoot);
                            // Example: the list holds ids 3 and 7 and the directory holds 3.rar
                            // and 7.rar; the sizes match, every name is found, i ends at 2, which
                            // equals resFiles.size(), and finishInit runs.
                            if (resFiles != null && response.body().size() == resFiles.size()) {
                                int i;
                                for(i=0; i<response.body().size(); i++) {
                                    String name = response.body().get(i).getId()+".rar";
                                    if (!resFiles.contains(name)) {
                                        break;
                                    }
                                }
                                if (i == resFiles.size()) {
                                    finishInit();
                                }
                            } else {
                                confirmDownload(response);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception thrown in this callback, including from the cache or the
                        // file listing, only leads to a download-failed toast.
                        e.printStackTrace();
                        ToastUtil.showToast(StartActivity.this,
                                getString(R.string.activity_welcome_res_download_failed));
                    }
                }
        });


    }

    /**
     * Returns false only when isResCached is not yet set and ResConfig.cache exists in the
     * resource directory. In that case it reads the saved id array back, stores it in the cache
     * under resConfigKey with the same settings used after unpacking, and sets the cached flag. In
     * the other two cases it returns true.
     */
    private boolean needsDownload() {
        if (PrefsUtils.getInstance().isResCached()) {
            return true;
        }
        String resConfigFile = StorageUtils.getResourceDir() + "/ResConfig.cache";
        if (FileCacheUtils.exists(resConfigFile)) {
            // 重新rebuild
            int[] ids = (int[])DataStore.readData("ResConfig.cache");
            CacheEntry entry = new CacheEntry<int[]>();
            entry.setData(ids);
            entry.setLocalExpire(-1);
            entry.setKey(resConfigKey);
            entry.setExpire(false);
            CacheManager.getInstance().replace(resConfigKey, entry);
            PrefsUtils.getInstance().markResCached();
            return false;
        }
        return true;
    }

    /**
     * getWifiState reports whether the Wi-Fi radio is on, not whether a network is connected. When
     * it is not on, a dialog that cannot be cancelled lists every item's comment: yes starts the
     * download, and no closes this screen without navigating anywhere. When it is on, the download
     * starts straight away.
     */
    private void confirmDownload(final Response<List<InitResourceItem>> response) {
        if (!needsDownload()) {
            finishInit();
            return;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            String content = getString(R.string.activity_welcome_res_hint1);
            // Builds the dialog text as hint1, then one line per item comment, then hint2.
            for (int i=0; i<response.body().size(); i++) {
                content += (response.body().get(i).getComment() + "\n");
            }
            content += getString(R.string.activity_welcome_res_hint2);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_welcome_dialog_download_title)
                    .setMessage(content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.activity_welcome_dialog_button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startResourceDownload(response);
                                }
                            })
                    .setNegativeButton(R.string.activity_welcome_dialog_button_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                    .create().show();
        } else {
            startResourceDownload(response);
        }
    }

    /**
     * items.get(0) needs a non-empty list, which checkResources guarantees by returning early on
     * an empty body. The copy is passed as the all list used for the n/total label, and the
     * response's own list is the work list that each successful download shrinks.
     */
    private void startResourceDownload(Response<List<InitResourceItem>> response) {
        initText.setText(getString(R.string.activity_welcome_res_download_begin));
        List<InitResourceItem> items = response.body();
        List<InitResourceItem> itemTemp = new ArrayList<>(items);
        downloadResource(itemTemp, items, items.get(0));
    }

    /**
     * Downloads one item to <downloadDir>/<id>.rar. Its success callback removes the item from
     * itemTemp and recurses on the new head, so downloads run strictly one after another. Once
     * itemTemp is empty, a fresh copy of all drives the unpack chain.
     */
    private void downloadResource(final List<InitResourceItem> all,
                                  final List<InitResourceItem> itemTemp,
                                  final InitResourceItem resourceItem) {
        final String info = getString(R.string.activity_welcome_res_downloading)
                + resourceItem.getComment();
        // Example: the third of five items gives "3/5"; indexOf returns the position of the first
        // element equal to the item.
        final String index = (all.indexOf(resourceItem) + 1) + "/" + all.size();

        HttpClient.get(resourceItem.getUrl())
                .execute(new FileCallback(StorageUtils.getDownloadDir(),
                        resourceItem.getId()+".rar") {
                    @Override
                    public void onStart(BaseRequest<File, ? extends BaseRequest> request) {
                        super.onStart(request);
                        initText.setText(info);
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        itemTemp.remove(resourceItem);
                        if (!itemTemp.isEmpty()) {
                            downloadResource(all, itemTemp, itemTemp.get(0));
                        } else {
                            ToastUtil.showToast(StartActivity.this,
                                    getString(R.string.activity_welcome_res_unrar_begin));
                            List<InitResourceItem> allTemp = new ArrayList<>(all);
                            unpackResource(all, allTemp, allTemp.get(0));
                        }
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        // fraction is scaled by 100 and truncated by the cast, so 0.457 shows as
                        // 45%.
                        int percent = (int)(progress.fraction *100);
                        initText.setText(info+"  "+percent+"%  "+index);
                        progressBar.setProgress(percent);
                    }

                    @Override
                    public void onError(Response<File> response) {
                        // A failed download shows a toast and ends the chain; the next item, the
                        // unpack step and finishInit are not started.
                        super.onError(response);
                        ToastUtil.showToast(StartActivity.this,
                                getString(R.string.activity_welcome_res_download_failed));
                    }
                });
    }

    /**
     * Extracts one downloaded archive into the root directory. As with downloads, a finish event
     * removes the item from itemTemp and starts the next one, so archives are unpacked one at a
     * time, in list order.
     */
    private void unpackResource(final List<InitResourceItem> all,
                                final List<InitResourceItem> itemTemp,
                                final InitResourceItem resourceItem) {
        final String info = getString(R.string.activity_welcome_res_unraring)
                + resourceItem.getComment();
        final String index = (all.indexOf(resourceItem) + 1) + "/" + all.size();

        initText.setText(info);
        updateProgress(0);
        // The unrar helper reports through a SeekBar listener: onProgressChanged carries the
        // percentage, and onStopTrackingTouch signals that this archive is done. Each report is
        // turned into a ProgressEmitter event.
        Observable.create(new ObservableOnSubscribe<ProgressEmitter>() {
            @Override
            public void subscribe(final ObservableEmitter<ProgressEmitter> emitter) throws Exception {
                ToastUtil.unrar(StorageUtils.getDownloadDir()+"/"+resourceItem.getId()+".rar",
                        StorageUtils.getRootDir(), new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                emitter.onNext(new ProgressEmitter(progress));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                emitter.onNext(new ProgressEmitter(true));
                            }
                        });
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ProgressEmitter>() {
                    @Override
                    public void accept(ProgressEmitter progressEmitter) throws Exception {
                        if (progressEmitter.isFinish()) {
                            itemTemp.remove(resourceItem);
                            if (!itemTemp.isEmpty()) {
                                unpackResource(all, itemTemp, itemTemp.get(0));
                            } else { // 更新已下载列表
                                // Example: items with ids 4, 9 and 12 produce {4, 9, 12} in list
                                // order. On a later launch checkResources finds this cache entry
                                // and compares file names instead of asking to download.
                                int[] ids = new int[all.size()];
                                for (int i=0; i<all.size(); i++) {
                                    ids[i] = all.get(i).getId();
                                }
                                CacheEntry entry = new CacheEntry<int[]>();
                                entry.setData(ids);
                                entry.setLocalExpire(-1);
                                entry.setKey(resConfigKey);
                                entry.setExpire(false);
                                CacheManager.getInstance().replace(resConfigKey, entry);
                                initText.setText("正在进行初始化，马上完成...");
                                finishInit();
                            }
                        } else {
                            // 设置文字
                            initText.setText(info+"  "+progressEmitter.getProgress()+"% "+index);
                            // 设置进度条
                            progressBar.setProgress(progressEmitter.getProgress());
                        }
                    }
                });
    }

    /**
     * Ticks every 200 ms from zero. While DeviceManager.getInstance() is null, each tick sets the
     * bar to tick × 2 percent, so tick 25 gives 50. The ticker disposes itself at tick 50 (10 000
     * ms), or as soon as a DeviceManager instance exists.
     */
    private void startProgressTimer() {
        updateProgress(0);
        timerDisposable = Observable.interval(0, 200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Tick 50 is the first where tick*200 reaches 10000; that tick still falls
                        // through below and sets the bar to 100.
                        if (tick * 200 >= 10000) {
                            // 倒计时结束,释放掉计时器
                            timerDisposable.dispose();
                        }
                        //如果蓝牙设备不为空,直接走下一步 跳过进度条
                        if (DeviceManager.getInstance() == null) {
                            // The float literal keeps the division out of integer arithmetic,
                            // where 200/10000 would be 0; the expression works out to tick × 2.
                            updateProgress((int)(tick * 200.0f/10000 * 100));
                        } else {
                            //释放进度条,进入下一个流程.
                            timerDisposable.dispose();
                        }
                    }
                });
        updateProgress(100);
    }

    /**
     * If UnRAR is missing from the resource directory, every app directory is wiped first and the
     * asset is then copied in. A failed copy only shows a toast, and setup carries on.
     */
    private void checkUnrarAsset() {
        Logger.log("检查UnRAR资源");
        String unrarPath = StorageUtils.getResourceDir() + "/UnRAR";
        File rarFile = new File(unrarPath);
        if (!rarFile.exists()) {
            clearAppDirs();
            try {
                ToastUtil.copyAsset(this, "UnRAR", StorageUtils.getResourceDir()+"/UnRAR");
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(StartActivity.this,
                        "初始化失败：" + e.getMessage());
            }
        }
    }

    /**
     * Clears the root, resource, download, temp and log directories in that order, which also
     * removes the downloaded .rar files and ResConfig.cache.
     */
    private void clearAppDirs() {
        FileCacheUtils.clearDir(StorageUtils.getRootDir());
        FileCacheUtils.clearDir(StorageUtils.getResourceDir());
        FileCacheUtils.clearDir(StorageUtils.getDownloadDir());
        FileCacheUtils.clearDir(StorageUtils.getTempDir());
        FileCacheUtils.clearDir(StorageUtils.getLogDir());
    }

    private void updateProgress(int value) {
        progressBar.setProgress(value);
    }

    /**
     * Waits one second on the calling thread's looper, then opens MainActivity when the user is
     * logged in, or LoginActivity otherwise, and finishes this screen. Each call posts its own
     * navigation.
     */
    private void finishInit() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PrefsUtils.getInstance().isLoggedIn()) {
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                } else {
                    startActivity(new Intent(StartActivity.this, LoginActivity.class));
                }
                StartActivity.this.finish();

            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ticker may already have disposed itself, so isDisposed is checked before disposing
        // again.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }
}
