/*
 * Registers the device with a server in the background: the constructor captures the account name
 * and a caller-supplied device id, then doInBackground posts them with the device type,
 * manufacturer, model and serial as form fields through JsonParser.makeServiceCall. The reply is
 * only parsed, not stored, and doInBackground returns null in every path, so onPostExecute always
 * receives null.
 */
package ro.peldetor.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ro.peldetor.AccountData;
import ro.peldetor.utils.JsonParser;

/**
 * Background Async Task
 * */
public class MobileDeviceResponse extends AsyncTask<Void, Void, JSONObject> {
	
	//Request parameter names
	public static String TAG_UserId = "user_id";
	public static String TAG_DeviceId = "device_id";
	public static String TAG_DeviceType = "device_type";
	public static String TAG_Manufacturer = "ma";
	public static String TAG_Model = "mo";
	public static String TAG_DeviceSerial = "ds";
	public static String TAG_Authorization = "Authorization";
	
	/**
	 * Kept so the account name can be looked up in the constructor.
	 */
	Context mcontext;
	private String userId;
	private String deviceId;

	/**
	 * Stores the device id and looks up the user's account name
	 * */
	public MobileDeviceResponse(Context context, String deviceId) {
		this.mcontext = context;
		this.deviceId = deviceId; 
		// Resolved on the calling thread when the task is built, not inside doInBackground.
		userId = AccountData.getGoogleAccountName(mcontext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Registers the device on the server
	 * */
	protected JSONObject doInBackground(Void... args) {
		// Building Parameters
		JsonParser jsonParser = new JsonParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TAG_UserId, userId));
		params.add(new BasicNameValuePair(TAG_DeviceId, deviceId));
		params.add(new BasicNameValuePair(TAG_DeviceType, "android"));
		params.add(new BasicNameValuePair(TAG_Manufacturer, Build.MANUFACTURER));
		params.add(new BasicNameValuePair(TAG_Model, Build.MODEL));
		// Build.SERIAL requires API 9 or higher; below that "0" is sent.
		params.add(new BasicNameValuePair(TAG_DeviceSerial, (Build.VERSION.SDK_INT > 8) ? Build.SERIAL : "0" ));
		// posting the registration to the server
		String responseStr = jsonParser.makeServiceCall("https://www.service.example/bp/register_device_gcm.php", JsonParser.POST, params);
		
		// A null reply skips parsing; a body that is not JSON only prints a stack trace.
		if (responseStr != null) {
			try {
				new JSONObject(responseStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	protected void onPostExecute(JSONObject result) {
		
	}
}
