/*
 * The login button shows a progress dialog the user cannot cancel and asks the login library to
 * sign the account in, keeping the returned request id. handler is registered in onCreate, removed
 * in onDestroy, and reads only that request's answers. On success it stores the library's token
 * and id and hands over to loginModel, leaving the dialog up; on failure it hides the dialog and
 * shows the cause. onLoginSuccess and dismissProgress are the public ways to end the wait.
 */
package com.netease.luobo.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.TokenEncoder;

/**
 * NetEase mail (URS) login, started by LoginActivity for request 1000. The login library signs
 * the account in, LoginModel then logs in to the server, and the login info goes back to
 * LoginActivity as the "loginInfo" extra with RESULT_OK.
 */
public class UrsLoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText accountView;
    private EditText passwordView;
    private ProgressDialog progressDialog;
    private LoginModel loginModel;
    /**
     * 0 until the first tap. Each tap replaces it, so late answers to an earlier tap are ignored.
     */
    private int requestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urs_login);
        accountView = (EditText) findViewById(R.id.account);
        passwordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this);
        // The model is given this activity, whose public getUserName, onLoginSuccess and
        // dismissProgress it can reach.
        loginModel = new LoginModel(this);
        NELoginAPIFactory.getInstance().registerHandler(handler);
    }

    @Override
    public void onClick(View view) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_ing));
        }
        progressDialog.show();
        // The account is trimmed by getUserName; the password is sent exactly as typed.
        requestId = NELoginAPIFactory.getInstance().requestURSLogin(getUserName(), passwordView.getText().toString());
    }

    @Override
    protected void onDestroy() {
        NELoginAPIFactory.getInstance().removeHandler(handler);
        super.onDestroy();
    }

    /**
     * The account as typed; LoginModel sends it as a new user's nickname.
     */
    public String getUserName() {
        return accountView.getText().toString().trim();
    }

    public void onLoginSuccess(LoginModel.Result.LoginInfo loginInfo) {
        dismissProgress();
        // LoginInfo must be Serializable or Parcelable for this putExtra call to compile.
        setResult(RESULT_OK, new Intent().putExtra("loginInfo", loginInfo));
        finish();
    }

    public void dismissProgress() {
        // The dialog is null before the first tap, so calling this before any request does
        // nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only answers to this screen's latest request are read. LoginActivity's handler toasts a 401
     * itself, so that one only hides the progress here.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The library's request id arrives in arg2.
            if (msg.arg2 != requestId) {
                return false;
            }
            if (msg.what == NELoginAPIFactory.MSG_LOGIN_DONE) {
                // The same values LoginActivity stores after a third-party login.
                PrefUtils.putString("urs_token", NEConfig.getToken());
                PrefUtils.putString("urs_id", NEConfig.getId());
                // The authorization value is built by TokenEncoder from the same id and token
                // stored just above.
                PrefUtils.putString("authorization", TokenEncoder.encodeToken(NEConfig.getId(), NEConfig.getToken()));
                // The dialog stays up while loginModel logs in to the server. It is hidden by
                // onLoginSuccess or dismissProgress, not here.
                loginModel.requestLogin(-1);
                return false;
            }
            // Every other answer for this request ends the wait, including what values not handled
            // below.
            dismissProgress();
            switch (msg.what) {
                case NELoginAPIFactory.MSG_REFUSED:
                    // The refusal text is shown as an error on the password field.
                    passwordView.setError(msg.obj.toString());
                    break;
                case NELoginAPIFactory.MSG_NETWORK_ERROR:
                    Toast.makeText(UrsLoginActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                    break;
                case NELoginAPIFactory.MSG_REQUEST_ERROR:
                    Toast.makeText(UrsLoginActivity.this, R.string.tip_request_err, Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });
}
