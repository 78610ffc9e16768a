/*
 * Builds the parameters for the init request. On top of the default device params, it sends the
 * product, a pinfo field holding a new random key encrypted with the URS server public key, a
 * timestamp and a signature over product, a version literal, uniqueId and timestamp. The
 * constructor runs these steps in order, because pinfo needs the key from setKey and the signature
 * needs product, uniqueId and timestamp. That same random key is later used by
 * RequestParams.encodeSegment to sign the params query. order sorts the form fields into the
 * sequence product, pinfo, params.
 */
package com.netease.loginapi.library.vo;

import com.netease.loginapi.NEConfig;
import com.netease.loginapi.http.ApiException;
import com.netease.loginapi.library.RequestParams;
import com.netease.loginapi.util.CryptoUtils;
import com.netease.loginapi.util.RequestSigner;
import com.netease.loginapi.util.StringUtil;
import com.netease.urs.android.http.utils.parameter.ParamOrdering;
import com.netease.urs.android.http.utils.parameter.FormParam;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

public class InitParams extends RequestParams implements ParamOrdering {

    private transient String uniqueId;
    private transient long timestamp;

	/**
	 * 产品标识
	 */
	@FormParam(name = "product")
	private String product;

	/**
	 * pinfo: 4位随机串加加密key, 以URS服务端公钥加密
	 */
	@FormParam(name = "pinfo")
	private String pinfo;

	public InitParams() {
        super(true);
        // The id is cleared and its empty check disabled, although beforeEncode in RequestParams
        // still refills a null id from NEConfig.
        this.disableIdCheck()
                .setId(null);

		this.timestamp = System.currentTimeMillis();

        // This reads the uniqueID stored by initDefaults, so super(true) must run first or the
        // value would be null.
        this.uniqueId = this.getParam(RequestParams.UNIQUE_ID);

		try {
			this.setKey(RequestSigner.randomKey());
			this.product = NEConfig.getProduct();
			this.pinfo = this.buildPinfo();

			this.putParam(RequestParams.CTT, timestamp);
			this.putParam(RequestParams.SIGN, this.buildSign());
		} catch (Exception e) {
			throw new ApiException(1006,
					"无法创建Init参数:" + e.getMessage());
		}
	}

	private String buildSign() throws Exception {
		StringBuilder builder = new StringBuilder();
		// The plain text joins product, "1.4.5", uniqueId and timestamp with no separators. The
		// same timestamp is sent as CTT, so the two must stay in step.
		builder.append(product).append("1.4.5")
				.append(uniqueId).append(timestamp);
		String sign = CryptoUtils
				.sign(NEConfig.getURSClientPrivateKey(), builder.toString());
		// The signature passes through StringUtil.encodeToString and is then URL-encoded as UTF-8
		// before it is stored as the SIGN param.
		return URLEncoder.encode(StringUtil.encodeToString(sign), "utf-8");
	}

	private String buildPinfo() throws Exception {
		// Four random characters are put in front of the key before it is encrypted with the
		// server public key.
		String text = StringUtil.randomString(4) + this.getKey();
		return StringUtil.encodeToString(CryptoUtils.encrypt(text.getBytes(),
				NEConfig.getURSServerPublicKey()));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("product:").append(product).append("\n");
		builder.append("pinfo").append(pinfo).append("\n");
		builder.append(super.toString());
		return builder.toString();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List order(List all) {
		// Fields are sorted by their position in this array, using ParamOrderComparator.
		final String[] keywords = new String[]{"product", "pinfo", "params"};
		Collections.sort(all, new ParamOrderComparator(this, keywords));
		return all;
	}
}
