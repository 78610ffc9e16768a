/*
 * Defines each login request once as a RequestSpec: its URL from the server base plus a path, the
 * class the answer is read into, the reader for its format, and the codes it expects.
 * NELoginAPIFactory compares specs by identity, so these constants are the instances that matter.
 */
package com.netease.loginapi.http;

import com.netease.loginapi.NELoginAPIFactory;
import com.netease.loginapi.http.reader.FlatTextResponseReader;
import com.netease.loginapi.http.reader.JsonResponseReader;
import com.netease.loginapi.library.FlatTextResult;

import java.lang.reflect.Type;

/**
 * The login server's requests: where each is sent, how its answer is read and which codes it
 * expects.
 */
public class RequestConfig {

	public static final String SERVER = "http://reg.urs.example/urs/";
	public static final int CODE_OK = 201;
	public static final int CODE_TOKEN_INVALID = 410;

	public static final RequestSpec INIT = new RequestSpec("mobInit", NELoginAPIFactory.Result.class, new JsonResponseReader(), CODE_OK);
	public static final RequestSpec LOGIN = new RequestSpec("login", NELoginAPIFactory.Result.class, new JsonResponseReader(), CODE_OK);
	public static final RequestSpec REGISTER = new RequestSpec("register", NELoginAPIFactory.Result.class, new JsonResponseReader(), CODE_OK);
	/**
	 * The token check reads flat text and lists the token-invalid code as expected too, so an
	 * invalid token can come back as a result rather than an error.
	 */
	public static final RequestSpec CHECK_TOKEN = new RequestSpec("checkToken", FlatTextResult.class, new FlatTextResponseReader(), CODE_OK, CODE_TOKEN_INVALID);

	public static class RequestSpec {
		private final String url;
		private final Type responseType;
		private final ResponseReader reader;
		private final int[] expectedCode;

		RequestSpec(String path, Type responseType, ResponseReader reader, int... expectedCode) {
			// The path is appended to the base with no separator added, which is why SERVER ends
			// in a slash.
			this.url = SERVER + path;
			this.responseType = responseType;
			this.reader = reader;
			this.expectedCode = expectedCode;
		}

		public String getUrl() {
			return url;
		}

		public Type getResponseType() {
			return responseType;
		}

		public ResponseReader getReader() {
			return reader;
		}

		public int[] getExpectedCode() {
			return expectedCode;
		}
	}
}
