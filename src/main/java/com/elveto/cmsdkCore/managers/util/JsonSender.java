/*
 * Posts a JSON-RPC request body to a URL with HttpURLConnection and returns the "result" object of
 * the JSON reply as a Map. sendRequestToUrl writes the body and reads the whole response. It then
 * hands the text to getResponseData for parsing. The User-Agent and both timeouts come from
 * Configuration. A null return means an empty body, a null parse or a missing result, while I/O
 * failures propagate as IOException.
 */
package com.elveto.cmsdkCore.managers.util;

import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.util.JSONParserUtil;
import com.elveto.cmsdkCore.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JsonSender {

	private static final String TAG = "JsonSender";

	// Each call opens its own connection. The outer finally disconnects it even when writing or
	// reading throws.
	public static Map<Object, Object> sendRequestToUrl(URL url, final String jsonString)
			throws IOException {
		HttpURLConnection connection = null;
		
		

		try {
			connection = (HttpURLConnection) url.openConnection();

			String responseString = null;
			InputStream responseStream = null;
			BufferedReader bufferReader = null;
			OutputStreamWriter outputWriter = null;

			StringBuilder response = new StringBuilder();
			try {

				connection.setRequestProperty("Content-Type",
						"application/json-rpc");
				connection.setRequestProperty("User-Agent", Configuration.getUserAgent());
				connection.setConnectTimeout(Configuration.getConnectionTimeout());
				connection.setReadTimeout(Configuration.getConnectionTimeout());
				connection.setDoOutput(true);
				connection.setDoInput(true);

				final byte[] bytes = jsonString.getBytes(StandardCharsets.UTF_8);
				// Fixed-length mode sets Content-Length to the UTF-8 byte count, so the body is
				// streamed rather than buffered first.
				connection.setFixedLengthStreamingMode(bytes.length);


				outputWriter = new OutputStreamWriter(
						connection.getOutputStream());

				outputWriter.write(jsonString);
				outputWriter.flush();

				// getInputStream sends the request. It throws IOException for HTTP error statuses,
				// so error bodies are never parsed.
				responseStream = connection.getInputStream();

				try {

					bufferReader = new BufferedReader(new InputStreamReader(
							responseStream, "UTF-8"));

					// readLine drops line breaks, so the lines are joined without separators,
					// which JSON whitespace rules allow.
					while ((responseString = bufferReader.readLine()) != null) {
						response.append(responseString);
					}
				} finally {
					if (bufferReader != null) {
						try {
							bufferReader.close();
						} catch (IOException e) {
						}
					}
				}
			} finally {
				// Errors while closing are swallowed, so a response that was already read is still
				// parsed and returned.
				if (responseStream != null) {
					try {
						responseStream.close();
					} catch (IOException e) {
					}
				}

				if (outputWriter != null) {
					try {
						outputWriter.close();
					} catch (IOException e) {
					}
				}
			}
			Map<Object, Object> map = getResponseData(response.toString());
			if (map == null) {
				Logger.log(TAG,
						"WS:RESPONSE: NULL MAP RESPONSE: " + url.toString());
			}
			return map;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	// Returns null for empty input or a null parse; otherwise returns the value under "result",
	// cast to Map. For example, {"result":{"a":1}} gives a map holding a=1, and a missing key
	// gives null.
	private static Map<Object, Object> getResponseData(String data) {

		if (TextUtils.isEmpty(data))
			return null;

		Map<Object, Object> m = JSONParserUtil.parse(data);

		if (m != null) {
			return (Map) m.get("result");
		}
		return null;
	}
}
