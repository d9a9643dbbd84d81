/*
 * Settings screen whose click handlers open other screens, bind a device, check for app updates
 * and start a firmware update. onResume relabels the bind entry from the stored DEVICE_ADDRESS
 * preference, and bondClick uses the same key to choose between a first bind and a rebind
 * confirmation. The update check reads a JSON array on a background thread, then goes back to the
 * UI thread to show either a confirm dialog or a toast. A rapid series of taps on aeroClick sends
 * a byte to the connected device, turns off auto-connect and opens FirmwareUpdateActivity; finish
 * turns auto-connect back on.
 */
package com.renralin.music.activity;

import android.bluetooth.BluetoothProfile;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renralin.music.R;
import com.renralin.music.server.DeviceConnection;
import com.renralin.music.server.DownloadService;
import com.renralin.music.util.AppUtil;
import com.renralin.music.util.PrefsManager;
import com.renralin.music.util.StoragePaths;
import com.renralin.music.util.net.ApiClient;
import com.renralin.music.util.net.ApiHelper;
import com.renralin.music.view.ConfirmDialog;

import org.common.app.util.version.AppVersionInfo;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingActivity extends BaseActivity {
  private final Context hostContext = this;
  private TextView cacheSizeText;

  private final ApiHelper settingsHelper = new ApiHelper();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    com.renralin.music.display.ScreenController.apply(this, true);
    setContentView(R.layout.activity_setting);

    cacheSizeText = (TextView) findViewById(R.id.clearText);
  }

  @Override
  public void onResume() {
    super.onResume();
    TextView tvBond = (TextView) findViewById(R.id.text_bond);
    // An empty stored address means no device has been bound yet.
    if (PrefsManager.getInstance().getString("DEVICE_ADDRESS", "").equals("")) {
      tvBond.setText("绑定空气拨片");
    } else {
      tvBond.setText("重新绑定空气拨片");
    }
  }

  /**
   * Time of the last tap and the length of the current tap series, used by aeroClick.
   */
  long lastAeroClickTime;
  int aeroClickCount = 0;

  public void finishClick(View view) {
    finish();
  }

  public void bondClick(View view) {
    if (PrefsManager.getInstance().getString("DEVICE_ADDRESS", "").equals("")) {
      startActivity(new Intent(this, BondDeviceActivity.class));
    } else {
      showRebondDialog(SettingActivity.this);
    }
  }

  public void updateClick(View view) {
    checkForUpdate();
  }

  public void helpClick(View view) {
    AppUtil.showToast(hostContext, "helpClick");
  }

  public void adviceClick(View view) {
    startActivity(new Intent(this, AdviceActivity.class));
  }

  public void lawClick(View view) {
    AppUtil.showToast(hostContext, "lawClick");
  }

  public void aboutClick(View view) {
    startActivity(new Intent(this, AboutActivity.class));
  }

  public void aeroClick(View view) {
    // Every tap copies a fixed account id to the clipboard and shows a toast, including taps that
    // do not complete the series.
    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData cd = ClipData.newPlainText("ExampleCo官方微信号", "exampleco");
    cm.setPrimaryClip(cd);
    Toast.makeText(this, "ExampleCo官方微信复制成功,可在微信中粘贴搜索。", Toast.LENGTH_LONG).show();

    // 500 毫秒内连续点击 5 次才进入固件升级
    if (System.currentTimeMillis() - lastAeroClickTime < 500) {
      // Each gap is measured from the previous tap, not from the first. Taps at 0, 400, 800, 1200
      // and 1600 ms count 1 to 5 and go on, although the series lasts 1.6 s. A gap of 500 ms or
      // more restarts the count at 1.
      aeroClickCount++;
    } else {
      aeroClickCount = 1;
    }
    lastAeroClickTime = System.currentTimeMillis();
    if (aeroClickCount < 5) {
      return;
    }
    // Reset so that the next tap starts a new series.
    aeroClickCount = 0;
    lastAeroClickTime = 0;

    AppUtil.showToast(hostContext, "aeroClick");

    // The byte is written only while connected, but the update screen opens either way, with the
    // stored address, which may be empty.
    if (DeviceConnection.getInstance().getState() == BluetoothProfile.STATE_CONNECTED) {
      DeviceConnection.getInstance().write(new byte[]{(byte) 0xdf});
      // Auto-connect stays off until this activity's finish.
      DeviceConnection.getInstance().setAutoConnect(false);
    } else {
      AppUtil.showToast(hostContext, "设备未连接");
    }
    String address = PrefsManager.getInstance().getString("DEVICE_ADDRESS", "");
    final Intent packIntent = new Intent(getApplicationContext(), FirmwareUpdateActivity.class);
    packIntent.putExtra("name", "ExampleDFU");
    packIntent.putExtra("address", address);
    packIntent.putExtra("mInitFilePath", StoragePaths.getInitFilePath());
    packIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(packIntent);
  }

  /**
   * Static so that other screens can show the rebind confirmation with any context.
   * createConfirmDialog already shows the dialog; the listeners, which need a final reference to
   * it, are attached afterwards.
   */
  public static void showRebondDialog(final Context context) {
    ConfirmDialog dialog = createConfirmDialog(context, context.getString(R.string.activity_setting_rebond_hint), null, null);

    final ConfirmDialog finalDialog = dialog;
    View.OnClickListener onConfirm = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        context.startActivity(new Intent(context, BondDeviceActivity.class));
        finalDialog.getDialog().cancel();
      }
    };
    View.OnClickListener onCancel = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finalDialog.getDialog().cancel();
      }
    };

    dialog.setPositiveButton(null, onConfirm);
    dialog.setNegativeButton(null, onCancel);
  }

  private ConfirmDialog updateDialog;

  /**
   * Toasts first, then fetches on a new thread and returns to the UI thread through runOnUiThread.
   * Any exception, including an empty or malformed array, ends in the failure toast.
   */
  private void checkForUpdate() {
    AppUtil.showToast(hostContext, getString(R.string.activity_setting_checking_hint));

    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String jsonStr = ApiClient.getInstance().getUpdateApk();

          final JSONArray json = new JSONArray(jsonStr);

          int verCode = AppVersionInfo.getVersionCode(hostContext);
          String verName = AppVersionInfo.getVersionName(hostContext);

          int newVer = 0;
          // Only element 0 of the array is read; its version, comment and url fields are used.
          String newVerName = json.getJSONObject(0).getString("version");
          try {
            newVer = Integer.valueOf(newVerName);
          } catch (NumberFormatException e) {
            // 版本号不是整数时按 0 处理
          }

          // An integer version is compared with verCode: "12" against verCode 11 passes, "11"
          // does not. A non-integer version leaves newVer 0, so only the lexicographic string
          // comparison with verName decides.
          if (newVer > verCode || newVer == 0 && newVerName.compareTo(verName) > 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  // updateDialog is set from createConfirmDialog's return value before any click
                  // can happen, so both listeners can cancel it.
                  updateDialog = createConfirmDialog(hostContext,
                      String.format(getString(R.string.update_msg), json.getJSONObject(0).getString("comment")),
                      new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          try {
                            Intent intent = new Intent(hostContext, DownloadService.class);
                            intent.putExtra("downloadUrl", json.getJSONObject(0).getString("url"));
                            // startService returns null when no matching service exists, so the
                            // downloading toast appears only when the service was started.
                            if (startService(intent) != null) {
                              AppUtil.showToast(hostContext, getString(R.string.downloading));
                            }
                          } catch (JSONException e) {
                            e.printStackTrace();
                          }
                          updateDialog.getDialog().cancel();
                        }
                      }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          updateDialog.getDialog().cancel();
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
                AppUtil.showToast(hostContext, getString(R.string.version_check_latest));
              }
            });
          }
        } catch (Exception e) {
          e.printStackTrace();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AppUtil.showToast(hostContext, getString(R.string.version_check_failed));
            }
          });
        }
      }
    }).start();
  }

  /**
   * Builds the dialog, shows it and returns it; callers whose listeners must refer to the dialog
   * pass null here and set the listeners later.
   */
  private static ConfirmDialog createConfirmDialog(final Context context, String msgToShow,
                                                   View.OnClickListener onConfirm,
                                                   View.OnClickListener onCancel) {
    ConfirmDialog dialog = new ConfirmDialog(context)
        .setTitle(context.getString(R.string.activity_welcome_dialog_download_title))
        .setMessage(msgToShow)
        .setPositiveButton(context.getString(R.string.activity_welcome_dialog_button_yes), onConfirm)
        .setNegativeButton(context.getString(R.string.activity_welcome_dialog_button_no), onCancel);

    dialog.show();
    return dialog;
  }

  @Override
  public void finish() {
    // Restores the auto-connect that aeroClick turns off, on every exit route, including
    // finishClick.
    DeviceConnection.getInstance().setAutoConnect(true);
    super.finish();
  }

  public void tutorialClick(View view) {
    Intent intent = new Intent(this, VideoActivity2.class);
    intent.putExtra("uri",
        "http://video.example/e5f67825503741.mp4");
    startActivity(intent);
  }

  public void paramSetClick(View view) {
    startActivity(new Intent(this, SettingDeviceActivity.class));
  }

  public void clearClick(View view) {
    // The positive button resets the label to 0KB and shows a toast; the negative button has a
    // null listener, so it only closes the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("提示")
        .setMessage("是否清除缓存？\n清除后，歌曲需要重新下载。\n确定？")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            cacheSizeText.setText("清除缓存 0KB");
            AppUtil.showToast(SettingActivity.this, "缓存已清除");
          }
        }).setNegativeButton("取消", null).create().show();
  }
}
