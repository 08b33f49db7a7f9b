/*
 * Builds the HTTP pieces the REST calls need: default timeouts, GET URIs with credentials appended
 * as query parameters, and JSON POST bodies that carry the credentials. Both request builders
 * start with getAuthData, which reads the stored company code, username and password. buildGetUri
 * turns that AuthData into name/value pairs by reflection through getObjectNameValuePairs.
 * buildPostBody copies the three fields into the payload and then serializes it.
 */
package com.ixrebex.vaillantagenda.restws;

import android.content.Context;

import com.ixrebex.vaillantagenda.models.AuthData;
import com.ixrebex.vaillantagenda.util.AppUtils;
import com.ixrebex.vaillantagenda.util.JsonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RestUtil {
	private static final String TAG = AppUtils.tag(RestUtil.class);
	/**
	 * Both timeouts are in milliseconds, so 10*1000 gives 10 seconds to connect and 10 seconds of
	 * socket inactivity.
	 */
	private static final int SOCKET_TIMEOUT = 10*1000;
	private static final int CONNECTION_TIMEOUT = 10*1000;

	public static HttpParams getDefaultHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
		return httpParameters;
	}

	/**
	 * A non-null params list is the caller's own list, and the credential pairs are appended to
	 * it, so reusing one list repeats them. For example, "api/x" with a=1 gives "api/x?a=1&"
	 * followed by the encoded credential pairs.
	 */
	public static String buildGetUri(Context ctx, String restUri, List<NameValuePair> params) throws Exception {
		if(params == null) {
			params = new ArrayList<NameValuePair>();
		}
		// creo il necessario per l'autenticazione
		AuthData baseParams = getAuthData(ctx);
		// The query parameter names are the AuthData field names.
		List<NameValuePair> authParams = getObjectNameValuePairs(baseParams);
		for (NameValuePair p : authParams) {
			params.add(p);
		}
		StringBuilder finalUri = new StringBuilder(restUri + '?');
		finalUri.append(URLEncodedUtils.format(params, "UTF-8"));
		return finalUri.toString();
	}

	public static <T extends AuthData> StringEntity buildPostBody(Context ctx, T obj) throws Exception {
		AuthData authParams = getAuthData(ctx);
		String jsonString;
		// With no payload, the credentials alone form the JSON body.
		if(obj == null) {
			jsonString = JsonUtils.objectToJson(authParams);
		} else {
			// The caller's object is changed in place before it is serialized.
			obj.companyId = authParams.companyId;
			obj.password = authParams.password;
			obj.username = authParams.username;
			jsonString = JsonUtils.objectToJson(obj);
		}
		StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
		return stringEntity;
	}

	public static AuthData getAuthData(Context ctx) throws IllegalArgumentException {
		AuthData base = new AuthData();
		// With no configured account this throws before any stored value is read.
		if(!AppUtils.isAccountConfigured(ctx)) {
			throw new IllegalArgumentException("Non c'\u00e8 un account configurato");
		}
		int companyId = AppUtils.getCompanyCode(ctx);
		String username = AppUtils.getTecnicoUsername(ctx);
		String password = AppUtils.getTecnicoPasswordMD5(ctx);
		base.companyId = companyId;
		base.username = username;
		base.password = password;
		return base;
	}

	/**
	 * Each field declared by the runtime class becomes a pair named after the field. Inherited
	 * fields are not included; static fields are. Only the Integer, Boolean, String, Long, Double
	 * and enum types are converted. Primitive types such as int fail these checks, so they and all
	 * other types get a null value. A null boxed value throws NullPointerException.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<NameValuePair> getObjectNameValuePairs(Object obj) throws IllegalArgumentException, IllegalAccessException {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		for (Field f : obj.getClass().getDeclaredFields()) {
			f.setAccessible(true);
			String value = null;
			if(Integer.class.isAssignableFrom(f.getType())) {
				value = Integer.toString(((Integer) f.get(obj)).intValue());
			} else if(Boolean.class.isAssignableFrom(f.getType())) {
				value = Boolean.toString(((Boolean) f.get(obj)).booleanValue());
			} else if(String.class.isAssignableFrom(f.getType())) {
				value = (String) f.get(obj);
			} else if(Long.class.isAssignableFrom(f.getType())) {
				value = Long.toString(((Long) f.get(obj)).longValue());
			} else if(Double.class.isAssignableFrom(f.getType())) {
				value = Double.toString(((Double) f.get(obj)).doubleValue());
			} else if(Enum.class.isAssignableFrom(f.getType())) {
				// Looks up the constant by name in the field's enum type and keeps that name.
				value = Enum.valueOf((Class) f.getType(), ((Enum)f.get(obj)).name()).name();
			}
			l.add(new BasicNameValuePair(f.getName(), value));
		}
		return l;
	}
}
