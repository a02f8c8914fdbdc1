/*
 * Builds, signs and posts API requests, and turns every outcome into a JSON object. A caller
 * builds a JSON body with buildJsonBody (timestamp, auth key, version, then its own fields), signs
 * it with computeHmac, and passes both as form fields to callApi. callApi takes the base URL from
 * shared preferences, posts through post, retries network and HTTP failures, and parses the reply.
 * Failures never throw out of post or callApi: they become a {"retdesc":…,"retval":code} string,
 * with 1002 for exceptions, 1003 for non-2xx statuses and 1001 for replies that are not JSON.
 */
package unnamed;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import ru.cashbox._Application;

public class ApiClient {

    /**
     * Gives errors the same shape as a server reply, so callers read retval and retdesc the same
     * way. retval is written last, and callApi's suffix test depends on that. A null error is
     * written as the word null inside the quotes.
     */
    private static String buildErrorJson(int code, String error) {
        return String.format("{\"retdesc\":\"%s\",\"retval\":%d}", escapeJson(error), code);
    }

    // экранирует кавычки, обратную косую черту и управляющие символы для вставки в JSON-строку
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keys the HMAC with the loaded salt and binds in the loaded wmId. On a store that is not
     * registered these are null, and computeHmac then returns null.
     */
    public static String sign(SecretStore secrets, String data, String requestName) {
        return computeHmac(secrets.salt, secrets.wmId, data, requestName);
    }

    /**
     * The body carries the stored auth key; the request name is tied in only later, by sign.
     */
    public static String buildRequestBody(SecretStore secrets, String requestName, RequestParam[] requestParams) {
        return buildJsonBody(secrets.authKey, requestParams);
    }

    /**
     * The key is the bytes of the upper-cased salt. The message is wmId:data:REQUESTNAME, so wmId
     * W, data {"a":1} and name SetX give W:{"a":1}:SETX. Both use the platform default charset.
     * The result is Base64 without line breaks, or null if anything throws, for instance on a null
     * salt or request name.
     */
    public static String computeHmac(String salt, String wmId, String data, String requestName) {
        String hashStr = null;
        try {
            final String algName = "HmacSHA256";
            Mac mac = Mac.getInstance(algName);
            byte[] key = salt.toUpperCase().getBytes();
            mac.init(new SecretKeySpec(key, algName));

            StringBuilder sb = new StringBuilder(128);
            sb.append(wmId).append(':').append(data).append(':').append(requestName.toUpperCase());

            byte[] rawHmac = mac.doFinal(sb.toString().getBytes());
            hashStr = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Throwable ex) {
            System.err.print(ex);
        }
        return hashStr;
    }

    /**
     * Writes reqnum (current epoch millis, as a bare number), aukey and version "1", then each
     * parameter as a quoted, escaped string. Every field ends with a comma.
     */
    public static String buildJsonBody(String authKey, RequestParam[] params) {

        StringBuilder sb = new StringBuilder(128);

        sb.append('{');

        appendField(sb, "reqnum", SecretStore.currentTime());
        appendField(sb, "aukey", authKey);
        appendField(sb, "version", "1");

        for (RequestParam p : params) {
            appendField(sb, p.name, p.value);
        }

        // The last field's trailing comma is overwritten with the closing brace. The three fixed
        // fields ensure there always is one, so an empty params array still gives valid JSON. A
        // null array throws NullPointerException in the loop.
        sb.setCharAt(sb.length() - 1, '}');

        return sb.toString();
    }
    
    /**
     * Reads the whole success body as text in the platform default charset. Content-Length only
     * sizes the builder; a missing length (-1) falls back to 1024.
     */
    private static String readResponse(HttpURLConnection urlConnection) throws IOException {
        InputStream is = urlConnection.getInputStream();
        int size = urlConnection.getContentLength();
        if (size <= 0) {
            size = 1024;
        }
        
        Reader reader = new InputStreamReader(is);
        StringBuilder sb = new StringBuilder(size);
        
        try {
            // читаем кусками не больше 1 КБ
            char[] chunk = new char[size < 1024 ? size : 1024];
            for (;;) {
                int length = reader.read(chunk);
                if (length == -1) {
                    break;
                }
                sb.append(chunk, 0, length);
            }
        } finally {
            // Closing the reader also closes the connection's input stream.
            reader.close();
        }
        
        return sb.toString();
    }
    
