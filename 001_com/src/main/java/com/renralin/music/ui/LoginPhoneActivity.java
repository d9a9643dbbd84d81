/*
 * Main login screen using a phone number and an SMS code, and also the way into password login. If
 * the user is already logged in, it opens MainActivity instead. The get-code button posts a code
 * request with use_type 1, arms confirm once a code has been requested, and starts a 60-second
 * countdown. Confirm sends the number and typed code to phone_login with type 2 and, on success,
 * stores the user profile through PrefsUtils. loginType comes from the intent and is set through
 * start2; it decides how the screen exits. A value of 0 opens MainActivity; any other value is
 * returned as the result code, including after password login finishes with result 100.
 */
package com.renralin.music.ui;

import android.app.Activity;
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

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.LoginTypeEnum;
import com.renralin.music.bean.SmsBean;
import com.renralin.music.bean.UserBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.util.FormValidator;
import com.renralin.music.util.PasswordValidator;
import com.renralin.music.util.PrefsUtils;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.util.rx.view.ClickObservable;
import com.renralin.music.view.SmsCountDownTimer;
import com.renralin.music.view.statusbar.StatusBarUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPhoneActivity extends BaseAppCompatActivity implements View.OnClickListener {

    private TextView passwordLoginLink;
    private LinearLayout agreementLayout;
    private TextView codeButton;
    private TextView confirmButton;
    private EditText phoneInput;
    private EditText codeInput;
    private ImageView phoneClearButton;
    private Disposable requestDisposable;
    /**
     * Set from the code request's reply when that reply carries data.
     */
    private int smsCode;

    private boolean phoneValid;
    private boolean codeSent;

    /**
     * 0 when launched without the extra; otherwise it is the LoginTypeEnum type passed through
     * start2.
     */
    private int loginType = 0;

    public static void start2(Activity activity, LoginTypeEnum type) {
        // The caller receives request code 0xb in onActivityResult. After a successful login the
        // result code is the loginType passed here.
        activity.startActivityForResult(new Intent(activity, LoginPhoneActivity.class).putExtra("loginType", type.type), 0xb);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.activity_login_phone);

        loginType = getIntent().getIntExtra("loginType", 0);

        // finish() does not end onCreate, so setupViews below still runs on the layout already
        // set, and the screen closes after onCreate returns.
        if (PrefsUtils.getInstance().isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        setupViews();
    }

    private void setupViews() {
        phoneInput = findViewById(R.id.edit_phone_num);
        codeInput = findViewById(R.id.edit_phone_code);
        codeButton = findViewById(R.id.phone_code);
        confirmButton = findViewById(R.id.confirm);
        passwordLoginLink = findViewById(R.id.login_password);
        agreementLayout = findViewById(R.id.linear_agreement);
        phoneClearButton = findViewById(R.id.phone_clear);

        confirmButton.setOnClickListener(this);
        passwordLoginLink.setOnClickListener(this);
        agreementLayout.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        // 输入有效性验证
        FormValidator.bind(confirmButton, codeInput, phoneInput);
        FormValidator.setListener(new FormValidator.ValidityListener() {
            @Override
            public void onValidityChanged(boolean valid) {
                phoneValid = valid;
                // Confirm is enabled only when the form is valid and a code has been requested.
                FormValidator.setEnabled(confirmButton, phoneValid && codeSent);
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
                if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                    phoneClearButton.setVisibility(View.VISIBLE);
                } else {
                    phoneClearButton.setVisibility(View.GONE);
                }
            }
        });

        // 获取验证码
        requestDisposable = ClickObservable.clicks(codeButton)
            .m(2, TimeUnit.SECONDS)
            .j(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    // The number is checked here so only a valid number triggers requestSmsCode.
                    String phone = phoneInput.getText().toString().trim();
                    if (!PasswordValidator.isPhone(phone)) {
                        ToastUtil.show(LoginPhoneActivity.this, "请输入正确手机号");
                        return;
                    }
                    requestSmsCode(phone);
                }
            });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_agreement:
                startActivity(new Intent(this, UserAgreementActivity.class));
                break;
            case R.id.confirm:
                final String phone = phoneInput.getText().toString().trim();
                final String code = codeInput.getText().toString().trim();
                // 验证
                if (!PasswordValidator.isPhone(phone)) {
                    ToastUtil.show(LoginPhoneActivity.this, "请输入正确手机号");
                    return;
                }
                // Only an empty code is rejected locally; the server reply decides whether the
                // code is correct.
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.show(LoginPhoneActivity.this, "请填写验证码");
                    return;
                }
                login(phone, code); // 登录
                break;
            case R.id.login_password:
                // Request code 0xc; onActivityResult reacts only to result 100 from it. loginType
                // is passed on so the password screen knows whether to open main or return a
                // result.
                startActivityForResult(new Intent(this, LoginPasswordActivity.class).putExtra("loginType", loginType), 0xc);
                break;
            case R.id.phone_clear:
                phoneInput.setText("");
                break;
            case R.id.login_back:
                // When loginType is not 0, back just closes the screen without opening main and
                // without setting a result.
                if (loginType == 0) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                finish();
                break;
        }
    }

    private void login(final String phone, String code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            // Sends type 2 with sms_code; the password screen sends type 1 with passwd to the same
            // endpoint.
            jsonObject.put("type", 2);
            jsonObject.put("sms_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PostRequest) HttpClient.post("http://api.app.example/app_api/user/phone_login/")
            .upJson(jsonObject))
            .execute(new JsonCallback<BaseBean<UserBean>>() {
                @Override
                public void onSuccess(Response<BaseBean<UserBean>> response) {
                    // A null body or missing data leaves the user on this screen with a toast.
                    if (response.body() == null || response.body().data == null) {
                        ToastUtil.show(LoginPhoneActivity.this, "登录失败，请重试");
                    } else {
                        PrefsUtils.getInstance().setPhone(phone);
                        PrefsUtils.getInstance().markLoggedIn();
                        PrefsUtils.getInstance().setToken(response.body().data.token);
                        PrefsUtils.getInstance().setHint(response.body().data.hint);
                        PrefsUtils.getInstance().setUserId(response.body().data.user_id);
                        PrefsUtils.getInstance().setUsername(response.body().data.username);
                        PrefsUtils.getInstance().setHeadUri(response.body().data.head_uri);
                        ToastUtil.show(LoginPhoneActivity.this, "登录成功");
                        if (loginType == 0) {
                            startActivity(new Intent(LoginPhoneActivity.this, MainActivity.class));
                        } else {
                            // The non-zero loginType itself becomes the result code the caller
                            // receives.
                            setResult(loginType);
                        }
                        finish();
                    }
                }
            });
    }

    private void requestSmsCode(String phone) {
        // Set before the network call, so confirm can be enabled right after the tap.
        codeSent = true;
        FormValidator.setEnabled(confirmButton, phoneValid && codeSent);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("length", 6);
            // Sends use_type 1 for login codes; the password-reset screen requests its code with
            // use_type 2.
            jsonObject.put("use_type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PostRequest) HttpClient.post("http://api.app.example/app_api/user/pull_sms_code/")
            .upJson(jsonObject))
            .execute(new JsonCallback<BaseBean<SmsBean>>() {
                @Override
                public void onSuccess(Response<BaseBean<SmsBean>> response) {
                    // The countdown runs 60 s in 1 s steps and starts only after a successful
                    // reply.
                    new SmsCountDownTimer(codeButton, 60000, 1000).start();
                    ToastUtil.show(LoginPhoneActivity.this, "验证码已发送");
                    if (response.body() != null && response.body().data != null)
                        smsCode = response.body().data.SmsCode;
                }
            });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0xc is the password-login request. Result 100 is what LoginPasswordActivity sets when it
        // ran with a non-zero loginType, so a password login also closes this screen with
        // loginType as the result. With loginType 0, the password screen closes this one through
        // ActivityStack instead.
        if (requestCode == 0xc) {
            if (resultCode == 100) {
                setResult(loginType);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the code-button subscription once the activity is destroyed.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
    }
}
