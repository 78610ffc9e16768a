/*
 * Builds the form parameters for a login API request: an "id" field and a "params" map, which is
 * filled by default with product and device details. During encoding, encodeSegment joins the map
 * into an "&"-separated query and, when encryption is on, signs it with RequestSigner using this
 * object's key or the configured key. It also rejects an empty id unless that check was disabled.
 * beforeEncode refills a null id from NEConfig before encoding.
 */
package com.netease.loginapi.library;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.NELoginAPIFactory;
import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.util.DeviceInfo;
import com.netease.loginapi.util.RequestSigner;
import com.netease.loginapi.util.ValueChecker;
import com.netease.urs.android.http.utils.StringUtils;
import com.netease.urs.android.http.utils.parameter.ParamOrdering;
import com.netease.urs.android.http.utils.parameter.SegmentEncoder;
import com.netease.urs.android.http.utils.parameter.FormParam;
import com.netease.urs.android.http.utils.parameter.Enablable;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 请在添加参数时, 使用putParam方法.
 */
@SuppressWarnings("rawtypes")
public class RequestParams implements SegmentEncoder, Enablable, ParamOrdering {
	/**
	 * These parameter names are shared with subclasses: InitParams reads UNIQUE_ID back and adds
	 * CTT and SIGN.
	 */
	public final static String UNIQUE_ID = "uniqueID";
	public final static String UNIQUE_ID_CF = "uniqueID_cf";
	public final static String CTT = "ctt";
	public final static String SIGN = "sign";

	@FormParam(name = "id")
	private String id;

	/**
	 * A LinkedHashMap keeps insertion order, so the joined query lists the defaults first and then
	 * later putParam calls in sequence.
	 */
	@FormParam(name = "params")
	private Map params;

	/**
	 * Unlike the FormParam fields, these carry no form name and only steer encodeSegment:
	 * encrypted chooses signing, a non-empty key overrides NEConfig.getKey(), and validateId
	 * enables the empty-id check.
	 */
	private transient boolean encrypted;
	private transient String key;
    private transient boolean validateId = true;

	public RequestParams(boolean initWithDefVal) {
		params = new LinkedHashMap();
		// Encryption is on by default; after setEncrypted(false) the query is sent unsigned.
		encrypted = true;
		id = NEConfig.getId();
		if (initWithDefVal) {
			this.initDefaults();
		}
	}

	public RequestParams() {
		this(true);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Returns this for chaining. A repeated key replaces the value but keeps its original position
	 * in the map.
	 */
	public RequestParams putParam(String key, Object val) {
		this.params.put(key, val);
		return this;
	}

	protected void initDefaults() {
		// The application context comes from NELoginAPIFactory, so the factory must be set up
		// before a default-filled instance is created.
		Context ctx = NELoginAPIFactory.getInstance().getApplicationContext();
		this.putParam("product", NEConfig.getProduct());
		this.putParam("pdtVersion", DeviceInfo.getPdtVersion(ctx));
		this.putParam("mac", DeviceInfo.getMac(ctx));
		this.putParam("deviceType", DeviceInfo.getDeviceType());
		this.putParam("systemName", DeviceInfo.getSystemName());
		this.putParam("systemVersion", Build.VERSION.RELEASE);
		this.putParam("resolution", DeviceInfo.getResolution(ctx));
        this.putParam(UNIQUE_ID, DeviceInfo.getUniqueId(ctx));
		// UNIQUE_ID and UNIQUE_ID_CF are both filled from DeviceInfo.getUniqueId.
		this.putParam(UNIQUE_ID_CF, DeviceInfo.getUniqueId(ctx));
	}

	public RequestParams setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

    public RequestParams disableIdCheck(){
        this.validateId = false;
        return this;
    }

	@SuppressWarnings("unchecked")
	@Override
	public String encodeSegment(Field field, String segmentName,
			Object segmentValue) {
		// Only the params segment is rewritten here.
		if ("params".equals(segmentName) && segmentValue instanceof Map) {
			String query = StringUtils.joinEntries("&",
					(Map<String, Object>) segmentValue);
			if (encrypted) {
				// A null or empty key falls back to NEConfig.getKey().
				return RequestSigner.sign(query, TextUtils.isEmpty(this.key) ? NEConfig.getKey() : this.key);
			} else {
				return query;
			}
		} else if (validateId && "id".equals(segmentName)) {
            // This check runs only while validateId is true; InitParams turns it off because it
            // clears its id.
            if (!ValueChecker.isNotEmpty(segmentValue)) {
                String msg = "The key for decryption is empty @"
                        + this.getClass().getSimpleName();
                throw new ApiException(1003, msg);
            }
		}
		return null;
	}

	@Override
	public void beforeEncode() {
		// A null id is replaced by NEConfig.getId(), which may itself be null; a non-null id is
		// kept.
		this.id = this.id == null ? NEConfig.getId() : this.id;
	}

	@Override
	public List order(List all) {
		// The encoder's order is kept unchanged; InitParams overrides this method.
		return all;
	}

	public RequestParams clearParams() {
		this.params.clear();
		return this;
	}

	public String getParam(String key) {
		Object val = params.get(key);
		// Values are stored as Objects, so the Long timestamp that InitParams puts under CTT comes
		// back as its decimal string.
		return val == null ? null : val.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString() {
		// Only in SDK debug mode are the id and each param printed, one entry per line; otherwise
		// Object's default text is returned and no values are shown.
		if (NEConfig.SDK_DEBUG) {
			Set<Map.Entry<String, Object>> paramSet = this.params.entrySet();
			StringBuilder builder = new StringBuilder();
			builder.append("\n");
			builder.append("id:").append(this.id).append("\n");
			builder.append("params").append("[");
			for (Map.Entry<String, Object> entry : paramSet) {
				builder.append(entry).append("\n");
			}
			builder.append("]");
			return builder.toString();
		} else {
			return super.toString();
		}
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

    /**
     * Always throws ApiException 1003 with the given message, the same code the empty-id check
     * uses.
     */
    public void failWith(String msg){
        throw new ApiException(1003, msg);
    }
}
