/*
 * Gates an activity's startup on four runtime permissions: onCreate runs the subclass's initData,
 * then checks each permission and either requests the missing ones or, if all are held, starts the
 * main navigator and calls onPermissionsGranted. Grant results come back through
 * onRequestPermissionsResult, where any denial opens a dialog the user cannot dismiss, which
 * either finishes the activity or sends the user to system settings. The returnedFromSettings flag
 * makes the next onResume repeat the check, so permissions granted in settings are picked up when
 * the user comes back.
 */
package com.renralin.music.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.renralin.music.R;
import com.renralin.music.common.MainNavigator;
import com.renralin.music.util.AppSettingsOpener;
import com.renralin.music.util.ToastUtil;

public abstract class PermissionActivity extends BaseAppCompatActivity {
    /**
     * Tags this class's own request, so onRequestPermissionsResult can tell its result from
     * others, which it passes on to the superclass.
     */
    private final int     REQUEST_CODE = 0x88;
    /**
     * Wraps checkAndRequest so that onCreate and onResume share a single entry point to the check.
     */
    private Runnable      permissionCheck = new Runnable() {
        @Override
        public void run() {
            checkAndRequest();
        }
    };
    String[] permissions = {
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
        android.Manifest.permission.READ_PHONE_STATE,
        android.Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Names shown in the denial dialog, matched to permissions by index, so both arrays must keep
     * the same order and length.
     */
    String[] permissionLabels = {
        "定位",
        "读写手机存储",
        "获取手机信息",
        "手机录音",
    };

    /**
     * Grant state for each permission, in the same order as permissions; refreshGranted rewrites
     * it before every check.
     */
    boolean[] granted = new boolean[permissions.length];

    boolean[] showRationale = new boolean[permissions.length];

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before the check, so subclass setup is finished before
        // onPermissionsGranted can be called from it.
        initData(savedInstanceState);

        permissionCheck.run();
    }

    public abstract void initData(Bundle savedInstanceState);

    /*刷新是否授权状态*/
    private void refreshGranted() {
        for (int i = 0; i < granted.length; i++)
            granted[i] = ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED;
    }

    /*刷新是否需要显示权限说明*/
    private void refreshRationale() {
        for (int i = 0; i < showRationale.length; i++)
            showRationale[i] = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
    }

    private boolean allGranted() {
        for (int i = 0; i < granted.length; i++)
            if (!granted[i])
                return false;

        return true;
    }

    private boolean anyRationale() {
        for (int i = 0; i < showRationale.length; i++)
            if (showRationale[i])
                return true;

        return false;
    }

    /*构建需要显示说明的权限名称列表*/
    private String buildRationaleList() {
        String list = "\n      ";

        for (int i = 0; i < showRationale.length; i++) {
            if (showRationale[i])
                list += permissionLabels[i] + "\n      ";
        }

        return list;
    }

    /*构建被拒绝的权限名称列表*/
    private String buildDeniedList(int[] grantResults) {
        // Each result that is not granted adds its label plus a newline and an indent. This relies
        // on grantResults following the order of permissions: results {granted, denied, granted,
        // denied} list the second and fourth labels.
        String list = "\n      ";

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                list += permissionLabels[i] + "\n      ";
        }

        return list;
    }


    private void checkAndRequest() {
        refreshGranted();

        // The whole array is requested even when only some are missing, and the system returns
        // already-granted ones as granted without prompting.
        if (!allGranted())
        {
            refreshRationale();

            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);

        }
        else{
            // When everything is already held, no request is made: the main navigator starts at
            // once and then the subclass callback runs.
            MainNavigator.start(this);
            onPermissionsGranted();
        }
    }

    private Context       context = this;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // One non-granted result is enough to show the dialog and return, so
            // onPermissionsGranted runs only when no result was denied.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                {
                    showDeniedDialog(buildDeniedList(grantResults));
                    return;
                }
            }

            ToastUtil.show(this.context, this.getString(R.string.activity_welcome_permission_ok));

            onPermissionsGranted();

        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public abstract void onPermissionsGranted();

    boolean returnedFromSettings = false;

    private void showDeniedDialog(final String deniedList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.activity_welcome_dialog_title_help);
        builder.setMessage("权限:\n" + deniedList + "\n被拒绝\n\n请到设置中允许相关权限，否则将无法正常使用空气拨片！");

        builder.setNegativeButton(R.string.activity_welcome_dialog_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ToastUtil.show(context, getString(R.string.activity_welcome_permission_refused));
                PermissionActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.activity_welcome_dialog_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before leaving for settings so the next onResume knows to run the check
                // again.
                returnedFromSettings = true;
                openAppSettings();
            }
        });

        // The dialog can't be cancelled, so back or an outside tap cannot close it; the user must
        // pick one of the two buttons.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        dialog.show();
        // getButton returns the button only once the dialog is shown, so the colour is set after
        // show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    private static final String PACKAGE_PREFIX = "package:";
    private void openAppSettings() {
        new AppSettingsOpener(this).open();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checks again once per return from settings and then clears the flag, so ordinary resumes
        // do not request again.
        if (returnedFromSettings) {
            permissionCheck.run();
            returnedFromSettings = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


}
