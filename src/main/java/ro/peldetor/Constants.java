/*
 * Shared values for the story app: storage folder names, story type codes, the server base URL and
 * parallel arrays describing each story. Entries at the same index in the free arrays (5 each) or
 * the paid arrays (18 each) belong to one story, and story numbers used in settings keys count
 * free stories first, then paid ones. Some static fields are not final and can be filled at run
 * time.
 */
package ro.peldetor;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	
	/**
	 * Built from the platform separator; with / it reads /Android/data/ro.peldetor/.
	 */
	protected static final String APP_PATH = 
		System.getProperty("file.separator") + "Android" +
		System.getProperty("file.separator") + "data" + 
		System.getProperty("file.separator") + "ro.peldetor" +
		System.getProperty("file.separator");
	
	protected static final String PROMO_FOLDER = ".promos";
	
	protected final static int STORY_TYPE_FREE = 0;
	protected final static int STORY_TYPE_PAYED = 1;
	
	protected final static String UNZIP_FOLDER = ".cache";
	
	// free stories
	
	protected static final String[] FREE_STORY_FILENAME = new String[] {
		"akrtf679ghe1", "bf6234fhfds2", "cd87u8jh3nr3", "dds9uhniokl4", "es44f87hujn5", 
	};
	
	protected static final long[] FREE_STORY_SIZES = new long[] {
		10_040_424, 
		6_838_804, 
		6_350_173, 
		8_530_231, 
		8_286_368, 
	};
	
	protected static final int[] freeStoryTitles = new int[] {
		R.string.b1_description,
		R.string.b2_description,
		R.string.b3_description,
		R.string.b4_description,
		R.string.b5_description,
	};
	
	protected static final int[] freeStoryTitlesHtml = new int[] {
		R.string.b1_html,
		R.string.b2_html,
		R.string.b3_html,
		R.string.b4_html,
		R.string.b5_html,
	};
	
	// payed stories
	
	protected static final String[] PAYED_STORY_BONUS_FILENAME = new String[] {
		"p1fwki8jgfb6", "p2ls8y6msd12", "p3rd8ml2er18"
	};
	
	/**
	 * Package number per paid story: indices 0 to 5 are package 1, 6 to 11 package 2, 12 to 17
	 * package 3; the three bonus file names are the first file of each package (indices 0, 6 and
	 * 12).
	 */
	protected static final int[] PAYED_STORY_PACKAGES = new int[] {
		1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3
	};
	
	protected static final String[] PAYED_STORY_FILENAME = new String[] {
		"p1fwki8jgfb6", "p1gxkif79es7", "p1htsf87jnf8", 
		"p1iajr304xm9", "p1jper3ert10", "p1k3fk33ds11", 
		"p2ls8y6msd12", "p2mfj27sdf13", "p2ns4c5etr14", 
		"p2o5gfrt1a15", "p2p9oedmaw16", "p2qadc12dx17", 
		"p3rd8ml2er18", "p3s4hrp3xv19", "p3tfns23ka20", 
		"p3ugre74sd21", "p3vo3kda3i22", "p3w6rj2jng23", 
	};
	
	protected static final long[] PAYED_STORY_SIZES = new long[] {
		5_690_919, 
		8_777_997, 
		8_237_299, 
		9_521_319, 
		10_087_633, 
		9_229_318, 
		7_576_340, 
		11_118_781, 
		11_004_797, 
		10_308_416, 
		11_558_983, 
		13_312_028, 
		13_574_350, 
		12_443_129, 
		11_754_008, 
		10_244_266, 
		18_687_844, 
		15_305_599, 
	};
	
	/**
	 * Title ids continue the free numbering, b6 to b23 for paid indices 0 to 17.
	 */
	protected static final int[] payedStoryTitles = new int[] {
		R.string.b6_description,
		R.string.b7_description,
		R.string.b8_description,
		R.string.b9_description,
		R.string.b10_description,
		R.string.b11_description,
		R.string.b12_description,
		R.string.b13_description,
		R.string.b14_description,
		R.string.b15_description,
		R.string.b16_description,
		R.string.b17_description,
		R.string.b18_description,
		R.string.b19_description,
		R.string.b20_description,
		R.string.b21_description,
		R.string.b22_description,
		R.string.b23_description,
	};
	
	protected static final int[] payedStoryTitlesHtml = new int[] {
		R.string.b6_html,
		R.string.b7_html,
		R.string.b8_html,
		R.string.b9_html,
		R.string.b10_html,
		R.string.b11_html,
		R.string.b12_html,
		R.string.b13_html,
		R.string.b14_html,
		R.string.b15_html,
		R.string.b16_html,
		R.string.b17_html,
		R.string.b18_html,
		R.string.b19_html,
		R.string.b20_html,
		R.string.b21_html,
		R.string.b22_html,
		R.string.b23_html,
	};
	
	/**
	 * Five slots, all null until assigned; the field is not final.
	 */
	protected static String[] PAYED_PACKAGES = new String[5];
	
	/**
	 * Double-brace initialisation makes an anonymous HashMap subclass holding card at 4.0 and sms
	 * at 5.0.
	 */
	protected static Map<String, Float> PAYMENT_AMOUNTS_BY_TYPE = new HashMap<String, Float>() {{
	    put("card", 4.0f);
	    put("sms", 5.0f);
	}};
	
	/**
	 * Starts empty and stays mutable.
	 */
	protected static Map<String, String> PROMO = new HashMap<String, String>();
	
	/**
	 * Every request URL in AccountData appends a script name to this base, so it must end with a
	 * slash.
	 */
	public static final String URL_BASE = "https://www.storybooks.example/bp/";
}
