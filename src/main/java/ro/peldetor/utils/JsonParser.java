package ro.peldetor.utils;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

import ro.peldetor.StoriesManager;

/**
 * Sends form-encoded parameters to a service URL and returns the response body.
 */
public class JsonParser {
	public final static int GET = 1;
	public final static int POST = 2;
	
	/**
	 * method is GET (parameters in the query string) or POST (parameters in the body). Returns
	 * null when the call fails or the server answers other than 200.
	 */
	public String makeServiceCall(String url, int method, List<NameValuePair> params) {
		HttpURLConnection urlConnection = null;
		
		try {
			StringBuilder query = new StringBuilder();
			if (params != null) {
				for (NameValuePair param : params) {
					if (query.length() > 0) {
						query.append('&');
					}
					query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
			
			if (method == GET && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			
			if (method == POST) {
				byte[] bytes = query.toString().getBytes("UTF-8");
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConnection.setDoOutput(true);
				OutputStream outputStream = urlConnection.getOutputStream();
				outputStream.write(bytes);
				outputStream.close();
			}
			
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			return StoriesManager.readStream(new BufferedInputStream(urlConnection.getInputStream()));
		} catch (Exception e) {
			return null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
