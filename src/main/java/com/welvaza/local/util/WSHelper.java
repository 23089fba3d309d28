/*
 * Calls one SOAP 1.1 web service operation over HTTP and returns whatever ksoap2 reports as the
 * response body. Each map entry becomes a request property, and the serializer is set to the style
 * ASP.NET services expect.
 */
package com.welvaza.local.util;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WSHelper {
	private static final String	TAG	= "WSHelper";

	// 调用WebServices
	public static Object callWebService(String nameSpace, String methodName, String url,
			Map<String, Object> params) throws Exception {
		// The action is a plain concatenation, e.g. "ns/" + "Get" gives "ns/Get", so the namespace
		// must already end with its separator.
		String soapAction = nameSpace + methodName;
		Log.d(TAG, "##开始调用WebServices → nameSpace： " + nameSpace + "; methodName: " + methodName);
		Log.d(TAG, "##WebServices → url： " + url + "; params: " + params);

		// 设置相关参数
		SoapObject request = new SoapObject(nameSpace, methodName);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;

		// 设置参数
		if (params != null && !params.isEmpty()) {
			// Properties are added in the map's iteration order, so pass an ordered map if the
			// service needs a fixed parameter order.
			Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				request.addProperty(key, value);
			}
		}

		// 调用相关的服务获取数据
		HttpTransportSE httpTransportSE = new HttpTransportSE(url);
		httpTransportSE.debug = true; // 使用调试功能

		httpTransportSE.call(soapAction, envelope); // 调用

		// 获取返回的数据
		Object object = envelope.getResponse();
		Log.d(TAG, "###WebServices → result ：" + object);

		return object;
	}
}
