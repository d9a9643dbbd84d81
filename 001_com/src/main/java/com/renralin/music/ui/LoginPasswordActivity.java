/*
 * Signs a user in with a phone number and password. All taps go through one onClick switch.
 * Confirm checks the number and password, then login posts them with type 1 to the same
 * phone_login endpoint that the SMS screen calls with type 2. When the reply carries user data,
 * the phone, token, hint, user id, name and avatar are saved through PrefsUtils and the user is
 * marked as logged in. What happens next depends on loginType from the launching intent: 0 opens
 * MainActivity and finishes LoginPhoneActivity. Any other value returns result code 100, which
 * LoginPhoneActivity turns into its own result.
 */
package com.renralin.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renralin.music.R;
import com.renralin.music.base.ActivityStack;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.UserBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.util.FormValidator;
import com.renralin.music.util.PasswordValidator;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.view.statusbar.StatusBarUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPasswordActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private TextView phoneLoginLink;
    private TextView forgetPasswordLink;
    private EditText phoneInput;
    private EditText passwordInput;
    private TextView confirmButton;
    private LinearLayout agreementLayout;
    private ImageView phoneClearButton;
    private ImageView passwordClearButton;

    /**
     * Copied from the caller's intent extra; 0 when the extra is absent.
     */
    private int loginType = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.activity_login_password);
        // Read before setupViews, although only the success path of login uses it.
        loginType = getIntent().getIntExtra("loginType", 0);
        setupViews();
    }

    private void setupViews() {
        phoneInput = findViewById(R.id.edit_phone_num);
        passwordInput = findViewById(R.id.edit_password);
        confirmButton = findViewById(R.id.confirm);
        phoneClearButton = findViewById(R.id.phone_clear);
        passwordClearButton = findViewById(R.id.password_clear);

        findViewById(R.id.login_phone).setOnClickListener(this);
        findViewById(R.id.linear_agreement).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // 输入有效性验证
        FormValidator.bind(confirmButton, passwordInput, phoneInput);
        FormValidator.setListener(new FormValidator.ValidityListener() {
            @Override
            public void onValidityChanged(boolean valid) {
                // On this screen confirm follows the validator alone, because there is no
                // code-request step.
                FormValidator.setEnabled(confirmButton, valid);
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each field's clear button is shown only while that field has text.
                if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                    phoneClearButton.setVisibility(View.VISIBLE);
                } else {
                    phoneClearButton.setVisibility(View.GONE);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                    passwordClearButton.setVisibility(View.VISIBLE);
                } else {
                    passwordClearButton.setVisibility(View.GONE);
                }
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_phone:
                // Returns to the screen underneath by finishing, which is LoginPhoneActivity when
                // this screen was opened from there.
                finish();
                break;
            case R.id.confirm:
                final String phone = phoneInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // 手机号与密码验证
                if (!PasswordValidator.isPhone(phone)) {
                    ToastUtil.show(this, "请输入正确手机号");
                    return;
                }
                if (!PasswordValidator.isPassword(password)) {
                    ToastUtil.show(this, "密码为6到12位字母数字下划线组合");
                    return;
                }
                // Because of trim(), leading and trailing spaces in the password are dropped
                // before it is checked and sent.
                login(phone, password);
                break;
            case R.id.linear_agreement:
                // The agreement and forgot-password screens open on top and leave this one in
                // place.
                startActivity(new Intent(this, UserAgreementActivity.class));
                break;
            case R.id.forget_password:
                startActivity(new Intent(this, FindPasswordActivity.class));
                break;
            case R.id.login_back:
                finish();
                break;
            case R.id.phone_clear:
                phoneInput.setText("");
                break;
            case R.id.password_clear:
                passwordInput.setText("");
                break;
        }
    }

    private void login(final String phone, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("type", 1);
            jsonObject.put("passwd", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PostRequest) HttpClient.post("http://api.app.example/app_api/user/phone_login/")
            .upJson(jsonObject))
            .execute(new JsonCallback<BaseBean<UserBean>>() {
                @Override
                public void onSuccess(Response<BaseBean<UserBean>> response) {
                    // A null body or missing data is the only failure handled here; the user stays
                    // on this screen and sees a toast.
                    if (response.body() == null || response.body().data == null) {
                        ToastUtil.show(LoginPasswordActivity.this, "登录失败，请重试");
                    } else {
                        // All profile fields are written in this one callback, from the same
                        // reply, before the screen navigates away.
                        PrefsUtils.getInstance().setPhone(phone);
                        PrefsUtils.getInstance().markLoggedIn();
                        PrefsUtils.getInstance().setToken(response.body().data.token);
                        PrefsUtils.getInstance().setHint(response.body().data.hint);
                        PrefsUtils.getInstance().setUserId(response.body().data.user_id);
                        PrefsUtils.getInstance().setUsername(response.body().data.username);
                        PrefsUtils.getInstance().setHeadUri(response.body().data.head_uri);
                        ToastUtil.show(LoginPasswordActivity.this, "登录成功");
                        // With loginType 0 this opens the main screen and also closes the
                        // phone-login screen beneath it, so going back does not return to a login
                        // page.
                        if (loginType == 0) {
                            startActivity(new Intent(LoginPasswordActivity.this, MainActivity.class));
                            ActivityStack.getInstance().finishActivity(LoginPhoneActivity.class);
                        } else {
                            // 100 is the code that LoginPhoneActivity checks for request 0xc; it
                            // then finishes with its own loginType as the result.
                            LoginPasswordActivity.this.setResult(100);
                        }
                        // Reached in both branches, but only after a successful login.
                        finish();
                    }
                }
            });
    }
}
