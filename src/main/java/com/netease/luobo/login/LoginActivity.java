/*
 * A login screen offering WeChat, Weibo, QQ, mail and phone-registration entry points, followed by
 * an optional sliding panel of recommended users to follow. Third-party logins finish as messages
 * on handler, which saves the resulting id and token to preferences and hands off to
 * LoginModel.requestLogin. LoginModel then calls back into initRecommendPanel, goHome or
 * dismissProgress. Mail login runs in UrsLoginActivity, and its result returns through
 * onActivityResult under request code 1000. The panel talks to a RecommendAttachModule through
 * uiHandler, and both handlers drive the one shared progress dialog.
 */
package com.netease.luobo.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.analytics.StatsReporter;
import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.luobo.R;
import com.netease.luobo.activity.HomeActivity;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.TokenEncoder;
import com.netease.oauth.NEOauth;
import com.netease.oauth.OauthActivity;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.QQAccessTokenKeeper;
import com.netease.oauth.tencent.QQOauthAccessToken;
import com.netease.oauth.tencent.WechatAccessToken;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.open.utils.SystemUtils;

public class LoginActivity extends OauthActivity implements View.OnClickListener{
    private ImageView wechatLoginButton;
    private ImageView sinaLoginButton;
    private ImageView qqLoginButton;
    private TextView netEaseMailLoginView;
    private TextView phoneRegisterView;

    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy. Once it is true, handler swallows every message, so no toast, dialog or
     * login request runs for a finished screen.
     */
    private boolean destroyed = false;
    /**
     * Holds the id of the latest init or token-check request. The network-error and request-error
     * cases only toast when a message's arg2 equals it. It is 0 until either request is sent.
     */
    private int requestId = 0;
    private SlidingUpPanelLayout slidingLayout;
	/**
	 * Built in onCreate before checkLoginState, which may call requestLogin on it straight away.
	 */
	private LoginModel loginModel;
	/**
	 * The adapter and recommendModule are only created in initRecommendPanel. The enter_home click
	 * that uses them is only wired there too, so onClick never reaches them earlier.
	 */
	private RecommendAttachAdapter userListAdapter;
	private RecommendAttachModule recommendModule;
	private CheckBox allCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginModel = new LoginModel(LoginActivity.this);
        
        // Registered before checkLoginState, so replies to the init or token-check request it may
        // send reach handler. onDestroy removes it.
        NELoginAPIFactory.getInstance().registerHandler(handler);
        
