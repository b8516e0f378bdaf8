/*
 * Builds a Volley request that sends form fields and parses the response body into a JSON object.
 * The caller's fields are copied, and getParams can gzip-compress one named field and can add an
 * HMAC-SHA1 signature made by getSig. The fields are then wrapped in a map with a JSON-encoded
 * "data" entry, fixed source and target values and a serviceCode that depends on the URL.
 * getJSONParams builds the same envelope as a nested JSONObject instead. Volley calls getParams
 * and getHeaders when sending, then parseNetworkResponse and finally deliverResponse with the
 * parsed object.
 */
package com.priderex.caesar.sdk.volley.toolbox;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.priderex.caesar.sdk.util.StringUtil;
import com.priderex.caesar.sdk.util.common.PriderexLogger;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 请求参数传递是使用FORM形式表单，返回值是JSON，使用这个Request
 */
public class FormRequestWithJSONResult extends Request<JSONObject> {
	/**
	 * mMap holds the caller's form fields and is only read here, never written; hMap, when
	 * non-null, replaces Volley's default headers entirely.
	 */
	private Map<String, String> mMap, hMap;
	private Response.Listener<JSONObject> mListener;
	/**
	 * Off by default; when true, both parameter builders add the date, signature and token fields.
	 */
	private boolean needAuth = false;
	private String appid,appKey;
	/**
	 * Name of the one form field whose value getParams gzip-compresses; null or empty turns
	 * compression off.
	 */
	private String gzipFiled;

	public FormRequestWithJSONResult(int method, String url,
			Map<String, String> requestParam,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
		mMap = requestParam;
		// 5 second initial timeout with up to 3 retries, scaled by Volley's default backoff
		// multiplier.
		setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

	}

	/**
	 * Only this constructor sets appid, appKey and hMap; the other one leaves them null.
	 */
	public FormRequestWithJSONResult(String appid,String appKey,int method, String url,
			Map<String, String> requestParam, Map<String, String> headerParam,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.appid = appid;
		this.appKey = appKey;
		mListener = listener;
		mMap = requestParam;
		hMap = headerParam;
		// This constructor uses a longer 10 second timeout but allows only 2 retries.
		setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

	}

