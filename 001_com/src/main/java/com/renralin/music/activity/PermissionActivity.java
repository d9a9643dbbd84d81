/*
 * Gates a subclass's startup on three runtime permissions. onCreate first lets the subclass build
 * its content through initContent, then checks the permissions. If all are held it calls
 * onPermissionsGranted at once; otherwise it asks the system and handles the answer in
 * onRequestPermissionsResult. Any denial shows a dialog: declining finishes the activity, while
 * accepting sets pendingSettingsReturn and starts AppStarter, so the next onResume runs the check
 * again. requiredPermissions, permissionLabels, permissionGranted and shouldShowRationale are
 * parallel arrays that share indices, so an entry added to one must go at the same position in the
 * others.
 */
package com.renralin.music.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import com.renralin.music.R;
import com.renralin.music.util.AppStarter;
import com.renralin.music.util.AppUtil;

/**
 * 权限管理
 */
public abstract class PermissionActivity extends BaseAppCompatActivity {
  //所需的全部权限
  String[] requiredPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_PHONE_STATE
  };
  /* 权限提示标签 */
  String[] permissionLabels = new String[]{
      "定位", "读写手机存储", "获取手机信息"
  };

  // 上次用户赋予权限的结果
  boolean[] permissionGranted = new boolean[requiredPermissions.length];

  // 是否应向用户说明请求权限的理由
  boolean[] shouldShowRationale = new boolean[requiredPermissions.length];
  // 是否需要系统权限检测
  boolean pendingSettingsReturn = false;

  /**
   * Request code matched in onRequestPermissionsResult; results carrying any other code are passed
   * to the superclass.
   */
  private final int permissionRequestCode = 136;
  /**
   * Wraps the check so that onCreate and onResume start it the same way.
   */
  private Runnable checkPermissionsTask = new Runnable() {
    @Override
    public void run() {
      checkAndRequestPermissions();
    }
  };
  private Context toastContext = this;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initContent(savedInstanceState);
    // Runs after initContent, so the content is set up before onPermissionsGranted can be called
    // from within this same onCreate call.
    checkPermissionsTask.run();
  }

  /**
   * Reads the current grant state of each permission into permissionGranted at the same index.
   */
  private void refreshGrantedState() {
    for (int i = 0; i < permissionGranted.length; i++) {
      permissionGranted[i] = ContextCompat.checkSelfPermission(this, requiredPermissions[i])
          == PackageManager.PERMISSION_GRANTED;
    }
  }

  /**
   * Records, per permission, whether the system advises showing a rationale; it is refilled before
   * each request.
   */
  private void updateRationaleState() {
    for (int i = 0; i < shouldShowRationale.length; i++) {
      shouldShowRationale[i] = ActivityCompat.shouldShowRequestPermissionRationale(this, requiredPermissions[i]);
    }
  }

  /**
   * Returns true only when every slot is granted; an empty array also gives true.
   */
  private boolean allPermissionsGranted() {
    for (int i = 0; i < permissionGranted.length; i++) {
      if (!permissionGranted[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Puts the label of each denied result on its own indented line, pairing grantResults[i] with
   * permissionLabels[i]. For example, results [granted, denied, denied] give the storage and
   * phone-info labels, each followed by a newline and indent.
   */
  private String buildDeniedMessage(int[] grantResults) {
    String message = "\n      ";
    for (int i = 0; i < grantResults.length; i++) {
      if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        message += permissionLabels[i] + "\n      ";
      }
    }
    return message;
  }

  /**
   * When anything is missing, the request names all three permissions, granted ones included; the
   * system answers later in onRequestPermissionsResult.
   */
  private void checkAndRequestPermissions() {
    refreshGrantedState();
    if (!allPermissionsGranted()) {
      updateRationaleState();
      ActivityCompat.requestPermissions(PermissionActivity.this, requiredPermissions, permissionRequestCode);
    } else {
      onPermissionsGranted();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // One denial is enough: the message is built from the whole result array, the dialog is
      // shown, and the method returns before onPermissionsGranted. An empty grantResults skips the
      // loop and takes the success path.
      case permissionRequestCode: {
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            showDeniedDialog(buildDeniedMessage(grantResults));
            return;
          }
        }
        AppUtil.showToast(toastContext, getString(R.string.activity_welcome_permission_ok));
        onPermissionsGranted();
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  /**
   * setCancelable(false) blocks the back key and outside taps, so the user must pick one of the
   * two buttons.
   */
  private void showDeniedDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(PermissionActivity.this);
    builder.setTitle(R.string.activity_welcome_dialog_title_help);
    builder.setMessage("权限:\n" + message + "\n被拒绝\n\n请到设置中允许相关权限，否则将无法正常使用空气拨片！");
    builder.setNegativeButton(R.string.activity_welcome_dialog_button_no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        AppUtil.showToast(toastContext, getString(R.string.activity_welcome_permission_refused));
        finish();
      }
    });
    builder.setPositiveButton(R.string.activity_welcome_dialog_button_yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        // Set before AppStarter runs, so the resume that brings the user back here rechecks the
        // permissions.
        pendingSettingsReturn = true;
        continueAfterSettings();
      }
    });
    builder.setCancelable(false);

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
    // AlertDialog creates its buttons during show(), so the positive button is only fetched and
    // recoloured afterwards.
    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    button.setTextColor(Color.RED);
  }

  private void continueAfterSettings() {
    AppStarter appStarter = new AppStarter(PermissionActivity.this);
    appStarter.start();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rechecks only after the denial dialog's positive path. The flag is cleared so that later
    // resumes do not request again.
    if (pendingSettingsReturn) {
      checkPermissionsTask.run();
      pendingSettingsReturn = false;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * 权限通过后业务逻辑
   */
  public abstract void onPermissionsGranted();

  /**
   * 初始化content
   */
  public abstract void initContent(Bundle savedInstanceState);
}
