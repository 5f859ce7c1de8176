/*
 * Runs as an Android service that logs in to a cloud server, then reads card numbers from
 * Bluetooth SPP or USB serial card readers and posts each one to the server's start-check page.
 * connect sends the login; the Volley listener starts ControlThread on success; ControlThread
 * opens every configured adapter and runs one CommThread per adapter, which turns raw bytes into
 * card numbers using EMIT or SI framing. Each read goes through raiseCardRead into the shared
 * cardDataList/cardDataMap, the per-day data file and a broadcast, and server replies update the
 * same record through raiseCardChecked. connectionStatus, stopServiceRequested and
 * reconnectRequested are shared by the main thread, Volley callbacks and the worker threads, and
 * changeConnectionStatus drives the notification and stopSelf. setCondition must be called before
 * onStartCommand, because connect and ControlThread read the credentials and adapter list it
 * stores.
 */
package dalvenex.android.startchecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import alnevel.util.Pair;
import alnevel.util.TimeFormat;

import dalvenex.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bound and started service. onCreate prepares the log, the request queue, the receivers and
 * today's card data. onStartCommand begins the login, and the worker threads stop themselves when
 * stopServiceRequested is set.
 */
public class BluetoothService extends Service {

	// ------------------------------------------------------------
	// public

	final public static String ACTION_CONNECTING = "BT_CONNECTING";
	/**
	 * Broadcast actions for connection state, sent from changeConnectionStatus. CONNECTION_FAILED
	 * is sent only when the state drops from CONNECTING, and DISCONNECTED only when it drops from
	 * CONNECTED with no reconnect pending.
	 */
	final public static String ACTION_CONNECTED = "BT_CONNECTED";
	final public static String ACTION_CONNECTION_FAILED = "BT_CONNECTION_FAILED";
	final public static String ACTION_DISCONNECTED = "BT_DISCONNECTED";
	final public static String ACTION_COMM_ERROR = "BT_COMM_ERROR";
	/**
	 * Sent by raiseCardRead as soon as a card number is parsed, before the server has answered.
	 * The service's own receiver turns it into a toast and a notification update.
	 */
	final public static String ACTION_CARD_RECEIVED = "BT_CARD_RECEIVED";
	/**
	 * Sent by raiseCardChecked. It carries the card number, a display message and a START_TIME
	 * string that is empty when no usable start time came back.
	 */
	final public static String ACTION_SERVER_RECEIVED = "BT_SERVER_RECEIVED";
	/**
	 * Sent by raiseCardCheckPending when the server answers a check with the error text "PENDING".
	 */
	final public static String ACTION_SERVER_RECEIVED_PENDING = "BT_SERVER_RECEIVED_PENDING";
	/**
	 * Sent when a login made because a check found no session succeeds. The original check request
	 * is then sent again.
	 */
	final public static String ACTION_SERVER_RELOGGEDIN = "BT_SERVER_RELOGGEDIN";

	/**
	 * Intent extra keys used by the broadcasts above.
	 */
	final public static String PARAM_KEY_CARD_NUMBER = "CARD_NUMBER";
	final public static String PARAM_KEY_CHECK_RESULT = "CHECK_RESULT";
	/**
	 * Holds a formatted string, or "" when the start time is missing, zero or equal to
	 * TimeFormat.getDayLengthTime(10).
	 */
	final public static String PARAM_KEY_START_TIME = "START_TIME";
	final public static String PARAM_KEY_ERROR_MESSAGE = "ERROR_MESSAGE";
	final public static String PARAM_KEY_DATA_BLOCK_NUMBER = "DATA_BLOCK_NUMBER";
	final public static String PARAM_KEY_CARD_COMMAND_STRING = "CARD_COMMAND_STRING";
	final public static String PARAM_KEY_CARD_OBJECT_ID = "CARD_OBJECT_ID";

	/**
	 * Card data files are named prefix + yyyyMMdd + suffix, one per day. getCardReadingLogDateList
	 * and deleteOldLog depend on exactly eight date characters following the prefix.
	 */
	final public static String DATA_FILE_PRIFIX = "CardData_";
	final public static String DATA_FILE_SUFFIX = ".txt";

	/**
	 * The diagnostic log uses the same per-day naming, and deleteOldLog removes it after 28 days.
	 */
	final public static String LOG_FILE_PRIFIX = "Mulka2StartCheck_BT_";
	final public static String LOG_FILE_SUFFIX = ".txt";

	final public static String OBJECT_ID_CARD_DATA = "CARD_";

    // URL
    public static final String PAGE_LOGIN = "/cloud/index.jsp";
    public static final String PAGE_START_CHECK = "/cloud/tool/start-check.jsp";

	/**
	 * Chooses the USB serial parameters, the byte transform in setToRingBuffer and the frame
	 * parser used by CommThread.
	 */
	public enum EDeviceType {
		EMIT,
		SI
	}
	
	/**
	 * Moves DISCONNECTED to CONNECTING in connect, to CONNECTED in ControlThread, and back to
	 * DISCONNECTED on failure or stop.
	 */
	public enum EConnectionStatus {
		DISCONNECTED,
		CONNECTING,
		CONNECTED
		}
	
	/**
	 * Read by CloudRequest.getHeaders on Volley's network thread. It is replaced whenever a
	 * response carries a Set-Cookie header.
	 */
	public String getSessionCookie() {
		return sessionCookie;
	}

	/**
	 * Called from CloudRequest.parseNetworkResponse with the raw Set-Cookie header value, so later
	 * requests send that whole value back.
	 */
	public void setSessionCookie(String aSessionCookie) {
		sessionCookie = aSessionCookie;
	}

	/**
	 * setCondition resets this to "https", and a login redirect may switch it to "http" or back.
	 */
	public String getServerScheme() {
		return serverScheme;
	}
	
	public void setServerScheme(String aServerScheme) {
		serverScheme = aServerScheme;
	}

	public String getServerDomain() {
		return serverDomain;
	}
	
	public void setServerDomain(String aServerDomain) {
		serverDomain = aServerDomain;
	}

	/**
	 * Both stay null until a login response reports loggedIn, and they are then taken from the
	 * server reply.
	 */
	public String getEventName() {
		return eventName;
	}

	public String getEventId() {
		return eventId;
	}
	
    public EConnectionStatus getConnectionStatus()	{
		return connectionStatus;
	}
    
    /**
     * For today's open file it returns a new list holding the same CardData objects, so later
     * changes to sent, runnerName and so on are visible to the caller. For any other day it parses
     * that day's file again. The date is formatted as eight digits, giving prefix + digits +
     * ".txt" as the file name.
     */
    public List<CardData> getCardDataList(Date aDate) {
    	SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    	String fileName = BluetoothService.DATA_FILE_PRIFIX + fileDateFormat.format(aDate) + BluetoothService.DATA_FILE_SUFFIX;

    	List<CardData> ret;
    	// cardDataFileName is fixed in onCreate, so "today" here means the day the service was
    	// created.
    	if (fileName.equals(cardDataFileName)) {
    		int size = cardDataList.size();
    		ret = new ArrayList<CardData>(size);
    		for (int i=0; i<size; i++) {
    			ret.add(cardDataList.get(i));
    		}
    	}
    	else {
    		// A missing file yields an empty list, because loadCardReadingLog(String) only reads
    		// files that exist.
    		Pair<List<CardData>, Map<Integer, CardData>> data = this.loadCardReadingLog(fileName);
    		ret = data.getOne();
    	}
    			
    	return ret;   	 
    }

    /**
     * Returns "" when the package lookup fails, and that value is sent as appVersion in every
     * cloud request.
     */
    public static String getVersionName(Context aContext) {
        PackageManager pm = aContext.getPackageManager();
        String ret = "";
        try {
        	PackageInfo packageInfo = pm.getPackageInfo(aContext.getPackageName(), 0);
        	ret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	// error
        }
        
        return ret;
    }

	/**
	 * Lets a bound activity reach this service instance directly. getService is package-private,
	 * so only classes in this package can call it.
	 */
	public class BluetoothServiceBinder extends Binder {
	    BluetoothService getService() {
	    	return BluetoothService.this;
	    }
	}

	// ------------------------------------------------------------
	
