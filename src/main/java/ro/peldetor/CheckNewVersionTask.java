package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stores the server's latest app version code and its message as LATEST_APP_VERSION and
 * LATEST_APP_VERSION_TEXT, which MainMenu reads at start to offer the update. Always returns null.
 */
public class CheckNewVersionTask extends AsyncTask<String, Integer, String> {
	Context                 context;
	
	DatabaseHandlerSettings db;
	
	public CheckNewVersionTask(Context context){
		this.context = context;
		this.db      = new DatabaseHandlerSettings(this.context);
	}
	
	private boolean _isNetworkAvailable() {
		ConnectivityManager cm       = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo         net_info = cm.getActiveNetworkInfo();
	    
	    return net_info != null && net_info.isConnected();
	}

	@Override
	protected String doInBackground(String... sUrl) {
		if(!this._isNetworkAvailable()){
            return null;
		}
		
        HttpURLConnection urlConnection = null;
        
        try {
            URL url = new URL(sUrl[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // read the response
            String server_response = StoriesManager.readStream(new BufferedInputStream(urlConnection.getInputStream()));
            
            // both values are read before either is stored
            JSONObject jObject = new JSONObject(server_response);
            String latest_app_version      = String.valueOf(jObject.getInt("latest_app_version"));
            String latest_app_version_text = jObject.getString("latest_app_version_text");
            
            this.db.replaceSetting(new Settings("LATEST_APP_VERSION", latest_app_version));
            this.db.replaceSetting(new Settings("LATEST_APP_VERSION_TEXT", latest_app_version_text));
        } catch (Exception e) {
            // On any failure the stored values stay as they were.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return null;
	}
}
