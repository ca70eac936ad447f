/*
 * Starts background requests to the app's server: each protected method builds a URL from
 * Constants.URL_BASE plus a script name and hands it to a matching AsyncTask built with the
 * caller's Context. getGoogleAccountName supplies the account name sent as the gan parameter, both
 * here for the paid-packages query and in AppUsageStatsTask.
 */
package ro.peldetor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

public class AccountData {

	public static String getGoogleAccountName(Context context) {
	    AccountManager manager = AccountManager.get(context);
	    Account[] accounts = manager.getAccountsByType("com.google");
	    List<String> possibleEmails = new LinkedList<String>();
	    
	    for (Account account : accounts) {
	        possibleEmails.add(account.name);
	    }
	    
	    // Returns the first Google account's name, or null when the device has none; order follows
	    // what getAccountsByType returned.
	    return possibleEmails.size() > 0 ? possibleEmails.get(0) : null;
	}
	
	protected void getPayedPackages(Context context) {
		//get all bought packages
		String src = "gan=" + getGoogleAccountName(context);
		
		// Stays empty if the UTF-8 encoding were rejected, so the request still goes out with an
		// empty chk. With no account the encoded text is gan=null, since string concatenation
		// writes null as that word.
		String chk = "";
		try {
			chk = Base64.encodeToString(src.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
		}
		
		RetreivePackagesStatusTask retreivePackagesStatusTask = new RetreivePackagesStatusTask(context);
		retreivePackagesStatusTask.execute(Constants.URL_BASE + "pay.php" + "?chk=" + chk);
	}
	
	protected void getServerSettings(Context context) {
		//get all app settings
		RetreiveSettingsTask retreiveSettingsTask = new RetreiveSettingsTask(context);
		retreiveSettingsTask.execute(Constants.URL_BASE + "set.php");
	}
	
	protected void getPromo(Context context) {
		RetreivePromoTask retreivePromoTask = new RetreivePromoTask(context);
		retreivePromoTask.execute(Constants.URL_BASE + "get_promo_settings.php");
	}
	
	public void promoFinished() {
		
	}
	
	protected void checkNewVersion(Context context) {
		//check for new version
		CheckNewVersionTask checkNewVersionTask = new CheckNewVersionTask(context);
		checkNewVersionTask.execute(Constants.URL_BASE + "check_new_version.php");
	}
	
	protected void sendAppUsageStats(Context context) {
		AppUsageStatsTask appUsageStatsTask = new AppUsageStatsTask(context);
		appUsageStatsTask.execute(Constants.URL_BASE + "app_usage_stats.php");
	}
}
