/*
 * Gates the start of an activity on three runtime permissions. On creation it checks them and
 * requests any that are missing, then calls the subclass's onPermissionsReady once all are
 * granted. Results come back through onRequestPermissionsResult, which either goes ahead or shows
 * a dialog that cannot be cancelled and lists the labels of the denied permissions. That dialog
 * either finishes the activity, or starts AppInitializer and sets returnedFromSettings so the next
 * onResume runs the check again. The granted and rationale arrays are indexed in step with
 * permissions and permissionLabels.
 */
package com.renralin.activity;

import android.Manifest;
import android.app.Activity;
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
import com.renralin.util.AppInitializer;
import com.renralin.util.CommonUtils;

public abstract class PermissionActivity extends Activity {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code go to the
     * superclass.
     */
    private final int permissionRequestCode = 136;
    /**
     * Runs the whole check. It is used from onCreate and, after the dialog's positive button, once
     * from onResume.
     */
    private Runnable permissionRunnable = new Runnable() {
        @Override
        public void run() {
            checkPermissions();
        }
    };
    String[] permissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Must keep the same length and order as permissions, because buildDeniedList picks a label by
     * the index of each grant result.
     */
    String[] permissionLabels = {
            "定位",
            "读写手机存储",
            "获取手机信息"
    };
    /**
     * Both arrays are sized from permissions when the instance is built and are then refilled in
     * place by the refresh methods.
     */
    boolean[] granted = new boolean[permissions.length];
    boolean[] rationale = new boolean[permissions.length];
    private Context context;

    public PermissionActivity() {
        context = this;
    }

    /**
     * Set by the dialog's positive button and cleared in onResume right after one re-check, so the
     * check repeats once per choice and not on every resume.
     */
    boolean returnedFromSettings = false;
    private void refreshGranted() {
        for (int i = 0; i < granted.length; i++) {
            granted[i] = (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_GRANTED);
        }
    }
    private void refreshRationale() {
        for (int i = 0; i < rationale.length; i++) {
            rationale[i] = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
        }
    }

    private boolean allGranted() {
        for (int i = 0; i < granted.length; i++) {
            if (!granted[i])
                return false;
        }
        return true;
    }

    /**
     * Starts with a newline and indent and adds each denied label followed by the same. For
     * example, results {granted, denied, denied} list the labels at indexes 1 and 2.
     */
    private String buildDeniedList(int[] grantResults) {
        String deniedList = "\n      ";
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList += permissionLabels[i] + "\n      ";
            }
        }
        return deniedList;
    }

    private void checkPermissions() {

        refreshGranted();
        // When any permission is missing, the full array is requested, including permissions
        // already held.
        if (!allGranted()) {
            refreshRationale();
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        } else {
            onPermissionsReady();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // The first non-granted result shows the dialog, which lists every denied label,
                // and returns. So onPermissionsReady runs here only when every result is granted.
                // An empty grantResults array skips the loop and counts as success.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showDeniedDialog(buildDeniedList(grantResults));
                        return;
                    }
                }
                // 权限请求结果提示用户
                CommonUtils.showToast(context, getString(R.string.activity_welcome_permission_ok));
                onPermissionsReady();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void showDeniedDialog(String deniedList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.activity_welcome_dialog_title_help);
        builder.setMessage("权限:\n" + deniedList +
                "\n被拒绝\n\n请到设置中允许相关权限，否则将无法正常使用空气拨片！");
        builder.setNegativeButton(R.string.activity_welcome_dialog_button_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.showToast(context, getString(R.string.activity_welcome_permission_refused));
                        finish();
                    }
                });
        builder.setPositiveButton(R.string.activity_welcome_dialog_button_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnedFromSettings = true;
                        startInit();
                    }
                });
        // Without cancel the user must pick a button, so the back key cannot close the dialog
        // without a decision.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Read after show(), since an AlertDialog sets up its buttons when it is first shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(Color.RED);
    }
    private void startInit() {
        new AppInitializer(this).start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs on every creation, including recreation.
        permissionRunnable.run();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            permissionRunnable.run();
            returnedFromSettings = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when all permissions are granted, either straight from checkPermissions or after a
     * fully granted request result.
     */
    public abstract void onPermissionsReady();
}
