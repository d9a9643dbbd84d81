/*
 * Shows the settings screen: a back button, two update entries that open CheckUpdateActivity with
 * a "type" extra of 1 or 2, a logout row behind a confirmation dialog, and a vibration switch for
 * the connected device. The switch state is held in the shakeEnabled field and in preferences
 * under one key. A change is only accepted while DeviceManager reports a connected Bluetooth
 * state; the activity then sends a two-byte command, saves the new value and redraws the switch.
 * Logout posts to the server and, only on success, clears stored user info, finishes the tracked
 * activities and opens LoginActivity.
 */
package com.renralin.music.ui;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;

import com.renralin.music.R;
import com.renralin.music.base.ActivityStack;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.VoidBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.device.DeviceManager;
import com.renralin.music.util.DialogUtils;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;

public class SettingActivity extends BaseAppCompatActivity implements View.OnClickListener {


    /**
     * Vibration toggle; updateShakeSwitch keeps its thumb drawable in step with its checked state.
     */
    private Switch shakeSwitch;

    /**
     * Last confirmed vibration setting; it is read from preferences on start and written back each
     * time a command is sent.
     */
    private boolean shakeEnabled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.relative_update_app).setOnClickListener(this);
        findViewById(R.id.relative_update_device).setOnClickListener(this);
        findViewById(R.id.linear_logout).setOnClickListener(this);

        shakeSwitch = (Switch) findViewById(R.id.switch_shake);
        shakeSwitch.setOnClickListener(this);
        // A missing preference reads as true, so vibration shows as on until the user first
        // changes it.
        shakeEnabled = PrefsUtils.getInstance().getBoolean("SettingDeviceActivity:progress:checked", true);//默认开启
        updateShakeSwitch(shakeSwitch,shakeEnabled);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回
            case R.id.back:
                finish();
                break;
            //更新应用
            case R.id.relative_update_app:
                startActivity(new Intent(this, CheckUpdateActivity.class).putExtra("type", 1));
                break;
            //更新设备信息
            case R.id.relative_update_device:
                startActivity(new Intent(this, CheckUpdateActivity.class).putExtra("type", 2));
                break;
            //退出登录
            case R.id.linear_logout:
                // The first listener is the cancel action and does nothing; only the second,
                // confirm, starts logout.
                DialogUtils.showConfirmDialog(this, "您确定要退出登录吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
                break;
            //震动
            case R.id.switch_shake:
                // The Switch has already flipped itself when this click arrives, so isChecked
                // gives the state the user asked for.
                if(DeviceManager.getInstance().getConnectState() == BluetoothProfile.STATE_CONNECTED){
                    shakeEnabled = shakeSwitch.isChecked();
                    sendShakeCommand();
                }else{
                    ToastUtil.show(this,"请先连接拨片");
                    // Without a connection the request is refused, and toggle() flips the switch
                    // back so the visible state matches shakeEnabled again.
                    shakeSwitch.toggle();
                }

                break;
        }
    }

    private void sendShakeCommand(){
        // The connection is checked again here, so this method also refuses to send when called on
        // its own.
        if (DeviceManager.getInstance().getConnectState() == BluetoothProfile.STATE_CONNECTED) {
            // 指令 0xb0，开启震动发 0x00，关闭发 0x01
            byte[] data = new byte[2];
            data[0] = (byte)0xb0;
            data[1] = (byte)(shakeEnabled?0x00:0x01);
            DeviceManager.getInstance().sendData(data);

            // The setting is saved only on the connected path, right after sendData, so a refused
            // change never reaches preferences.
            PrefsUtils.getInstance().putBoolean("SettingDeviceActivity:progress:checked", shakeEnabled);
            updateShakeSwitch(shakeSwitch,shakeEnabled);
        } else {
            ToastUtil.show(SettingActivity.this, "请先连接拨片");

        }
    }

    /**
     * Yellow thumb for on, gray for off, followed by the checked state, so the drawable and the
     * state always change together.
     */
    private void updateShakeSwitch(Switch shake , boolean checked){
        if (checked) {
            shake.setThumbDrawable(getResources().getDrawable(R.drawable.yellow_point));
        } else {
            shake.setThumbDrawable(getResources().getDrawable(R.drawable.gray_point));
        }
        shake.setChecked(checked);
    }

    /**
     * Local user data is cleared only in onSuccess; after a failed request the user stays logged
     * in and this screen stays open.
     */
    private void logout(){
        HttpClient
                .post("http://api.service.example/app_api/user/login_out/")
                .execute(new JsonCallback<BaseBean<VoidBean>>() {
                    @Override
                    public void onSuccess(Response<BaseBean<VoidBean>> response) {
                        //退出
                        PrefsUtils.getInstance().clearUserInfo();
                        // Every activity tracked by ActivityStack is finished before LoginActivity
                        // starts, so pressing back from login does not return to a logged-in page.
                        ActivityStack.getInstance().finishAll();
                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                    }

                    @Override
                    public void onError(Response<BaseBean<VoidBean>> response) {
                        super.onError(response);
                    }
                });
    }



}
