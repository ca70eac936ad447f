package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

import ro.peldetor.utils.JsonParser;

/**
 * Loads the payed package numbers into Constants.PAYED_PACKAGES, first the list last stored in
 * the DB and then the server's JSON array, which replaces it and is stored. A package is only
 * ever marked payed when the server named it. Always returns null.
 */
public class RetreivePackagesStatusTask extends AsyncTask<String, Integer, String> {
	Context                 context;
	
	DatabaseHandlerSettings db;
	
	public RetreivePackagesStatusTask(Context context){
		this.context = context;
		this.db      = new DatabaseHandlerSettings(this.context);
	}
	
	private boolean _isNetworkAvailable() {
		ConnectivityManager cm       = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo         net_info = cm.getActiveNetworkInfo();
	    
	    return net_info != null && net_info.isConnected();
	}
	
	/**
	 * Turns a JSON array such as [1,3] into {"1", "3"}. Throws on anything else.
	 */
	private String[] _parsePackages(String json) throws JSONException {
		JSONArray packages = new JSONArray(json);
		String[] payedPackages = new String[packages.length()];
		
		for(int i = 0; i < packages.length(); i++){
			payedPackages[i] = String.valueOf(packages.getInt(i));
		}
		
		return payedPackages;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		// get last known payed packages from db
		Settings payed_packages = this.db.getSettingByName("PAYED_PACKAGES");
		if(payed_packages != null){
			try {
				Constants.PAYED_PACKAGES = this._parsePackages(payed_packages.getSettingValue());
			} catch (JSONException e) {
				// a stored list that cannot be read marks nothing payed
			}
		}
		
		if(!this._isNetworkAvailable()){
            return null;
		}
		
        String server_response = new JsonParser().makeServiceCall(sUrl[0], JsonParser.GET, null);
        if(server_response == null){
            return null;
        }
        
        try {
            // the server's list replaces the stored one
            Constants.PAYED_PACKAGES = this._parsePackages(server_response);
            this.db.replaceSetting(new Settings("PAYED_PACKAGES", server_response));
        } catch (JSONException e) {
            // An answer that is not a list of packages leaves the list loaded from the DB.
        }
        
        return null;
	}
}
