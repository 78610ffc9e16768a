package com.netease.luobo.login;

import android.os.Bundle;

import com.netease.luobo.R;
import com.netease.luobo.activity.BaseActivity;

/**
 * 手机号注册. The login library has no registration request, so this screen only points the user
 * to the mail login.
 */
public class RegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }
}
