/*
 * Shows whether the phone app or the connected instrument has a newer version, chosen by the
 * "type" intent extra, and offers to start DownloadService to fetch it. For the app, one POST with
 * os_type 1 returns the latest version, which is compared right away against the installed version
 * code and name. For the instrument, a POST with os_type 3 stores the result in latestUpdate. A
 * command is then sent to the connected device, whose version arrives later through
 * deviceCallback.onVersion, which passes the outcome to messageHandler to update the views.
 * latestUpdate must be set before onVersion runs, or that reply shows nothing.
 */
package com.renralin.music.ui;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.UpdateBean;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.device.DownloadService;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.util.AppInfo;
import com.renralin.music.util.CommandBuilder;
import com.renralin.music.util.DeviceListener;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateActivity extends BaseAppCompatActivity {

    /**
     * 1 means the phone app and 2 the instrument; any other value, including the default 0 when
     * the extra is missing, runs no check at all.
     */
    private int updateType;
    private TextView currentVersionText;
    private TextView updateVersionText;
    private LinearLayout updateLayout;

    /**
     * Filled by the instrument check's server reply and read by onVersion, the what=2 message and
     * showUpdateDialog; it stays null until that reply arrives.
     */
    private UpdateBean latestUpdate;

    /**
     * Set on the first onVersion call and never cleared, so any later version reply during this
     * activity's lifetime is dropped.
     */
    boolean responded = false;

    /**
     * Created while the activity is constructed on the main thread, so its callback runs there and
     * onVersion posts here instead of touching views itself. what=1 means up to date; what=2
     * carries the device version in arg1 and relies on latestUpdate being set.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    currentVersionText.setText("已是最新版本");
                    currentVersionText.setContentDescription("已是最新版本");
                    updateLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    int curVerCode = msg.arg1;
                    currentVersionText.setText("版本号：" + curVerCode);
                    updateLayout.setVisibility(View.VISIBLE);
                    updateVersionText.setText("请更新到：" + latestUpdate.getVersion());
                    updateVersionText.setContentDescription("请更新到：" + latestUpdate.getVersion());
                    showUpdateDialog();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_update);

        updateType = getIntent().getIntExtra("type", 0);// 1:手机客户端版本 2:乐器版本
        initViews();
    }

    private void initViews() {

        currentVersionText = (TextView) findViewById(R.id.current_version);
        updateVersionText = (TextView) findViewById(R.id.update_version);
        updateLayout = (LinearLayout) findViewById(R.id.linear_update);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The two checks depend on one value, so at most one of these branches runs.
        if (updateType == 1) {

            checkVersion();
        }
        if (updateType == 2) {
            checkDeviceVersion();
        }
    }

    /**
     * 检查手机客户端版本
     */
    private void checkVersion() {

        JSONObject object = new JSONObject();
        try {// 1:android 3:device
            object.put("os_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = HttpClient.post("https://api.musicapp.example/music_api/app/package/get_version/").upJson(object);
        request.execute(new JsonCallback<BaseBean<UpdateBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UpdateBean>> response) {
                // A missing body or payload ends quietly and leaves the screen unchanged.
                if (response.body() == null || response.body().data == null) {
                    return;
                }
                final UpdateBean update = response.body().data;
                //比较版本
                int vCode = AppInfo.getVersionCode(CheckUpdateActivity.this);//版本号
                String vName = AppInfo.getVersionName(CheckUpdateActivity.this);//版本名
                int newVcode;
                // A non-numeric server version such as "1.2.0" parses to 0, which switches the
                // test below to a string comparison with the installed version name.
                try {
                    newVcode = Integer.valueOf(update.getVersion());
                } catch (NumberFormatException e) {
                    newVcode = 0;
                }
                // Up to date when the server code is not higher and, if it could not be parsed,
                // its string sorts at or before the local version name. Example: server "105"
                // against code 104 gives 105 > 104, so the update branch runs. Server "1.2.0"
                // against name "1.1.9" gives 0 <= 104, but "1.2.0" sorts after "1.1.9", so the
                // update branch also runs.
                if (newVcode <= vCode && (newVcode != 0 || update.getVersion().compareTo(vName) <= 0)) {
                    currentVersionText.setText("已是最新版本");
                    updateLayout.setVisibility(View.GONE);
                } else {
                    currentVersionText.setText("版本号：" + vName);
                    updateLayout.setVisibility(View.VISIBLE);
                    updateVersionText.setText("请更新到：" + newVcode);
                    DialogUtils.showDialog(CheckUpdateActivity.this, String.format(getString(R.string.update_msg), update.getComment()), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent fireIntent = new Intent(CheckUpdateActivity.this, DownloadService.class);

                            fireIntent.putExtra("downloadUrl", update.getUrl());
                            // startService returns null when the service can't be found, so the
                            // toast appears only when the download service was actually started.
                            if (CheckUpdateActivity.this.startService(fireIntent) != null) {
                                ToastUtil.show(CheckUpdateActivity.this, getString(R.string.downloading));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 检查乐器固件版本
     */
    private void checkDeviceVersion() {
        // Registered before the request, so onVersion is in place before any device command can be
        // sent; onDestroy removes it again.
        DeviceManager.getInstance().setListener(deviceCallback);

        JSONObject object = new JSONObject();
        try {// 1:android 3:device
            object.put("os_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest request = HttpClient.post("https://api.musicapp.example/music_api/app/package/get_version/").upJson(object);
        request.execute(new JsonCallback<BaseBean<UpdateBean>>() {
            @Override
            public void onSuccess(Response<BaseBean<UpdateBean>> response) {
                if (response.body() == null || response.body().data == null) {
                    return;
                }
                latestUpdate = response.body().data;

                // The version command is sent only while DeviceManager reports a connected
                // Bluetooth state; otherwise the user is asked to connect and nothing further
                // happens.
                if (DeviceManager.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
                    byte[] cmd = CommandBuilder.build(0x01, 204);
                    DeviceManager.getInstance().send(cmd);
                } else {
                    ToastUtil.show(CheckUpdateActivity.this, "请连接设备");
                }

            }
        });
    }

    DeviceListener deviceCallback = new DeviceListener(this) {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onPackageResult(int success, int totalPackageNum, int timeout) {
        }

        @Override
        public void onVersion(int version) {
            if (responded) {
                return;
            }
            responded = true;

            // If the server reply has not arrived yet, this call still uses up the one-time
            // responded flag and shows nothing.
            if (latestUpdate != null) {
                try {
                    // Example: server "12" with device 10 sends what=2 with arg1 10, and server
                    // "10" with device 12 sends what=1. A non-numeric server version throws here
                    // and is only logged.
                    int latestVer = Integer.valueOf(latestUpdate.getVersion());
                    if (latestVer > version) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.arg1 = version;
                        messageHandler.sendMessage(msg);
                    } else {
                        messageHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onEvent() {
        }

        @Override
        public void onProgress(int current, int total) {
        }

        @Override
        public void onResult(int result) {
        }
    };

    /**
     * 弹出更新提示框，提示下载
     */
    private void showUpdateDialog() {
        // Same download flow as the app check, but it adds urlType 1 to the intent and reads
        // latestUpdate only when the button is clicked.
        DialogUtils.showDialog(CheckUpdateActivity.this,
                String.format(getString(R.string.update_msg), latestUpdate.getComment()),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent fireIntent = new Intent(CheckUpdateActivity.this, DownloadService.class);
                        fireIntent.putExtra("downloadUrl", latestUpdate.getUrl());
                        fireIntent.putExtra("urlType", 1);
                        if (CheckUpdateActivity.this.startService(fireIntent) != null) {
                            ToastUtil.show(CheckUpdateActivity.this, getString(R.string.downloading));
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the instrument check registered the listener, so only that path removes this
        // activity's listener from the shared DeviceManager.
        if (updateType == 2) {
            DeviceManager.getInstance().setListener(null);
        }
    }
}
