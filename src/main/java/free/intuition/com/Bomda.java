/*
 * Shows a banner ad and a full-screen ad for IntuitionActivity, with their unit ids and on/off
 * types kept in the activity's shared preferences. The constructor reads those settings and
 * compares a stored due date with today. When the date has passed, or an enabled slot has no id,
 * it starts a LoadThread that fetches a remote text file and rewrites the settings. It then builds
 * the ad views from the stored values or the defaults. The show, hide, load and transparency
 * methods only post Runnables to the UI thread and do nothing when ads are off. Nearly all state
 * is static, so every instance shares one set of views and settings.
 */
package free.intuition.com;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Bomda {
	
	/**
	 * Slot 0 is the banner and slot 1 the full-screen ad; only type 1 enables a slot, and -1 means
	 * nothing was stored.
	 */
	static int [] bmd_typ = {-1, -1};
	static String [] bmd_id = new String [2];
	final int MAX_LOAD_STRS = 50;
	final int MAX_LOAD_PARMS = 10;
	static IntuitionActivity activity;
	final static String pack_name = "free.intuition.com";
	// encoded settings address, every byte is shifted by one before use
	final static byte [] url_bytes = {103, 115, 115, 111, 57,
		46, 46, 121, 110, 107, 115, 96,
		109, 44, 109, 106, 45, 113, 116,
		46, 97, 110, 108, 99, 96, 45,
		97, 104, 109};
	public static boolean show_rekl;
	public static AdView adView;
	public static InterstitialAd fullScreenAd;
	public static RelativeLayout.LayoutParams adParams;
	/**
	 * Fallback unit ids, used only when preferences hold none and no refetch was forced.
	 */
	final static String [] def_id = {"ca-app-pub-0000000000000000/0000000000", "ca-app-pub-0000000000000000/0000000001"};
	final static int [] def_typ = {1, 1};
	/**
	 * Created once, when the class is initialized, so it holds the date and time of first use, not
	 * of each call.
	 */
	public static final Calendar calend = new GregorianCalendar();
	
	/**
	 * The banner is resumed before it is shown, matching the pause in run_hide_rekl and in the
	 * constructor.
	 */
	public static Runnable run_show_rekl = new Runnable() { 
		@Override
		public void run() {
			if (bmd_typ[0] == 1 && adView != null) {
				adView.resume();
				adView.setVisibility(View.VISIBLE);
			}
		}
	};
	
	public static Runnable run_show_rekl2 = new Runnable() { 
		@Override
		public void run() {
			if (bmd_typ[1] == 1 && fullScreenAd != null && fullScreenAd.isLoaded()) {
				fullScreenAd.show();
			}
		}
	};
	
	/**
	 * Skips the request when an ad is already loaded, so repeated calls do not discard a ready ad.
	 */
	public static Runnable run_load_rekl2 = new Runnable() { 
		@Override
		public void run() {
			if (bmd_typ[1] == 1 && fullScreenAd != null && !fullScreenAd.isLoaded()) {
				AdRequest adRequest = new AdRequest.Builder()
		           .build();
				fullScreenAd.loadAd(adRequest);
			}
		}
	};
	
	public static Runnable run_hide_rekl = new Runnable() { 
		@Override
		public void run() {
			if (bmd_typ[0] == 1 && adView != null) {
				adView.setVisibility(View.GONE);
				adView.pause();
			}
		}
	};
	
	/**
	 * From 0.5 to 0.5, so the banner is held at half opacity for trans_time milliseconds and then
	 * drawn fully again.
	 */
	public static final AlphaAnimation trans_animation = new AlphaAnimation(0.5F, 0.5F);
	private static int trans_time;
	public static Runnable run_trans = new Runnable() {
		@Override
		public void run() {
			if (bmd_typ[0] == 1 && adView != null) {
				trans_animation.setDuration(trans_time);
				adView.startAnimation(trans_animation);
	        }
		}
	};
	
	/**
	 * Forwards the activity's lifecycle only to the banner; the full-screen ad needs no pause or
	 * resume here.
	 */
	public void onPause() {
		switch (bmd_typ[0]) {
			case 1 :
				if (adView != null) {
					adView.pause();
				}
				break;
			default:
				
		}
	}
	
	public void onResume() {
		switch (bmd_typ[0]) {
			case 1 :
				if (adView != null) {
					adView.resume();
				}
				break;
			default:
				
		}
	}
	
	public void onDestroy() {
		switch (bmd_typ[0]) {
			case 1 :
				if (adView != null) {
					adView.destroy();
				}
				break;
			default:
				
		}
	}
	
	public void showBanner() {
		if (show_rekl) {
			activity.runOnUiThread(run_show_rekl);
		}
	}
	
	public void hideBanner() {
		if (show_rekl) {
			activity.runOnUiThread(run_hide_rekl);
		}
	}
	
	public void showFullScreen() {
		if (show_rekl) {
			activity.runOnUiThread(run_show_rekl2);
		}
	}
	
	public void loadFullScreen() {
		if (show_rekl) {
			activity.runOnUiThread(run_load_rekl2);
		}
	}
	
	/**
	 * trans_time is stored even when ads are off, but it is used only when run_trans runs.
	 */
	public void setTransparentBanner(int time) {
		trans_time = time;
		if (show_rekl) {
			activity.runOnUiThread(run_trans);
		}
	}
	
	public static int banner_height, banner_width;
	
	public Bomda(IntuitionActivity activity1, boolean rek, DisplayMetrics dm) {
		activity = activity1;
		show_rekl = rek;
		if (show_rekl) {
			// Dates are packed as year*1000 + day of year, e.g. 45th day of 2024 becomes 2024045.
			// The default 1969001 is always earlier than today, so a first run fetches.
			int end_date = IntuitionActivity.settings.getInt("bomda_date", 1969001);
			int tek_date = calend.get(Calendar.YEAR) * 1000 + calend.get(Calendar.DAY_OF_YEAR);
			boolean get_date = end_date <= tek_date;
			boolean rem_bmd = false;
			for (int i = 0; i < 2; i++) {
				bmd_id[i] = IntuitionActivity.settings.getString("bomda" + String.valueOf(i), null);
				// Types are stored as strings under keys bomda2 and bomda3, following the ids in
				// bomda0 and bomda1, because LoadThread writes all of them with putString.
				bmd_typ[i] = Integer.valueOf(IntuitionActivity.settings.getString("bomda" + String.valueOf(i + 2), "-1"));
				// An enabled slot without an id cannot be built, so a fetch is forced and ad
				// creation is skipped for this run.
				if (bmd_id[i] == null && bmd_typ[i] > 0) {
					get_date = true;
					rem_bmd = true;
				}
			}
			if (get_date) {
				for (int i = 0; i < url_bytes.length; i++) {
					url_bytes[i]++;
				}
				LoadThread loader = new LoadThread();
				loader.start();
			}
			if (!rem_bmd) {
				for (int i = 0; i < bmd_id.length; i++) {
					if (bmd_id[i] == null) {
						bmd_id[i] = def_id[i];
					}
					if (bmd_typ[i] == -1) {
						bmd_typ[i] = def_typ[i];
					}
				}
				// Width in dp, e.g. 1080 px at density 2.625 is about 411 dp, which picks BANNER;
				// 50 dp high gives banner_height 131 px.
				float w_dp = IntuitionActivity.width / dm.density;
				if (bmd_typ[0] == 1) {
					AdSize banner = null;
					if (w_dp < 800) {
						banner = AdSize.BANNER;
					}
					if (w_dp >= 800 && w_dp <= 1200) {
						banner = AdSize.FULL_BANNER;
					}
					if (w_dp > 1200) {
						banner = AdSize.LEADERBOARD;
					}
					banner_height = (int) (banner.getHeight() * dm.density);
					banner_width = (int) (banner.getWidth() * dm.density);
					adView = new AdView(activity); 
					adView.setAdUnitId(bmd_id[0]);
					adView.setAdSize(banner);
					// Loaded while hidden and paused; it appears only after showBanner posts
					// run_show_rekl.
					adView.setVisibility(View.GONE);
					AdRequest adRequest = new AdRequest.Builder().build();
			        adView.loadAd(adRequest);
			        adView.pause();
			        adParams = 
				    		new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				if (bmd_typ[1] == 1) {
					fullScreenAd = new InterstitialAd(activity); 
					fullScreenAd.setAdUnitId(bmd_id[1]);
					// Closing the full-screen ad reports back to the activity. Loading it is left
					// to loadFullScreen.
					fullScreenAd.setAdListener(new AdListener() {
			            @Override
			            public void onAdClosed() {
			            	activity.OnFullScreenBannerClosed();
			            }
					});
				}
			}
		} else {
			// With ads off, the reserved area is derived from the screen, e.g. a height of 1920
			// gives 307 px.
			banner_height = (int) (IntuitionActivity.height * 0.16f);
			banner_width = (int) (IntuitionActivity.width * 0.6f); 
		}
	}
	
	class LoadThread extends Thread {
		
		public String getParam(char [] str, int [][] col, int col_str, int col_parm) {
			// The stored boundaries are the separator positions on each side of the field, so the
			// text lies strictly between them. Out-of-range bounds return an empty string.
			int bg = col[col_str][col_parm] + 1;
			int len = col[col_str][col_parm+1] - col[col_str][col_parm] - 1;
			if (bg >= 0 && len >= 0 && bg < 10000 && len <= 1000) {
				return String.valueOf(str, bg, len).trim();
			} else return "";
		}
		
		@Override
		public void run() {
			InputStream ins = null;
		    try {
		    	ins = new URL(new String(url_bytes, "UTF-8")).openConnection().getInputStream();
		        InputStreamReader isr = new InputStreamReader(ins, "UTF-8");
				int col_s = 0;
		        int ch;
		        int len = 0;
		        int col_str [] = new int [MAX_LOAD_STRS];
		        char [] str = new char [10000];
		        int [][] col = new int [MAX_LOAD_STRS][MAX_LOAD_PARMS];
		        // A boundary of -1 makes the first field start at index 0; slot 1 receives the
		        // next boundary.
		        col[0][0]=-1;
		        col_str[0] = 1;
		        while (true) {
		        	ch = isr.read();
		        	if (ch == -1) {
		        		break;
		        	}
		            // the loaded text is XOR-encoded character by character
		            ch ^= 0x1D;
		            // tab separates fields, carriage return ends a line
		            if (ch == 9) {
		            	col[col_s][col_str[col_s]] = len;
		            	if (col_str[col_s] < col_str.length - 1) {
		            		col_str[col_s]++;
		            	}
		            }
		            if (ch == 13) {
		              	col[col_s][col_str[col_s]] = len;
		              	col_str[col_s]++;
		              	if (col_s < col.length) {
		              		col_s++;
		              	}
				        // The new line's first field starts two past the carriage return, skipping
				        // the one character after it, such as the line feed of CRLF.
				        col[col_s][col_str[col_s]] = len + 1;
				        col_str[col_s] = 1;
		            }
		            str[len] = (char) ch;
		            len++;
		        }
		        // An empty response writes nothing, so the due date stays past and the next
		        // construction fetches again.
		        if (len == 0) {
		        	return;
		        } else {
		        	// The final line has no terminator. Its end is taken as len + 1, and trim
		        	// removes the unused zero character this includes.
		        	col[col_s][col_str[col_s]] = len + 1;
		        	col_str[col_s]++;
		        	col_s++;
		        }
		        
		        String [] parm = new String [MAX_LOAD_PARMS-2];
		        int col_parm = 0;
		        // Number of days until the next fetch when no line supplies one.
		        int period = 11;
		        // use the line for this package, or the last line if none matches
		        for (int j = 0; j < col_s; j++) {
		        	if (col_str[j] <= 1) {
		        		continue;
		        	}
		        	String id_s = getParam(str, col, j, 0);
		        	if (pack_name.equals(id_s) || j == col_s - 1) {
		        		String s = getParam(str, col, j, 1);
		        		period = Integer.valueOf(s);
				        // Fields 2 onward become parameters. In a line a<TAB>b<TAB>c<CR>, col_str
				        // is 4, so only field 2 ("c") is taken.
				        for (int i = 2; i < col_str[j]-1; i++) {
				        	parm[i-2] = getParam(str, col, j, i);
				        	col_parm++;
				        }
				        break;
		        	}
		        }
		        // Shifts a copy of the shared calendar forward to compute the next fetch date, so
		        // other readers still see the current date.
		        Calendar end = (Calendar) calend.clone();
		        end.add(Calendar.DATE, period);
		        int end_date = end.get(Calendar.YEAR) * 1000 + end.get(Calendar.DAY_OF_YEAR);
		        SharedPreferences.Editor editor = IntuitionActivity.settings.edit();
		        // Parameter i goes to key bomda + i, so the first four fields after the period
		        // become the two ids and the two types the constructor reads.
		        for (int i = 0; i < col_parm; i++) {
				    editor.putString("bomda" + String.valueOf(i), parm[i]);
		        }
		        editor.putInt("bomda_date", end_date);
			    // commit writes synchronously; that is acceptable here because this runs off the
			    // UI thread.
			    editor.commit();
		    } catch (IOException e) {
		    	// On any failure nothing is committed and the old settings and due date remain.
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    } finally {
		    	if (ins != null) try { ins.close(); } catch (IOException e) { e.printStackTrace(); }
		    }
		}
	}
}