        checkLoginState();
        initViews();
    }

    private void initViews() {
        wechatLoginButton = (ImageView) findViewById(R.id.weixin_login);
        sinaLoginButton = (ImageView) findViewById(R.id.sina_login);
        qqLoginButton = (ImageView) findViewById(R.id.qq_login);
        netEaseMailLoginView = (TextView) findViewById(R.id.netease_mail_login);
        phoneRegisterView = (TextView) findViewById(R.id.phone_number_register);

        wechatLoginButton.setOnClickListener(this);
        sinaLoginButton.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        netEaseMailLoginView.setOnClickListener(this);
        phoneRegisterView.setOnClickListener(this);

        // Buttons for clients that are not installed are hidden. The WeChat click branch still
        // re-checks installation and toasts when the client is absent.
        if(!NEOauth.getInstance().getWechatInstance().isWXAppInstalled()){
            wechatLoginButton.setVisibility(View.GONE);
        }
        if(!SystemUtils.checkMobileQQ(this)){
            qqLoginButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes exactly one startup path. A stored authorization resumes login at once with oauthType
     * 0. Otherwise the mobile app is initialised when required, or else a stored token is
     * checked. With none of these the screen just waits for input.
     */
    private void checkLoginState() {
        // handler stores authorization together with urs_token and urs_id after a third-party
        // login. A non-empty value therefore means the saved id and token can be posted again.
        String authorization = PrefUtils.getString("authorization", "");
        if (!TextUtils.isEmpty(authorization)) {
        	showProgress(R.string.login_ing);
        	// No case in LoginModel.fetchUserInfo matches type 0. Even a new user goes straight to
        	// navigateAfterLogin, with no profile fetch.
        	loginModel.requestLogin(0);
		} else if (NEConfig.needMobInit()) {
			requestMobInit();
		} else {
			String token = NEConfig.getToken();
			if (token != null) {
				checkToken();
			}
		}
	}

	private void requestMobInit() {
		// Both request methods keep the returned id, so handler can match error messages against
		// it.
		requestId = NELoginAPIFactory.getInstance().requestInitMobApp();
	}

	private void checkToken() {
		requestId = NELoginAPIFactory.getInstance().requestCheckToken();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.weixin_login:
            // Each tracked click reports a LOGIN event with a fixed label. The mail entry reports
            // nothing.
            StatsReporter.onEvent("LOGIN", "\u5fae\u4fe1");
            IWXAPI api = NEOauth.getInstance().getWechatInstance();
            if (api.isWXAppInstalled()) {
                final SendAuth.Req req = new SendAuth.Req();
                // handler treats a completed login with arg1 13 as the WeChat case and reads the
                // WeChat token then.
                req.state = "test";
                req.scope = "snsapi_userinfo";
                api.sendReq(req);
            } else {
                Toast.makeText(this, "\u5fae\u4fe1\u5ba2\u6237\u7aef\u672a\u5b89\u88c5\uff0c\u8bf7\u5b89\u88c5\u540e\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            }
			break;
		case R.id.sina_login:
            StatsReporter.onEvent("LOGIN", "\u5fae\u535a");
			// Type 3 is the value handler checks to read the Weibo token. LoginModel.fetchUserInfo
			// uses the same value for the Weibo profile request.
			NEOauth.getInstance().requestOauthLogin(3, this);
			break;
		case R.id.qq_login:
            StatsReporter.onEvent("LOGIN", "QQ");
            //explicitly logout Tencent
            NEOauth.getInstance().getTencentInstance().logout(this);
			// Type 1 pairs with the QQ branches in handler and in LoginModel.fetchUserInfo.
			NEOauth.getInstance().requestOauthLogin(1, this);
			break;
		case R.id.netease_mail_login:
			Intent intent = new Intent(this, UrsLoginActivity.class);
			// 1000 is the request code onActivityResult checks. Results for any other code are
			// ignored.
			startActivityForResult(intent, 1000);
			break;
		case R.id.phone_number_register:
            StatsReporter.onEvent("LOGIN", "\u624b\u673a\u6ce8\u518c");
            Intent registerIntent = new Intent(this, RegisterActivity.class);
            startActivity(registerIntent);
			break;

        // Only wired up in initRecommendPanel. With nothing checked the user goes home at once.
        // Otherwise the progress dialog shows until uiHandler gets message 2 (home) or 3 (panel
        // stays).
        case R.id.enter_home:
            String userIds = userListAdapter.getCheckedIds();
            if (TextUtils.isEmpty(userIds)) {
                goHome();
                return;
            }
            recommendModule.follow(userIds);
            showProgress(R.string.loading);
            break;

		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			loginModel.setLoginInfo((LoginModel.Result.LoginInfo) data.getSerializableExtra("loginInfo"));
            // Same rule as LoginModel.navigateAfterLogin: is_show_vip 0 opens the recommend panel,
            // and any other value goes home.
            if(loginModel.getLoginInfo().getIs_show_vip()==0){
            	initRecommendPanel();
            } else {
            	goHome();
            }
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
        
        NELoginAPIFactory.getInstance().removeHandler(handler);
        
        if (handler != null) {
            // Passing null removes every pending message and callback on this handler. The field
            // is then nulled.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        
        System.gc();
    }

	/**
	 * Handler,处理登录消息
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Returning true marks the message as handled, so after destroy nothing further runs
			// for it.
			if (destroyed) {
				return true;
			}

			switch (msg.what) {
			// 107 falls through into the same branch as a completed third-party login.
			case 107:
			case NELoginAPIFactory.MSG_OAUTH_DONE: // 第三方登录完成
				// arg1 carries the login type. 3 reads the stored Weibo token, 1 the QQ token and
				// 13 the WeChat token. Only the QQ branch does more than log.
				if (msg.arg1 == 3) {
                    Oauth2AccessToken accessToken = AccessTokenKeeper
                            .readAccessToken(LoginActivity.this);
                    Log.d("Sina Oauth login succ", "uid: " + accessToken.getUid());
				}
                if (msg.arg1 == 1) {
                    QQOauthAccessToken accessToken = QQAccessTokenKeeper
                            .readAccessToken(LoginActivity.this);
                    // The QQ token and openid are copied into the shared Tencent instance, whose
                    // QQ token LoginModel.fetchUserInfo reads for type 1. expiresIn becomes a
                    // string through concatenation.
                    NEOauth.getInstance().getTencentInstance().setAccessToken(accessToken.accessToken, accessToken.expiresIn+"");
                    NEOauth.getInstance().getTencentInstance().setOpenId(accessToken.openId);
                    Log.d("QQ Oauth login succ", "openid: " + accessToken.openId + ", expires_in: " + accessToken.expiresIn);
                }
                if (msg.arg1 == 13) {
                    WechatAccessToken accessToken = WechatAccessTokenKeeper
                            .readAccessToken(LoginActivity.this);
                    Log.d("Wechat Oauth login succ", "openid: " + accessToken.openId);
                }
                // These must be saved before requestLogin, which reads urs_token and urs_id back
                // from preferences. authorization lets the next launch resume through
                // checkLoginState.
                PrefUtils.putString("urs_token", NEConfig.getToken());
                PrefUtils.putString("urs_id", NEConfig.getId());
                PrefUtils.putString("authorization", TokenEncoder.encodeToken(NEConfig.getId(), NEConfig.getToken()));
                loginModel.requestLogin(msg.arg1);
                showProgress(R.string.login_ing);
				break;

			case NELoginAPIFactory.MSG_REQUEST_INVALID:
            	Toast.makeText(getApplicationContext(),
            			R.string.tip_request_err, Toast.LENGTH_SHORT)
            			.show();
				break;

			case NELoginAPIFactory.MSG_TOKEN_INVALID: // Token过期/无效
            	// 清除本地存储的登录信息
				NEConfig.clearLoginData();
            	Toast.makeText(getApplicationContext(),
            			R.string.tip_token_invalid, Toast.LENGTH_SHORT).show();
				break;

			case NELoginAPIFactory.MSG_REFUSED:
				Toast.makeText(getApplicationContext(),
            			"error: " + msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			case NELoginAPIFactory.MSG_NETWORK_ERROR:
				// arg2 carries the id of the failed request. Errors from any request other than
				// the latest are not shown.
				if (msg.arg2 == requestId) {
	            	Toast.makeText(getApplicationContext(),
	            			R.string.network_exception, Toast.LENGTH_SHORT).show();
				}
				break;

			case NELoginAPIFactory.MSG_REQUEST_ERROR:
				if (msg.arg2 == requestId) {
	            	Toast.makeText(getApplicationContext(),
	            			R.string.tip_request_err, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well. This handler does
			// not override it, so that call does nothing.
			return false;
		}
	});
	
	/*
	 * recommended
	 */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages come from the RecommendAttachModule that initRecommendPanel builds with
            // this handler.
            switch (msg.what) {
                case 0: // 显示推荐面板
                	// Expanding the panel fires the slide listener from initRecommendPanel. That
                	// listener is where the loaded list reaches the adapter.
                	slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    break;
                case 1: // 推荐接口错误
                    String error = (String) msg.obj;
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                    // A failed recommendation load skips the panel and goes home.
                    goHome();
                    break;
                case 2: // 关注成功
                	goHome();
                    break;
                case 3: // 关注失败
                	// A follow failure leaves the panel open, so enter_home can be pressed again.
                	dismissProgress();
                    Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Reached from onActivityResult or LoginModel.navigateAfterLogin after a login with
     * is_show_vip 0. It wires the panel, then starts loading; the panel only opens when uiHandler
     * gets message 0.
     */
    public void initRecommendPanel() {
    	// Closes the dialog opened when the login request was sent.
    	dismissProgress();
    	
		allCheckBox = (CheckBox) findViewById(R.id.all_check);
		// The select-all box and the adapter keep each other in step. A click checks or clears
		// every user, and each adapter change sets the box to whether all users are checked.
		allCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userListAdapter.setAllChecked(allCheckBox.isChecked());
            }
        });
		
        findViewById(R.id.enter_home).setOnClickListener(this);
        
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        userListAdapter = new RecommendAttachAdapter(this);
        userListAdapter.setCheckListener(new RecommendAttachAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged(boolean isAllChecked, boolean isAllUnchecked) {
                allCheckBox.setChecked(isAllChecked);
            }
        });
        recyclerView.setAdapter(userListAdapter);
        recyclerView.setItemAnimator(new RecommendItemAnimator());
        
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Dragging is off, so the panel opens only through uiHandler message 0.
        slidingLayout.setTouchEnabled(false);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                super.onPanelStateChanged(panel, previousState, newState);
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // The list is read from the module only at full expansion, which follows
                    // message 0 reporting the load.
                    userListAdapter.setUsers(recommendModule.getResult().getList());
                }
            }
        });
        
        recommendModule = new RecommendAttachModule(uiHandler);
        recommendModule.loadRecommendList();
    }
	
    public void goHome() {
        // The dialog is dismissed before leaving. finish removes the login screen, so Back from
        // home does not return here.
        dismissProgress();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
  		finish();
    }

    private void showProgress(int resid) {
        // A single dialog is created lazily and reused; each call only changes its message. It is
        // not cancelable, so it stays until dismissProgress or goHome closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(resid));
        progressDialog.show();
    }

    public void dismissProgress() {
        // Does nothing when no dialog has been created yet.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
