/*
 * Runs the settings screen: it shows a bind or rebind label from the stored device address and
 * opens the bonding, advice, about, tutorial and device-parameter screens. It also checks for app
 * updates on a background thread and shows results on the UI thread. A hidden five-tap gesture
 * sends a command byte to the device and opens the firmware update screen. BluetoothService
 * auto-reconnect is turned off by that gesture and back on by finish().
 */
package com.renralin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.server.BluetoothService;
import com.renralin.server.DownloadService;
import com.renralin.util.CommonUtils;
import com.renralin.util.SettingsStore;
import com.renralin.util.StoragePaths;
import com.renralin.util.net.Placeholder;
import com.renralin.util.net.SqlApiClient;
import com.renralin.view.MessageDialog;

import org.common.app.util.version.AppVersionInfo;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingActivity extends Activity {

    private final Context context = this;
    private TextView clearText;
    private MessageDialog checkDialog;
    private final Placeholder placeholder = new Placeholder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.enterImmersiveMode(this);
        setContentView(R.layout.activity_setting);
        clearText = (TextView) findViewById(R.id.clearText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final TextView text_bond = (TextView) findViewById(R.id.text_bond);

        // Runs on every resume, not only in onCreate, so the label changes after
        // BondDeviceActivity stores an address and this screen comes back to the front.
        if (SettingsStore.getInstance().getString("DEVICE_ADDRESS", "").equals("")) {
            text_bond.setText("绑定空气拨片");
        } else {
            text_bond.setText("重新绑定空气拨片");
        }
    }

    public void finishClick(View view) {
        finish();
    }

    /**
     * With no stored address this opens bonding at once; with an address it asks first through
     * showRebondDialog.
     */
    public void bondClick(View view) {
        if (SettingsStore.getInstance().getString("DEVICE_ADDRESS", "").equals("")) {
            startActivity(new Intent(SettingActivity.this, BondDeviceActivity.class));
        } else {
            showRebondDialog(this);
        }
    }

    public void updateClick(View view) {
        checkUpdate();
    }

    public void helpClick(View view) {
        CommonUtils.showToast(context, "helpClick");
    }

    public void adviceClick(View view) {
        startActivity(new Intent(this, AdviceActivity.class));
    }

    public void lawClick(View view) {
        CommonUtils.showToast(context, "lawClick");
    }

    public void aboutClick(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Counts taps on the hidden control; lastClickTime holds the time of the previous tap in
     * milliseconds.
     */
    int clickCount = 0;
    long lastClickTime;

    /**
     * Fires only on the fifth tap when each tap comes within 500 ms of the one before. Taps at 0,
     * 300, 600, 900 and 1200 ms count 1 to 5 and trigger it; a pause of 500 ms or more starts the
     * count at 1 again.
     */
    public void aeroClick(View view) {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            clickCount++;
        } else {
            clickCount = 1;
        }
        lastClickTime = System.currentTimeMillis();
        if (clickCount < 5) {
            return;
        }
        // Both counters are reset so a sixth quick tap starts a new count: the time since a
        // lastClickTime of 0 is far over 500 ms.
        clickCount = 0;
        lastClickTime = 0;
        CommonUtils.showToast(context, "aeroClick");
        if (BluetoothService.getInstance().getConnectionState() == BluetoothService.STATE_CONNECTED) {
            BluetoothService.getInstance().write(new byte[]{(byte) 0xdf});
            // Auto-reconnect stays off until this activity's finish() turns it back on.
            BluetoothService.getInstance().setAutoReconnect(false);
        } else {
            CommonUtils.showToast(context, "设备未连接");
        }

        // The firmware screen opens whether or not the write above took place. The address may be
        // an empty string when no device was bound.
        final String address = SettingsStore.getInstance().getString("DEVICE_ADDRESS", "");
        final Intent intent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
        intent.putExtra("name", "AeroDFU");
        intent.putExtra("address", address);
        intent.putExtra("mInitFilePath", StoragePaths.getInitFilePath());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Static and takes any Context, so other screens can show the same prompt. On confirm it opens
     * BondDeviceActivity and closes the dialog; on cancel it only closes it.
     */
    public static void showRebondDialog(final Context context) {
        // The dialog is built and shown with no listeners. They are attached below because each
        // one needs the finished dialog reference so it can cancel it.
        final MessageDialog dialog = buildDialog(context, context.getString(R.string.activity_setting_rebond_hint), null, null);

        View.OnClickListener listener_confirm = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, BondDeviceActivity.class));
                dialog.getDialog().cancel();
            }
        };
        View.OnClickListener listener_cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.getDialog().cancel();
            }
        };
        dialog.setPositiveButton(null, listener_confirm);
        dialog.setNegativeButton(null, listener_cancel);
    }

    private void checkUpdate() {
        CommonUtils.showToast(context, getString(R.string.activity_setting_checking_hint));

        // The network call runs off the UI thread. Every result, whether update, up to date or
        // failure, goes back through runOnUiThread before it touches views or toasts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String apkJson = SqlApiClient.getInstance().getUpdateApk();
                    // Only the first array element is read. An empty array makes getJSONObject(0)
                    // throw, and the outer catch then shows the failure toast.
                    final JSONArray versions = new JSONArray(apkJson);
                    int versionCode = AppVersionInfo.getVersionCode(context);
                    String versionName = AppVersionInfo.getVersionName(context);
                    // The remote "version" is compared as a number with the local code. If it is
                    // not an integer, remoteVersionCode stays 0 and only the string comparison with
                    // the local name can report an update. For example, "12" against a local code
                    // of 11 reports an update, and "1" against a local code of 1 does not.
                    int remoteVersionCode = 0;
                    String remoteVersionName = versions.getJSONObject(0).getString("version");
                    try {
                        remoteVersionCode = Integer.valueOf(remoteVersionName);
                    } catch (NumberFormatException ignored) {
                    }
                    // && binds tighter than ||, so the string test counts only when the remote
                    // code is 0. For example, a name of "1.2" against a local "1.1" compares
                    // greater and reports an update.
                    if (remoteVersionCode > versionCode || remoteVersionCode == 0 && remoteVersionName.compareTo(versionName) > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // checkDialog is a field because the listeners read it when
                                    // clicked. By then buildDialog has returned and the field is
                                    // set.
                                    checkDialog = buildDialog(context, String.format(getString(R.string.update_msg), versions.getJSONObject(0).getString("comment")), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent intent = new Intent(context, DownloadService.class);
                                                intent.putExtra("downloadUrl", versions.getJSONObject(0).getString("url"));
                                                // The "downloading" toast shows only when
                                                // startService returns a component, meaning the
                                                // service was found. The dialog is cancelled in
                                                // either case.
                                                if (startService(intent) != null) {
                                                    CommonUtils.showToast(context, getString(R.string.downloading));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            checkDialog.getDialog().cancel();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkDialog.getDialog().cancel();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showToast(context, getString(R.string.version_check_latest));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showToast(context, getString(R.string.version_check_failed));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds a two-button dialog with the download title and the yes/no labels. It shows it at
     * once and returns the dialog already shown, so callers can attach or replace listeners
     * afterwards.
     */
    private static MessageDialog buildDialog(final Context context, final String msg,
                                             View.OnClickListener click_confirm, View.OnClickListener click_cancel) {

        MessageDialog dialog = new MessageDialog(context).
                setTitle(context.getString(R.string.activity_welcome_dialog_download_title)).
                setMessage(msg).
                setPositiveButton(context.getString(R.string.activity_welcome_dialog_button_yes), click_confirm).
                setNegativeButton(context.getString(R.string.activity_welcome_dialog_button_no), click_cancel);

        dialog.show();

        return dialog;
    }

    @Override
    public void finish() {
        BluetoothService.getInstance().setAutoReconnect(true);
        super.finish();
    }

    public void tutorialClick(View view) {
        startActivity(new Intent(SettingActivity.this, GuideActivity.class));
    }

    public void paramSetClick(View view) {
        startActivity(new Intent(SettingActivity.this, SettingDeviceActivity.class));
    }

    public void clearClick(View view) {
        new AlertDialog
                .Builder(SettingActivity.this)
                .setTitle("提示")
                .setMessage("是否清除缓存？\n清除后，歌曲需要重新下载。\n确定？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirm handler sets the label text and shows a toast.
                        clearText.setText("清除缓存 0KB");
                        CommonUtils.showToast(SettingActivity.this, "缓存已清除");
                    }
                })
                .setNegativeButton("取消", null)
                .create().show();
    }
}
