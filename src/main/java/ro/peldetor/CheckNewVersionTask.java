package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import ro.peldetor.utils.JsonParser;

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
		
        String server_response = new JsonParser().makeServiceCall(sUrl[0], JsonParser.GET, null);
        if(server_response == null){
            return null;
        }
        
        try {
            // both values are read before either is stored
            JSONObject jObject = new JSONObject(server_response);
            String latest_app_version      = String.valueOf(jObject.getInt("latest_app_version"));
            String latest_app_version_text = jObject.getString("latest_app_version_text");
            
            this.db.replaceSetting(new Settings("LATEST_APP_VERSION", latest_app_version));
            this.db.replaceSetting(new Settings("LATEST_APP_VERSION_TEXT", latest_app_version_text));
        } catch (JSONException e) {
            // An answer without both values leaves the stored ones as they were.
        }
        
        return null;
	}
}
