/*
 * Lets a user confirm a phone number by SMS before resetting a password. Tapping the get-code
 * button with a valid number calls requestSmsCode. That method marks codeSent and posts the
 * request; on success it starts a 60-second countdown on the button and keeps the code returned by
 * the server. The confirm button is enabled only while the form is valid and a code has been
 * requested. Tapping confirm compares the typed code with the stored one and, on a match, opens
 * ResetPasswordActivity with the phone and code and closes this screen. The click subscription is
 * disposed in onDestroy.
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
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.renralin.music.R;
import com.renralin.music.bean.BaseBean;
import com.renralin.music.bean.SmsBean;
import com.renralin.music.http.HttpClient;
import com.renralin.music.http.callback.JsonCallback;
import com.renralin.music.http.model.Response;
import com.renralin.music.http.request.PostRequest;
import com.renralin.music.util.FormValidator;
import com.renralin.music.util.PasswordValidator;
import com.renralin.music.util.ToastUtil;
import com.renralin.music.util.rx.view.ClickObservable;
import com.renralin.music.view.SmsCountDownTimer;
import com.renralin.music.view.statusbar.StatusBarUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private TextView codeButton;
    private TextView confirmButton;
    private EditText phoneInput;
    private EditText codeInput;
    private ImageView phoneClearButton;
    /**
     * Holds the get-code click subscription so onDestroy can end it.
     */
    private Disposable requestDisposable;
    /**
     * Code returned by the server. It stays 0 until a reply with data arrives, and verifySmsCode
     * treats 0 as no match.
     */
    private int smsCode;

    /**
     * Last validity reported by FormValidator; it is combined with codeSent to decide whether
     * confirm is enabled.
     */
    private boolean phoneValid;
    /**
     * Set as soon as a code is requested, before the server answers.
     */
    private boolean codeSent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.setLightStatusBar(this, true);
        setContentView(R.layout.activity_find_password);

        setupViews();
    }

    private void setupViews() {
        phoneInput = findViewById(R.id.edit_phone_num);
        codeInput = findViewById(R.id.edit_phone_code);
        codeButton = findViewById(R.id.phone_code);
        phoneClearButton = findViewById(R.id.phone_clear);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);

        // 输入有效性验证
        FormValidator.bind(confirmButton, codeInput, phoneInput);
        FormValidator.setListener(new FormValidator.ValidityListener() {
            @Override
            public void onValidityChanged(boolean valid) {
                phoneValid = valid;
                // Enablement is recomputed from both flags on every validity change, so a valid
                // form alone keeps confirm disabled until a code has been requested.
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
                // The clear button is visible only while the number field has text. Clearing
                // through phone_clear hides it again through this same watcher.
                if (!TextUtils.isEmpty(phoneInput.getText().toString())) {
                    phoneClearButton.setVisibility(View.VISIBLE);
                } else {
                    phoneClearButton.setVisibility(View.GONE);
                }
            }
        });

        requestDisposable = ClickObservable.clicks(codeButton)
            .m(2, TimeUnit.SECONDS)
            .j(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    String phone = phoneInput.getText().toString().trim();
                    // The number is checked here so an invalid one never reaches requestSmsCode;
                    // the toast is the only feedback.
                    if (!PasswordValidator.isPhone(phone)) {
                        ToastUtil.show(FindPasswordActivity.this, "请输入正确手机号");
                        return;
                    }
                    requestSmsCode(phone);
                }
            });

        // Keeps the soft keyboard shown when this screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm:
                String phone = phoneInput.getText().toString().trim();
                String phoneCode = codeInput.getText().toString().trim();
                // The number and a non-empty code are checked again at tap time, whatever the
                // button's enabled state.
                if (!PasswordValidator.isPhone(phone)) {
                    ToastUtil.show(this, "请输入正确手机号");
                    return;
                }
                if (TextUtils.isEmpty(phoneCode)) {
                    ToastUtil.show(this, "请填写验证码");
                    return;
                }
                verifySmsCode(phone, phoneCode);
                break;
            case R.id.phone_clear:
                phoneInput.setText("");
                break;
            case R.id.login_back:
                finish();
                break;
        }
    }

    private void requestSmsCode(String phone) {
        // codeSent is set before the request goes out, so confirm can become enabled without
        // waiting for the server reply.
        codeSent = true;
        FormValidator.setEnabled(confirmButton, phoneValid && codeSent);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            // Asks for a six-digit code, which matches the %06d comparison in verifySmsCode. This
            // screen sends use_type 2; the login screen sends use_type 1.
            jsonObject.put("length", 6);
            jsonObject.put("use_type", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PostRequest) HttpClient.post("http://api.app.example/app_api/user/pull_sms_code/")
            .upJson(jsonObject))
            .execute(new JsonCallback<BaseBean<SmsBean>>() {
                @Override
                public void onSuccess(Response<BaseBean<SmsBean>> response) {
                    // The countdown runs 60000 ms in 1000 ms ticks on codeButton, and starts only
                    // after a successful reply.
                    new SmsCountDownTimer(codeButton, 60000, 1000).start();
                    ToastUtil.show(FindPasswordActivity.this, "验证码已发送");
                    // If the body or its data is missing, the previous smsCode stays in place,
                    // which is 0 if no code has arrived yet.
                    if (response.body() != null && response.body().data != null)
                        smsCode = response.body().data.SmsCode;
                }
            });
    }

    private void verifySmsCode(final String phone, String phoneCode) {
        // The stored int is zero-padded to six digits before comparing, so a code of 4521 must be
        // typed as "004521". A mismatch does nothing and shows no message.
        if (smsCode != 0 && String.format("%06d", smsCode).equals(phoneCode)) {
            ToastUtil.show(this, "手机号已经核准");
            startActivity(new Intent(this, ResetPasswordActivity.class)
                .putExtra("phone", phone)
                .putExtra("phoneCode", phoneCode)
            );
            // Finishing here removes this screen from the back stack once the reset screen opens.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the click subscription from calling back into a destroyed activity.
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
    }
}
