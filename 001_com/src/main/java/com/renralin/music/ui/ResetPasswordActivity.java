/*
 * Lets the user set a new password after a phone verification step: the phone number and SMS code
 * arrive as intent extras, the two password fields are checked for equality and format on confirm,
 * and the new password is posted to the server along with those values. Each field shows its clear
 * icon only while it holds text, and FormValidator's listener enables or disables the confirm
 * button. After a successful response the activity shows a toast and finishes.
 */
package com.renralin.music.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.VoidBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.util.FormValidator;
import com.renralin.music.util.PasswordValidator;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.statusbar.StatusBarUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private EditText                       firstPassword;
    private EditText                       secondPassword;
    private TextView                       confirmButton;

    /**
     * Read from the launching intent and null if that extra is missing; they are used only when
     * the request body is built.
     */
    private String                         phone;
    private String                         phoneCode;
    private ImageView                      firstClear;
    private ImageView                      secondClear;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setup(this, true);

        setContentView(R.layout.activity_reset_password_activity);
        phone = getIntent().getStringExtra( "phone");
        phoneCode = getIntent().getStringExtra("phoneCode");
        initViews();
    }



    private void initViews() {
        firstPassword = findViewById(R.id.edit_password_first);
        secondPassword = findViewById(R.id.edit_password_second);
        firstClear = (ImageView) findViewById(R.id.first_clear);
        secondClear = (ImageView) findViewById(R.id.second_clear);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        firstClear.setOnClickListener(this);
        secondClear.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        FormValidator.bind(confirmButton, secondPassword, firstPassword);
        // Whenever FormValidator reports a validity change for the bound fields, the listener
        // turns the confirm button on or off to match.
        FormValidator.setListener(new FormValidator.ValidityListener() {
            @Override
            public void onValidityChanged(boolean isValid) {
                FormValidator.setButtonEnabled(confirmButton, isValid);
            }
        });
        firstPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear icon only while the field has text; tapping it sets empty text,
                // which runs this watcher again and hides the icon.
                if (!TextUtils.isEmpty(firstPassword.getText().toString())){
                    firstClear.setVisibility(View.VISIBLE);
                }else{
                    firstClear.setVisibility(View.GONE);
                }
            }
        });

        secondPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same show and hide rule as the first field, applied to the repeat field and its
                // own clear icon.
                if (!TextUtils.isEmpty(secondPassword.getText().toString())){
                    secondClear.setVisibility(View.VISIBLE);
                }else{
                    secondClear.setVisibility(View.GONE);
                }
            }
        });
        // Asks for the soft keyboard whenever this window gains focus, so the user can start
        // typing at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_back:
                finish();
                break;
            case R.id.confirm:
                // Both values are trimmed before the comparison, so "abc123 " and "abc123" count
                // as equal, and the trimmed form is what gets sent.
                String password = firstPassword.getText().toString().trim();
                String repeatedPassword = secondPassword.getText().toString().trim();
                // The equality check comes before the format check, so mismatched entries get the
                // mismatch message even if one of them is also badly formed.
                if (!password.equals(repeatedPassword)){
                    ToastUtil.show(this, "两次输入密码不一致");
                    return;
                }
                if(!PasswordValidator.isValid(password)){
                    ToastUtil.show(this, "密码为6到12位字母数字下划线组合");
                    return;
                }
                if(!PasswordValidator.isValid(repeatedPassword)){
                    ToastUtil.show(this, "密码为6到12位字母数字下划线组合");
                    return;
                }

                // Only the first value is sent; by this point it equals the second.
                submitNewPassword(password);
                break;
            case R.id.first_clear:
                firstPassword.setText("");
                break;
            case R.id.second_clear:
                secondPassword.setText("");
                break;
            default:
                break;
        }
    }

    private void submitNewPassword(String password) {
        JSONObject params = new JSONObject();
        // A JSONException here is only printed, and the request below is still sent with whatever
        // fields were already added.
        try {
            params.put("type", 2);
            params.put("phone", phone);
            params.put("sms_code", phoneCode);
            params.put("new_passwd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PostRequest request = (PostRequest) HttpClient.post("http://api.musicapp.example/app_api/user/update_user_passwd/").upJson(params);
        // Only success is handled here; any failure is left to JsonCallback's own handling, and
        // the activity stays open.
        request.execute(new JsonCallback<BaseBean<VoidBean>>(){

            @Override
            public void onSuccess(Response<BaseBean<VoidBean>> response) {
                // The screen closes only after the server confirms the change.
                ToastUtil.show(ResetPasswordActivity.this, "密码修改成功");
                ResetPasswordActivity.this.finish();
            }
        });
    }

}