    /**
     * Sends params as a form-encoded POST and returns the raw body of a 2xx reply. Every other
     * outcome becomes error JSON, so the result is never null.
     */
    public static String post(_Application app, String urlStr, RequestParam[] params) {
    	HttpURLConnection urlConnection = null;
    	try {
    		URL url = new URL(urlStr);

    		urlConnection = (HttpURLConnection) url.openConnection();

    		urlConnection.setRequestMethod("POST");

    		// The connection: close header is set only on API levels above HONEYCOMB_MR2.
    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
    			urlConnection.setRequestProperty("connection","close");
    		}

    		urlConnection.setRequestProperty("User-Agent", "Android");
    		urlConnection.setRequestProperty("Version", "1.0");
    		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    		// Allows 20 s to connect and 30 s for each read.
    		urlConnection.setConnectTimeout(20000);
    		urlConnection.setReadTimeout(30000);

    		urlConnection.setUseCaches(false);
    		urlConnection.setDoInput(true);

    		String body = buildFormBody(params);
    		// With no params, no body is written and doOutput stays false.
    		if (!(body == null || body.length() == 0)) {
    			urlConnection.setDoOutput(true);

    			byte[] bytes = body.getBytes("UTF-8");
    			try {
    				// Fixed-length streaming sends a Content-Length header without buffering the
    				// body. If setting it fails, the failure is swallowed and the connection's
    				// default handling is used.
    				urlConnection.setFixedLengthStreamingMode(bytes.length);
    			} catch (Throwable ignored) {
    			} 

    			OutputStream out = urlConnection.getOutputStream();
    			out.write(bytes);
    			out.close();
    		}

    		// Reading the status sends the request if writing the body has not already done so.
    		int statusCode = urlConnection.getResponseCode();
    		if (statusCode >= 200 && statusCode < 300) {
    			return readResponse(urlConnection);
    		} else {
    			String statusDesc = urlConnection.getResponseMessage();
    			// A 404 with message Not Found becomes {"retdesc":"HTTP 404 Not
    			// Found","retval":1003}.
    			return buildErrorJson(1003, "HTTP " + statusCode + " " + (statusDesc != null ? statusDesc: ""));
    		}
    	} catch (Throwable error) {
    		String message = error.getMessage();
			if (!(message == null)) {
				Log.e("Network error", message);
			}

    		// Any exception, such as a malformed URL or a timeout, becomes retval 1002. Its
    		// message may be null.
    		return buildErrorJson(1002, error.getMessage());
    	} finally {
    		if (urlConnection != null) {
    			// Runs on every path, after a successful body has already been copied into a
    			// String.
    			urlConnection.disconnect();
    		}
    	}
    }
    
    /**
     * Joins UTF-8 URL-encoded pairs with &. For example, hash=a+b and data={"x":1} become
     * hash=a%2Bb&data=%7B%22x%22%3A1%7D. A null name or value throws, and post reports that as
     * 1002.
     */
    private static String buildFormBody(RequestParam[] params) throws UnsupportedEncodingException {
    	if (params == null || params.length == 0) {
    		return null;
    	}

    	StringBuilder sb = new StringBuilder(params.length * 10);

    	for (RequestParam p : params) {
    		if (sb.length() != 0) {
    			sb.append('&');
    		}

    		sb.append(URLEncoder.encode(p.name, "UTF-8"));
    		sb.append('=');
    		sb.append(URLEncoder.encode(p.value, "UTF-8"));
    	}

    	return sb.length() != 0 ? sb.toString() : null;
    }
    
    /**
     * The URL is the api_url preference (default shown) with method appended directly, so the base
     * must end with a slash. Makes up to retryCount posts; a retryCount of 0 or less makes none
     * and returns null. Otherwise returns the parsed reply, or a 1001 error object when the reply
     * is not JSON.
     */
    public static JSONObject callApi(_Application app, String method, RequestParam[] params, int retryCount) {

        String urlStr = PreferencesProvider.getPreferences(app).getString("api_url", "https://service.example/API/") + method;

        String responseStr = null;
        // Attempts follow one another immediately, with no delay.
        for (int attempt = 0; attempt < retryCount; attempt++) {

            responseStr = post(app, urlStr, params);

            // post answers a network failure (1002) or an HTTP error status (1003) with its own
            // error JSON; only those are tried again
            if (responseStr != null && !responseStr.endsWith("\"retval\":1002}") && !responseStr.endsWith("\"retval\":1003}")) {
                break;
            }
        }

        JSONObject response = null;
        if (responseStr != null) {
            try {
                response = new JSONObject(responseStr);
            } catch (JSONException je) {
                // A 2xx reply that is not JSON, such as an HTML page, is replaced by a 1001 error
                // carrying the parser's message.
                responseStr = buildErrorJson(1001, je.getMessage());

                try {
                    response = new JSONObject(responseStr);
                } catch (Throwable ignored) {

                }
            }
        }

        return response;
    }

    /**
     * Numbers are written bare. The comma after every field is what buildJsonBody trims at the
     * end.
     */
    private static void appendField(StringBuilder sb, String fieldName, long value) {
        sb.append('"').append(fieldName).append('"').append(':').append(value).append(',');
    }

    /**
     * The value is quoted after escaping. A null value is written as the string "null".
     */
    private static void appendField(StringBuilder sb, String fieldName, String fieldValue) {
        sb.append('"').append(fieldName).append('"').append(':').append('"').append(escapeJson(fieldValue)).append('"').append(',');
    }
}
