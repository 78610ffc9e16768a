/*
 * Reads the number and password, shows a progress dialog the user cannot cancel, and asks the
 * login library to register, keeping the request id it returns. The library's answers arrive on
 * handler, which is registered in onCreate and removed in onDestroy. handler drops answers for any
 * other request id, then hides the dialog and either finishes on success or shows the refusal or
 * error.
 */
package com.netease.luobo.login;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;

/**
 * 手机号注册, started by LoginActivity. The login library registers the number with its password;
 * on success the screen closes and the user signs in with them through the mail (URS) login.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private EditText mobileView;
    private EditText passwordView;
    private ProgressDialog progressDialog;
    /**
     * 0 until the first tap; answers tagged with any other id are ignored.
     */
    private int requestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        mobileView = (EditText) findViewById(R.id.mobile);
        passwordView = (EditText) findViewById(R.id.password);
        findViewById(R.id.register).setOnClickListener(this);
        // This must stay paired with the removeHandler call in onDestroy.
        NELoginAPIFactory.getInstance().registerHandler(handler);
    }

    @Override
    public void onClick(View view) {
        // The dialog is built once and reused on later taps. It cannot be cancelled, so only an
        // answer for the current request dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.register_ing));
        }
        progressDialog.show();
        // Only the number is trimmed; the password is sent as typed, spaces included. Each tap
        // replaces requestId, so late answers to an earlier tap are ignored.
        requestId = NELoginAPIFactory.getInstance().requestRegister(mobileView.getText().toString().trim(),
                passwordView.getText().toString());
    }

    @Override
    protected void onDestroy() {
        NELoginAPIFactory.getInstance().removeHandler(handler);
        super.onDestroy();
    }

    /**
     * Only answers to this screen's latest request are read. LoginActivity's handler toasts a 401
     * itself.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The library's request id arrives in arg2.
            if (msg.arg2 != requestId) {
                return false;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (msg.what) {
                case NELoginAPIFactory.MSG_REGISTER_DONE:
                    Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case NELoginAPIFactory.MSG_REFUSED:
                    // A refusal's message text is shown as an error on the number field.
                    mobileView.setError(msg.obj.toString());
                    break;
                case NELoginAPIFactory.MSG_NETWORK_ERROR:
                    Toast.makeText(RegisterActivity.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
                    break;
                case NELoginAPIFactory.MSG_REQUEST_ERROR:
                    Toast.makeText(RegisterActivity.this, R.string.tip_request_err, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Any other what value for this request, such as a 401, only hides the dialog.
            // Returning false also passes the message on to this Handler's own handleMessage.
            return false;
        }
    });
}