    @Override
    public void onCreate() {
    	// The null checks make each resource get created once per service instance.
    	super.onCreate();

    	// Runs before logWriter is opened, so its writeLog calls reach only logcat and not the
    	// file.
    	this.deleteOldLog();

    	if (this.logWriter == null) {
    		this.logWriter = this.makeLogWriter();
    	}
    	if (this.requestQueue == null) {
    		this.requestQueue = Volley.newRequestQueue(this);
    	}
    	if (this.bluetoothAdapter == null) {
    		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	}

    	if (this.usbAttachedReceiver == null) {
    		// When a USB device is attached while CONNECTED, both flags are set. ControlThread
    		// notices stopServiceRequested within about two seconds, tears down the readers, and
    		// because reconnectRequested is set it rebuilds the adapter list with the new device
    		// and logs in again.
    		this.usbAttachedReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				String action = intent.getAction();
    				writeLog("[usbAttachedReceiver] onReceive " + action);
    				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
    					if (connectionStatus == EConnectionStatus.CONNECTED) {
    						reconnectRequested = true;
    						stopServiceRequested = true;
    					}
    				}
    			}
    		};
    		this.writeLog("[onCreate] register usbAttachedReceiver");
    		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    		this.registerReceiver(this.usbAttachedReceiver, filter);
    	}

    	// The service listens to its own broadcasts to show toasts and update the notification.
    	// This keeps that UI work on the main thread, even though the broadcasts are sent from
    	// worker threads.
    	if (this.bluetoothServiceReceiver == null) {
    		this.bluetoothServiceReceiver = new BroadcastReceiver() {
    			// Keeping the last toast lets a new message cancel the previous one, so readings
    			// in quick succession do not queue up a backlog of toasts.
    			private Toast lastToast;
    			
    			@Override
    			public void onReceive(Context aContext, Intent aIntent) {
    				String action = aIntent.getAction();
    				try {
    					if (action.equals(BluetoothService.ACTION_COMM_ERROR)) {
    						// A COMM_ERROR without a message does nothing here.
    						String message = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_ERROR_MESSAGE);
    						if (message != null) {
    							this.showToast(message, Toast.LENGTH_SHORT);
    							BluetoothService.this.changeNotification(message);
    						}
    					}
    					else if (action.equals(BluetoothService.ACTION_CARD_RECEIVED)) {
    						int cardNumber = aIntent.getExtras().getInt(BluetoothService.PARAM_KEY_CARD_NUMBER);
    						// getInt returns 0 when the extra is absent, so only positive card
    						// numbers are announced.
    						if (cardNumber > 0) {
    							String message = getString(R.string.message_card_sending) + " : " + Integer.toString(cardNumber);
    							this.showToast(message, Toast.LENGTH_SHORT);
    							BluetoothService.this.changeNotification(message);
    						}
    					}
    					else if (action.equals(BluetoothService.ACTION_SERVER_RECEIVED)) {
    						String message = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_CHECK_RESULT);
    						this.showToast(message, Toast.LENGTH_LONG);
   							BluetoothService.this.changeNotification(message);
    					}
    				} catch (Exception e) {
    					BluetoothService.this.writeLog(e.getMessage(), e);
    				}
    			}

    			// synchronized so that cancelling the old toast and replacing it happen as one
    			// step on this receiver.
    			private synchronized void showToast(String aMessage, int aLength) {
    				BluetoothService.this.writeLog("[showToast] " + aMessage);
					if (this.lastToast != null) {
						this.lastToast.cancel();
					}
					this.lastToast = Toast.makeText(getApplicationContext(), aMessage, aLength);
    				this.lastToast.show();
    			}
    		};

    		IntentFilter filter = new IntentFilter();
    		filter.addAction(BluetoothService.ACTION_COMM_ERROR);
    		filter.addAction(BluetoothService.ACTION_CARD_RECEIVED);
    		filter.addAction(BluetoothService.ACTION_SERVER_RECEIVED);
    		filter.addAction(BluetoothService.ACTION_SERVER_RECEIVED_PENDING);
    		this.registerReceiver(this.bluetoothServiceReceiver, filter);
    	}

    	// Fills cardDataList and cardDataMap from today's file. This must finish before any
    	// CommThread calls raiseCardRead, which synchronizes on cardDataMap.
    	this.loadCardReadingLog();

    	// A partial wake lock keeps the CPU running while the screen is off, so the reader threads
    	// keep receiving. onDestroy releases it.
    	if (this.wakeLock == null) {
			PowerManager pw = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			this.wakeLock.acquire();
			this.writeLog("[onCreate] wakeLock.acquire");
    	}
    }	
    	
	/**
	 * Stores the settings that connect and ControlThread read later. Adapter addresses containing
	 * '/' are treated as USB device names, and all others as Bluetooth MAC addresses. The password
	 * is the only credential not written to the log.
	 */
	public void setCondition(EDeviceType aDeviceType, List<String> aAdapterAddressList, String aHttpServerDomain, String aCloudUserId, String aControlPassword, String aUserName, int aUsbBaudrate, boolean aIgnoreChecksum) {
		this.deviceType = aDeviceType;
		this.usbBaudrate = aUsbBaudrate;
		this.adapterAddressList = aAdapterAddressList;
		// The scheme is reset on every call, so a redirect to http from an earlier session does
		// not carry over.
		this.serverScheme = "https";
		this.serverDomain = aHttpServerDomain;
		this.cloudUserId = aCloudUserId;
		this.cloudPassword = aControlPassword;
		this.cloudUserName = aUserName;
		this.ignoreChecksum = aIgnoreChecksum;
		this.appVersion = getVersionName(this.getApplicationContext());

		this.writeLog("[setCondition] deviceType = " + aDeviceType.name());
		this.writeLog("[setCondition] httpServerDomain = " + this.serverDomain);
		this.writeLog("[setCondition] cloudUserId = " + aCloudUserId);
		this.writeLog("[setCondition] cloudUserName = " + aUserName);
		this.writeLog("[setCondition] ignoreChecksum = " + aIgnoreChecksum);
	}
	
    /**
     * Every start request calls connect, and connect ignores the request unless the status is
     * DISCONNECTED.
     */
    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
    	this.writeLog("[onStartCommand]");
    	
    	// サービスの開始処理
    	this.connect();

    	// START_NOT_STICKY means the system does not recreate the service after killing it. A new
    	// session therefore needs setCondition and a fresh start.
    	return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	// Stopping the queue first keeps pending Volley callbacks from running against a service
    	// that is being torn down.
    	if (this.requestQueue != null) {
    		this.requestQueue.stop();
    		this.requestQueue = null;
    	}
    	// unregisterReceiver throws when the receiver is not registered. The catch turns that into
    	// a log entry so the rest of the cleanup still runs.
    	if (this.usbAttachedReceiver != null) {
    		try {
    			Log.i(TAG, "[onDestroy] unregisterReceiver usbAttachedReceiver");
    			this.unregisterReceiver(this.usbAttachedReceiver);
    		} catch (RuntimeException re) {
				Log.e(TAG, "cannot unregister usbAttachedReceiver", re);
    		}
    		this.usbAttachedReceiver = null;
    	}
    	if (this.bluetoothServiceReceiver != null) {
    		try {
    			Log.i(TAG, "[onDestroy] unregisterReceiver bluetoothServiceReceiver");
    			this.unregisterReceiver(this.bluetoothServiceReceiver);
    		} catch (RuntimeException re) {
				Log.e(TAG, "cannot unregister bluetoothServiceReceiver", re);
    		}
    		this.bluetoothServiceReceiver = null;
    	}
    	// This releases the lock taken in onCreate. Each onCreate acquires it once, so a single
    	// release balances it.
    	if (this.wakeLock != null) {
    		this.writeLog("[onDestroy] wakeLock.release");
    		this.wakeLock.release();
    		this.wakeLock = null;
    	}
    	// The log writer is closed last so the cleanup steps above can still write to it. Buffered
    	// lines reach the file only here or when the 4096-character buffer fills.
    	if (this.logWriter != null) {
    		this.logWriter.flush();
    		this.logWriter.close();		
    		this.logWriter = null;
    	}
    }

	/**
	 * Every bind returns the same binder instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}	
	
	@Override
    public boolean onUnbind(Intent aIntent) {
		 return super.onUnbind(aIntent);
    }	
	
    // ------------------------------------------------------------
	// private
    
    public class SiacRadioReceivedData {
    	/**
    	 * Reassembly state for one card whose 0xd3 frames arrive in radio mode, kept in
    	 * siacRadioBuffer under the card number. recordList maps record index to raw frame, and
    	 * readLastDate drives the five-second timeout in checkSiacRadioBufferTimeout.
    	 */
    	public int cardNumber;
    	public int recordSize;
    	public Map<Integer, int[]> recordList;
    	public boolean allRecoredReceived;
    	public Date readStartDate;
    	public Date readLastDate;
    	public boolean sendCardNumberToServer;
    }

    // Bluetooth
    private final static UUID SPP_UUID		= UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	// USB
	private static final String ACTION_USB_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	/**
	 * In milliseconds, used for USB reads and writes. A USB read returns within this time, so the
	 * CommThread loop checks disconnectRequested at least that often.
	 */
	private static final int USB_SERIAL_TIMEOUT = 1000;

    // Android Notification ID
    private static final int NOTIFICATION_ID = 1;

    // ログのタグ
    private static final String TAG = "Mulka2CardReader_Service";

	/**
	 * Written from the main thread (connect, Volley callbacks) and from ControlThread.
	 */
	private EConnectionStatus connectionStatus = EConnectionStatus.DISCONNECTED;
    /**
     * Set by tryStopService or the USB-attach receiver. ControlThread polls it every two seconds,
     * and startControlThread clears it.
     */
    private boolean stopServiceRequested = false;
    /**
     * When true at the moment the status reaches DISCONNECTED, the service stays alive and
     * ControlThread calls connect again with a rebuilt adapter list.
     */
    private boolean reconnectRequested = false;

    private BroadcastReceiver usbAttachedReceiver;
    private BroadcastReceiver bluetoothServiceReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Null when the log file could not be opened. writeLog then writes to logcat only.
     */
    private PrintWriter	logWriter;
    /**
     * The cookie from the latest response that carried Set-Cookie. It is sent on every request,
     * including logout.
     */
    private String sessionCookie;
    private RequestQueue requestQueue;

    private BluetoothAdapter bluetoothAdapter;
    
    private EDeviceType deviceType;
	/**
	 * Replaced wholesale on reconnect. A running ControlThread keeps its own copy taken at
	 * construction.
	 */
	private List<String> adapterAddressList;
	private int usbBaudrate;
    private String serverDomain;
    private String serverScheme;
    private String cloudUserId;
    private String cloudPassword;
    private String cloudUserName;
    private String eventId;
    private String eventName;
    private boolean ignoreChecksum;
    private String appVersion;
    
    /**
     * The list keeps every read in order, including repeated cards, while the map holds the most
     * recent CardData per card number. Both are guarded by the cardDataMap monitor, and server
     * results update the object found through the map.
     */
    private List<CardData> cardDataList;
    private Map<Integer, CardData> cardDataMap;
    /**
     * Created fresh by each ControlThread run and shared by its CommThreads and its own timeout
     * check, all of which lock on it.
     */
    private Map<Integer, SiacRadioReceivedData> siacRadioBuffer;
    /**
     * Fixed at onCreate, so every DATA and RESULT line goes to the file named for the day the
     * service was created.
     */
    private String cardDataFileName;
	
	private final IBinder binder	= new BluetoothServiceBinder();

    /**
     * Returns true only when a login request was queued. The status moves to CONNECTING first,
     * because the login listener starts ControlThread only while it sees CONNECTING.
     */
    private boolean connect() {
		boolean requested = false;

		// A second start while connecting or connected only shows a toast, which prevents a second
		// ControlThread.
		if (this.connectionStatus != EConnectionStatus.DISCONNECTED) {
			this.writeLog("[connect] current status is " + this.connectionStatus.name());
			Toast.makeText(this.getApplicationContext(), "Current status is " + this.connectionStatus.name(), Toast.LENGTH_SHORT).show();
		}
		else {
			// クラウドサーバーにログイン
			this.changeConnectionStatus(EConnectionStatus.CONNECTING, null);
			// Login requests use retry=false, so a login gets at most one retry.
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", this.cloudUserId);
			param.put("password", this.cloudPassword);
			param.put("personName", this.cloudUserName);
			this.sendCloudServer(new CloudRequestParam(BluetoothService.PAGE_LOGIN, "login", param, false));
			requested = true;
		}
		
		return requested;
    }
    
    /**
     * Only sets a flag. The actual teardown happens in ControlThread at its next two-second poll,
     * and the method returns false without doing anything when already DISCONNECTED.
     */
    public boolean tryStopService() {
    	boolean ret = false;

    	if (this.connectionStatus == EConnectionStatus.DISCONNECTED) {
    		Toast.makeText(this.getApplicationContext(), "Current status is " + this.connectionStatus.name(), Toast.LENGTH_SHORT).show();
    		this.writeLog("[tryStopService] current status is " + this.connectionStatus.name());
    	}
    	else {
    		this.stopServiceRequested = true;
    		this.writeLog("[tryStopService] stopServiceRequested -> true");
    		ret = true;
    	}

    	return ret;
    }

    /**
     * Nothing happens when the status does not change. Leaving CONNECTING means connection setup
     * failed, so the service reports CONNECTION_FAILED and stops. Leaving CONNECTED logs out, and
     * unless a reconnect is pending it drops the foreground notification and stops.
     */
    private void changeConnectionStatus(EConnectionStatus aNewStatus, String aErrorMessage) {
		if (this.connectionStatus != aNewStatus) {
			EConnectionStatus oldStatus = this.connectionStatus;
			this.connectionStatus = aNewStatus;
			this.writeLog("[changeConnectionStatus] " + oldStatus.name() + " -> " + this.connectionStatus.name());
			switch (this.connectionStatus) {
			case DISCONNECTED:
				// Dropping from CONNECTING sends no logout. This path is reached from a failed
				// login or from ControlThread failing on its first pass.
				if (oldStatus == EConnectionStatus.CONNECTING) {
					Intent intent = new Intent(BluetoothService.ACTION_CONNECTION_FAILED);
					intent.putExtra(BluetoothService.PARAM_KEY_ERROR_MESSAGE, aErrorMessage);
					this.sendBroadcast(intent);

					this.cancelNotification();

					this.writeLog("[changeConnectionStatus] stopSelf");
					this.stopSelf();
					
				}
				else {
					// ログアウトしてcookieをけす
					Map<String, String> param = new HashMap<String, String>();
					// The logout is queued without waiting for its reply. Its response matches no
					// branch in onResponse, so it is ignored.
					CloudRequestParam requestParam = new CloudRequestParam(BluetoothService.PAGE_LOGIN, "logout", param, false);
					this.sendCloudServer(requestParam);

					// With a reconnect pending the service keeps running, so connect can start a
					// new session on the same instance.
					if (this.reconnectRequested == false) {
						// 通知を消去
						this.stopForeground(true);
						this.cancelNotification();
						this.writeLog("[changeConnectionStatus] notification stopForeground");
						
						this.sendBroadcast(new Intent(BluetoothService.ACTION_DISCONNECTED));
	
						this.writeLog("[changeConnectionStatus] stopSelf");
						this.stopSelf();
					}
				}
				break;
			// Broadcast from connect before the login request goes out.
			case CONNECTING:
				this.sendBroadcast(new Intent(BluetoothService.ACTION_CONNECTING));
				break;
			case CONNECTED:
				try {
					// Blocks the calling thread, ControlThread here, for one second before the
					// foreground notification is posted.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// overslept
				}

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
				Intent notificationIntent = new Intent(this, MainActivity.class);
				// Tapping the notification opens MainActivity.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
				notificationBuilder.setContentTitle(this.getString(R.string.app_name) + " : " + this.eventName);
				notificationBuilder.setContentText(this.getString(R.string.toast_connected));
				notificationBuilder.setWhen(System.currentTimeMillis());
			
				Notification notification = notificationBuilder.build();
				// Uses the same NOTIFICATION_ID as changeNotification, so later messages replace
				// this notification's text instead of adding new entries.
				this.startForeground(NOTIFICATION_ID, notification);
				this.writeLog("[changeConnectionStatus] notification startForeground");
				
				this.sendBroadcast(new Intent(BluetoothService.ACTION_CONNECTED));
				break;
			default:
				break;
			}
		}
    }
    
    /**
     * Gives two seconds of vibration and a two-second tone, then broadcasts COMM_ERROR, which the
     * service's own receiver turns into a toast and notification text. It is called from
     * ControlThread when a CommThread dies or radio records time out.
     */
    private void raiseCommError(String aMessage) {

        // バイブを鳴らし、Toastでエラーを通知
		Vibrator vb = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		vb.vibrate(2000);
		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 2000);    	

		Intent intent = new Intent(BluetoothService.ACTION_COMM_ERROR);
		intent.putExtra(BluetoothService.PARAM_KEY_ERROR_MESSAGE, aMessage);
    	sendBroadcast(intent);
    }
    
    /**
     * Called on CommThreads. Under the cardDataMap lock it records the card in the map (replacing
     * an earlier entry for the same number), the list and the data file, so the file order matches
     * the list order. It then announces the card and posts a check request that uses the
     * three-retry policy.
     */
    private void raiseCardRead(int aDeviceIndex, CardData aCardData) {
		// バイブを鳴らし、Toastでカード読出しを通知
		Vibrator vb = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		vb.vibrate(200);
		synchronized (this.cardDataMap) {
			this.cardDataMap.put(aCardData.cardNumber, aCardData);
			this.cardDataList.add(aCardData);
			this.appendCardReadLog(aCardData);
		}

		// This broadcast goes out before the server check is sent, so the UI shows the card first
		// as "sending".
		Intent intentForActivity = new Intent(BluetoothService.ACTION_CARD_RECEIVED);
		intentForActivity.putExtra(BluetoothService.PARAM_KEY_CARD_NUMBER, aCardData.cardNumber);
		this.sendBroadcast(intentForActivity);

		// 読み込んだカードデータをクラウドサーバーに送信
		Map<String, String> param = new HashMap<String, String>();
		param.put("cardNumber", Integer.toString(aCardData.cardNumber));
		param.put("seconds", Integer.toString(aCardData.getSeconds()));
		param.put("eventId", this.eventId);
		this.sendCloudServer(new CloudRequestParam(BluetoothService.PAGE_START_CHECK, "check", param, true));
    }

	/**
	 * Builds a CardData from a command string in the format CardData parses and posts a new check.
	 * The card is not added to the list or map, so the reply updates a record only if the map
	 * already holds that card number.
	 */
	public void resendCard(String aCardCommandString) {
		// カードデータをクラウドサーバーに送信
		CardData data = new CardData(aCardCommandString);

		Map<String, String> param = new HashMap<String, String>();
		param.put("cardNumber", Integer.toString(data.cardNumber));
		param.put("seconds", Integer.toString(data.getSeconds()));
		param.put("eventId", this.eventId);

		this.sendCloudServer(new CloudRequestParam(BluetoothService.PAGE_START_CHECK, "check", param, true));	
	}
    
    /**
     * Runs on the main thread from the Volley listener. A non-empty error gives a long tone and
     * copies the card number to the clipboard, while success gives a short tone. The matching
     * in-memory record is updated and a RESULT line appended before the result is broadcast.
     */
    private void raiseCardChecked(int aCardNumber, String aStartNumber, String aClassName, String aRunnerName, Long aStartTime, String aErrorMessage) {
		// バイブを鳴らし、Toastでカード照合結果を表示
		Vibrator vb = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		vb.vibrate(600);

		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);    	
		// A null or empty error counts as success.
		if (aErrorMessage != null && aErrorMessage.equals("") == false) {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 1000);    	
		}
		else {
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D, 100);    	
		}
			
		CardData data;
		// The lookup is done under the lock, but the field updates below run outside it on the
		// main thread.
		synchronized (this.cardDataMap) {
			data = this.cardDataMap.get(aCardNumber);
		}
		// A reply for a card not in today's map, for example a resend of an older card, is only
		// broadcast and is never logged to the file.
		if (data != null) {
			data.sent = true;
			data.startNumber = aStartNumber;
			data.className = aClassName;
			data.runnerName = aRunnerName;
			data.startTime = aStartTime;
			data.errorMessage = aErrorMessage;

			synchronized (this.cardDataMap) {
				this.appendCardResultLog(aCardNumber, aStartNumber, aClassName, aRunnerName, aStartTime, aErrorMessage);
			}
		}
		
		String message;
		// On error the display shows "<card> message"; on success it shows "(start number) class
		// name".
		if (aErrorMessage != null && aErrorMessage.equals("") == false) {
			message = "<" + Integer.toString(aCardNumber) + "> " + aErrorMessage;
			
			// カード番号をクリップボードにコピー
   			ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			if (cm == null) return;
			cm.setPrimaryClip(ClipData.newPlainText("", Integer.toString(aCardNumber)));
		}
		else {
			message = "(" + aStartNumber + ") " + aClassName + "  " + aRunnerName;
		}

		Intent intentForActivity = new Intent(BluetoothService.ACTION_SERVER_RECEIVED);
		intentForActivity.putExtra(BluetoothService.PARAM_KEY_CARD_NUMBER, aCardNumber);
		intentForActivity.putExtra(BluetoothService.PARAM_KEY_CHECK_RESULT, message);
		// Values of null, zero or getDayLengthTime(10) are treated as "no start time", and the
		// broadcast carries "".
		if (aStartTime == null || aStartTime.longValue() == 0 || aStartTime.longValue() == TimeFormat.getDayLengthTime(10)) {
			intentForActivity.putExtra(BluetoothService.PARAM_KEY_START_TIME, "");
	    }
		else {
			// Whole minutes use the minute format, anything else the full format. For example,
			// 36,060,000 ms % 60000 = 0 gives the minute form, while 37,230,500 ms leaves 30,500
			// and gives the full form.
			if ((aStartTime.longValue() % 60000) != 0) {
				intentForActivity.putExtra(BluetoothService.PARAM_KEY_START_TIME, TimeFormat.toFormalStandardString(aStartTime.longValue()));
			}
			else {
				intentForActivity.putExtra(BluetoothService.PARAM_KEY_START_TIME, TimeFormat.toFormalMinuteString(aStartTime.longValue()));
			}
		}
		this.sendBroadcast(intentForActivity);
    }

    /**
     * Marks the card as sent and logs a RESULT line with empty fields and the error "PENDING".
     * When the file is reloaded, the card therefore shows errorMessage "PENDING" and startTime
     * null.
     */
    private void raiseCardCheckPending(int aCardNumber) {
		// バイブを鳴らし、Toastでカード照合結果を表示
		Vibrator vb = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		vb.vibrate(600);

		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);    	
		toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 1000);    	
			
		CardData data;
		synchronized (this.cardDataMap) {
			data = this.cardDataMap.get(aCardNumber);
		}
		if (data != null) {
			data.sent = true;

			synchronized (this.cardDataMap) {
				this.appendCardResultLog(aCardNumber, "", "", "", null, "PENDING");
			}
		}
		
		Intent intentForActivity = new Intent(BluetoothService.ACTION_SERVER_RECEIVED_PENDING);
		intentForActivity.putExtra(BluetoothService.PARAM_KEY_CARD_NUMBER, aCardNumber);
		this.sendBroadcast(intentForActivity);
    }

	/**
	 * Describes one cloud call. page selects the path, command is sent as the "json" field, param
	 * holds extra fields, and retry picks between the two retry policies in CloudRequest.
	 */
	private class CloudRequestParam {
		public String page;
		public String command;
		public Map<String, String> param;
		public boolean retry;
		
		public CloudRequestParam(String aPage, String aCommand, Map<String, String> aParam, boolean aRetry) {
			this.page = aPage;
			this.command = aCommand;
			this.param = aParam;
			this.retry = aRetry;
		}
	}
	
	/**
	 * A request sent this way is its own original, so if a check has to log in again, the listener
	 * can replay that same check afterwards.
	 */
	private void sendCloudServer(CloudRequestParam aRequestParam) {
		this.sendCloudServer(aRequestParam, aRequestParam);
	}

	/**
	 * aOriginalParam is the request to replay after a successful re-login. The login that a failed
	 * check triggers carries the check here.
	 */
	private void sendCloudServer(CloudRequestParam aRequestParam, CloudRequestParam aOriginalParam) {
		JSONObject param = new JSONObject();
		try {
			param.put("json", aRequestParam.command);
			param.put("androidApp", "true");
			param.put("appVersion", this.appVersion);
			// Entries are copied after the fixed fields, so a param key named "json", "androidApp"
			// or "appVersion" would replace them. A JSONException is swallowed and the request is
			// still sent.
			if (aRequestParam.param != null) {
				// 送信データをセット
				Iterator<Map.Entry<String, String>> iterator = aRequestParam.param.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					param.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (JSONException e) {
		}

		CloudRequestListener listener = new CloudRequestListener(this, aRequestParam.page, aRequestParam.command, aOriginalParam);
		CloudRequest request = new CloudRequest(this, this.serverScheme, this.serverDomain, aRequestParam.page, param, aRequestParam.retry, listener);
		// After onDestroy has cleared the queue, the request is dropped without a callback, so no
		// listener ever runs for it.
		if (this.requestQueue != null) {
			this.writeLog("[sendCloudServer] " + this.serverScheme + "://" + this.serverDomain + aRequestParam.page);
			this.requestQueue.add(request);
		}
	}

    private class CloudRequest extends JsonObjectRequest {
    	private BluetoothService service;
    	private String requestUrl;
    	
		public CloudRequest(BluetoothService aService, String aServerSchime, String aServerDomain, String aUrl, JSONObject aJsonRequest, boolean aRetry, CloudRequestListener aListener) {
			// POST送信
			super(Request.Method.POST, aServerSchime + "://" + aServerDomain + aUrl, aJsonRequest, aListener, aListener);
			this.service = aService;
			this.requestUrl = aServerDomain + aUrl;

			// Both policies start with a 5000 ms timeout. Checks allow three retries, so up to
			// four attempts, while logins and logouts allow one retry, so up to two attempts.
			if (aRetry) {
				// 最大３回リトライ
				RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);
				this.setRetryPolicy(retryPolicy);
			}
			else {
				// 最大１回リトライ
				RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
				this.setRetryPolicy(retryPolicy);
			}
		}

		/**
		 * Before the first response sets a cookie, no Cookie header is sent.
		 */
		@Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            String sessionCookie = this.service.getSessionCookie();
            Map<String, String> headers = new HashMap<String, String>();
            if (sessionCookie != null) {
                headers.put("Cookie", sessionCookie);
            }
 
            return headers;
        }
		
		/**
		 * Runs on Volley's network thread before JSON parsing. A response without Set-Cookie
		 * leaves the stored cookie as it was.
		 */
		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse aResponse) {
			String cookie = aResponse.headers.get("Set-Cookie");
			if (cookie != null) {
				this.service.setSessionCookie(cookie);
			}

			return super.parseNetworkResponse(aResponse);
		}
    }
    
	/**
	 * Volley delivers both success and error callbacks on the main thread. Handling is chosen by
	 * the page and command captured at construction, and originalParam is the request to resend
	 * after a re-login succeeds.
	 */
	private class CloudRequestListener implements Response.Listener<JSONObject>, Response.ErrorListener {
		private BluetoothService service;
		private String page;
		private String command;
		private CloudRequestParam originalParam;

		public CloudRequestListener(BluetoothService aService, String aPage, String aCommand, CloudRequestParam aOriginalParam) {
			this.service = aService;
			this.page = aPage;
			this.command = aCommand;
			this.originalParam = aOriginalParam;
		}

		@Override
		public final void onResponse(JSONObject aResponse) {
			String message = null;

			// Only login replies are processed on this page. Logout replies match neither branch
			// and are ignored.
			if (this.page.equals(BluetoothService.PAGE_LOGIN) && this.command.equals("login")) {
				boolean loggedIn = false;
				boolean returnExists = false;
				try {
					returnExists = aResponse.getBoolean("returnExists");
				} catch (Exception e) {
					// パースエラー
				}
				
				// A reply without returnExists, or one that cannot be parsed, is reported as
				// "Network Error" and counts as not logged in.
				if (returnExists) {
					// ログイン結果を取得
					try {
						JSONObject returnValue = aResponse.getJSONObject("returnValue");
						// redirectSSL wins when both keys are present. Scheme and domain change
						// before the login is sent again, and the method returns without touching
						// the connection status.
						if (returnValue.has("redirect") || returnValue.has("redirectSSL")) {
							if (returnValue.has("redirectSSL")) {
								String domainName = returnValue.getString("redirectSSL");
								if (domainName != null && domainName.equals("") == false) {
									// https://へリダイレクト
									BluetoothService.this.writeLog("[CloudRequestListener] Redirect to https://" + domainName);
									this.service.setServerScheme("https");
									this.service.setServerDomain(domainName);
								}
							}
							else if (returnValue.has("redirect")) {
								String domainName = returnValue.getString("redirect");
								if (domainName != null && domainName.equals("") == false) {
									// http://へリダイレクト
									BluetoothService.this.writeLog("[CloudRequestListener] Redirect to http://" + domainName);
									this.service.setServerScheme("http");
									this.service.setServerDomain(domainName);
								}
							}
							BluetoothService.this.writeLog("[CloudRequestListener] Try to login");

							// クラウドサーバーにログイン
							Map<String, String> param = new HashMap<String, String>();
							param.put("id", BluetoothService.this.cloudUserId);
							param.put("password", BluetoothService.this.cloudPassword);
							param.put("personName", BluetoothService.this.cloudUserName);
							this.service.sendCloudServer(new CloudRequestParam(BluetoothService.PAGE_LOGIN, "login", param, false));
							return;
						}
						else {
							// A missing loggedIn, eventId or eventName key throws, and the catch
							// below turns that into a failed login carrying the exception text.
							loggedIn = returnValue.getBoolean("loggedIn");
							if (loggedIn) {
								// ログイン成功
								BluetoothService.this.eventId = returnValue.getString("eventId");
								BluetoothService.this.eventName = returnValue.getString("eventName");
							}
							else {
								message = returnValue.getString("message");
							}
						}
					} catch (Exception e) {
						loggedIn = false;
						message = e.getMessage();
						BluetoothService.this.writeLog(message, e);
					}
				}
				else {
					// ネットワークエラー
					try {
						message = "Network Error";
						BluetoothService.this.writeLog("[CloudRequestListener] " + message);
					} catch (Exception e) {
						// パースエラー
						message = e.getMessage();
						BluetoothService.this.writeLog(message, e);
					}
				}

				// During initial connection, success starts the reader threads and failure ends
				// the service with ACTION_CONNECTION_FAILED. In any other state this login was
				// triggered by a check reply that had no session.
				if (BluetoothService.this.connectionStatus == EConnectionStatus.CONNECTING) {
					if (loggedIn) {
						// 接続準備OK
						BluetoothService.this.writeLog("[CloudRequestListener] Logged in " + service.getServerDomain());
						this.service.startControlThread();
					}
					else {
						BluetoothService.this.writeLog("[CloudRequestListener] Error : " + (message == null ? "" : message));
						BluetoothService.this.changeConnectionStatus(EConnectionStatus.DISCONNECTED, message);
					}
				}
				else {
					// 再ログイン
					if (loggedIn) {
						// Sends the saved check again with itself as the original, so a second
						// lost session repeats the same login-then-resend cycle.
						if (this.originalParam != null) {
							BluetoothService.this.writeLog("[CloudRequestListener] Login OK");
   		    				Intent intentForActivity = new Intent(BluetoothService.ACTION_SERVER_RELOGGEDIN);
   		    				BluetoothService.this.sendBroadcast(intentForActivity);
   		    				this.service.sendCloudServer(this.originalParam, this.originalParam);
						}
					}
					else {
						BluetoothService.this.writeLog("[CloudRequestListener] Error : " + (message == null ? "" : message));
						if (message != null && message.equals("") == false) {
							Toast.makeText(BluetoothService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if (this.page.equals(BluetoothService.PAGE_START_CHECK) && this.command.equals("check")) {
				// Check replies carry the card number back, so results are matched to cards by
				// number and not by request order.
				boolean returnExists = false;
				try {
					returnExists = aResponse.getBoolean("returnExists");
				} catch (Exception e) {
					// パースエラー
				}
				
				try {
					// A check reply without returnExists is treated as an expired session. The
					// login below carries the original check so it can be resent.
					if (returnExists) {
						// 照合結果を表示
						JSONObject mk2join = aResponse.getJSONObject("returnValue");
						// cardNumber comes back as a string and is parsed. A malformed value
						// throws into the catch below, which shows a toast.
						int cardNumber = Integer.parseInt(mk2join.getString("cardNumber"));
						String errorMessage = mk2join.getString("errorMessage");
						// "PENDING" is a reserved error text handled apart from real errors.
						if (errorMessage.equals("PENDING")) {
							BluetoothService.this.writeLog("[CloudRequestListener] check PENDING " + Integer.toString(cardNumber));
							BluetoothService.this.raiseCardCheckPending(cardNumber);
						}
						else if (errorMessage.equals("") == false) {
							BluetoothService.this.writeLog("[CloudRequestListener] check " + errorMessage + " " + Integer.toString(cardNumber));
							BluetoothService.this.raiseCardChecked(cardNumber, "", "", "", null, errorMessage);
	    				}
		    			else {
		    				String startNumber = mk2join.getString("startNumber");
		    				String runnerName = mk2join.getString("runnerName");
		    				String className = mk2join.getString("className");
		    				Long startTime = null;
		    				// startTime is optional, and a value that cannot be read as a long is
		    				// left null, which the broadcast then shows as empty.
		    				if (mk2join.has("startTime")) {
		    					try {
		    						startTime = mk2join.getLong("startTime");
		    					} catch (Exception e) {
		    						// IGNORE
		    					}
		    				}
		    				BluetoothService.this.writeLog("[CloudRequestListener] check " + startNumber + " " + runnerName);
		    				BluetoothService.this.raiseCardChecked(cardNumber, startNumber, className, runnerName, startTime, errorMessage);
		    			}
					}
					else {
						// Same credentials as connect. retry=false is fixed for logins.
						BluetoothService.this.writeLog("[CloudRequestListener] Try to login");
		
						// クラウドサーバーにログイン
						Map<String, String> param = new HashMap<String, String>();
						param.put("id", BluetoothService.this.cloudUserId);
						param.put("password", BluetoothService.this.cloudPassword);
						param.put("personName", BluetoothService.this.cloudUserName);
						this.service.sendCloudServer(new CloudRequestParam(BluetoothService.PAGE_LOGIN, "login", param, false), this.originalParam);
					}
				} catch (Exception e) {
					// パースエラー
					message = e.getMessage();
					BluetoothService.this.writeLog(message, e);
				}

				// In this branch message is only set by a parse exception.
				if (message != null) {
					BluetoothService.this.writeLog("[CloudRequestListener] Error : " + (message == null ? "" : message));
					if (message != null && message.equals("") == false) {
						Toast.makeText(BluetoothService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		/**
		 * The VolleyError message may be null, for example on timeouts, so both toasts have a
		 * fallback text.
		 */
		@Override
		public final void onErrorResponse(VolleyError aError) {
			String message = aError.getMessage();

			// Applies to login and logout alike, since both use PAGE_LOGIN. Only a failure during
			// initial connection changes the status.
			if (this.page.equals(BluetoothService.PAGE_LOGIN)) {
				BluetoothService.this.writeLog("[CloudRequestListener] onErrorResponse : " + (message == null ? "" : message));
				if (message != null && message.equals("") == false) {
					Toast.makeText(BluetoothService.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(BluetoothService.this.getApplicationContext(), R.string.message_login_failed, Toast.LENGTH_LONG).show();
				}
				if (BluetoothService.this.connectionStatus == EConnectionStatus.CONNECTING) {
					BluetoothService.this.changeConnectionStatus(EConnectionStatus.DISCONNECTED, message);
				}
			}
			else if (this.page.equals(BluetoothService.PAGE_START_CHECK)) {
				// A failed check only shows a toast. The card stays sent=false in memory and gets
				// no RESULT line.
				BluetoothService.this.writeLog("[CloudRequestListener] onErrorResponse : " + (message == null ? "" : message));
				if (message != null && message.equals("") == false) {
					Toast.makeText(BluetoothService.this.getApplicationContext(), BluetoothService.this.getString(R.string.message_http_error) + " (" + message + ")", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(BluetoothService.this.getApplicationContext(), BluetoothService.this.getString(R.string.message_http_error), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	// --------------------------------------------------------------
	
	private void changeNotification(String aNewMesssage) {
		// Reposts under NOTIFICATION_ID, replacing the current notification. The title here is the
		// app name alone, without the event name used when the connection is first made.
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_running);
		notificationBuilder.setContentTitle(this.getString(R.string.app_name));
		notificationBuilder.setContentText(aNewMesssage);
		notificationBuilder.setWhen(System.currentTimeMillis());
	
		Notification notification = notificationBuilder.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	private void cancelNotification() {
    	// Removes the notification by ID. changeConnectionStatus calls this next to stopForeground
    	// on both disconnect paths.
    	NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    	notificationManager.cancel(NOTIFICATION_ID);
	}
	
	// --------------------------------------------------------------
	
	private void startControlThread() {
		// Clears any stop request left over from a previous session, so the new thread's watch
		// loop does not exit on its first poll.
		this.stopServiceRequested = false;

		// サーバー接続開始
		ControlThread connectionThread = new ControlThread(this.deviceType, this.usbBaudrate, this.ignoreChecksum, this.adapterAddressList);
		connectionThread.start();
	}
	
	/**
	 * The address list is copied into an array at construction, so replacing adapterAddressList on
	 * reconnect does not affect a thread that is already running.
	 */
	private class ControlThread extends Thread {
	    private EDeviceType deviceType;
	    private int usbBaudrate;
	    private boolean ignoreChecksum;
	    private String [] adapterAddressArrays;

		public ControlThread(EDeviceType aDeviceType, int aUsbBaudrate, boolean aIgnoreChecksum, List<String> aAdapterAddressList) {
			super("ControlThread");
			this.deviceType = aDeviceType;
			this.usbBaudrate = aUsbBaudrate;
			this.ignoreChecksum = aIgnoreChecksum;
			this.adapterAddressArrays = new String[aAdapterAddressList.size()];
			for (int i=0; i<aAdapterAddressList.size(); i++) {
				this.adapterAddressArrays[i] = aAdapterAddressList.get(i);
			}
		}
		
		/**
		 * Each outer pass resolves every address, connects all of them, starts one CommThread each
		 * and watches them. A stop request ends the thread, with a possible reconnect, while a
		 * dead CommThread leads to a ten-second wait and another pass. Any failure to resolve or
		 * connect ends the thread with DISCONNECTED.
		 */
		@Override
		public void run() {
			String errorMessage = null;
			// Starts true and is only set false on failures that lead out of the loop, so it never
			// has to be reset between passes.
			boolean isConnected = true;

			BluetoothService.this.writeLog("[ControlThread] start");

			final int adapterSize = this.adapterAddressArrays.length; 
			// Slot i belongs to adapterAddressArrays[i]. For Bluetooth only socket[i] is set, and
			// for USB only usbConn[i] and serialPort[i].
			BluetoothSocket [] socket = new BluetoothSocket[adapterSize];
			UsbDeviceConnection [] usbConn = new UsbDeviceConnection[adapterSize];
			UsbSerialPort [] serialPort = new UsbSerialPort[adapterSize];

			// SI-Air+ Radio
			BluetoothService.this.siacRadioBuffer = new HashMap<Integer, SiacRadioReceivedData>();
			
			for (;;) {
		        // BT : ペアリング済みデバイスのセットを取得
				Set<BluetoothDevice> btDeviceSet = null;
				// Only bonded devices are considered, and only while Bluetooth is on. With
				// Bluetooth off, every MAC address fails with "Socket is null".
				if (BluetoothService.this.bluetoothAdapter != null && BluetoothService.this.bluetoothAdapter.isEnabled()) {
		        	btDeviceSet = BluetoothService.this.bluetoothAdapter.getBondedDevices();
		        }
				
		        // USB
				UsbManager manager = (UsbManager) BluetoothService.this.getSystemService(Context.USB_SERVICE);
				// USB drivers are probed again on each pass, so a device re-plugged during the
				// ten-second wait can be found again.
				List<UsbSerialDriver> availableUsbDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);

				// 指定されたデバイスの存在確認あるいはSocket作成
				for (int i=0; i<adapterSize; i++) {
					BluetoothDevice device = null;
					UsbSerialDriver usbDriver = null;
					// USB device names contain '/', and Bluetooth MAC addresses do not.
					if (this.adapterAddressArrays[i].indexOf('/') >= 0) {
						String deviceName = this.adapterAddressArrays[i];
						for (UsbSerialDriver driver : availableUsbDrivers) {
							String d = driver.getDevice().getDeviceName();
							if (d != null && d.equals(deviceName)) {
								usbDriver = driver;
								break;
							}
						}
					}
					else if (btDeviceSet != null) {
						for (BluetoothDevice d : btDeviceSet) {
							if (d.getAddress().equals(this.adapterAddressArrays[i])) {
								device = d;
								break;
							}
						}
					}
						
					if (device != null || usbDriver != null) {
						try {
							if (device != null) {
								// Creates an insecure RFCOMM socket for the standard Serial Port
								// Profile UUID. The socket is connected later in a separate loop.
								socket[i] = device.createInsecureRfcommSocketToServiceRecord(BluetoothService.SPP_UUID);
							}
							else if (usbDriver != null) {
								usbConn[i] = manager.openDevice(usbDriver.getDevice());
								// Only the first port of a USB driver is used. openDevice returns
								// null without USB permission, and in that case this address fails
								// without a break, so the remaining addresses are still resolved.
								if (usbConn[i] != null && usbDriver.getPorts().size() != 0) {
									serialPort[i] = usbDriver.getPorts().get(0);
								}
								else {
									isConnected = false;
									BluetoothService.this.writeLog("[ControlThread] port create failed");
								}
							}
						} catch (Exception e) {
							isConnected = false;
							errorMessage = e.getMessage();
							BluetoothService.this.writeLog("[ControlThread] socket/port create failed", e);
							break;
						}
					}
					else {
						// An address that matches no bonded device or USB driver stops the whole
						// session.
						isConnected = false;
						errorMessage = "Socket is null : " + this.adapterAddressArrays[i];
						BluetoothService.this.writeLog("[ControlThread] device is unknown " + this.adapterAddressArrays[i]);
						break;
					}
				}
	
				// Leaves the outer loop, so the final changeConnectionStatus reports errorMessage.
				// The handles created so far are not closed on this path.
				if (isConnected == false) {
					// 接続失敗。終了
					break;
				}
				
				// 接続試行
				for (int i=0; i<adapterSize; i++) {
					try {
						if (socket[i] != null) {
							socket[i].connect();
						}
						else if (usbConn[i] != null) {
							serialPort[i].open(usbConn[i]);
						}
					} catch (IOException e) {
						errorMessage = e.getMessage();
						isConnected = false;
						BluetoothService.this.writeLog("[ControlThread] connection failed " + this.adapterAddressArrays[i], e);
						break;
					}
				}
	
				if (isConnected == false) {
					// 接続失敗
					for (int i=0; i<adapterSize; i++) {
						try {
							if (socket[i] != null) {
								socket[i].close();
							}
							else if (serialPort[i] != null) {
								serialPort[i].close();
							}
						} catch (IOException e) {
							// can't close socket
						}
					}
					// Unlike a resolve failure, a connect failure closes every slot before
					// reporting DISCONNECTED and ending.
					BluetoothService.this.changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
					return;
				}
	
				// Only the first successful pass moves to CONNECTED. Retry passes leave the status
				// alone, so the notification and CONNECTED broadcast are not repeated.
				if (BluetoothService.this.connectionStatus == EConnectionStatus.CONNECTING) {
					// 接続完了
					BluetoothService.this.changeConnectionStatus(EConnectionStatus.CONNECTED, null);
				}
				
				// データ受信スレッド開始
				CommThread [] commThread = new CommThread[adapterSize];
				// Each CommThread gets its index and exactly one of socket or serial port, and it
				// opens the streams itself.
				for (int i=0; i<adapterSize; i++) {
					commThread[i] = new CommThread(i, this.deviceType, this.usbBaudrate, this.ignoreChecksum, this.adapterAddressArrays[i], socket[i], serialPort[i]);
					commThread[i].start();
				}
	
				// スレッド停止要求を監視
				boolean exitByError = false;
				// Polls every two seconds. It exits when a stop is requested or when any
				// CommThread has died, whose stored message then becomes the communication error.
				for (;stopServiceRequested == false && exitByError == false;) {
					// 定期的にデータ受信スレッドを監視
					try {
						Thread.sleep(2000);
	
						for (int i=0; i<adapterSize; i++) {
							if (commThread[i].isAlive() == false) {
								errorMessage = commThread[i].getErrorMessage();
								BluetoothService.this.raiseCommError(errorMessage);
								exitByError = true;
								BluetoothService.this.writeLog("[ControlThread] error " + errorMessage + " at " + i);
								break;
							}
						}
						
						// SI-Air+の未完成データをチェック
						this.checkSiacRadioBufferTimeout();
	
					} catch (InterruptedException e) {
						// overslept
					}
				}
				
				// disconnect closes the socket or port, which makes a blocked read fail and lets
				// each CommThread exit without reporting an error.
				for (int i=0; i<adapterSize; i++) {
					if (commThread[i] != null) {
						// データ受信スレッド停止
						commThread[i].disconnect();
						commThread[i] = null;
					}
				}

				// A stop request ends this thread for good. With reconnect pending, the new
				// adapter list keeps every Bluetooth address, drops all old USB names and adds
				// each USB serial driver that has a port and permission. For example, [MAC, old
				// USB name] plus a newly permitted device becomes [MAC, new device name].
				if (BluetoothService.this.stopServiceRequested) {
					BluetoothService.this.changeConnectionStatus(EConnectionStatus.DISCONNECTED, null);
					BluetoothService.this.writeLog("[ControlThread] finish");
					
					if (BluetoothService.this.reconnectRequested) {
						BluetoothService.this.reconnectRequested = false;
						BluetoothService.this.stopServiceRequested = false;

						// USBデバイスは除いておく
						List<String> newAdapterAddressList = new ArrayList<String>();
						for (int i=0; i<adapterSize; i++) {
							if (this.adapterAddressArrays[i].indexOf('/') >= 0) {
								continue;
							}
							newAdapterAddressList.add(this.adapterAddressArrays[i]);
						}

				        // USB
						UsbManager usbManager = (UsbManager) BluetoothService.this.getSystemService(Context.USB_SERVICE);
						List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
						for (UsbSerialDriver driver : availableDrivers) {
							if (driver.getPorts() == null || driver.getPorts().size() == 0) {
								continue;
							}
							UsbDevice device = driver.getDevice();
							if (usbManager.hasPermission(device)) {
								String deviceName = device.getDeviceName();
								newAdapterAddressList.add(deviceName);
							}
						}
						BluetoothService.this.adapterAddressList = newAdapterAddressList;
						
						BluetoothService.this.writeLog("[ConnectThread] reconnect");
						// The status is DISCONNECTED by now, so connect passes its guard and logs
						// in again, and that login starts a new ControlThread.
						BluetoothService.this.connect();
					}
					return;
				}
				else {
					// デバイス復旧待ち
					BluetoothService.this.writeLog("[ControlThread] sleep 10sec.");
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						// overslept
					}
				}
			}

			// Reached only through the break after a resolve or create failure.
			BluetoothService.this.changeConnectionStatus(EConnectionStatus.DISCONNECTED, errorMessage);
		}
		
		/**
		 * Removes every radio entry whose last record is at least 5000 ms old and reports their
		 * card numbers as one communication error. For example, an entry last updated 6000 ms ago
		 * is dropped. An entry whose last record arrived while earlier ones are missing still
		 * times out here, even though its number was already sent.
		 */
		private void checkSiacRadioBufferTimeout() {
			long nowDateTime = new Date().getTime();
			Map<Integer, SiacRadioReceivedData> timeoutMap = new HashMap<Integer, SiacRadioReceivedData>();
			synchronized (BluetoothService.this.siacRadioBuffer) {
				for (Map.Entry<Integer, SiacRadioReceivedData> entry : BluetoothService.this.siacRadioBuffer.entrySet()) {
					SiacRadioReceivedData data = entry.getValue();
					// Entries are collected and removed under the lock, but the error is raised
					// after the lock is released, so the tone and vibration do not block the
					// readers.
					if (nowDateTime - data.readLastDate.getTime() >= 5000) {
						timeoutMap.put(entry.getKey(), data);
					}
				}
				if (timeoutMap.isEmpty() == false) {
					for (Integer key : timeoutMap.keySet()) {
						BluetoothService.this.siacRadioBuffer.remove(key);
					}
				}
			}
			if (timeoutMap.isEmpty() == false) {
				StringBuilder builder = new StringBuilder();
				for (SiacRadioReceivedData data : timeoutMap.values()) {
					builder.append(" " + Integer.toString(data.cardNumber));
				}
				BluetoothService.this.raiseCommError(BluetoothService.this.getString(R.string.message_siac_timeout) + " :" + builder.toString());
				BluetoothService.this.writeLog("[checkSiacRadioBufferTimeout] " + builder.toString());
			}
		}
	}

	/**
	 * One reader per adapter. Bytes go into a ring buffer and are then parsed as EMIT or SI
	 * frames; parsed cards go to raiseCardRead, and SI commands and acknowledgements are written
	 * back on short-lived threads.
	 */
	private class CommThread extends Thread {
		private boolean disconnectRequested;
		private EDeviceType deviceType;
		private UsbSerialPort serialPort;
		private BluetoothSocket socket;
		private int deviceIndex;
		private String address;
	    private int usbBaudrate;
	    private boolean ignoreChecksum;

	    private String errorMessage;
		/**
		 * Positions are absolute byte counts. receivedBytesSize counts every byte ever received,
		 * checkedByteSize marks the end of consumed data, and getFromRingBuffer maps a position
		 * modulo 4096. Unparsed data older than 4096 bytes is overwritten.
		 */
		private int [] ringBuffer;
		private int ringBufferPos;
		/**
		 * The same card number within 5000 ms of its last read is skipped, so a card held at the
		 * reader is reported once.
		 */
		private int lastCardNumber;
		private Date lastCardReadTime;

		private long receivedBytesSize;
		private long checkedByteSize; // この位置のカードデータまではcheck済
		/**
		 * Absolute position of the header of the EMIT card being assembled, or null while
		 * searching for a header. emitReadingStartDate is the time that header was seen.
		 */
		private Long emitReadingStartIndex;
		private Date emitReadingStartDate;

		public CommThread(int aDeviceIndex, EDeviceType aDeviceType, int aUsbBaudrate, boolean aIgnoreChecksum, String aAddress, BluetoothSocket aSocket, UsbSerialPort aSerialPort) {
			super("CommThread_" + aDeviceIndex);

			this.deviceIndex = aDeviceIndex;
			this.deviceType = aDeviceType;
			this.usbBaudrate = aUsbBaudrate;
			this.ignoreChecksum = aIgnoreChecksum;
			this.address = aAddress;
			this.socket = aSocket;
			this.serialPort = aSerialPort;
		}
		
		@Override
		public void run() {
			try {
				InputStream in = null;
				OutputStream out = null;
				// Bluetooth uses the socket streams. For USB, in and out stay null and every read
				// and write goes through serialPort.
				if (this.socket != null) { 
					in = this.socket.getInputStream();
					out = this.socket.getOutputStream();
				}
				// SI uses 4800 baud when configured that way and 38400 otherwise, with 8 data
				// bits, 1 stop bit and no parity. EMIT uses 9600 baud with 2 stop bits.
				if (this.serialPort != null) {
					if (this.deviceType == EDeviceType.SI) {
						if (this.usbBaudrate == 4800) {
							this.serialPort.setParameters(4800, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
						}
						else {
							this.serialPort.setParameters(38400, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
						}
					}
					else if (this.deviceType == EDeviceType.EMIT) {
						this.serialPort.setParameters(9600, 8, UsbSerialPort.STOPBITS_2, UsbSerialPort.PARITY_NONE);
					}
				}

				// Starts the SI handshake chain: the station's 0xf0 reply triggers
				// GetProtocolConfig, and the 0x83 reply triggers BeepFromStation, both handled in
				// checkSiRingBuffer.
				if (this.deviceType == EDeviceType.SI) {
					// カード挿入された時にstation情報を得るためEXTENDEDコマンドのSetMsModeを送る
					BluetoothService.this.writeLog("[CommThread] send SetMsMode to " + this.address);
					this.sendSiSetMsMode(out, this.serialPort);
				}

				final int bufeerSize = 4096;
				this.ringBuffer = new int[bufeerSize];
				this.ringBufferPos = 0;
				this.receivedBytesSize = 0;
				this.checkedByteSize = 0;
				this.emitReadingStartIndex = null;
				this.emitReadingStartDate = null;

				// Runs until an exception or a disconnect. Any exception ends the thread, and
				// ControlThread then sees it is no longer alive and reads errorMessage.
				for (;;) {
					// Read data from the InputStream
					if (in != null) {
						byte[] buffer = new byte[1024];
						// A blocking read. A return of -1 adds nothing to the buffer and does not
						// call the parser.
						int bytes = in.read(buffer);
						// Checked after every read, so bytes that arrive together with a
						// disconnect are discarded.
						if (this.disconnectRequested) {
							// Disconnect受諾
							return;
						}
						
						// Buffering					
						for (int i=0; i<bytes; i++) {
							// & 0xff turns the signed byte into 0..255; for example, byte -1
							// becomes 255.
							this.setToRingBuffer(buffer[i] & 0xff);
						}
						if (bytes > 0) {
							this.checkRingBuffer(out, this.serialPort);
						}
					}
					else if (this.serialPort != null) {
						byte[] buffer = new byte[1024];
						int bytes = this.serialPort.read(buffer, USB_SERIAL_TIMEOUT);
						if (this.disconnectRequested) {
							// Disconnect受諾
							return;
						}
						
						// Buffering					
						for (int i=0; i<bytes; i++) {
							this.setToRingBuffer(buffer[i] & 0xff);
						}
						if (bytes > 0) {
							this.checkRingBuffer(out, this.serialPort);
						}
					}
				}
			} catch (Exception e) {
				// Exceptions caused by disconnect() closing the stream are expected and leave
				// errorMessage null.
				if (this.disconnectRequested == false) {
					BluetoothService.this.writeLog("[CommThread] Exception at " + this.address, e);
					this.errorMessage = e.getMessage();
				}
			}
		}
		
		/**
		 * The flag is set before closing, so the exception that the close causes in run is treated
		 * as a requested stop.
		 */
		public void disconnect() {
			this.disconnectRequested = true;
			try {
				if (this.socket != null) {
					this.socket.close();
				}
				else if (this.serialPort != null) {
					this.serialPort.close();
				}
			} catch (IOException e) {
				// close error
			}
		}
		
		/**
		 * Null when the thread ended on request, or when the exception had no message.
		 */
		public String getErrorMessage() {
			return this.errorMessage;
		}

		// private
		private void setToRingBuffer(int aByte) throws IOException {
			// EMIT bytes are stored XORed with 0xdf, and every EMIT check works on the transformed
			// values. For example, a received 0x20 is stored as 0xff.
			switch (this.deviceType) {
			case EMIT:
				this.ringBuffer[this.ringBufferPos] = aByte ^ 0xdf;
				break;
			case SI:
				this.ringBuffer[this.ringBufferPos] = aByte;
				break;
			default:
				break;
			}
			// Wraps at 4096. receivedBytesSize keeps counting, so absolute positions stay
			// comparable across wraps.
			this.ringBufferPos = (this.ringBufferPos + 1) % this.ringBuffer.length;
			receivedBytesSize++;
		}
		
		/**
		 * Called after every read that returned data, with the output stream or serial port the SI
		 * parser needs for replies.
		 */
		private void checkRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			switch (this.deviceType) {
			case EMIT:
				this.checkEmitRingBuffer(aOut, aSerialPort);
				break;
			case SI:
				this.checkSiRingBuffer(aOut, aSerialPort);
				break;
			default:
				break;
			}
		}

		/**
		 * First it looks for a ten-byte header and reports the card at once. Then it waits until
		 * the punch records after that header can be checked, either by scanning for 0xff or by a
		 * 217-byte checksum. One card is finished per call, and checkedByteSize records how far
		 * the data has been consumed.
		 */
		private void checkEmitRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			Date nowDate = new Date();

			boolean reLoop;
			do {
				reLoop = false;
				// 最初のヘッダーを探す
				if (this.emitReadingStartIndex == null) {
					// A header needs ten bytes, so the scan stops ten bytes short of the received
					// data.
					for (long i=this.checkedByteSize; i<receivedBytesSize-10; i++) {
						// A header starts with two 0xff bytes, and bytes 2 to 9 must sum to zero
						// mod 256.
						if (this.getFromRingBuffer(i, 0) == 0xff && this.getFromRingBuffer(i, 1) == 0xff) {
							// チェック
							int sum = 0;
							for (int j=2; j<=9; j++) {
								int b = this.getFromRingBuffer(i, j);
								sum = (sum + b) % 256;
							}
							if (sum == 0) {
								int [] returnArray = new int[10];
								for (int j=0; j<returnArray.length; j++) {
									returnArray[j] = this.getFromRingBuffer(i, j);
								}
								// 週番号OK?
								int productionWeek = returnArray[6];
								if (productionWeek >= 0 && productionWeek <= 53) {
									// カード番号OK?
									int cardNumber = ((returnArray[4] * 256 + returnArray[3]) * 256 + returnArray[2]);
									// The card number is little-endian in bytes 2 to 4. For
									// example, 0x40, 0xE2, 0x01 gives (1*256+226)*256+64 = 123456,
									// which is within 1000..999999.
									if (cardNumber >= 1000 && cardNumber <= 999999) {
										// For a repeated card, scanning restarts two bytes after
										// this header, and the card is not reported.
										if (cardNumber == this.lastCardNumber && this.lastCardReadTime != null && nowDate.getTime() - this.lastCardReadTime.getTime() < 5000) {
											// 連続読みは読み飛ばす
											this.emitReadingStartIndex = null;
											this.checkedByteSize = i + 2;
											reLoop = true;
											break;
										}
										BluetoothService.this.writeLog("[CommThread] reading " + cardNumber + " from " + this.address);
										// The card is announced and sent to the server before its
										// punch data has been validated.
										BluetoothService.this.raiseCardRead(this.deviceIndex, new CardData(nowDate, cardNumber));
										this.emitReadingStartIndex = i;
										this.emitReadingStartDate = nowDate;
										break;
									}
								}
							}
						}
					}
				}
				
				// ストップパンチカードがあるかを調べる
				// チェックサムのエラーがなくても、ただしくパンチカードかどうかはわからないので、
				// 処理効率が悪くても全部のデータをカードデータとみなせるかどうかチェックする
				if (this.emitReadingStartIndex != null) {
					// チェックサム以外をもとにパンチカード配列の終わりを検索
					Integer punchRecordSize = null;
					// Without the checksum, the code scans three-byte punch records from offset 13
					// (j=1) up to 50. A record holding 0xff in its first or last byte rejects the
					// header, and scanning restarts at header+10. An all-zero record, or reaching
					// record 50, ends the list.
					if (this.ignoreChecksum) {
						for (int j=1; j<=50; j++) {
							// When record j has not fully arrived, the scan stops and the next
							// call tries again from the same header.
							if (this.emitReadingStartIndex + 10 + j * 3 + 2 < receivedBytesSize) {
								if (this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10) == 0xff ||
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10 + 2) == 0xff) {
									// FFを含んでいたら、カードデータでない可能性が高い
									StringBuilder builder = new StringBuilder();
									for (int i=1; i<=j; i++) {
										int k;
										k = this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10);
										builder.append((k < 16 ? "0" : "") + Integer.toHexString(k) + " ");
										k = this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10 + 1);
										builder.append((k < 16 ? "0" : "") + Integer.toHexString(k) + " ");
										k = this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10 + 2);
										builder.append((k < 16 ? "0" : "") + Integer.toHexString(k) + " ");
									}
									BluetoothService.this.writeLog("[CommThread] ff found at " + j + " ( " + builder.toString() + " )");
									this.checkedByteSize = this.emitReadingStartIndex + 10;
									this.emitReadingStartIndex = null;
									reLoop = true;
									break;
								}
								else if (j == 50 ||
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10) == 0 &&
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10 + 1) == 0 &&
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10 + 2) == 0
									) {
									// パンチしていないユニットPNは0なのでカードデータの可能性が高い
									punchRecordSize = j;
									break;
								}
							}
							else {
								break;
							}
						}
					}
					else {
						// The checksum mode waits until 217 bytes from the header are present. All
						// 217 must sum to zero mod 256, and two consecutive 0xff bytes within
						// bytes 2..159 force a failure.
						if (receivedBytesSize - this.emitReadingStartIndex >= 217) {
							int sum = 0;
							int b;
							int lastB = 0;
							for (int i=0; i<217; i++) {
								b = this.getFromRingBuffer(this.emitReadingStartIndex, i);
								sum = (sum + b) % 256;
								if (i >= 2 && i <= 159) {
									// パンチカードなのにFFが途中にあればエラー
									if (lastB == 0xff && b == 0xff) {
										// -1 can never equal zero, so this marks the data as bad.
										sum = -1;
										break;
									}
								}
								lastB = b;
							}
							if (sum != 0) {
								StringBuilder builder = new StringBuilder();
								for (int i=0; i<217; i++) {
									int k = this.getFromRingBuffer(this.emitReadingStartIndex, i);
									builder.append((k < 16 ? "0" : "") + Integer.toHexString(k) + " ");
								}
								BluetoothService.this.writeLog("[CommThread] wrong checksum ( " + builder.toString() + " )");
								// On failure, the next search starts at header+10, and this call
								// returns without searching again.
								this.checkedByteSize = this.emitReadingStartIndex + 10;
								this.emitReadingStartIndex = null;
								return;
							}
							
							// Record 50 ends the list even if it is not all zero.
							for (int j=1; j<=50; j++) {
								// チェックサムがあっていればカードデータの可能性が高い
								if (j == 50 ||
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10) == 0 &&
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10 + 1) == 0 &&
									this.getFromRingBuffer(this.emitReadingStartIndex, j * 3 + 10 + 2) == 0
									) {
									// もしパンチカードでなくても途中からの動作を許可するので
									// パンチしていないユニットPNは50で決め打ち
									punchRecordSize = j;
									break;
								}
							}
						}
					}

					if (punchRecordSize != null) {
						// Same little-endian card number as the header check. Byte 6 is the
						// production week, and byte 7 gives the year: values up to 80 add 2000 and
						// larger ones add 1900.
						int cardNumber = (this.getFromRingBuffer(this.emitReadingStartIndex, 4) * 256 + this.getFromRingBuffer(this.emitReadingStartIndex, 3)) * 256 + this.getFromRingBuffer(this.emitReadingStartIndex, 2);
						int productionWeek = this.getFromRingBuffer(this.emitReadingStartIndex, 6);
						int productionYear = this.getFromRingBuffer(this.emitReadingStartIndex, 7);
						if (productionYear <= 80) {
							productionYear = 2000 + productionYear;
						}
						else {
							productionYear = 1900 + productionYear;
						}
						// Unit code 254 carries a version. For example, a time value of 305 gives
						// 5 + 5/100 = 5.05. Codes 251, 252, 253 and above 254 are skipped.
						float cardVersion = 0;
						
						DecimalFormat decimalFormat2 = new DecimalFormat("00");
						DecimalFormat decimalFormat3 = new DecimalFormat("000");
				        StringBuilder builder = new StringBuilder();
				        int lastPunchSeconds = 0;
				        int lastUnitCode = 0;
						for (int i=0; i<punchRecordSize; i++) {
							// Records are read from offset 10, so the loop starts one record
							// before the first record the end-scan checked.
							int unitCode = this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10);
							// Time is little-endian. For example, unit 31 with bytes 0x3A, 0x02
							// gives 0x023A = 570 s = 00:09:30, formatted as "031000930".
							int seconds = this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10 + 2) * 256 + this.getFromRingBuffer(this.emitReadingStartIndex, i * 3 + 10 + 1);
							if (unitCode <= 250) {
								lastPunchSeconds = seconds;
								lastUnitCode = unitCode;
						        int hour = seconds / 3600;
						        int minute = (seconds - (hour * 3600)) / 60;
						        int second = seconds % 60;
						        String unitText = decimalFormat3.format(unitCode) + decimalFormat2.format(hour) + decimalFormat2.format(minute) + decimalFormat2.format(second);
						        if (builder.length() != 0) {
						        	builder.append("_");
						        }
						        builder.append(unitText);
							}
							else if (unitCode == 254) {
								// 特殊コードはカードのバージョン
						        cardVersion = (float)(Math.floor(seconds / 60) + (seconds % 60) / 100.0);
							}
						}
						// When the last punch is neither 0 nor 250, a 250 punch one second after
						// it is added and the read time moves by one second. For example, 570 s
						// becomes a "250000931" entry.
						if (lastUnitCode != 0 && lastUnitCode != 250) {
							// ストップパンチカードがないカードは、checkTimeのパンチがない
							// 最後のStartより1秒後にcheckTimeのパンチがあるものとみなす
							lastPunchSeconds++;
							this.emitReadingStartDate = new Date(this.emitReadingStartDate.getTime() + 1000);
	
							// checkTimeのパンチを足しておく
							int hour = lastPunchSeconds / 3600;
							int minute = (lastPunchSeconds - (hour * 3600)) / 60;
							int second = lastPunchSeconds % 60;
							String unitText = decimalFormat3.format(250L) + decimalFormat2.format(hour) + decimalFormat2.format(minute) + decimalFormat2.format(second);
							if (builder.length() != 0) {
							      builder.append("_");
							}
							builder.append(unitText);
						}
	
						String body = builder.toString();
					    // Format: yyyyMMddHHmmss_ _ + eight-digit card + four-digit year and
					    // two-digit week + _version/mk2emd/ + punches joined by '_'. The string is
					    // only written to the log.
					    String cardValue = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(this.emitReadingStartDate) + "_ _" + String.format("%08d", cardNumber) + "_" + String.format("%04d", productionYear) + String.format("%02d", productionWeek) + "_" + String.format("%.2f", cardVersion) + "/mk2emd/" + body;
						BluetoothService.this.writeLog("[CommThread] read " + cardNumber + " " + cardValue);
					    // Consumes the header and the records used. The card number and time feed
					    // the five-second repeat check.
					    this.checkedByteSize = this.emitReadingStartIndex + 10 + punchRecordSize * 3;
					    this.emitReadingStartIndex = null;
					    this.emitReadingStartDate = null;
					    this.lastCardNumber = cardNumber;
					    this.lastCardReadTime = new Date();
					    return;
					}
				}
			} while (reLoop);

			// While a card is still being assembled, checkedByteSize stays put so the next call
			// resumes from the same header.
			if (reLoop || this.emitReadingStartIndex != null) {
				// まだパンチカードデータを完全には揃えられていない
				return;
			}
			
			// 読むものがなかった
			if (receivedBytesSize - 10 > this.checkedByteSize) {
				// With nothing found, the next search starts ten bytes from the end, so a header
				// split across reads is not missed.
				this.checkedByteSize = receivedBytesSize - 10;
			}
		}

		/**
		 * An SI frame is STX 0x02, command, length L, L data bytes, two CRC bytes and ETX 0x03,
		 * for L+6 bytes in total. Valid frames are collected first and handled after the scan. A
		 * handler that throws IOException ends the CommThread.
		 */
		private void checkSiRingBuffer(OutputStream aOut, UsbSerialPort aSerialPort) throws IOException {
			Date nowDate = new Date();

			boolean reLoop;
			List<int[]> returnArrayList = null;
			do {
				reLoop = false;
				
				// ヘッダーを持つもの、ハンドシェイク中でないものを探す
				boolean waitingConnectiongData = false;
				// Each new frame search resumes just after the last frame found, because a found
				// frame sets reLoop.
				for (long i=this.checkedByteSize; i<receivedBytesSize; i++) {
					if (this.getFromRingBuffer(i, 0) == 2) {
						int returnValueLength = this.getFromRingBuffer(i, 2);
						// A frame that is still incomplete stops the scan and prevents skipping.
						// For example, with L=9 the frame needs 15 bytes from its STX.
						if (i+returnValueLength+6 > receivedBytesSize) {
							// データが全部来ていない
							waitingConnectiongData = true;
							break;
						}
						// A byte 0x02 without ETX at L+5, or with a CRC mismatch, is passed over,
						// and the scan moves on to the next byte.
						if (this.getFromRingBuffer(i, returnValueLength+5) == 3) {
							// CRCチェック
							int [] intArrayForCheckSum = new int[returnValueLength+2];
							// The CRC covers command, length and data, which is L+2 bytes starting
							// at offset 1.
							for (int j=1; j<returnValueLength+3; j++) {
								intArrayForCheckSum[j-1] = this.getFromRingBuffer(i, j);
							}
                        	int [] crc = SportIdentUtility.getSICommandCrc(intArrayForCheckSum);

                        	if (this.getFromRingBuffer(i, returnValueLength+3) == crc[0] && this.getFromRingBuffer(i, returnValueLength+4) == crc[1]) {
                        		// 全データが来ている
								if (returnArrayList == null) {
									returnArrayList = new ArrayList<int[]>();
								}

								// The stored frame keeps STX, command, length and data and drops
								// the CRC and ETX, so data byte k is at index k+3.
								int [] returnArray = new int[returnValueLength+3];
								for (int j=0; j<returnValueLength+3; j++) {
									returnArray[j] = this.getFromRingBuffer(i, j);
								}
								returnArrayList.add(returnArray);
								this.checkedByteSize = i + returnValueLength + 6;
								reLoop = true;
								break;
                        	}
                        	else {
                        		// crc error
                        	}
						}
						else {
							// footerが見つからない
						}
					}
				}
				if (reLoop) {
					continue;
				}
				
				// When no frame is found and none is partial, every unchecked byte is logged in
				// hex and discarded.
				if (waitingConnectiongData == false) {
					if (receivedBytesSize > this.checkedByteSize) {
						// 読むものがなかった
						StringBuilder builder = new StringBuilder();
						for (int i=0; i<receivedBytesSize-this.checkedByteSize; i++) {
							int k = this.getFromRingBuffer(this.checkedByteSize, i);
							builder.append((k < 16 ? "0" : "") + Integer.toHexString(k) + " ");
						}
						BluetoothService.this.writeLog("[CommThread] skipped " + Long.toString(receivedBytesSize-this.checkedByteSize) + " bytes ( " + builder.toString() + ")");
						this.checkedByteSize = receivedBytesSize;
					}
				}
			} while (reLoop);

			if (returnArrayList != null) {
				for (int [] returnArray : returnArrayList) {
					try {
						// returnArray[1] is the command and data starts at index 3.
						int command = returnArray[1];
						BluetoothService.this.writeLog("[checkSiRingBuffer] received command " + (command < 16 ? "0" : "") + Integer.toHexString(command));
						switch (command) {
						// Bit 0 of the reply's fourth data byte must be set. Otherwise the
						// IOException is rethrown below, ends the thread and surfaces as a
						// communication error carrying this text.
						case 0x83:
							// ProtocolConfigの応答から拡張プロトコルがONになっているか調べる
	    					if ((returnArray[6] & 1) == 1) {
								BluetoothService.this.writeLog("[CommThread] send BeepFromStation to " + this.address);
	    						this.sendSiBeepFromStation(aOut, aSerialPort);
	    					}
	    					else {
	    						throw new IOException("Set extended protocol 'ON'.");
	    					}
							break;
						case 0xe5:
							// For example, [6]=2, [7]=0x30, [8]=0x39 gives 2*100000 + 12345 =
							// 212345, and [6]=1 counts as 0, giving 12345.
							int cardNumber = (returnArray[6] == 1 ? 0 : returnArray[6]) * 100000 + returnArray[7] * 256 + returnArray[8];
							if (cardNumber == this.lastCardNumber && this.lastCardReadTime != null && nowDate.getTime() - this.lastCardReadTime.getTime() < 5000) {
								// 連続読みは読み飛ばす
								break;
							}
							BluetoothService.this.writeLog("[CommThread] reading " + cardNumber + " received from " + this.address);
							BluetoothService.this.raiseCardRead(this.deviceIndex, new CardData(nowDate, cardNumber));
							this.lastCardNumber = cardNumber;
							this.lastCardReadTime = nowDate;
							// Every accepted card is acknowledged with a single 0x06 byte. Skipped
							// repeats are not acknowledged.
							this.sendSiAck(aOut, aSerialPort);
							break;
						case 0xd3:
							// カード番号を読み込む
							int siacCardNumber;
							// When [5] is 0 and [6] is at most 5, the same series-based formula as
							// 0xe5 is used. Otherwise [6..8] are read as a 24-bit number.
							if (returnArray[5] == 0 && returnArray[6] <= 5) {
								siacCardNumber = (returnArray[6] == 1 ? 0 : returnArray[6]) * 100000 + returnArray[7] * 256 + returnArray[8];
							}
							else {
								siacCardNumber = ((returnArray[6] * 256 + returnArray[7]) * 256 + returnArray[8]);
							}

							// Card number zero is ignored, and no acknowledgement is sent for it.
							if (siacCardNumber == 0) {
								break;
							}

							boolean siacRadioData = false;
							boolean siacLastData = false;
							SiacRadioReceivedData siacReceivedData = null;
							// Bit 7 of the first data byte marks a radio fragment. Fragments are
							// gathered per card in siacRadioBuffer, and the card is reported when
							// the last record index arrives.
							if ((returnArray[3] & 0x80) == 0x80) {
								// SIAC Radioデータ
								siacRadioData = true;
								boolean validRecord = true;
								// A frame with 0xff in [4] and 1 in [13] counts as "no record". It
								// still creates or refreshes the buffer entry, but it adds no
								// fragment.
								if (returnArray[4] == 0xff && returnArray[13] == 1) {
									// No record
									validRecord = false;
								}
								
								int siacIndex = 0;
								int siacSize = 0;
								if (validRecord) {
									siacIndex = returnArray[14];
									siacSize = returnArray[15];
									// The last record is the one whose index is size-1. This frame
									// reports the card even if earlier fragments are missing.
									if (validRecord && siacIndex == siacSize - 1) {
										// Last record
										siacLastData = true;
									}
								}
								
								synchronized (BluetoothService.this.siacRadioBuffer) {
									siacReceivedData = BluetoothService.this.siacRadioBuffer.get(siacCardNumber);
									if (siacReceivedData == null) {
										// 新規の場合
										siacReceivedData = new SiacRadioReceivedData();
										siacReceivedData.cardNumber = siacCardNumber;
										siacReceivedData.readStartDate = nowDate;
										if (validRecord) {
											siacReceivedData.recordSize = siacSize;
											siacReceivedData.recordList = new HashMap<Integer, int[]>();
										}
										BluetoothService.this.siacRadioBuffer.put(siacCardNumber, siacReceivedData);
									}
									else if (validRecord) {
										// 既にあるがカードのデータが異なる場合にはクリア
										if (siacReceivedData.recordList == null || siacReceivedData.recordSize != siacSize) {
											// A new record count means a different reading of the
											// card, so the fragments collected so far are thrown
											// away.
											siacReceivedData.recordSize = siacSize;
											siacReceivedData.recordList = new HashMap<Integer, int[]>();
										}
									}
									
									if (validRecord) {
										// An index outside 0..size-1 is not stored.
										if (siacIndex < siacSize) {
											siacReceivedData.recordList.put(siacIndex, returnArray);
										}
									}
									
									// Refreshing this time keeps the entry alive for another five
									// seconds in checkSiacRadioBufferTimeout.
									siacReceivedData.readLastDate = nowDate; 

									if (validRecord) {
										// Once every index has arrived, the entry is removed, so
										// it is never timed out.
										if (siacReceivedData.recordList.size() >= siacSize) {
											// すべてのデータが揃った
											siacReceivedData.allRecoredReceived = true;
											BluetoothService.this.siacRadioBuffer.remove(siacCardNumber);
										}
									}
								}
							}
							
							// Radio fragments skip the five-second repeat check used by the other
							// card commands.
							if (siacRadioData == false || siacLastData) {
								// RadioData以外、またはRadioDataの最後のデータ
								BluetoothService.this.writeLog("[CommThread] reading " + siacCardNumber + " received from " + this.address);
								BluetoothService.this.raiseCardRead(this.deviceIndex, new CardData(nowDate, siacCardNumber));
								this.lastCardNumber = siacCardNumber;
								this.lastCardReadTime = nowDate;
								// Marks that this radio card's number has already gone to the
								// server.
								if (siacRadioData && siacReceivedData != null) {
									siacReceivedData.sendCardNumberToServer = true;
								}
								this.sendSiAck(aOut, aSerialPort);
							}
							break;
						case 0xe6:
							// カード番号を読み込む
							int siacSiCardNumber = ((returnArray[5] * 256 + returnArray[6]) * 256 + returnArray[7]) * 256 + returnArray[8];
							// The card number is a 32-bit big-endian value in [5..8].
							if (siacSiCardNumber == this.lastCardNumber && this.lastCardReadTime != null && nowDate.getTime() - this.lastCardReadTime.getTime() < 5000) {
								// 連続読みは読み飛ばす
								break;
							}

							BluetoothService.this.writeLog("[CommThread] reading " + siacSiCardNumber + " received from " + this.address);
							BluetoothService.this.raiseCardRead(this.deviceIndex, new CardData(nowDate, siacSiCardNumber));
							this.lastCardNumber = siacSiCardNumber;
							this.lastCardReadTime = nowDate;
							this.sendSiAck(aOut, aSerialPort);
							break;
						// The card number is a 24-bit value in [6..8].
						case 0xe8:
							// カード番号を読み込む
							int siacSiDummyNumber = (returnArray[6] * 256 + returnArray[7]) * 256 + returnArray[8];
							if (siacSiDummyNumber == this.lastCardNumber && this.lastCardReadTime != null && nowDate.getTime() - this.lastCardReadTime.getTime() < 5000) {
								// 連続読みは読み飛ばす
								break;
							}

							BluetoothService.this.writeLog("[CommThread] reading " + siacSiDummyNumber + " received from " + this.address);
							BluetoothService.this.raiseCardRead(this.deviceIndex, new CardData(nowDate, siacSiDummyNumber));
							this.lastCardNumber = siacSiDummyNumber;
							this.lastCardReadTime = nowDate;
							this.sendSiAck(aOut, aSerialPort);
							break;
						// The reply to SetMsMode triggers the next step of the handshake.
						case 0xf0:
							// SetMsModeの応答を受けたらProtocolConfigを問い合わせる
							BluetoothService.this.writeLog("[CommThread] send GetProtocolConfig to " + this.address);
							this.sendSiGetProtocolConfig(aOut, aSerialPort);
							break;
						default:
							// not supported
							break;
						}

					} catch (IOException e) {
						// ends the thread, so the control thread raises a comm error
						throw e;
					} catch (Exception e) {
						// Other exceptions, such as an index past the end of a short frame, skip
						// only that frame.
						BluetoothService.this.writeLog(e.getMessage(), e);
					}
				}
			}
		}

		/**
		 * The position is reduced modulo 4096 as a long before the cast, so absolute positions
		 * beyond the int range still map correctly.
		 */
		private int getFromRingBuffer(long aStartIndex, int aOffset) {
			int i = (int)((aStartIndex + aOffset) % this.ringBuffer.length);
			return this.ringBuffer[i];
		}

		/**
		 * Command 0xf0 with argument 0x4D, sent from run for SI devices before any data is read.
		 */
		private void sendSiSetMsMode(OutputStream aOut, UsbSerialPort aSerialPort) {
			byte [] arguments = {(byte) 0x4D};
			this.sendSiCommand(aOut, aSerialPort, (byte)0xf0, arguments, true);
		}

		/**
		 * Sent after the 0xf0 reply. Its 0x83 reply is checked for the extended-protocol bit.
		 */
		private void sendSiGetProtocolConfig(OutputStream aOut, UsbSerialPort aSerialPort) {
			// 拡張プロトコルをつかうよう、ProtocolConfigコマンドを送る
			byte [] arguments = {(byte) 0x74, (byte) 0x01};
			this.sendSiCommand(aOut, aSerialPort, (byte)0x83, arguments, true);
		}
		
		/**
		 * Sent when the extended protocol is confirmed. No reply to 0xf9 is handled.
		 */
		private void sendSiBeepFromStation(OutputStream aOut, UsbSerialPort aSerialPort) {
			// 読み取った時点でbeepする
			byte [] arguments = {(byte) 0x01};
			this.sendSiCommand(aOut, aSerialPort, (byte)0xf9, arguments, true);
		}
		
		/**
		 * The write runs on its own thread so the reading thread never blocks on output. Each
		 * acknowledgement starts a new thread, so the order of writes is not fixed.
		 */
		private void sendSiAck(final OutputStream aOut, final UsbSerialPort aSerialPort) {
			Thread thread = new Thread("SendSIAck") {
				@Override
				public void run() {
					BluetoothService.this.writeLog("[sendSiAck]");
					try {
						byte [] values = {(byte) 0x06};
						if (aOut != null) {
							aOut.write(values);
							aOut.flush();
						}
						else if (aSerialPort != null) {
							aSerialPort.write(values, USB_SERIAL_TIMEOUT);
						}
					} catch (IOException e) {
						BluetoothService.this.writeLog("[CommThread] IOException at " + CommThread.this.address, e);
					}
				}
			}; 
			thread.start();
		}

		/**
		 * Waits 200 ms, then writes the frame built by SportIdentUtility.getSIExtendedCommand. A
		 * write failure is only logged, and the reader keeps running.
		 */
		private void sendSiCommand(final OutputStream aOut, final UsbSerialPort aSerialPort, final byte aCommand, final byte [] aArgs, final boolean aUseCompleteSequence) {
			Thread thread = new Thread("SendSICommand") {
				@Override
				public void run() {
					try {
						try {
							// Because this delay runs on the sending thread, a reply can only
							// arrive after the CommThread has returned to reading.
							sleep(200);
						} catch (InterruptedException e) {
							// ignore
						}
	
						StringBuilder builder = new StringBuilder();
						for (byte arg : aArgs) {
							int i = arg & 0xff;
							builder.append((i < 16 ? "0" : "") + Integer.toHexString(i) + " ");
						}
						final int intCommand = aCommand & 0xff;
						BluetoothService.this.writeLog("[sendSiCommand] " + (intCommand < 16 ? "0" : "") + Integer.toHexString(intCommand) + " " + builder.toString());
						if (aOut != null) {
							aOut.write(SportIdentUtility.getSIExtendedCommand(aCommand, aArgs, aUseCompleteSequence));
							aOut.flush();
						}
						else if (aSerialPort != null) {
							aSerialPort.write(SportIdentUtility.getSIExtendedCommand(aCommand, aArgs, aUseCompleteSequence), USB_SERIAL_TIMEOUT);
						}
					} catch (IOException e) {
						BluetoothService.this.writeLog("[CommThread] IOException at " + CommThread.this.address, e);
					}
				}
			}; 
			thread.start();
		}
	}
	
	// -------------------------------------------------------------------------
	
	private PrintWriter makeLogWriter() {
		// Opens today's log file, appending to it if it exists. It returns null on failure, and
		// writeLog then skips the file.
		PrintWriter printWriter = null;
		FileOutputStream out;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String fileName = BluetoothService.LOG_FILE_PRIFIX + dateFormat.format(new Date()) + BluetoothService.LOG_FILE_SUFFIX;

			File data = new File(this.getFilesDir().getPath() + "/" + fileName);
			if (data.exists()) {
				out = this.openFileOutput(fileName, Context.MODE_APPEND);
			} else {
				out = this.openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			// No autoflush. Lines are written out when 4096 characters have buffered or when
			// onDestroy flushes.
			printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 4096));
			printWriter.println("-----------------------");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return printWriter;
	}
	
	/**
	 * Called from the main, Volley and worker threads. PrintWriter synchronizes its own writes, so
	 * concurrent lines do not interleave within a line.
	 */
	private void writeLog(String aMessage) {
		Log.i(TAG, aMessage);
		// ログファイルが開かれている場合のみ記録する
		if (this.logWriter != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			this.logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
		}
	}
	
	/**
	 * The stack trace goes to the file and to stderr only while the file is open, but it always
	 * goes to logcat through Log.e.
	 */
	private void writeLog(String aMessage, Throwable aThrowable) {
		Log.e(TAG, aMessage, aThrowable);
		// ログファイルが開かれている場合のみ記録する
		if (this.logWriter != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			this.logWriter.println(dateFormat.format(new Date()) + "," + aMessage);
			aThrowable.printStackTrace(logWriter);
			aThrowable.printStackTrace();
		}
	}

	/**
	 * Fixes today's file name and loads it into the shared list and map used by raiseCardRead and
	 * the result handlers.
	 */
	private void loadCardReadingLog() {
    	SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    	this.cardDataFileName = BluetoothService.DATA_FILE_PRIFIX + fileDateFormat.format(new Date()) + BluetoothService.DATA_FILE_SUFFIX;

		Pair<List<CardData>, Map<Integer, CardData>> data = this.loadCardReadingLog(this.cardDataFileName);
		this.cardDataList = data.getOne();
		this.cardDataMap = data.getTwo();
	}

	/**
	 * Column 0 is the write time. DATA lines create a CardData from columns 2 and 3. RESULT lines
	 * update the latest DATA record with the same card number, and a RESULT with no earlier DATA
	 * is ignored. For example, "t\tDATA\t<14-digit time>\t123456" followed by
	 * "t\tRESULT\t123456\t12\tM21\tName\t\t" gives card 123456 as sent, with start number 12 and
	 * no start time.
	 */
	private Pair<List<CardData>, Map<Integer, CardData>> loadCardReadingLog(String aFileName) {
		SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		List<CardData> retList = new ArrayList<CardData>();
		Map<Integer, CardData> retMap = new HashMap<Integer, CardData>();

		// <日時>	DATA	<読取日時>	<カード番号>
		// <日時>	RESULT	<カード番号>	<スタート番号>	<クラス名>	<氏名>	<エラー>	<スタート時刻>
		try {
			// A missing file yields an empty list and map, and an IOException keeps whatever was
			// read so far.
			File data = new File(this.getFilesDir().getPath() + "/" + aFileName);
			if (data.exists()) {
				FileInputStream in = this.openFileInput(aFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				for (;(line = reader.readLine()) != null;) {
					try {
						if (line.equals("")) {
							continue;
						}
						String [] elements = line.split("\t");
						// Lines with three or fewer columns are skipped. A short DATA or RESULT
						// line throws, and the catch below logs and skips it.
						if (elements.length <= 2) {
							continue;
						}
						if (elements[1].equals("DATA")) {
							Date checkDate = readDateFormat.parse(elements[2]);
							int cardNumber = Integer.parseInt(elements[3]);
							CardData cardData = new CardData(checkDate, cardNumber);
							synchronized (retMap) {
								retMap.put(cardNumber, cardData);
								retList.add(cardData);
							}
						}
						else if (elements[1].equals("RESULT")) {
							// Files written before the error and start-time columns were appended
							// still load: those fields become "" and null.
							Integer cardNumber = Integer.valueOf(elements[2]);
							synchronized (retMap) {
								CardData cardData = retMap.get(cardNumber);
								if (cardData != null) {
									cardData.sent = true;
									cardData.startNumber = elements[3];
									cardData.className = elements[4];
									cardData.runnerName = elements[5];
									if (elements.length >= 7) {
										cardData.errorMessage = elements[6];
									}
									else {
										cardData.errorMessage = "";
									}
									if (elements.length >= 8) {
										try {
											if (elements[7].equals("")) {
												cardData.startTime = null;
											}
											else {
												cardData.startTime = Long.parseLong(elements[7]);
											}
										} catch (Exception e) {
											cardData.startTime = null;
										}
									}
									else {
										cardData.startTime = null;
									}
								}
							}
						}
					} catch (Exception e) {
						// One bad line is logged and skipped, and the rest of the file is still
						// read.
						e.printStackTrace();
						this.writeLog(e.getMessage(), e);
					}
				}
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new Pair<List<CardData>, Map<Integer, CardData>>(retList, retMap);
	}
	
	/**
	 * The DATA line holds the card's read time and number. It is called under the cardDataMap
	 * lock, so file order matches cardDataList.
	 */
	private void appendCardReadLog(CardData aCardData) {
		SimpleDateFormat readDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

		// <日時>	DATA	<読取日時>	<カード番号>
		String dateText = "\t" + readDateFormat.format(aCardData.checkDate);
		String cardText =  "\t" + Integer.toString(aCardData.cardNumber);
		this.appendCardDataLog("DATA" + dateText + cardText);
	}

	/**
	 * The column order must match what loadCardReadingLog reads. A null start time is written as
	 * an empty last column, which loads back as null.
	 */
	private void appendCardResultLog(int aCardNumber, String aStartNumber, String aClassName, String aRunnerName, Long aStartTime, String aErrorMessage) {
		// <日時>	RESULT	<カード番号>	<スタート番号>	<クラス名>	<氏名>	<エラー>	<スタート時刻>
		String value =
				"RESULT" + "\t" +
				Integer.toString(aCardNumber) + "\t" +
				aStartNumber + "\t" +
				aClassName + "\t" +
				aRunnerName + "\t" +
				aErrorMessage + "\t" +
				(aStartTime == null ? "" : Long.toString(aStartTime));
		this.appendCardDataLog(value);
	}
	
	/**
	 * synchronized on the service. The file is opened and closed for every line, so each record is
	 * on disk before the call returns.
	 */
	private synchronized void appendCardDataLog(String aValue) {
		SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		try {
			FileOutputStream out;

			// Writes to the file chosen in onCreate, not to one named for the current date.
			File data = new File(this.getFilesDir().getPath() + "/" + this.cardDataFileName);
			if (data.exists()) {
				out = this.openFileOutput(this.cardDataFileName, Context.MODE_APPEND);
			} else {
				out = this.openFileOutput(this.cardDataFileName, Context.MODE_PRIVATE);
			}
			PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 1 * 1024));
			printWriter.println(logDateFormat.format(new Date()) + "\t" + aValue);
			printWriter.flush();
			printWriter.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Today's date is added first even if its file does not exist yet. Every other matching file
	 * adds its date, and the list is returned newest first. A name whose eight characters after
	 * the prefix do not parse ends the scan, keeping the dates collected so far.
	 */
	public List<Date> getCardReadingLogDateList() {
		List<Date> dateList = new ArrayList<Date>();
		try {
			// カード読み取りログのファイルを日付の新しいものから取り出す
			File dataFileDir = new File(this.getFilesDir().getPath());
			File [] files = dataFileDir.listFiles();

			// カード読み取りデータファイルだけのリストを作成
			String prifix = BluetoothService.DATA_FILE_PRIFIX;
			String suffix = BluetoothService.DATA_FILE_SUFFIX;
			int prifixLength = prifix.length();
			SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			// The file name is excluded in the loop so today's date is not added twice.
			dateList.add(fileDateFormat.parse(this.cardDataFileName.substring(prifixLength, prifixLength+8)));
			for (File file : files) {
				String fileName = file.getName();
				if (fileName.equals(cardDataFileName) == false && fileName.startsWith(prifix) && fileName.endsWith(suffix)) {
					dateList.add(fileDateFormat.parse(fileName.substring(prifixLength, prifixLength+8)));
				}
			}
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}

		// Sorting ascending and then reversing gives the newest date first.
		Collections.sort(dateList);
		Collections.reverse(dateList);
		
		return dateList;
	}
	
	/**
	 * Deletes log and data files dated more than 28 days ago. The cutoff is 28L*24*60*60*1000 =
	 * 2,419,200,000 ms; the L suffix is needed because that exceeds Integer.MAX_VALUE
	 * (2,147,483,647).
	 */
	private void deleteOldLog() {
		try {
			// 4週間前より日付の古いログを消す
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			File filesDir = new File(this.getFilesDir().getPath());
			File [] files = filesDir.listFiles();
			int logFilePrifixLength = BluetoothService.LOG_FILE_PRIFIX.length();
			int dataFilePrifixLength = BluetoothService.DATA_FILE_PRIFIX.length();
			List<File> deleteFileList = new ArrayList<File>();
			for (File file : files) {
				String fileName = file.getName();
				// Both file kinds read eight date characters after their prefix. A date that fails
				// to parse skips only that file, while a name too short for substring ends the
				// whole pass in the outer catch.
				if (fileName.startsWith(BluetoothService.LOG_FILE_PRIFIX) && fileName.endsWith(LOG_FILE_SUFFIX)) {
					// ファイル名の日付部分を取得(8文字)
					String dateString = fileName.substring(logFilePrifixLength, logFilePrifixLength+8);
					try {
						Date date = dateFormat.parse(dateString);
						if (date.getTime() < System.currentTimeMillis() - 28L * 24 * 60 * 60 * 1000) {
							deleteFileList.add(file);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				else if (fileName.startsWith(BluetoothService.DATA_FILE_PRIFIX) && fileName.endsWith(BluetoothService.DATA_FILE_SUFFIX)) {
					// ファイル名の日付部分を取得(8文字)
					String dateString = fileName.substring(dataFilePrifixLength, dataFilePrifixLength+8);
					try {
						Date date = dateFormat.parse(dateString);
						if (date.getTime() < System.currentTimeMillis() - 28L * 24 * 60 * 60 * 1000) {
							deleteFileList.add(file);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}

			// Deletion happens after the scan, so the directory listing is not changed while it is
			// being read.
			for (File file : deleteFileList) {
				this.writeLog("[deleteOldLog] delete " + file.getName());
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
