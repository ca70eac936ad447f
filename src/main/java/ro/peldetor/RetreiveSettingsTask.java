/*
 * Fills the shared Constants.PAYMENT_AMOUNTS_BY_TYPE map with the "card" and "sms" payment
 * amounts, first from the settings database and then, when a network is connected, from a JSON
 * response at the first URL argument. Stored amounts of zero or below are replaced by defaults of
 * 4 and 5, which are also saved. A positive server amount replaces both the map entry and the
 * stored setting. The task always returns null, so callers see results only through the shared map
 * and the database.
 */
package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RetreiveSettingsTask extends AsyncTask<String, Integer, String> {
	/**
	 * Used to reach the connectivity service and to open the settings database.
	 */
	Context                 context;
	
	DatabaseHandlerSettings db;
	
	public RetreiveSettingsTask(Context context){
		this.context = context;
		this.db      = new DatabaseHandlerSettings(this.context);
	}
	
	/**
	 * True only when an active network exists and reports itself connected; a null active network
	 * counts as offline.
	 */
	private boolean _isNetworkAvailable() {
		ConnectivityManager cm       = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo         net_info = cm.getActiveNetworkInfo();
	    
	    if(net_info != null && net_info.isConnected()){
	    	return true;
	    }else{
	    	return false;
	    }
	}

	@Override
	protected String doInBackground(String... sUrl) {
		// get saved payment amounts from db
		Settings payment_amount_card = this.db.getSettingByName("PAYMENT_AMOUNT_CARD");
		// A stored amount of zero or less counts as missing. For example, a stored "0" gives the
		// default 4f, and "4" is written back.
		if(payment_amount_card != null && Float.valueOf(payment_amount_card.getSettingValue()) > 0){
			Constants.PAYMENT_AMOUNTS_BY_TYPE.put("card", Float.valueOf(payment_amount_card.getSettingValue()));
		}else{
			// set default value
			Constants.PAYMENT_AMOUNTS_BY_TYPE.put("card", 4f);
			
			// save default value to db!
			this.db.replaceSetting(new Settings("PAYMENT_AMOUNT_CARD", "4"));
		}
		
		Settings payment_amount_sms = this.db.getSettingByName("PAYMENT_AMOUNT_SMS");
		if(payment_amount_sms != null && Float.valueOf(payment_amount_sms.getSettingValue()) > 0){
			Constants.PAYMENT_AMOUNTS_BY_TYPE.put("sms", Float.valueOf(payment_amount_sms.getSettingValue()));
		}else{
			// set default value
			Constants.PAYMENT_AMOUNTS_BY_TYPE.put("sms", 5f);
			
			// save default value to db!
			this.db.replaceSetting(new Settings("PAYMENT_AMOUNT_SMS", "5"));
		}
		
		// Offline runs stop here, and the map already holds the database values or the defaults.
		if(!this._isNetworkAvailable()){
            return null;
		}
		
        HttpURLConnection urlConnection = null;
        
        try {
            // Only the first argument is read. With no arguments, the index error is caught below
            // and the task returns null.
            URL url = new URL(sUrl[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 status leaves the map and the stored amounts as the database step set
                // them.
                return null;
            }

            // read the response
            BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
            
            // read all stream ... save it to "json" string
            String server_response = StoriesManager.readStream(input);
            
            // save to db
            if(server_response != null && server_response.length() > 0){
            	JSONObject jObject = new JSONObject(server_response);
            	
            	// Each amount is checked on its own. For example, {"card":"6","sms":"0"} changes
            	// card to 6 and keeps the current sms amount.
            	if(Float.valueOf(jObject.getString("card")) > 0){
	            	// update payment amounts in hash array
	            	Constants.PAYMENT_AMOUNTS_BY_TYPE.put("card", Float.valueOf(jObject.getString("card")));
	            	
	            	this.db.replaceSetting(new Settings("PAYMENT_AMOUNT_CARD", jObject.getString("card")));
            	}
            	if(Float.valueOf(jObject.getString("sms")) > 0){
	            	// update payment amounts in hash array
	            	Constants.PAYMENT_AMOUNTS_BY_TYPE.put("sms", Float.valueOf(jObject.getString("sms")));
	            	
	            	this.db.replaceSetting(new Settings("PAYMENT_AMOUNT_SMS", jObject.getString("sms")));
            	}
            }else{
            	return null;
            }
        } catch (Exception e) {
            // A missing key or a non-numeric amount ends the run here. A card amount already saved
            // stays saved.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return null;
	}
}
