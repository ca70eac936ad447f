package ro.peldetor;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each URL given to execute() to the file path at the same index. A file whose
 * download fails is removed, and the next URL is tried. Always returns null.
 */
public class DownloadFileAsync extends AsyncTask<String, Integer, String> {
	private String[] filePaths;
	
	public DownloadFileAsync(String[] filePaths) {
		this.filePaths = filePaths;
	}
	
	@Override
	protected String doInBackground(String... sUrl) {
		for (int i = 0; i < sUrl.length && i < filePaths.length; i++) {
			File file = new File(filePaths[i]);
			HttpURLConnection urlConnection = null;
			InputStream input = null;
			OutputStream output = null;
			
			try {
				URL url = new URL(sUrl[i]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.connect();
				
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					continue;
				}
				
				input = urlConnection.getInputStream();
				output = new FileOutputStream(file);
				
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// a partly written file is removed
				file.delete();
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		
		return null;
	}
}
