/*
 * Background task that, only when a connected network exists, posts the Google account name and a
 * display count for every story to the URL given as its first argument. Counts come from
 * DatabaseHandlerSettings rows named STORY_n_DISPLAY_CNT; the response is ignored and the task
 * always yields null.
 */
package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUsageStatsTask extends AsyncTask<String, Integer, String> 
{
	Context context;
	DatabaseHandlerSettings db;
	
	public AppUsageStatsTask(Context context) {
		this.context = context;
		db = new DatabaseHandlerSettings(context);
	}
	
	private boolean _isNetworkAvailable() {
		//if network access is available
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
	}
	
	@Override
    protected String doInBackground(String... sUrl) {
		if (_isNetworkAvailable()) {
			HttpURLConnection urlConnection = null;
			
		    try {
		    	String postData = "gan=" + AccountData.getGoogleAccountName(context);
		    	
		    	//add app usage stats
		    	for (int i = 0; i < Constants.FREE_STORY_FILENAME.length + Constants.PAYED_STORY_FILENAME.length; i++) {
			    	// Story numbers run 1 to 23 (5 free plus 18 paid), so keys go from
			    	// STORY_1_DISPLAY_CNT to STORY_23_DISPLAY_CNT; a missing row counts as 0.
			    	Settings settingDisplayCount = db.getSettingByName("STORY_" + (i + 1) + "_DISPLAY_CNT");
			    	int displayCount = 0;
			    	
					if (settingDisplayCount != null)
						displayCount = Integer.parseInt(settingDisplayCount.getSettingValue());
			    	
			    	// Repeated s[] fields keep story order, giving a body like
			    	// gan=NAME&s[]=3&s[]=0&... with one entry per story.
			    	postData += "&s[]=" + displayCount;
		    	}
		    	
		        URL url = new URL(sUrl[0]);

		        urlConnection = (HttpURLConnection) url.openConnection();

		        byte[] bytes = postData.getBytes("UTF-8");
		        urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
		        urlConnection.setRequestMethod("POST");
		        urlConnection.setDoOutput(true);
		        
		        urlConnection.connect();

			    OutputStream outputStream = urlConnection.getOutputStream();
			    outputStream.write(bytes);
		        
		        // Reading the response code makes the request complete; the value itself is not
		        // used.
		        urlConnection.getResponseCode();
		        
		    } catch (Exception e) {
		    	return null;
		    } finally {
		       // Runs on success and failure alike once a connection object exists.
		       if (urlConnection != null) {
		          urlConnection.disconnect();
		       }
		    }
		}
		
        return null;
	}
}
