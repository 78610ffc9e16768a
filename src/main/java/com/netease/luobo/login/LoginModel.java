/*
 * Runs the app-server login once an identity token is stored and, for new users, fills in a
 * profile from the third-party account before moving on. requestLogin posts the stored urs_token
 * and urs_id, saves parts of the reply to preferences and keeps the LoginInfo. New users go
 * through fetchUserInfo and fillUserInfo, and everyone else goes straight to navigateAfterLogin.
 * Failures reported by the callbacks end in showError. The model calls back by casting its
 * Activity to LoginActivity or UrsLoginActivity, and loginInfo must be set before
 * navigateAfterLogin runs.
 */
package com.netease.luobo.login;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.netease.luobo.utils.PrefUtils;
import com.netease.luobo.utils.ToastUtils;
import com.netease.oauth.NEOauth;
import com.netease.oauth.sina.AccessTokenKeeper;
import com.netease.oauth.tencent.WechatAccessToken;
import com.netease.oauth.tencent.WechatAccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import common.http.ErrorMessages;
import common.http.HttpManager;
import common.http.HttpRequestManager;
import common.http.JsonObjectRequest2;
import common.http.ObjectRequest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginModel {
	/**
	 * Serves both as the Context for the SDKs and as the callback target. Its runtime type decides
	 * what navigateAfterLogin, showError and the -1 branch of fetchUserInfo do.
	 */
	private Activity activity;
    private Result.LoginInfo loginInfo;
	
	public LoginModel(Activity activity) {
		this.activity = activity;
	}

	/**
	 * oauthType never reaches the server request; it is only kept for fetchUserInfo. Missing
	 * preference values are posted as empty strings.
	 */
	public void requestLogin(final int oauthType) {
		RequestQueue queue = HttpRequestManager.getRequestQueue();

		Map<String, String> params = new HashMap<String, String>();
		params.put("urs_token", PrefUtils.getString("urs_token", ""));
		params.put("urs_id", PrefUtils.getString("urs_id", ""));
		ObjectRequest<Result> loginRequest = new ObjectRequest<Result>(
				Request.Method.POST, HttpManager.URL.LOGIN_IN.getUrl(), Result.class,
				params, new Response.Listener<Result>() {
					@Override
					public void onResponse(Result response) {
						// A null response or a missing userinfo shows the error and goes no further.
						if (response == null || response.getUserinfo() == null) {
							showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
							return;
						}
						if (response != null) {
							Result.LoginInfo loginInfo = response.getUserinfo();
							if (loginInfo != null) {
								// user_id is stored as a string and is_invited as an int.
								// redisToken is saved as returned.
								PrefUtils.putString("userId", loginInfo.getUser_id()+"");
								PrefUtils.putInt("is_invited", loginInfo.getIs_invited());
								PrefUtils.putString("redisToken", loginInfo.getRedisToken());
                                // Must be stored before navigating, because navigateAfterLogin
                                // reads is_show_vip from it.
                                setLoginInfo(loginInfo);
								// is_new_user 0 skips the profile step. Any other value fetches
								// profile data for the login type.
								if (loginInfo.getIs_new_user() == 0) {
									navigateAfterLogin();
								} else {
									fetchUserInfo(oauthType);
								}
							}
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or HTTP failures end the flow with a toast and a dismissed
						// progress dialog.
						showError(ErrorMessages.fromError(error));
					}
				});
		queue.add(loginRequest);

	}

	/**
	 * Each login type fetches a nickname and avatar from its own source and hands them to
	 * fillUserInfo. An error, a cancel or a missing JSON key ends in showError instead. Types
	 * without a case, such as 0 from a stored authorization, skip the fetch.
	 */
	private void fetchUserInfo(int oauthType) {
		switch (oauthType) {
		case -1:
			// -1 depends on the activity being UrsLoginActivity. This path has no avatar, so null
			// is passed and fillUserInfo leaves avatar out.
			fillUserInfo(((UrsLoginActivity)activity).getUserName(), null);
			break;
		case 1:
	        // Uses the QQ token that LoginActivity's handler placed on the Tencent instance.
	        UserInfo userInfo = new UserInfo(activity, NEOauth.getInstance().getTencentInstance().getQQToken());
	        userInfo.getUserInfo(new IUiListener() {
	            @Override
	            public void onComplete(Object o) {
	                Log.e("onComplete", o.toString());
	                try {
						JSONObject json = new JSONObject(o.toString());
		                // getString throws JSONException when a key is absent, which lands in the
		                // catch below.
		                fillUserInfo(json.getString("nickname"), json.getString("figureurl_qq_2"));
					} catch (JSONException e) {
						showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
					}
	            }

	            @Override
	            public void onError(UiError uiError) {
	            	showError(uiError.toString());
	            }

	            @Override
	            public void onCancel() {
	            	showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
	            }
	        });
			break;
		case 3:
			// Reads the stored Weibo token and sends its uid and token to the USER_INFO_WEIBO url.
			// The reply's name and avatar_hd become the profile.
			Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
			Map<String, String> params = new HashMap<String, String>();
	        params.put("uid", accessToken.getUid());
	        params.put("access_token", accessToken.getToken());
	        HttpRequestManager.getRequestQueue().add(new JsonObjectRequest2(HttpManager.URL.USER_INFO_WEIBO.getMethod(),
					HttpManager.URL.USER_INFO_WEIBO.getUrl(), params, new Response.Listener<JSONObject>() {
						@Override
			            public void onResponse(JSONObject jsonObject) {
			                Log.e("onResponse", jsonObject.toString());
			                try {
								fillUserInfo(jsonObject.getString("name"), jsonObject.getString("avatar_hd"));
							} catch (Exception e) {
								showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
							}
			            }
			        }, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
						}
					}));
			break;
		case 13:
			// Same pattern for WeChat: access token and openid go to USER_INFO_WECHAT, and
			// nickname and headimgurl come back.
			WechatAccessToken weChatToken = WechatAccessTokenKeeper.readAccessToken(activity);
			Map<String, String> wechatParams = new HashMap<String, String>();
			wechatParams.put("access_token", weChatToken.accessToken);
			wechatParams.put("openid", weChatToken.openId);
			HttpRequestManager.getRequestQueue().add(new JsonObjectRequest2(HttpManager.URL.USER_INFO_WECHAT.getMethod(),
					HttpManager.URL.USER_INFO_WECHAT.getUrl(), wechatParams, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jsonObject) {
							Log.e("onResponse", jsonObject.toString());
			                try {
								fillUserInfo(jsonObject.getString("nickname"), jsonObject.getString("headimgurl"));
							} catch (Exception e) {
								showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
							}
			            }
			        }, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							showError("\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
						}
					}));
			break;
		default:
			// Reached for type 0 and any other type without a branch.
			navigateAfterLogin();
		}
	}

    /**
     * avatar is only sent when it is non-empty, so the mail path posts just the nickname. The
     * response body is ignored; success alone moves on to navigateAfterLogin.
     */
    public void fillUserInfo(String nick, String avatar) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("nickname", nick);
        if (!TextUtils.isEmpty(avatar)) {
	        params.put("avatar", avatar);
        }
        new HttpManager().enqueue(HttpManager.URL.FILL_USER_INFO, params, Object.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object object) {
                navigateAfterLogin();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showError(ErrorMessages.fromError(volleyError));
            }
        });
    }
    
	/**
	 * @return the loginInfo
	 */
	public Result.LoginInfo getLoginInfo() {
		return loginInfo;
	}

	/**
	 * @param loginInfo
	 *            the loginInfo to set
	 */
	public void setLoginInfo(Result.LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	/**
	 * Requires loginInfo to be set. For LoginActivity, is_show_vip 0 opens the recommend panel and
	 * any other value goes home. UrsLoginActivity receives the info itself, and any other activity
	 * type gets no callback.
	 */
	public void navigateAfterLogin() {
		if (activity instanceof LoginActivity) {
			if (loginInfo.getIs_show_vip() == 0) {
				((LoginActivity) activity).initRecommendPanel();
	        } else {
				((LoginActivity) activity).goHome();
	        }
		} else if (activity instanceof UrsLoginActivity) {
			((UrsLoginActivity) activity).onLoginSuccess(loginInfo);
		}
	}

	public void showError(String error) {
		// Besides the toast, the progress dialog is closed on whichever of the two known activity
		// types is attached, so the screen takes input again.
		ToastUtils.showToast(activity, error);
		if (activity instanceof LoginActivity) {
			((LoginActivity) activity).dismissProgress();
		} else if (activity instanceof UrsLoginActivity) {
			((UrsLoginActivity) activity).dismissProgress();
		}
	}
	
	/**
	 * The login reply; ObjectRequest is given this class to build it. Being Serializable lets
	 * LoginInfo travel in an Intent extra, which LoginActivity.onActivityResult reads under
	 * loginInfo.
	 */
	public static class Result implements Serializable {

		/**
		 * A fixed serialVersionUID keeps serialized instances readable while the field layout
		 * stays compatible.
		 */
		private static final long serialVersionUID = -5217657839426673849L;

		private LoginInfo userinfo;

		/**
		 * @return the userinfo
		 */
		public LoginInfo getUserinfo() {
			return userinfo;
		}

		/**
		 * @param userinfo
		 *            the userinfo to set
		 */
		public void setUserinfo(LoginInfo userinfo) {
			this.userinfo = userinfo;
		}

		/**
		 * is_show_vip, is_invited and is_new_user are int flags that callers compare against 0.
		 * The accessors use snake_case names while the fields are camelCase.
		 */
		public static class LoginInfo implements Serializable {

			private static final long serialVersionUID = 7502027216006132212L;
			private String mail;
			private String nickname;
			private int isShowVip;
			private int userId;
			private int isInvited;
			private String avatar;
			private int isNewUser;
			private String redisToken;

			/**
			 * @return the mail
			 */
			public String getMail() {
				return mail;
			}

			/**
			 * @param mail
			 *            the mail to set
			 */
			public void setMail(String mail) {
				this.mail = mail;
			}

			/**
			 * @return the nickname
			 */
			public String getNickname() {
				return nickname;
			}

			/**
			 * @param nickname
			 *            the nickname to set
			 */
			public void setNickname(String nickname) {
				this.nickname = nickname;
			}

			/**
			 * @return the is_show_vip
			 */
			public int getIs_show_vip() {
				return isShowVip;
			}

			/**
			 * @param is_show_vip
			 *            the is_show_vip to set
			 */
			public void setIs_show_vip(int is_show_vip) {
				this.isShowVip = is_show_vip;
			}

			/**
			 * @return the user_id
			 */
			public int getUser_id() {
				return userId;
			}

			/**
			 * @param user_id
			 *            the user_id to set
			 */
			public void setUser_id(int user_id) {
				this.userId = user_id;
			}

			/**
			 * @return the is_invited
			 */
			public int getIs_invited() {
				return isInvited;
			}

			/**
			 * @param is_invited
			 *            the is_invited to set
			 */
			public void setIs_invited(int is_invited) {
				this.isInvited = is_invited;
			}

			/**
			 * @return the avatar
			 */
			public String getAvatar() {
				return avatar;
			}

			/**
			 * @param avatar
			 *            the avatar to set
			 */
			public void setAvatar(String avatar) {
				this.avatar = avatar;
			}

			/**
			 * @return the is_new_user
			 */
			public int getIs_new_user() {
				return isNewUser;
			}

			/**
			 * @param is_new_user
			 *            the is_new_user to set
			 */
			public void setIs_new_user(int is_new_user) {
				this.isNewUser = is_new_user;
			}

			/**
			 * @return the redisToken
			 */
			public String getRedisToken() {
				return redisToken;
			}

			/**
			 * @param redisToken
			 *            the redisToken to set
			 */
			public void setRedisToken(String redisToken) {
				this.redisToken = redisToken;
			}

		}
	}

}
