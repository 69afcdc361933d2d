/*
 * Handles the private-folder password screen in one of three flows chosen from the saved password
 * and the intent: set a new password, change an existing one, or unlock. Each completed entry in
 * PasswordView goes to setPassword, changePassword or login. mPasswordState records the second
 * step of the set or change flow, so that close or back returns to the first step instead of
 * finishing. The set flow saves the password and then requires an email via
 * PrivacyPassEmailActivity, and onActivityResult either opens the files or undoes the save. The
 * change flow sends the new password with the stored email to the server and saves it only on a
 * success code.
 */
package com.download.ytb.myfile.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.common.unit.net.DefaultRequestCallback;
import com.download.ytb.net.BaseHttp;
import com.download.ytb.start.BaseActivity;
import com.download.ytb.utils.PrivacyPassUtils;
import com.download.ytb.view.password.PasswordView;
import com.download.ytbgp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPassActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar mPassClose;
    private PasswordView mPassView;
    private TextView mPassTitle;
    private TextView mPassForgot;

    /**
     * Saved password, read once in initData and not reloaded afterwards.
     */
    private String password;
    /**
     * First entry in the set flow. While it is empty the next entry is treated as the first one,
     * not the confirmation.
     */
    private String setPassword;
    /**
     * First new-password entry in the change flow, compared against the confirming entry.
     */
    private String changePassword;
    private boolean oldPassCorrect;
    /**
     * Count of wrong unlock attempts, capped at 2, after which the forgot link is shown.
     */
    private int passErrorNum;
    /**
     * 0 is the initial step, 1 means confirming a new password in the set flow, and 2 means
     * entering a new password in the change flow.
     */
    private int mPasswordState;
    /**
     * Screen bounds of the title, measured lazily and used to place toasts just below it.
     */
    private Rect rect;
    private Vibrator vibrator;

    /**
     * hasPass is passed to PasswordView.setShow. changePass picks the change flow, but only when a
     * password is already saved.
     */
    public static Intent newIntent(Context context, boolean hasPass, boolean changePass) {
        Intent intent = new Intent(context, PrivacyPassActivity.class);
        intent.putExtra("privacy_password_param", hasPass);
        intent.putExtra("privacy_password_param_change", changePass);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pass);
        setStatusBarColor(Color.WHITE, true);
        mPassView = findViewById(R.id.pass_view);
        mPassClose = findViewById(R.id.pass_close);
        mPassTitle = findViewById(R.id.pass_title);
        mPassForgot = findViewById(R.id.pass_forgot);
        rect = new Rect();
        initData();
    }

    private void initData() {
        mPassClose.getNavigationIcon().setTint(getResources().getColor(R.color.black));
        //读取已保存的密码
        password = PrivacyPassUtils.getPassword();
        boolean isPassword = getIntent().getBooleanExtra("privacy_password_param", false);
        boolean isChange = getIntent().getBooleanExtra("privacy_password_param_change", false);
        mPassView.setShow(isPassword);
        // An empty saved password always means the set flow, even when the change extra is true.
        if (TextUtils.isEmpty(password)) {//说明设置密码
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_set_title);
        } else if (isChange) {//修改密码
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_chang_title);
        } else {
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_title);
        }
        mPassClose.setNavigationOnClickListener(view -> finishMyself());
        mPassForgot.setOnClickListener(this);
        // The same three-way test runs on every completed entry, against the password field read
        // once above.
        mPassView.setPassClickListener(content -> {
            if (TextUtils.isEmpty(password)) {//说明设置密码
                setPassword(content);
            } else if (isChange) {//修改密码
                changePassword(content);
            } else {//登录
                login(content);
            }
        });
    }

    private void setPassword(String content) {
        //判断是否是第一次
        if (TextUtils.isEmpty(setPassword)) {//第一次输入密码
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_set_again_title);
            setPassword = content;
            mPassView.cleanAll();
            mPassClose.setNavigationIcon(R.drawable.ic_arrow_back);
            mPasswordState = 1;
        } else {
            if (setPassword.equals(content)) {//密码相同，保存密码并绑定邮箱
                // The password is saved before the email step. If that step is cancelled,
                // onActivityResult saves an empty password to undo it. On success the email screen
                // returns result 10002, which opens the files.
                mPassTitle.post(() -> PrivacyPassUtils.savePassword(content));
                Intent intent = PrivacyPassEmailActivity.newIntent(this, 10002);
                startActivityForResult(intent, 10001);
            } else {//密码不同，提示
                wrongVibrator();
                mPassView.cleanAll();
                makeFloatText(com.syrenor.spn.R.string.privacy_pass_set_not_correct);
            }
        }
    }

    private void changePassword(String content) {
        // The old password is accepted only while oldPassCorrect is false. After that, every
        // entry, even one equal to the old password, is treated as a new password.
        if (password.equals(content) && !oldPassCorrect) {//更改首次输入密码
            oldPassCorrect = true;
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_new_title);
            mPassView.cleanAll();
            mPassClose.setNavigationIcon(R.drawable.ic_arrow_back);
            mPasswordState = 2;
        } else {//非首次输入，判断密码时候正确，首次输入新密码或者再次输入密码
            if (oldPassCorrect) {
                //再次输入密码
                if (TextUtils.isEmpty(changePassword)) {//第一次输入密码
                    mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_new_again_title);
                    changePassword = content;
                    mPassView.cleanAll();
                } else {
                    // Only a matching second entry reaches the server; the first entry is kept
                    // until finishMyself clears it.
                    if (changePassword.equals(content)) {//再次输入的密码相同，提交到服务器
                        changePasswordToService(content);
                    } else {//密码不同，提示
                        wrongVibrator();
                        mPassView.cleanAll();
                        makeFloatText(com.syrenor.spn.R.string.privacy_pass_change_wrong);
                    }
                }
            } else {//旧密码错误
                wrongVibrator();
                mPassView.cleanAll();
                makeFloatText(com.syrenor.spn.R.string.privacy_pass_set_toast);
            }
        }
    }

    /**
     * 通过接口更换密码
     *
     * @param pass 密码
     */
    private void changePasswordToService(String pass) {
        // The email read here is saved again on success along with the new password.
        String email = PrivacyPassUtils.getEmail();
        BaseHttp.getUserReg(PrivacyPassUtils.getEmail(), pass, new DefaultRequestCallback() {
            @Override
            public void onResponse(String body) {
                if (!TextUtils.isEmpty(body)) {
                    try {
                        // A code of 0 means success. Results are posted to the view to run on the
                        // UI thread, and an empty body changes nothing on screen.
                        final int errors = new JSONObject(body).getInt("code");
                        if (null != mPassView)
                            mPassView.post(() -> {
                                if (errors == 0) {//修改成功，保存密码和邮箱
                                    PrivacyPassUtils.savePassword(pass);
                                    PrivacyPassUtils.saveEmail(email);
                                    makeFloatText(com.syrenor.spn.R.string.privacy_pass_new_set_toast);
                                    finish();
                                } else {//提交数据错误
                                    mPassView.cleanAll();
                                    makeFloatText(com.syrenor.spn.R.string.privacy_pass_new_set_file);
                                }
                            });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (null != mPassView)
                            mPassView.post(() -> {
                                mPassView.cleanAll();
                                makeFloatText(com.syrenor.spn.R.string.privacy_pass_new_set_file);
                            });
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String body) {
                if (null != mPassView)
                    mPassView.post(() -> {
                        mPassView.cleanAll();
                        makeFloatText(com.syrenor.spn.R.string.privacy_pass_new_set_file);
                    });
            }
        });
    }

    private void login(String content) {
        if (password.equals(content)) {//登录成功
            jumpToPrivacyFile();
        } else {//密码错误
            // Wrong entries 1 and 2 raise the counter to 2, and the third and later show the
            // forgot link.
            if (passErrorNum < 2) {
                passErrorNum++;
            } else {
                mPassForgot.setVisibility(View.VISIBLE);
            }
            wrongVibrator();
            mPassView.cleanAll();
            makeFloatText(com.syrenor.spn.R.string.privacy_pass_set_toast);
        }
    }

    private void jumpToPrivacyFile() {
        Intent intent = new Intent(this, PrivacyFileActivity.class);
        startActivity(intent);
        finish();
    }

    //错误动画和震动
    private void wrongVibrator() {
        try {
            //延迟200毫秒开始动画和震动
            mPassView.postDelayed(() -> {
                mPassView.wrongAnim();
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator.hasVibrator()) {
                    //延迟260毫秒执行震动500毫秒
                    mPassView.postDelayed(() -> vibrator.vibrate(500), 260);
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onBackPressed() {
        finishMyself();
    }

    /**
     * 关闭按钮的点击事件和返回按钮的点击事件
     */
    private void finishMyself() {
        // In step 1 or 2, close or back clears that step's entries and returns to the first entry
        // with the close icon. In state 0 the screen finishes.
        if (mPasswordState == 1) {//进入设置密码状态
            setPassword = "";
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_set_title);
            mPassClose.setNavigationIcon(R.drawable.ic_close);
            mPassView.cleanAll();
            mPasswordState = 0;
        } else if (mPasswordState == 2) {//进入修改密码状态
            oldPassCorrect = false;
            changePassword = "";
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_chang_title);
            mPassClose.setNavigationIcon(R.drawable.ic_close);
            mPassView.cleanAll();
            mPasswordState = 0;
        } else {
            finish();
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pass_forgot) {//忘记密码
            Intent intent = PrivacyPassEmailActivity.newIntent(PrivacyPassActivity.this, 10003);
            // Opens the email screen in forgot mode, which returns result 10003 once the user
            // confirms the dialog.
            startActivityForResult(intent, 10005);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收从邮箱接口成功的结果
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes are checked before the request code. 10002 means registration succeeded and
        // 10003 means the forgot email was sent. Any other result for request 10001, such as
        // closing the email screen, resets the set flow and saves an empty password, undoing the
        // earlier save.
        if (resultCode == 10002) {//注册邮箱成功
            jumpToPrivacyFile();
        } else if (resultCode == 10003) {//忘记密码接口成功结果
            mPassView.cleanAll();
        } else if (10001 == requestCode) {//注册的时候点击了关闭按钮,取消了密码
            mPasswordState = 0;
            mPassTitle.setText(com.syrenor.spn.R.string.privacy_pass_set_title);
            setPassword = "";
            mPassClose.setNavigationIcon(R.drawable.ic_close);
            mPassTitle.post(() -> PrivacyPassUtils.savePassword(""));
            mPassView.cleanAll();
        } else {
            mPassView.cleanAll();
        }
    }

    public void makeFloatText(int id) {
        // A bottom of 0 means the title has not been measured yet. After the first measurement the
        // cached value is reused, and toasts appear at the top, offset by the title's bottom edge.
        if (rect.bottom == 0) {
            mPassTitle.getGlobalVisibleRect(rect);
        }
        Toast toast = Toast.makeText(this, id, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, rect.bottom);
        toast.show();
    }
}
