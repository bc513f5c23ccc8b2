/*
 * A Volley request that decodes the response body using the charset from the response headers,
 * defaulting to UTF-8, and wraps it in an Android XmlPullParser. Parsing happens in
 * parseNetworkResponse, and deliverResponse hands the parser to the listener. Any decoding or
 * parser setup failure becomes a ParseError, which goes to the error listener instead.
 */
package com.misatro.mitun.util;

import android.util.Xml;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** GET一个XML，把指向响应体的XmlPullParser交给listener */
public class XMLRequest extends Request<XmlPullParser> {
	private final Response.Listener<XmlPullParser> mListener;

	public XMLRequest(String url, Response.Listener<XmlPullParser> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<XmlPullParser> parseNetworkResponse(NetworkResponse response) {
		try {
			String xml = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			return Response.success(parser, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(XmlPullParser response) {
		mListener.onResponse(response);
	}
}
