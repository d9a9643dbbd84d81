/*
 * The two public posts and send all end in post. It encodes the body as UTF-8 and sends it with a
 * fixed length. It then reads the reply body from the normal or the error stream into out[0] and
 * judges success by the status code alone. send builds an advice form body and posts it with
 * postForm. It then reads the JSON reply for the user's message and the code.
 */
package com.renralin.util.net;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP POST for the app's servers. Each call blocks, so callers run it off the main thread. No
 * call throws: a failure returns false.
 */
public class AdviceSender
{
	/** Feedback service: replies {"code":200,"data":"<text for the user>"} like the stat service. */
	private static final String ADVICE_URL = "http://api.guitarapp.example:5000/api/add/advice/";
	/**
	 * In milliseconds, used for both the connect and the read timeout, so a call can block about
	 * 10 s for each.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * POSTs an application/x-www-form-urlencoded body.
	 * @param out out[0] gets the response body, if out has a slot
	 * @return true on an HTTP 2xx reply
	 */
	public static boolean postForm(String urlStr, String formBody, String[] out)
	{
		return post(urlStr, "application/x-www-form-urlencoded; charset=UTF-8", formBody, out);
	}

	/**
	 * POSTs a JSON body; otherwise as postForm.
	 */
	public static boolean postJson(String urlStr, String json, String[] out)
	{
		return post(urlStr, "application/json; charset=UTF-8", json, out);
	}

	/**
	 * Sends one piece of feedback. On success out.text gets the server's message for the user.
	 * @param id a number the caller picks for this send
	 * @return true when the server replied with code 200
	 */
	public static boolean send(int id, String text, Label out)
	{
		String[] r = new String[1];
		try
		{
			// The text is URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c" and cannot split the
			// form fields. A non-2xx reply returns false without touching out.
			if (!postForm(ADVICE_URL, "id=" + id + "&text=" + URLEncoder.encode(text, "UTF-8"), r))
				return false;
			JSONObject result = new JSONObject(r[0]);
			// data is read before code is checked, so out.text is filled even when code is not
			// 200. A missing key, bad JSON or a null out throws into the catch below.
			out.text = result.getString("data");
			return result.getInt("code") == 200;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	private static boolean post(String urlStr, String contentType, String body, String[] out)
	{
		HttpURLConnection urlConnection = null;
		try
		{
			// Encoded before the length is set, so the fixed length counts bytes, not chars: "é"
			// is one char but two bytes.
			byte[] bytes = body.getBytes("UTF-8");
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setReadTimeout(TIMEOUT);
			urlConnection.setRequestProperty("Content-Type", contentType);
			urlConnection.setFixedLengthStreamingMode(bytes.length);
			OutputStream outputStream = urlConnection.getOutputStream();
			outputStream.write(bytes);
			outputStream.flush();
			outputStream.close();

			int code = urlConnection.getResponseCode();
			// An error reply has its body on the error stream, which may be missing.
			InputStream inputStream = code < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			String response = null;
			if (inputStream != null)
			{
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] bytesRead = new byte[2048];
				int length;
				while ((length = inputStream.read(bytesRead)) != -1)
					buffer.write(bytesRead, 0, length);
				inputStream.close();
				response = buffer.toString("UTF-8");
			}
			// out[0] is written for error replies too, and stays null when the reply gave no
			// stream.
			if (out != null && out.length > 0)
				out[0] = response;
			return code >= 200 && code < 300;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on every path, including after an exception.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
}
