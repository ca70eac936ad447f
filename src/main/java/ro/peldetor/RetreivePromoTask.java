package ro.peldetor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Background task that puts the promo into Constants.PROMO, the settings DB and the promo
 * directory. doInBackground always returns null, so callers never get a result value.
 */
public class RetreivePromoTask extends AsyncTask<String, Integer, String> {
	Context                 context;
	
	DatabaseHandlerSettings db;
	
	String promoBasePath;
	
	public  RetreivePromoTask(Context context){
		this.context = context;
		this.db      = new DatabaseHandlerSettings(this.context);
		
		// The path ends with the file separator so a promo file name can be appended directly. All
		// promo files live in the ".promos" directory under APP_PATH on external storage.
		this.promoBasePath = Environment.getExternalStorageDirectory().toString()
				+ Constants.APP_PATH
				+ Constants.PROMO_FOLDER
				+ System.getProperty("file.separator");
	}
	
	/**
	 * A null active network means there is no connection, so the method returns false.
	 */
	private boolean _isNetworkAvailable() {
		ConnectivityManager cm       = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo         net_info = cm.getActiveNetworkInfo();
	    
	    if(net_info != null && net_info.isConnected()){
	    	return true;
	    }else{
	    	return false;
	    }
	}

	/**
	 * PROMO is replaced by a new map on each run, so keys left from an earlier run are gone before
	 * the DB values are loaded again.
	 */
	@Override
	protected String doInBackground(String... sUrl) {
		// initialize PROMO array
		Constants.PROMO = new HashMap<String, String>();
		
		// first ... import current promo from DB (so at least we'll have what's available until we load from web)
		// get promo settings ... keep in context ...
		this._getPromoFromDb();
		
		
		// When offline, the values just loaded from the DB are the only promo data for this run.
		if(!this._isNetworkAvailable()){
            return null;
		}
		
        HttpURLConnection urlConnection = null;
        
        try {
            URL url = new URL(sUrl[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // read the response
            BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
            
            // read all stream ... save it to "server_response" string
            String server_response = StoriesManager.readStream(input);
            
            // save to db
            if(server_response != null && server_response.length() > 0){
        		// check if server_response indicates no promo available
        		if(server_response.equals("null")){
        			// remove settings from db, if any
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_KEY"));
        			// A body of exactly "null" means there is no promo: all nine promo settings
        			// and every file in the promo directory are removed. Constants.PROMO still
        			// holds the values loaded from the DB at the start of this run.
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_TITLE_LINE_1"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_TITLE_LINE_2"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_HEADER_FILE"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_HEADER_FILE_SIZE"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_PRICE_CARD"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_PRICE_SMS"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_VALID_FROM"));
        			this.db.deleteSetting(this.db.getSettingByName("PROMOS_VALID_TO"));
        			
        			// remove existing promo files
        			File promo_dir = new File(this.promoBasePath);
        			
        			// listFiles() returns null when the path is not a readable directory. Only
        			// direct entries are deleted; there is no recursion.
        			if (promo_dir.exists() && promo_dir.listFiles() != null){
        				for(File filepath : promo_dir.listFiles()){
        					filepath.delete();
        				}
        			}
        			
            		// exit function
            		return null;
        		}
                        		
        		// get promos data
            	JSONObject jObject = new JSONObject(server_response);
            	
            	// first of all ... check promos_key and if bigger than 0 ... continue
            	Integer          promos_key = jObject.getInt("promos_key");
            	// Server data is taken when no key is stored yet or when the server key is above
            	// 0. Once a key is stored, a key of 0 or below leaves everything as it is. The
            	// stored key's value is never compared with the server's.
            	Settings promos_key_db = this.db.getSettingByName("PROMOS_KEY");
            	if(promos_key_db == null || promos_key.intValue() > 0){
            		// populate PROMO array
            		Constants.PROMO.put("promos_title_line_1", jObject.getString("promos_title_line_1"));
            		// Every promo key is read here before any replaceSetting below. A missing key
            		// throws JSONException before the DB is touched, so the DB keeps the old
            		// promo, but PROMO keeps the puts made before the failing key.
            		Constants.PROMO.put("promos_title_line_2", jObject.getString("promos_title_line_2"));
            		Constants.PROMO.put("promos_header_file", jObject.getString("promos_header_file"));
            		Constants.PROMO.put("promos_header_file_size", jObject.getString("promos_header_file_size"));
            		Constants.PROMO.put("promos_price_card", jObject.getString("promos_price_card"));
            		Constants.PROMO.put("promos_price_sms", jObject.getString("promos_price_sms"));
            		Constants.PROMO.put("promos_valid_from", jObject.getString("promos_valid_from"));
            		Constants.PROMO.put("promos_valid_to", jObject.getString("promos_valid_to"));
            		
            		// populate DB
            		this.db.replaceSetting(new Settings("PROMOS_KEY",             promos_key.toString()));
            		this.db.replaceSetting(new Settings("PROMOS_TITLE_LINE_1",    jObject.getString("promos_title_line_1")));
            		this.db.replaceSetting(new Settings("PROMOS_TITLE_LINE_2",    jObject.getString("promos_title_line_2")));
            		this.db.replaceSetting(new Settings("PROMOS_HEADER_FILE",     jObject.getString("promos_header_file")));
            		this.db.replaceSetting(new Settings("PROMOS_HEADER_FILE_SIZE", jObject.getString("promos_header_file_size")));
            		this.db.replaceSetting(new Settings("PROMOS_PRICE_CARD",     jObject.getString("promos_price_card")));
            		this.db.replaceSetting(new Settings("PROMOS_PRICE_SMS",     jObject.getString("promos_price_sms")));
            		this.db.replaceSetting(new Settings("PROMOS_VALID_FROM",     jObject.getString("promos_valid_from")));
            		this.db.replaceSetting(new Settings("PROMOS_VALID_TO",     jObject.getString("promos_valid_to")));
            		            		            		
            		// if server promo file size is different from app promo file_size ... download file!
            		File _file = new File(this.promoBasePath + jObject.getString("promos_header_file"));
            		// length() is 0 for a missing file, so the image is fetched unless the size is
            		// "0". Example: size "20480" and no local file gives "0" != "20480", so it
            		// downloads. A size that is not a number never matches, so it downloads too.
            		if(!String.valueOf(_file.length()).equals(jObject.getString("promos_header_file_size"))){
	            		// download promo image file
	            		this._downloadPromoFiles(jObject.getString("promos_header_file"));
            		}
            	}
            }else{
            	return null;
            }
        } catch (Exception e) {
            // Any failure (bad URL, I/O, JSON) ends the run with null. Settings already
            // written stay written.
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return null;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, so a name like "../x" that resolves outside the
	 * directory is rejected. The separator after base stops a sibling such as ".promos2" from
	 * matching by prefix. A name resolving to the directory itself also fails. An IOException
	 * counts as outside.
	 */
	private boolean _isInsidePromoDir(String fileName) {
		try {
			String base   = new File(this.promoBasePath).getCanonicalPath();
			String target = new File(this.promoBasePath + fileName).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Only a non-null name that stays inside the promo directory is fetched. Every existing file
	 * is deleted first, so at most this one promo file remains. The download runs in a separate
	 * task, so this method returns before the file is written.
	 */
	protected void _downloadPromoFiles(String header_file){
		// the promo file must stay inside the promo directory
		if(header_file == null || !this._isInsidePromoDir(header_file)){
			return;
		}
		
		// clear directory path
		File promo_dir = new File(this.promoBasePath);
		// remove existing files, or create the dir if missing
		if (promo_dir.exists() && promo_dir.listFiles() != null){
			for(File filepath : promo_dir.listFiles()){
				filepath.delete();
			}
		}else{
			// Also reached when the directory exists but listFiles() returned null.
			promo_dir.mkdirs();
		}
		
		String[] downloadImagesUrls = new String[] {
				"http://www.promo-host.example/bp/get_promo_image.php?pfn=" + header_file
			};
		
		// Parallel to the URL array: the URL at index i is saved to the path at index i.
		String[] downloadFilePaths = new String[] {
				this.promoBasePath + header_file
			};
		
		// download promo image
		DownloadFileAsync dloadImages = new DownloadFileAsync(downloadFilePaths);
		dloadImages.execute(downloadImagesUrls);
	}
	
	// get promo data from DB
	protected void _getPromoFromDb(){
		// Copies each stored promo setting that is present and non-empty into PROMO. Missing or
		// empty settings leave their key absent.
		Settings promo_title_line_1;
		Settings promo_title_line_2;
		Settings promo_header_file;
		Settings promo_header_file_size;
		Settings promo_price_card;
		Settings promo_price_sms;
		Settings promo_valid_from;
		Settings promo_valid_to;
		
		promo_title_line_1 = this.db.getSettingByName("PROMOS_TITLE_LINE_1");
		if(promo_title_line_1 != null && promo_title_line_1.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_title_line_1", promo_title_line_1.getSettingValue());
		}
		
		promo_title_line_2 = this.db.getSettingByName("PROMOS_TITLE_LINE_2");
		if(promo_title_line_2 != null && promo_title_line_2.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_title_line_2", promo_title_line_2.getSettingValue());
		}
		
		// The size is read before the header file because the header entry and the download check
		// need both.
		promo_header_file_size = this.db.getSettingByName("PROMOS_HEADER_FILE_SIZE");
		if(promo_header_file_size != null && promo_header_file_size.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_header_file_size", promo_header_file_size.getSettingValue());
		}
		
		promo_header_file = this.db.getSettingByName("PROMOS_HEADER_FILE");
		if(promo_header_file != null && promo_header_file.getSettingValue().length() > 0 
				&& promo_header_file_size != null && promo_header_file_size.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_header_file", promo_header_file.getSettingValue());
			
			// if header file size is different -> download file again!
    		File _file = new File(this.promoBasePath + promo_header_file.getSettingValue());
    		// Same rule as for the server data: a missing local file has length 0 and is fetched
    		// again unless the stored size is "0".
    		if(!String.valueOf(_file.length()).equals(promo_header_file_size.getSettingValue())){
        		// download promo image file
        		this._downloadPromoFiles(promo_header_file.getSettingValue());
    		}
		}
		
		promo_price_card = this.db.getSettingByName("PROMOS_PRICE_CARD");
		if(promo_price_card != null && promo_price_card.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_price_card", promo_price_card.getSettingValue());
		}
		
		promo_price_sms = this.db.getSettingByName("PROMOS_PRICE_SMS");
		if(promo_price_sms != null && promo_price_sms.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_price_sms", promo_price_sms.getSettingValue());
		}
		
		promo_valid_from = this.db.getSettingByName("PROMOS_VALID_FROM");
		if(promo_valid_from != null && promo_valid_from.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_valid_from", promo_valid_from.getSettingValue());
		}
		
		promo_valid_to = this.db.getSettingByName("PROMOS_VALID_TO");
		if(promo_valid_to != null && promo_valid_to.getSettingValue().length() > 0){
			Constants.PROMO.put("promos_valid_to", promo_valid_to.getSettingValue());
		}
	}
}
