/*
 * Turns each login operation into a Call. The request method builds it with its spec, success
 * message and arg1, starts it, and returns its sequence id at once. In the background the Call
 * builds the form from its parameters, posts it, and lets the spec's reader parse the answer. On
 * the result callback the outcome is classified and sent to every registered handler. Successful
 * init and login answers are stored through NEConfig before any handler hears of them.
 */
package com.netease.loginapi;

import android.content.Context;
import android.os.Handler;

import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.http.RequestConfig;
import com.netease.loginapi.http.tool.HttpQueryUtils;
import com.netease.loginapi.library.FlatTextResult;
import com.netease.loginapi.library.JsonResponse;
import com.netease.loginapi.library.RequestParams;
import com.netease.loginapi.library.vo.InitParams;
import com.netease.loginapi.util.BackgroundTask;
import com.netease.urs.android.http.HttpRequest;
import com.netease.urs.android.http.utils.parameter.ParamBuilder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The login library's entry. Each request runs in the background and its outcome reaches every
 * registered handler as a message: 101 init done, 103 token valid, 105 account login done, 109
 * phone number registered, 113 third-party login done (arg1: 1 QQ, 3 Sina, 13 WeChat); 401
 * request could not be built, 407 token refused, 413 refused (obj: the server's message), 501
 * network error, 502 unreadable answer. arg2 is always the id that the request method returned.
 */
public class NELoginAPIFactory {

	public static final int MSG_INIT_DONE = 101;
	public static final int MSG_TOKEN_VALID = 103;
	public static final int MSG_LOGIN_DONE = 105;
	public static final int MSG_REGISTER_DONE = 109;
	public static final int MSG_OAUTH_DONE = 113;
	public static final int MSG_REQUEST_INVALID = 401;
	public static final int MSG_TOKEN_INVALID = 407;
	public static final int MSG_REFUSED = 413;
	public static final int MSG_NETWORK_ERROR = 501;
	public static final int MSG_REQUEST_ERROR = 502;

	private static final NELoginAPIFactory instance = new NELoginAPIFactory();

	/**
	 * Copy-on-write so dispatch can iterate while handlers are being added or removed on other
	 * threads.
	 */
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	/**
	 * Ids start at 1 and rise with each Call created, so a handler can match a message's arg2 to
	 * the id its request returned.
	 */
	private final AtomicInteger lastId = new AtomicInteger();
	private Context context;

	public static NELoginAPIFactory getInstance() {
		return instance;
	}

	/**
	 * The app's product name and the keys it shares with the login server.
	 */
	public void init(Context ctx, String product, String serverPublicKey, String clientPrivateKey) {
		context = ctx.getApplicationContext();
		handlers.clear(); // a new app's screens register again
		NEConfig.setUp(product, serverPublicKey, clientPrivateKey);
	}

	public Context getApplicationContext() {
		return context;
	}

	public void registerHandler(Handler handler) {
		// A handler is kept once, so registering twice still gives one message per outcome.
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	/**
	 * Registers this app with the login server, which hands out the id; the request key is the one
	 * sent sealed in pinfo.
	 */
	public int requestInitMobApp() {
		return new Call(RequestConfig.INIT, MSG_INIT_DONE, 0) {
			@Override
			RequestParams params() {
				return new InitParams();
			}
		}.start();
	}

	public int requestCheckToken() {
		return new Call(RequestConfig.CHECK_TOKEN, MSG_TOKEN_VALID, 0) {
			@Override
			RequestParams params() {
				return new RequestParams().putParam("token", NEConfig.getToken());
			}
		}.start();
	}

	public int requestURSLogin(final String account, final String password) {
		return new Call(RequestConfig.LOGIN, MSG_LOGIN_DONE, 0) {
			@Override
			RequestParams params() throws Exception {
				// Values are URL-encoded as UTF-8 before the form is built; for example, "a b@c"
				// becomes "a+b%40c".
				return new RequestParams().putParam("username", URLEncoder.encode(account, "utf-8"))
						.putParam("password", URLEncoder.encode(password, "utf-8"));
			}
		}.start();
	}

	/**
	 * Registers a phone number as an account with that password; it signs nobody in.
	 */
	public int requestRegister(final String mobile, final String password) {
		return new Call(RequestConfig.REGISTER, MSG_REGISTER_DONE, 0) {
			@Override
			RequestParams params() throws Exception {
				return new RequestParams().putParam("mobile", URLEncoder.encode(mobile, "utf-8"))
						.putParam("password", URLEncoder.encode(password, "utf-8"));
			}
		}.start();
	}

	/**
	 * Signs in the user whom a third party (1 QQ, 3 Sina, 13 WeChat) has signed in.
	 */
	public int requestOauthLogin(final int target, final String openId, final String accessToken) {
		// Shares the LOGIN spec with account login, so a success also stores the returned token.
		// target comes back as arg1 of the success message.
		return new Call(RequestConfig.LOGIN, MSG_OAUTH_DONE, target) {
			@Override
			RequestParams params() throws Exception {
				return new RequestParams().putParam("target", target)
						.putParam("openid", URLEncoder.encode(openId, "utf-8"))
						.putParam("token", URLEncoder.encode(accessToken, "utf-8"));
			}
		}.start();
	}

	private void dispatch(int what, int arg1, int arg2, Object obj) {
		for (Handler handler : handlers) {
			// Each handler gets its own Message, handled on that handler's thread.
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}

	/**
	 * The login server's JSON answer: init gives the id, a login the token.
	 */
	public static class Result extends JsonResponse {
		public String id;
		public String token;
	}

	private abstract class Call extends BackgroundTask {
		private final RequestConfig.RequestSpec spec;
		private final int what;
		private final int arg1;
		/**
		 * Taken when the Call is constructed, so ids follow the order of requests even when
		 * answers arrive out of order.
		 */
		private final int id = lastId.incrementAndGet();
		private RequestParams params;

		Call(RequestConfig.RequestSpec spec, int what, int arg1) {
			this.spec = spec;
			this.what = what;
			this.arg1 = arg1;
		}

		abstract RequestParams params() throws Exception;

		int start() {
			execute();
			// This id is what every message about this request carries as arg2.
			return id;
		}

		@Override
		public Object doInBackground(Object... unused) {
			try {
				// Kept in a field so onPostExecute can read the request key that an init sent.
				params = params();
				String form = HttpQueryUtils.buildQuery(ParamBuilder.getInstance().build(params));
				return spec.getReader().parse(spec, new HttpRequest(HttpRequest.Type.POST, spec.getUrl(), form).execute());
			} catch (Exception ex) {
				// Any failure is returned rather than thrown, so onPostExecute can classify it by
				// type.
				return ex;
			}
		}

		@Override
		public void onPostExecute(Object result) {
			// Order matters: IOException is tested before the general Exception. Network failures
			// give 501; build and parse failures, ApiException included, are logged and give 401.
			if (result instanceof IOException) {
				dispatch(MSG_NETWORK_ERROR, 0, id, null);
			} else if (result instanceof Exception) {
				ApiException.logError((Exception) result);
				dispatch(MSG_REQUEST_INVALID, 0, id, null);
			} else if (result == null) {
				dispatch(MSG_REQUEST_ERROR, 0, id, null);
			} else if (result instanceof FlatTextResult && ((FlatTextResult) result).getCode() == RequestConfig.CODE_TOKEN_INVALID) {
				dispatch(MSG_TOKEN_INVALID, 0, id, null);
			} else if (result instanceof JsonResponse && ((JsonResponse) result).getCode() != RequestConfig.CODE_OK) {
				dispatch(MSG_REFUSED, 0, id, ((JsonResponse) result).getMessage());
			} else {
				// Only INIT and LOGIN change stored state. For INIT the id comes from the answer,
				// and the key comes from the parameters this request sent.
				if (spec == RequestConfig.INIT) {
					NEConfig.setApp(((Result) result).id, params.getKey());
				} else if (spec == RequestConfig.LOGIN) {
					NEConfig.setToken(((Result) result).token);
				}
				dispatch(what, arg1, id, null);
			}
		}
	}
}
