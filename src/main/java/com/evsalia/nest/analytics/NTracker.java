/*
 * Records app usage events as CSV rows in a file under the app's data directory and periodically
 * uploads that file through HttpAdapter. init stores the key and context on the shared instance
 * and calls start, which sets the ids and versions, schedules an upload timer and installs a
 * default crash handler. Track calls made before a key is set are ignored. Each track call builds
 * its row on the caller's thread and appends it on a background task, while each timer tick posts
 * the whole file and then deletes it. Both sides lock on the class object, so an append and an
 * upload never interleave.
 */
package com.evsalia.nest.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evsalia.nest.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class NTracker {
	private static NTracker instance;

	private Context context;
	private Timer timer;
	private Thread.UncaughtExceptionHandler crashHandler;
	private Thread.UncaughtExceptionHandler previousHandler;
	private String authKey;
	private String prevPage;
	private String prevAction;
	private String userId;
	private String sessionId;
	private String clientId;
	/**
	 * TIMER_PERIOD is both the timer period and the step added to elapsed on each tick, and
	 * keepalive rows depend on TIMER_KEEPALIVE being a multiple of it, because elapsed is compared
	 * to it for equality.
	 */
	private int TIMER_PERIOD = 5000;
	private int TIMER_KEEPALIVE = 30000;
	/**
	 * Numbers rows in the order they are queued; start does not reset it, so it keeps counting
	 * across restarts of the same instance.
	 */
	private long requestSeq = 1;
	/**
	 * Both flags mark only the first row written after they are set, because track clears them.
	 */
	private boolean isNewClient = true;
	private boolean isNewSession = true;
	
	static SecureRandom srand = new SecureRandom();
	private String browserVersion = "0";
	private String version = "1.0";
	
	private HttpAdapter httpAdapter = new HttpAdapter();
	
	private volatile boolean active = true;
	private volatile boolean useCarrierDataNetwork = true;
	
	/**
	 * The second null check inside the lock keeps two threads that both saw null from each
	 * creating an instance.
	 */
	public static NTracker instance() {
		if (instance == null) {
			synchronized (NTracker.class) {
				if (instance == null) {
					instance = new NTracker();
				}
			}
		}

		return instance;
	}
	
	private NTracker() {
	}
	
	/**
	 * Recreates the parent directory on each call, so an append made after an upload deleted the
	 * file still has a place to go.
	 */
	private File getFilePath() {
		File f = new File(String.format("/data/data/%s/nlogs/%s.csv", 
				context.getPackageName(), 
				"track"));
		
		f.getParentFile().mkdirs();
		
		return f;
	}
	
	/**
	 * A null authKey leaves the instance unchanged and unstarted; a later call with a key stores
	 * the new context and runs start again.
	 */
	public static NTracker init(String authKey, Context context) {
		Log.i("NTracker", "init(");
		
		NTracker tracker = NTracker.instance();
		
		if(authKey != null) {
			tracker.authKey = authKey;
			tracker.context = context;
			tracker.start();
		}
		
		return tracker;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
		Log.i("NTracker", "setUserId(" + userId);
	}
	
	
	public String getUserId() {
		return this.userId;
	}
	
	
	/**
	 * Read on each timer tick: while false, uploads are skipped, but track still appends rows to
	 * the file.
	 */
	public void setActive(boolean value) {
		this.active = value;
		Log.i("NTracker", "setActive(" + this.active);
	}
	
	
	/**
	 * When false, a tick uploads only on Wi-Fi and skips every other connected network type.
	 */
	public void setUseCarrierDataNetwork(boolean value) {
		this.useCarrierDataNetwork = value;
	}
	
	
	/**
	 * Deletes the whole file, including unsent rows, once it exceeds 10,485,760 bytes; this check
	 * runs at start and before each row.
	 */
	private void validateFile()
	{
		File file = getFilePath();
        
        if(file.exists() && file.length() > 10 * 1024 * 1024) {
        	Log.i("NTracker", "validateFile(" + file.length());
        	file.delete();
        }
	}
	
	
	/**
	 * Synchronized on the instance, so the sequence number, the flags and the previous page and
	 * action advance in step for each row, which has 21 fields in a fixed order.
	 */
	private synchronized void track(
			String request_type, 
			String page,
			String action,
			String message) {
		
		if(this.authKey == null) return;
		
		this.validateFile();
		
		long ts = NTracker.currentUnixTime();
		
		final ArrayList<String> fields = new ArrayList<String>();
		fields.add(sessionId); //SessionID
		fields.add(String.valueOf(requestSeq)); //RequestSeq
		fields.add(String.valueOf(ts)); //RequestTime
		fields.add(request_type); //RequestType
		fields.add(page); //RequestPageTree
		// The previous page is sent only with a page, and the previous action only when both page
		// and action are given.
		fields.add(page == null ? null : prevPage); //RequestPageTreePrev
		fields.add(getUserId()); //UserId
		fields.add(action); //RequestPageAction
		fields.add(page == null || action == null ? null : prevAction); //RequestPageActionPrev
		fields.add(isNewClient ? "1" : "0"); //ClientIsNew
		fields.add(isNewSession ? "1" : "0"); //SessionIsNew
		fields.add(Locale.getDefault().toString()); //ClientLocale
		fields.add("Android"); //ClientOS
		fields.add(Build.VERSION.RELEASE); //ClientOsVersion
		fields.add(Build.MODEL); //ClientDevice
		fields.add(version); //ClientVersion
		fields.add("Chrome"); //ClientBrowser
		fields.add(browserVersion);
		fields.add(""); //GeoLocation
		fields.add("");
		fields.add(message); //Message

		
		try {
    		
    		// The counters below advance as soon as the write is queued, even if that write later
    		// fails.
    		this.runAsync(new Runnable() {
				@Override
				public void run() {
					synchronized(NTracker.class) {
						FileOutputStream stream = null;
						try {
							File f = getFilePath();
							stream = new FileOutputStream(f, true);
							stream.write(NTracker.this.toMessage(fields).getBytes());
						} catch( Exception ex ) {
							ex.printStackTrace();							
						} finally {
							IOUtils.close(stream);
						}
					}
				}
			});

			isNewSession = false;
			isNewClient = false;
			requestSeq++;
			
			if(page != null) {
				prevPage = page;
			}
			
			if(action != null) {
				prevAction = action;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Falls back to "0" when the WebView package is not installed or the lookup throws.
	 */
	private String getBrowserVersion() {
		PackageManager packageManager = context.getPackageManager();
		String version = "0";
		try {
			PackageInfo pi = packageManager.getPackageInfo("com.google.android.webview", 0);
			version = pi.versionName;
		} catch (Exception e) {
		}
		return version;
	}


	private String getApplicationVersion() {
		PackageManager pm = context.getPackageManager();
		String version;
		
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch( Exception ex) {
			ex.printStackTrace();
			version = "0.0";
		}
		return version;
	}	
	
	/**
	 * AsyncTask.execute queues tasks on the default serial executor, so tasks run one after
	 * another in the order they were queued; the crash handler's wait relies on this.
	 */
	private void runAsync(final Runnable runnable) {
		AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				runnable.run();
				return null;
			}
			
		};

		asyncTask.execute();
	}
	
	
	private void start() {
		if(this.authKey == null) {
			Log.i("NTracker", "(authKey -> null) Tracker will not be started");
			return;
		}

		Log.i("NTracker", "File : " + getFilePath());

		this.validateFile();
		
		// The clientId comes from the network hardware, while sessionId is new on every start, so
		// each start begins a new session.
		SharedPreferences settings = context.getSharedPreferences("NEST.apm" + context.getPackageName(), Context.MODE_PRIVATE);
		
		this.clientId = NTracker.getSystemId();
		this.sessionId = NTracker.newRandomGuid();

		this.httpAdapter.setAuthKey(this.authKey);
		this.httpAdapter.setClientId(this.clientId);
		
		this.browserVersion = getBrowserVersion();
		this.version = getApplicationVersion();
		
		
		// True only when the stored flag is absent, which is the first start after install or
		// after the app data is cleared; it is stored as false at once.
		isNewClient = settings.getBoolean("isNewClient", true);
		
		if(isNewClient) {
			settings.edit().putBoolean("isNewClient", false).apply();
		}
		
		// Written after the ids are set, because track reads sessionId.
		this.track(
				"start", 
				null, 
				null,
				null);
		
	    // A later start replaces the earlier timer, so stop() ends the only one.
	    if(this.timer != null) this.timer.cancel();
	    this.timer = new Timer( true );
	    // Daemon timer: the first tick comes after 1000 ms and later ticks every TIMER_PERIOD.
	    this.timer.scheduleAtFixedRate(new TimerTask() {
			//최초 실행 주기는 무조건 5초로
			volatile long elapsed = NTracker.this.TIMER_PERIOD;
	 		@Override
	 		public void run() {
	 			if(NTracker.this.active) {
	 				// The network check and the upload run on a background task rather than on the
	 				// timer thread.
	 				NTracker.this.runAsync(new Runnable() {
						@Override
						public void run() {
							ConnectivityManager cm = (ConnectivityManager)NTracker.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
							
							boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
							if (!isConnected) {
								Log.i("NTracker", "Not connected");
							}
							else {
								boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
								if (NTracker.this.useCarrierDataNetwork || isWiFi) {
									synchronized(NTracker.class) {
										FileInputStream istream = null;
										File f = getFilePath();
										try {
											// Runs on every sixth upload tick. elapsed starts at
											// 5000 and gains 5000 per tick, so it reaches 30000
											// after five ticks, is reset to 0 here, and the
											// finally block brings it back to 5000.
											if(elapsed == NTracker.this.TIMER_KEEPALIVE) {
												if(!f.exists() || f.length() == 0) {
													// This keepalive row is queued behind the current
													// task, so at the next check the file may not exist
													// yet, and this tick returns without posting; the
													// row goes out on a later tick.
													NTracker.this.track("keepalive", null, null, null);
												}
												elapsed = 0;
											}
											
											// Returning here still runs the finally block, so
											// elapsed keeps advancing on ticks with nothing to
											// send.
											if(!f.exists()) return;
											
											istream = new FileInputStream(f);
											NTracker.this.httpAdapter.post(istream);
											f.delete();
											
											Log.d("NTracker", "POST");
										}
										catch(Exception ex) {
											ex.printStackTrace();							
										}
										finally {
											elapsed += TIMER_PERIOD;
											// The file is removed only after a post that succeeds;
											// when post throws, its rows are kept for a later tick.
											IOUtils.close(istream);
										}
									}
								}
								else {
									Log.i("NTracker", "WIFI not connected");
								}
							}
						}
					});
	 			}
	 		}
	 	}, 
		1000, //최초 작업 delay 시간 
		this.TIMER_PERIOD);				
		
	    // The handler that was the default before the tracker's own is called once the row is
	    // written, so the app still ends as it would without the tracker. A later start keeps it.
	    if(Thread.getDefaultUncaughtExceptionHandler() != this.crashHandler) {
	    	this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	    }
	    final Thread.UncaughtExceptionHandler previous = this.previousHandler;
	    Thread.setDefaultUncaughtExceptionHandler(this.crashHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				e.printStackTrace();
				
		    	ByteArrayOutputStream os = null;
		    	try {
					os = new ByteArrayOutputStream();
					e.printStackTrace(new PrintStream(os));
					os.flush();
					
			    	// Line breaks become a literal backslash and n, so the whole stack trace fits
			    	// in one CSV row.
			    	String error = new String(os.toByteArray()).replace("\n", "\\n");
			    	NTracker.this.trackUnhandled(error);
			    	
			    	// Waits for the queued write, as the previous handler may end the process.
			    	final CountDownLatch written = new CountDownLatch(1);
			    	NTracker.this.runAsync(new Runnable() {
			    		@Override
			    		public void run() {
			    			written.countDown();
			    		}
			    	});
			    	written.await();
		    	}
		    	catch(Exception err) {
		    		// The finally block still runs after this return, so the previous handler is
		    		// called even when recording fails.
		    		return;
		    	}
		    	finally {
		    		IOUtils.close(os);
		    		if(previous != null) previous.uncaughtException(thread, e);
		    	}
			}
		});
	}
	
	
	/**
	 * Writes a "stop" row only while a timer is running; the crash handler stays installed.
	 */
	public void stop() {
		
		if(this.timer != null) {
			this.track("stop", null, null, null);
			this.timer.cancel();
		}
		this.timer = null;
	}
	
	
	public void trackPage(String page) {
		this.track("page", page, null,null);
	}
	
	/**
	 * With a null page the last tracked page is used; trackError below does the same for both page
	 * and action.
	 */
	public void trackAction(String page, String action) {
		this.track("action", page == null ? prevPage : page, action, null);
	}
	
	
	public void trackError(String page, String action, String error) {
		this.track("error", page == null ? prevPage : page, action == null ? prevAction : action, error);
	}
	
	public void trackUnhandled(String error) {
		this.track("error.unhandled", prevPage, null, error);
	}
	
	public void trackAdClick() {
		this.track("ad.click", prevPage, null, null);
	}
	
	public void trackAdImpression() {
		this.track("ad.impression", prevPage, null, null);
	}
	
	public void trackCampaign(String campaign, String message) {
		this.track("campaign", prevPage, campaign, message);
	}
	
	
	/**
	 * Null fields become empty. For example, the fields a, null and x,y give the line a,,"x,y"
	 * followed by a newline.
	 */
	private String toMessage(ArrayList<String> fields) {
		StringBuilder sb = new StringBuilder();
		
		for(int x = 0; x < fields.size(); x++)
		{
			if(x > 0) sb.append(",");
			String v = fields.get(x);
			if( v == null ) {
				sb.append("");
			}
			else {
				// Quotes a value that contains a comma, a quote or a line break.
				if(v.indexOf(',') > -1 || v.indexOf('"') > -1 || v.indexOf('\n') > -1 || v.indexOf('\r') > -1) {
					sb.append("\"").append(v.replace("\"", "\"\"")).append("\"");
				}
				else {
					sb.append(v);
				}
			}
		}
		sb.append("\n");
		return sb.toString();
	}

	
	/**
	 * Whole seconds since the Unix epoch.
	 */
	public static long currentUnixTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}
	
	
	/**
	 * Joins the time, a random number from 0 to 999998 padded to six digits and one from 0 to 998
	 * padded to three, so 42 and 7 give the time followed by 000042007.
	 */
	public static String newRandomGuid() {
		long time = currentUnixTime();
		int rand = srand.nextInt(999999);
		int client = srand.nextInt(999);
		return String.format("%d%06d%03d", time, rand, client);
	}
	
	/**
	 * Uses the first interface that is up, not loopback and not virtual, and falls back to a
	 * random id when none qualifies or the lookup throws.
	 */
	public static String getSystemId() {
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface n : Collections.list(nets)) {
			    if (!n.isUp() || n.isLoopback() || n.isVirtual()) continue;
			    
			    byte[] address = n.getHardwareAddress();
				StringBuilder sb = new StringBuilder();
				for(int x = 0; x < address.length; x++) {
					// Writes each byte as a three-digit unsigned decimal, so bytes 0x02 and 0x1A
					// give "002026". A null address throws here and falls through to a random id.
					sb.append(String.format(Locale.US, "%03d", address[x] & 0xff));
				}
				return sb.toString();
			}
        }
        catch(Exception ex) {
        	ex.printStackTrace();
        }
		
        return newRandomGuid();
	}
}
