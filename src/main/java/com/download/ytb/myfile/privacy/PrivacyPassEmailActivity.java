/*
 * Collects an email address for one of two modes given by the intent extra: 10002 registers the
 * email, and 10003 asks the server to send the password. That same number is returned through
 * setResult on success, which is how PrivacyPassActivity tells the outcomes apart. Input is
 * accepted only when it is non-empty and contains "@", whether sent from the complete button or
 * the keyboard's Done action. Closing through the toolbar finishes without setting a result.
 * Network callbacks post their UI work to the input view so it runs on the UI thread.
 */
package com.download.ytb.myfile.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.common.unit.net.DefaultRequestCallback;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.utils.PrivacyPassUtils;
import com.download.ytb.view.password.ForgotPassDialog;
import com.download.ytbgp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPassEmailActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private Toolbar passEmailClose;
    private ImageView passEmailComplete;
    private TextView passEmailTitle;
    private TextView passEmailDesc;
    private EditText passEmailContent;
    /**
     * Both the mode and the value returned to the caller; -1 when the extra is missing.
     */
    private int resultCode;
    private Rect rect;

    public static Intent newIntent(Context context, int resultCode) {
        Intent intent = new Intent(context, PrivacyPassEmailActivity.class);
        intent.putExtra("privacy_password_email_param", resultCode);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pass_email);
        setStatusBarColor(Color.WHITE, true);
        passEmailClose = findViewById(R.id.pass_email_close);
        passEmailComplete = findViewById(R.id.pass_email_complete);
        passEmailTitle = findViewById(R.id.pass_email_title);
        passEmailDesc = findViewById(R.id.pass_email_desc);
        passEmailContent = findViewById(R.id.pass_email_content);
        rect = new Rect();
        initData();
    }

    private void initData() {
        resultCode = getIntent().getIntExtra("privacy_password_email_param", -1);
        // Any mode other than 10003 keeps the description from the layout.
        if (resultCode == 10003) {//忘记密码
            passEmailDesc.setText(com.syrenor.spn.R.string.privacy_pass_forgot_title);
        }
        //自动弹出软键盘
        showSoftInputFromWindow();
        //title点击
        passEmailClose.setNavigationOnClickListener(view -> finish());
        passEmailComplete.setOnClickListener(this);
        passEmailContent.setOnEditorActionListener(this);
    }

    public void showSoftInputFromWindow() {
        passEmailContent.setFocusable(true);
        passEmailContent.setFocusableInTouchMode(true);
        passEmailContent.requestFocus();
        //获取焦点 定义方法showSoftInputFromWindow,显示软键盘
        Window window = getWindow();
        // Forces the soft keyboard to show once the focused field is visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override public void onClick(View view) {
        if (view.getId() == R.id.pass_email_complete) {
            String content = passEmailContent.getText().toString();
            // The only format check is for "@", so "a@b" passes and "ab" or an empty field shows
            // the error toast.
            if (TextUtils.isEmpty(content) || (!TextUtils.isEmpty(content) && !content.contains("@"))) {//邮箱输入错误
                makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_email_error);
            } else {//输入正确
                // The button sends 10003 to recovery and every other mode, including -1, to
                // registration.
                if (10003 == resultCode) {
                    //发送邮件接口
                    forgotPassEmail();
                } else {
                    registerEmail(content);
                }
            }
        }
    }

    @Override public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (EditorInfo.IME_ACTION_DONE == i) {
            String content = passEmailContent.getText().toString();
            if (TextUtils.isEmpty(content) || (!TextUtils.isEmpty(content) && !content.contains("@"))) {//邮箱输入错误
                makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_email_error);
                // Invalid input consumes the action so the keyboard stays open with the error
                // toast.
                return true;
            }
            // Unlike the button, the Done action ignores modes other than 10002 and 10003.
            if (10002 == resultCode) {
                registerEmail(content);
            } else if (10003 == resultCode) {
                //发送邮件接口
                forgotPassEmail();
            }
        }
        // Returns false even after starting a request, so the IME may still run its default Done
        // handling.
        return false;
    }

    /**
     * 通过接口注册邮箱
     *
     * @param email email
     */
    private void registerEmail(String email) {
        // A code of 0 saves the email and returns the mode as the result code. An empty body is
        // ignored, and other codes, parse errors or failures show an error toast.
        BaseHttp.getUserReg(email, new DefaultRequestCallback() {
            @Override
            public void onResponse(String body) {
                if (!TextUtils.isEmpty(body)) {
                    try {
                        final int errors = new JSONObject(body).getInt("code");
                        passEmailContent.post(() -> {
                            if (errors == 0) {//注册成功，保存邮箱并返回结果
                                PrivacyPassUtils.saveEmail(email);
                                // No Intent is attached; the caller branches on the result code
                                // alone.
                                setResult(resultCode);
                                finish();
                            } else {//注册失败
                                makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        passEmailContent.post(() -> makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error));
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String body) {
                passEmailContent.post(() -> makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error));
            }
        });
    }

    private void forgotPassEmail() {
        // Reads the field again at call time instead of taking the validated text.
        BaseHttp.getUserFindPwd(passEmailContent.getText().toString(), new DefaultRequestCallback() {
            @Override
            public void onResponse(String body) {
                // There is no empty-body check here. An empty body makes the JSONObject
                // constructor throw, and the error toast is shown.
                try {
                    final int errors = new JSONObject(body).getInt("code");
                    passEmailContent.post(() -> {
                        if (errors == 0) {//发送密码成功
                            ForgotPassDialog forgotPassDialog = new ForgotPassDialog(PrivacyPassEmailActivity.this);
                            // The result is set only when the user confirms the dialog, so
                            // dismissing it another way leaves the caller without 10003.
                            forgotPassDialog.setOnConfirmClickListener(() -> {
                                setResult(resultCode);
                                finish();
                            });
                            forgotPassDialog.show();
                        } else {//发送失败
                            makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    passEmailContent.post(() -> makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error));
                }
            }

            @Override
            public void onFailure(int statusCode, String body) {
                passEmailContent.post(() -> makeFloatText(com.syrenor.spn.R.string.privacy_pass_forgot_error));
            }
        });
    }

    public void makeFloatText(int id) {
        // Measures the description's bounds on first use and then places every toast just below
        // it.
        if (rect.bottom == 0) {
            passEmailDesc.getGlobalVisibleRect(rect);
        }
        Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, rect.bottom);
        toast.show();
    }
}
