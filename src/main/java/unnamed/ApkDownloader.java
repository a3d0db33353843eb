/*
 * Holds what an application update needs: the context, the system DownloadManager, the update
 * check URL and optional installed PackageInfo. start hands the instance to an UpdateCheckTask
 * that runs in the background. mainHandler is given the main looper, so its messages are handled
 * on the UI thread. uniqueFile picks a free file name, and getMacAddress builds a device MAC
 * string.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class ApkDownloader {

	Context context;
	
    DownloadManager downloadManager;
    
    Thread downloadThread;
    
    ProgressDialog progressDialog;
    
    PackageInfo packageInfo;
    
    String downloadUrl;
    
    String title;
    
    String message;
    
    String checkUrl;
    
    DownloadListener downloadListener;
    
    CompletionListener completionListener;
    
    long downloadId;
    
    final Handler mainHandler = new UpdateHandler(this, Looper.getMainLooper());
   
    static final String TAG = ApkDownloader.class.getName();
    
    public ApkDownloader(Context context, String url) {
    	this(context, url, null);
     }
    
    
    public ApkDownloader(Context context, String url, PackageInfo packageInfo) {
        this.context = context;
        
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The constructor's URL is stored as checkUrl, not as downloadUrl.
        this.checkUrl = url;
        this.packageInfo = packageInfo;
    }



    

         /**
          * Returns a file in dir whose name does not exist yet, without creating it. The name is
          * split at its last dot, and a counter goes before the extension. If app.apk and
          * app-1.apk exist, the result is app-2.apk. A name without a dot, such as data, becomes
          * data-1, and .cfg splits into an empty base, giving -1.cfg.
          */
         final File uniqueFile(File dir, String filename) {

            // Separate string into filename and extension
            final int lastDot = filename.lastIndexOf(".");

            final String base;
            final String ext;
            final String format;

            if (lastDot != -1) {
                format = "%s-%s.%s";
                base = filename.substring(0, lastDot);
                ext = filename.substring(lastDot + 1, filename.length());
            } else {
                format = "%s-%s";
                base = filename;
                ext = "";
            }

            // Append an increasing counter until the name is free
            int iteration = 0;

            while (new File(dir, filename).exists()) {
                iteration++;
                filename = String.format(format, base, iteration, ext);
            }

            return new File(dir, filename);
        }
        
        /**
         * Returns the active network's MAC as 12 uppercase hex digits without colons, so
         * aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF. With no active network it returns null. For
         * other network types, or when the address can't be read, it returns twelve zeros.
         */
        final String getMacAddress() {
            ConnectivityManager manager = (ConnectivityManager) context.
    			getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            String macAddress = null;
    		if (networkInfo != null) {
    			switch (networkInfo.getType())  {
    			case (ConnectivityManager.TYPE_WIFI): {
    				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    				WifiInfo info = wifiManager.getConnectionInfo();
    				if (info != null) {
    					macAddress = info.getMacAddress();
    					if (macAddress != null)
    						macAddress = macAddress.replace(":", "").toUpperCase(Locale.ENGLISH);
    					Log.d(TAG, "wifi mac address: " + macAddress);
    				}
    			}	
    			break;
    			case (ConnectivityManager.TYPE_ETHERNET): {
    			    // For Ethernet the address is read from the sysfs file for eth0. Any failure
    			    // is logged and leaves macAddress null, which the check below turns into
    			    // zeros.
    			    try {
    			      StringBuilder builder = new StringBuilder();
    			      FileReader reader = new FileReader("/sys/class/net/eth0/address");
    			      // Reads 18 characters: the 17-character colon form plus the line end, which is
    			      // trimmed.
    			      for (int i=0; i<18; i++) {
    			          builder.append((char)reader.read());
    			      }
    			      reader.close();
    			      macAddress = builder.toString().trim().replace(":", "").toUpperCase(Locale.ENGLISH);
    			      Log.d(TAG, "ethernet mac address: " + macAddress);
    			      
    			    } catch (Exception e) {
    			        Log.w(TAG, "Failed to get ethernet mac address", e);
    			    }
    			}
    			break;
    			default:
    		    	macAddress = "000000000000";	
    			}
    			if (macAddress == null)
    				macAddress = "000000000000";
    		}
    		return macAddress;
        }
        
        @SuppressLint("NewApi")
		public void start() {
            
        	UpdateCheckTask task = new UpdateCheckTask(this);
    		
    		// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
    		// executor. The thread pool lets the check run alongside other tasks.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			task.executeOnExecutor(
    			    AsyncTask.THREAD_POOL_EXECUTOR, context);
    		} else {
    			task.execute(context);
    		}
        }
     
}
