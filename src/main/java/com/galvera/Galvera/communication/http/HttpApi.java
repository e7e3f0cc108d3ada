/*
 * Builds authorized requests to the upload API and runs each one on its own new thread with a
 * fresh DefaultHttpClient. createRequest reads baseUrl and accessToken when it is called, so both
 * must be set before any request is made. execute hands a raw response or an exception to a
 * TransferListener. request sends a JSON body, requires a 2xx reply and parses that reply as JSON.
 * Results and failures reach the callback through a Handler on the main Looper. Byte counts from
 * ProgressEntity arrive on the worker thread.
 */
package com.galvera.Galvera.communication.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpApi {
	public enum HttpMethod {
		POST, PUT
	}

	/** Set by the host app: the upload API's address and the token it accepts. */
	public static String baseUrl;
	public static String accessToken;

	public static HttpUriRequest createRequest(final HttpMethod method, final String path) {
		// Only POST gives HttpPost and every other value gives HttpPut. Both enclose an entity,
		// which is why request can cast the result to HttpEntityEnclosingRequestBase.
		final HttpEntityEnclosingRequestBase request = method == HttpMethod.POST ? new HttpPost(baseUrl + path) : new HttpPut(baseUrl + path);
		request.setHeader("Authorization", "Bearer " + accessToken);
		return request;
	}

	/**
	 * Sends the request on a background thread; the reply or the failure reaches the listener on
	 * the main thread.
	 */
	public static void execute(final HttpUriRequest request, final TransferListener listener) {
		// The Handler is bound to the main Looper, so the listener runs on the main thread
		// whatever thread called execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					// Any status, including 4xx and 5xx, goes to handleHttpResponse with its body
					// unread. Only thrown exceptions, such as a refused connection, go to
					// retryUpload.
					final HttpResponse response = new DefaultHttpClient().execute(request);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.handleHttpResponse(response);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.retryUpload(e);
						}
					});
				}
			}
		}.start();
	}

	public static void request(final HttpMethod method, final String path, final JSONObject body, final ResponseCallback callback) {
		final HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) createRequest(method, path);
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					// A null body throws a NullPointerException here, and the catch below reports
					// it through onFailure.
					final StringEntity entity = new StringEntity(body.toString(), "UTF-8");
					entity.setContentType("application/json");
					request.setEntity(new ProgressEntity(entity, callback));
					final HttpResponse response = new DefaultHttpClient().execute(request);
					final int statusCode = response.getStatusLine().getStatusCode();
					// The body is read before the status check, so an error carries the server's
					// own text.
					final String responseString = readResponse(response);
					// Dividing by 100 keeps only the status class. 204 gives 2 and passes, while
					// 308 gives 3 and throws "HTTP 308: " followed by the body.
					if (statusCode / 100 != 2) throw new Exception("HTTP " + statusCode + ": " + responseString);
					// An empty or non-JSON 2xx body throws a JSONException here, which also ends
					// in onFailure.
					final JSONObject result = new JSONObject(responseString);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e);
						}
					});
				}
			}
		}.start();
	}

	public static String readResponse(final HttpResponse response) throws IOException {
		final HttpEntity entity = response.getEntity();
		// A reply with no entity reads as the empty string rather than null.
		return entity == null ? "" : EntityUtils.toString(entity);
	}
}