	public boolean isNeedAuth() {
		return needAuth;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public void setGzipFiled(String value) {
		this.gzipFiled = value;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;
		try {
			// Decodes with the charset from the Content-Type header; a body that is not a JSON
			// object becomes a ParseError, which Volley passes to the error listener.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			result = Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}
	
	/**
	 * Builds the same envelope as getParams, but with "data" as a nested object and an added
	 * User-Agent; there is no gzip step.
	 */
	protected JSONObject getJSONParams() throws JSONException  {
		Map<String, String> param = new HashMap<String, String>();
		JSONObject p = new JSONObject();
		if (mMap != null) {
			param.putAll(mMap);
			if (needAuth) {
				String requestTimeString = String.valueOf(System
						.currentTimeMillis());
				String sig = "";
				try {
					HashMap<String, String> params = new HashMap<String, String>(
							param);
					// Signs over a copy, because getSig inserts the date into the map it receives;
					// applicationid is still signed even though it is dropped from data below.
					sig = getSig(getAppkey(), requestTimeString, params);
				} catch (UnsupportedEncodingException e) {
				}

				// These puts go into this request's copy, so the caller's map and a retry stay clean.
				param.put("x-hmac-auth-date",
						requestTimeString);
				param.put("x-hmac-auth-signature",
						getAppId() + ":" + sig);

				param.put("x-token-id",
						"YOUR_TOKEN_ID");
			}
		}
		JSONObject object = new JSONObject();
		try {
			for (String key : param.keySet()) {
				// The check ignores case, so ApplicationId or APPLICATIONID is also left out.
				if (!key.equalsIgnoreCase("applicationid")) {
					String val = param.get(key);
					object.put(key, val);	
				}
			}
			// Added after signing, so User-Agent is not covered by the signature; the Android
			// release string fills the %s.
			object.put("User-Agent",String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1", Build.VERSION.RELEASE));
			p.put("data",object);
            p.put("source", "330000");
            p.put("target", "WSGW330000");
            // The three suffixes are distinct, so at most one serviceCode is set: a URL ending in
            // /member/c1/f02 gets 1000002, and any other path gets none.
            if(getUrl().endsWith("/member/c1/f03")) {
            	p.put("serviceCode", "1000001");
            }
            if(getUrl().endsWith("/member/c1/f02")) {
            	p.put("serviceCode", "1000002");
            }
            if(getUrl().endsWith("/member/c1/f04")) {
            	p.put("serviceCode", "1000003");
            }
		} catch (Exception e) {
			// A failure is only printed; the partly filled envelope is still returned.
			e.printStackTrace();
		}
		return p;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> param = new HashMap<String, String>();
		Map<String, String> p = new HashMap<String, String>();
		if (mMap != null) {
			param.putAll(mMap);
			
			// The compressed value replaces the original in the copy before signing, so the
			// signature covers the compressed text.
			if(!TextUtils.isEmpty(gzipFiled)) {
				String gZipValue = mMap.get(gzipFiled);
				if(!TextUtils.isEmpty(gZipValue)) {
					gZipValue = StringUtil.compressForGzip(gZipValue);
					param.put(gzipFiled, gZipValue);
				}
			}
			
			if (needAuth) {
				// Milliseconds since the epoch; the same string is both signed and sent, so the
				// receiver can rebuild the signed text.
				String requestTimeString = String.valueOf(System
						.currentTimeMillis());
				String sig = "";
				try {
					HashMap<String, String> params = new HashMap<String, String>(
							param);
					sig = getSig(getAppkey(), requestTimeString, params);
				} catch (UnsupportedEncodingException e) {
				}

				param.put("x-hmac-auth-date",
						requestTimeString);
				param.put("x-hmac-auth-signature",
						getAppId() + ":" + sig);

				param.put("x-token-id",
						"YOUR_TOKEN_ID");
			}
		}
		JSONObject object = new JSONObject();
		try {
			for (String key : param.keySet()) {
				if (!key.equalsIgnoreCase("applicationid")) {
					String val = param.get(key);
					object.put(key, val);	
				}
			}
			// Here data is stored as a JSON string, because the form map holds only strings.
			p.put("data",object.toString());
            p.put("source", "330000");
            p.put("target", "WSGW330000");
            if(getUrl().endsWith("/member/c1/f03")) {
            	p.put("serviceCode", "1000001");
            }
            if(getUrl().endsWith("/member/c1/f02")) {
            	p.put("serviceCode", "1000002");
            }
            if(getUrl().endsWith("/member/c1/f04")) {
            	p.put("serviceCode", "1000003");
            }
            // ob is built only for logging, and only its key names are logged, not the values.
            Iterator<String> ito = p.keySet().iterator();
    		
    		JSONObject ob = new JSONObject();
    		while (ito.hasNext()) {
    			String key = ito.next();
    			String val = p.get(key);
    			ob.put(key, val);
    		}
			PriderexLogger.e("params----->"+ob.names());
			Log.e("params", "params----->"+ob.names());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;

	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Caller-supplied headers are returned as given, without being merged with the defaults.
		if (hMap != null) {
			return hMap;
		}
		return super.getHeaders();
	}

    public String getAppkey() {
        return appKey;
    }
    
    public String getAppId() {
    	return appid;
    }

    /**
     * 功能：生成请求签名，返回生成的签名值
     * 
     * @param appkey
     *            String 分配的appkey串
     * @param requestTimeString
     *            String UTC到当前的时间
     * @param parameter
     *            POST请求时的form表单内容
     * @return sig 返回生成的签名值
     * @throws UnsupportedEncodingException
     */
    public static String getSig(String appkey, String requestTimeString,
            Map<String, String> parameter) throws UnsupportedEncodingException {
        String kvString = "";
        if (parameter == null) {
            parameter = new HashMap<String, String>();
        }
        // Overwrites any date already present and changes the passed map; a null map is replaced
        // by an empty one, so only the date gets signed.
        parameter.put("x-hmac-auth-date", requestTimeString);
        Set<String> listKeys = parameter.keySet();
        int length = listKeys.size();
        Iterator<String> it = listKeys.iterator();
        List<String> list = new ArrayList<String>();
        while (it.hasNext()) {
            list.add(it.next());
        }
        // Keys sort in natural String order, so uppercase sorts before lowercase; for example
        // {b=2, a=1} with date 100 gives a=1&b=2&x-hmac-auth-date=100.
        Collections.sort(list);

        // Joins the sorted pairs with & and leaves no trailing separator; a null value appears as
        // the text null.
        for (int i = 0; i < length; i++) {
            String key = list.get(i);
            if (i == length - 1) {
                kvString += key + "=" + parameter.get(key);
            } else {
                kvString += key + "=" + parameter.get(key) + "&";
            }
        }

        // 第一步 post 请求时需要对form 的K,V 值进行utf-8 的URLEncode 转码
        kvString = URLEncoder.encode(kvString, "UTF-8").replace("*", "%2A")
                .replace("+", "%20");
        PriderexLogger.i("requestdata", "keys升序排列处理 ==>" + list);

        // The whole joined string was encoded, so = and & became %3D and %26, turning the example
        // into a%3D1%26b%3D2%26x-hmac-auth-date%3D100; the HMAC key is the appkey followed by &.
        String secretoauthkey = appkey  + "&";
        
        String sig = "";
        // The 20-byte HMAC-SHA1 digest becomes 28 Base64 characters; any crypto failure is
        // swallowed and leaves the signature empty.
        try {
            sig = encodeBase64WithoutLinefeed(HmacSHA1Encrypt(kvString,
                    secretoauthkey));
        } catch (Exception e) {
        }
        // Only the signature's length is logged, not its value.
        PriderexLogger.i("requestdata", "生成签名值 sig ==>" + sig.length());
        return sig;
    }

    public static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey)
            throws Exception {
        // Both key and text are UTF-8 encoded; Mac.getInstance throws if no provider offers
        // HmacSHA1, and getSig swallows that.
        byte[] data = encryptKey.getBytes("UTF-8");
        SecretKey secretKey = new SecretKeySpec(data, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(secretKey);
        byte[] text = encryptText.getBytes("UTF-8");
        return mac.doFinal(text);
    }

    /**
     * 将用SHA1加密算法对签名的字符串进行签名处理 功能：Base64 encode，并且去掉换行符
     * 
     * @param result
     *            SHA1算法处理后的签名字符串
     * @return 返回BASE64的字符结果
     * @throws UnsupportedEncodingException
     *             由Base64结果转化成utf-8的签名串
     */
    protected static String encodeBase64WithoutLinefeed(byte[] result)
            throws UnsupportedEncodingException {
        // NO_WRAP keeps the output on one line with no trailing newline, so it fits in a single
        // field value.
        return new String(Base64.encode(result, Base64.NO_WRAP), "UTF-8");
    }
}
