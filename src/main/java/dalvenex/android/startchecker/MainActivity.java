/*
 * Drives a start-check station: the user picks a reader type (EMIT or SI), an adapter (a bonded
 * Bluetooth device or a permitted USB serial device) and server credentials, then starts
 * BluetoothService with those settings. Once connected, the screen shows a WebView page from the
 * server and the latest card result. onCreate loads the settings file and builds the UI. onResume
 * binds the service, registers receivers, pushes the settings into the widgets and probes USB
 * devices, asking for permission one device at a time before it fills the adapter spinner. Service
 * broadcasts drive syncControlCondition, which switches between the settings panel and the WebView
 * and locks or unlocks the inputs. Events are written to a daily log file in the app's files
 * directory, and files older than 28 days are removed.
 */
package dalvenex.android.startchecker;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import alnevel.util.BasicUtility;

import dalvenex.android.util.Log;
import dalvenex.android.util.UiEventHandler;

/**
 * Slot i of adapterAddressSpinnerId and slot i of adapterAddress describe the same adapter choice,
 * so both arrays must stay the same length. Settings live in plain fields: the UI callbacks write
 * them, loadConfig fills them, and saveConfig stores them when a connection is started.
 */
public class MainActivity extends Activity {
  private static final String TAG = "Mulka2StartChecker";
  private static final String CONFIG_FILE_NAME = "Mulka2StartChecker.ini";
  /**
   * Request codes matched in onActivityResult.
   */
  private static final int REQUEST_ENABLE_BT = 2;
  private static final int REQUEST_CARD_LIST = 3;
  
  /**
   * Action of the PendingIntent passed to UsbManager.requestPermission; usbPermissionReceiver
   * filters on the same string, so the two must match.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

  private BluetoothAdapter bluetoothAdapter = null;
  private PrintWriter logWriter;
  private Menu menu;

  
  /**
   * One spinner per adapter slot; prepareAdapterComboBox sizes its selection array from
   * adapterAddress.length but indexes it by spinner position.
   */
  private static final int[] adapterAddressSpinnerId = {
    R.id.cboAdapter
  };
  
  /**
   * USB device name mapped to the user's answer. Any key present, true or false, means the device
   * has already been asked, so checkUsbPermission will not ask again. Null until the first
   * permission broadcast arrives.
   */
  private Map<String, Boolean> permittedUsbDeviceMap;
  /**
   * True while a permission request is outstanding; onResume reads it to tell that it is resuming
   * after the system permission dialog.
   */
  private boolean waitForUsbPermission = false;
  /**
   * Armed by the timer path in onResume and cleared by checkDevices, so whichever of the receiver
   * or the 3-second timer runs first does the re-check and the other does nothing.
   */
  private boolean waitForCheckDevices = false;
  /**
   * Set once a pass over all probed USB drivers finds nothing left to ask about; this class never
   * resets it, so every later checkDevices call rebuilds the spinner.
   */
  private boolean usbAdapterChecked = false;

  /**
   * Keys of the settings file, written as "KEY=value" lines through name() and read back with
   * valueOf, so renaming a constant makes existing files lose that setting.
   */
  private enum EConfigKey {
    DEVICE_TYPE,
    ADAPTER_ADDRESS,
    HTTP_SERVER_DOMAIN,
    CLOUD_USER_ID,
    CLOUD_PASSWORD,
    CLOUD_USER_NAME,
    USB_BAUDRATE
  };
  
  /**
   * UI state derived from the service's connection status; NO_SERVICE means the activity is not
   * bound to the service.
   */
  public enum EControlCondition {
    NO_SERVICE,
    DISCONNECTED,
    CONNECTING,
    CONNECTED
  }
  
  /**
   * Null means "not yet applied". onResume sets it to null so the next syncControlCondition
   * redraws the UI whatever the previous state was.
   */
  private EControlCondition controlCondition;
  private BluetoothService bluetoothService;
  private ServiceConnection bluetoothServiceConnection;
  private BroadcastReceiver bluetoothServiceReceiver;
  private BroadcastReceiver usbPermissionReceiver;

  /**
   * Stays null until a type is chosen or loaded; connect refuses to start while it is null.
   */
  private BluetoothService.EDeviceType deviceType = null;
  /**
   * Null means never set; "" means prepareAdapterComboBox found no match for the slot. connect
   * skips both.
   */
  private String[] adapterAddress = new String[1];
  
  private String cloudPassword = "";
  private String cloudUserId = "";
  private String cloudUserName = "";
  private String httpServerDomain = "";
  /**
   * 0 only until loadConfig sets the 38400 default; syncViewValue turns any value other than 4800
   * into 38400.
   */
  private int usbBaudrate = 0;
  /**
   * Not written by saveConfig and not read by loadConfig, so it starts false for every new
   * activity instance.
   */
  private boolean ignoreChecksum = false;
  private UiEventHandler uiEventListner;
  /**
   * Start time of the previous card. The receiver compares against it to decide whether to
   * highlight a change, and ACTION_CONNECTED resets it so the first card after a connect is always
   * shown in red.
   */
  private String lastStartTime;

  @SuppressLint({ "SetJavaScriptEnabled", "InflateParams" })
  @Override
  public void onCreate(Bundle aSavedInstanceState) {
    super.onCreate(aSavedInstanceState);
    // The writer is created before the first writeLog so the lifecycle lines reach the file;
    // writeLog also works with a null writer, but then writes to logcat only.
    if(logWriter == null) {
      logWriter = makeLogWriter();
    }
    writeLog("[onCreate]");
    // Runs after the writer exists so each deletion is recorded in the new log.
    deleteOldLog();
     
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    // Only fills the fields. The widgets are populated later by syncViewValue in onResume, after
    // setContentView.
    loadConfig();
    setContentView(R.layout.activity_main);
    // A single placeholder entry is shown until prepareAdapterComboBox replaces the adapter, which
    // happens only after the USB permission round has finished.
    for(int i = 0; i < adapterAddressSpinnerId.length; i++) {
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      adapter.add(getString(R.string.label_usb_device_checking));
      Spinner spinner = (Spinner)findViewById(adapterAddressSpinnerId[i]);
      spinner.setAdapter(adapter);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
    initUiEventHandler();
    
    WebView pnlWebView = (WebView)findViewById(R.id.pnlWebView);
    // The WebViewClient keeps link navigation inside this view; JavaScript is enabled for the
    // server page.
    pnlWebView.setWebViewClient(new WebViewClient());
    pnlWebView.getSettings().setLoadWithOverviewMode(true);
    pnlWebView.getSettings().setJavaScriptEnabled(true);
    
    // A custom title view replaces the action bar title; clicking it reloads the start-check page
    // while connected (see labelClicked).
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayShowTitleEnabled(false);
    LayoutInflater inflator = LayoutInflater.from(this);
    View viewLayout = inflator.inflate(R.layout.layout_title, null);
    TextView lblActivityTitle = (TextView)viewLayout.findViewById(R.id.lblActivityTitle);
    uiEventListner.listenLabelClick(lblActivityTitle, R.id.lblActivityTitle);
    actionBar.setCustomView(viewLayout);
    lblActivityTitle.setText(R.string.title_activity_main);
  }
  @Override
  public boolean onCreateOptionsMenu(Menu aMenu) {
    super.onCreateOptionsMenu(aMenu);
    getMenuInflater().inflate(R.menu.menu_main, aMenu);
    // Kept so that syncMenuItem can update items later. syncMenuItem ignores calls made before the
    // menu exists, so the current state is applied here.
    menu = aMenu;
    syncMenuItem();
    return true;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    writeLog("[onStart]");
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    writeLog("[onResume]");
    // Forces the next syncControlCondition to redraw. Binding is asynchronous, so this first call
    // usually sees no service and shows NO_SERVICE; onServiceConnected then calls it again with
    // the real status.
    controlCondition = null;
    bindResource();
    syncViewValue();
    syncControlCondition();
    
    // Receivers are unregistered in onPause, so a permission answer given while the activity was
    // paused may never arrive; the timer below covers that case.
    if(waitForUsbPermission) {
      writeLog("[onResume] waitForUsbPermission set to false");
      waitForUsbPermission = false;
      waitForCheckDevices = true;
      // re-check the devices later in case the permission broadcast does not arrive
      final Timer timer = new Timer();
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          if(waitForCheckDevices) {
            waitForCheckDevices = false;
            writeLog("[onResume] re-check after 3sec");
            // A null connection means the activity was paused again before the timer fired, so the
            // re-check is skipped.
            if(bluetoothServiceConnection != null) {
              try {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    checkDevices();
                  }
                });
              } catch(Exception error) {
              }
            }
          }
        }  
      };
      // Fires once after 3000 ms, then ends the timer's thread. If the permission receiver already
      // ran checkDevices, waitForCheckDevices is false and nothing happens. The deferred check runs
      // on the UI thread.
      timer.schedule(timerTask, 3000);
    } else {
      checkDevices();
    }   
  }
  
  @Override
  protected void onPause() {
    writeLog("[onPause]");
    super.onPause();
    // Unbinds the service and drops all three receivers; bindResource recreates them on the next
    // onResume.
    unbindResource();
    if(logWriter != null) {
      logWriter.flush();
    }
  }

  @Override
  protected void onStop() {
    writeLog("[onStop]");
    super.onStop();
    if(logWriter != null) {
      logWriter.flush();
    }
  }
  
  @Override
  protected void onDestroy() {
    writeLog("[onDestroy]");
    super.onDestroy();
    
    WebView pnlWebView = (WebView)findViewById(R.id.pnlWebView);
    // The WebView is destroyed explicitly when the activity is destroyed.
    pnlWebView.destroy();

    if(logWriter != null) {
      logWriter.flush();
      logWriter.close();
      logWriter = null;
      
    }
  }
  
  @Override
  public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
    boolean result = false;
    // While connected, Back walks the WebView history and is always consumed, even when there is
    // no page to go back to, so Back cannot close the activity in that state. Other keys and other
    // states use the default handling.
    if(controlCondition != null && controlCondition == EControlCondition.CONNECTED) {
      WebView pnlWebView = (WebView)findViewById(R.id.pnlWebView);
      if(aKeyCode == KeyEvent.KEYCODE_BACK) {
        if(pnlWebView.canGoBack()) {
          pnlWebView.goBack();
        }
        result = true;
      } else {
        result = super.onKeyDown(aKeyCode, aEvent);
      }
    } else {
      result = super.onKeyDown(aKeyCode, aEvent);
    }
    return result;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_ENABLE_BT:
      writeLog("[onActivityResult] REQUEST_ENABLE_BT resultCode=" + resultCode);
      // The device check runs again whatever the result code, which picks up newly enabled
      // Bluetooth and its bonded devices.
      checkDevices();
      break;
    case REQUEST_CARD_LIST:
      if(resultCode == Activity.RESULT_OK && data != null) {
        // CardListActivity returns a command string, which is handed to the service to send again.
        String cardCommandString = data.getExtras().getString(BluetoothService.PARAM_KEY_CARD_COMMAND_STRING);
        bluetoothService.resendCard(cardCommandString);
      }
      break;
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem) {
    // Flushes buffered log lines so the log screen opened below can read them.
    if(logWriter != null) {
      logWriter.flush();
    }
    
    switch (aItem.getItemId()) {
    // One menu item acts as Start while disconnected and as Stop, with a confirmation, while
    // connected; in CONNECTING it does nothing.
    case R.id.mnuCommand:
      if(bluetoothService != null) {
        BluetoothService.EConnectionStatus connectionStatus = bluetoothService.getConnectionStatus();
        switch (connectionStatus) {
        case DISCONNECTED:
          // Disabled during the attempt and re-enabled when connect returns false (a validation
          // toast, the no-adapter dialog or no service). After a successful start it stays
          // disabled until syncMenuItem applies the next state.
          aItem.setEnabled(false);
          if(!connect(true)) {
            aItem.setEnabled(true);
          }
          break;
        case CONNECTED:
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
          dialogBuilder.setTitle(R.string.dialog_stop_title);
          dialogBuilder.setPositiveButton(R.string.dialog_stop_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
              // Only asks the service to stop; nothing in the UI is changed here.
              bluetoothService.tryStopService();
            }
          });
          dialogBuilder.setNegativeButton(R.string.dialog_stop_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
            }
          });
          dialogBuilder.show();
          break;

        default:
          break;
        }
      }
      break;
    case R.id.mnuCardList:
      Intent intent = new Intent(this, CardListActivity.class);
      // The selected card comes back through onActivityResult under REQUEST_CARD_LIST.
      startActivityForResult(intent, REQUEST_CARD_LIST);
      break;
    case R.id.mnuShowLog:
      Intent intentLog = new Intent(this, LogActivity.class);
      startActivity(intentLog);
      break;
    case R.id.mnuClose:
      finish();
      break;
    default:
      break;
    }

    // Returns true for every item, including ids not handled above.
    return true;
    
  }
  
  private void initUiEventHandler() {
    // The callbacks copy widget changes into the settings fields. syncViewValue and
    // syncControlCondition wrap their own widget updates in setIgnoreEvent(true/false) so these
    // callbacks do not echo those updates back.
    uiEventListner = new UiEventHandler() {
      @Override
      public void afterTextChanged(int aId, String aValue) {
        switch (aId) {
        case R.id.txtUserId:
          cloudUserId = aValue;
          break;
        case R.id.txtPassword:
          cloudPassword = aValue;
          break;
        case R.id.txtUserName:
          cloudUserName = aValue;
          break;
        case R.id.txtDomain:
          httpServerDomain = aValue;
          break;
        default:
          break;
        }
      }

      
      @Override
      public void radioGroupChanged(int aId, int aCheckedId) {
        switch (aId) {
        case R.id.rdoDevice:
          // Baud-rate options apply only to SI and the checksum box only to EMIT, so choosing a
          // type shows one group and hides the other.
          BluetoothService.EDeviceType newValue = null;
          RadioGroup rdoBaudrate = (RadioGroup)findViewById(R.id.rdoBaudrate);
          TextView lblBaudrate = (TextView)findViewById(R.id.lblBaudrate);
          CheckBox chkIgnoreCheckSum = (CheckBox)findViewById(R.id.chkIgnoreCheckSum);
          switch (aCheckedId) {
          case R.id.rdoDeviceEMIT:
            newValue = BluetoothService.EDeviceType.EMIT;
            rdoBaudrate.setVisibility(View.GONE);
            lblBaudrate.setVisibility(View.GONE);
            chkIgnoreCheckSum.setVisibility(View.VISIBLE);
            break;
          case R.id.rdoDeviceSI:
            newValue = BluetoothService.EDeviceType.SI;
            rdoBaudrate.setVisibility(View.VISIBLE);
            lblBaudrate.setVisibility(View.VISIBLE);
            chkIgnoreCheckSum.setVisibility(View.GONE);
            break;
          case -1:
            newValue = null;
            rdoBaudrate.setVisibility(View.GONE);
            lblBaudrate.setVisibility(View.GONE);
            chkIgnoreCheckSum.setVisibility(View.GONE);
            break;
          default:
            break;
          }
          // Reduces to "newValue is not null and differs", so clearing the group (-1) hides the
          // options but keeps the previous type: deviceType SI with aCheckedId -1 stays SI.
          if((deviceType == null && newValue != null) || (newValue != null && newValue != deviceType)) {
            deviceType = newValue;
          }
          break;
        case R.id.rdoBaudrate:
          // A cleared group (-1) falls back to 38400; unknown ids leave the current value
          // unchanged.
          switch(aCheckedId) {
          case R.id.rdoBaudrate38400:
            usbBaudrate = 38400;
            break;
          case R.id.rdoBaudrate4800:
            usbBaudrate = 4800;
            break;
          case -1:
            usbBaudrate = 38400;
            break;
          }
          break;
        default:
          break;
        }
      }

      @Override
      public void labelClicked(int aId) {
        switch(aId) {
        case R.id.lblActivityTitle:
          // Rebuilds the same URL that syncControlCondition loads, from scheme, "://", domain and
          // PAGE_START_CHECK, so a title tap returns the WebView to the start-check page.
          if(controlCondition != null && controlCondition == EControlCondition.CONNECTED) {
            String serverScheme = bluetoothService.getServerScheme();
            String serverDomain = bluetoothService.getServerDomain();
            WebView pnlWebView = (WebView)findViewById(R.id.pnlWebView);
            String url = serverScheme + "://" + serverDomain + BluetoothService.PAGE_START_CHECK;
            writeLog("[WebView] loadUrl " + url);
            pnlWebView.loadUrl(url);
          }
          break;
        }
      }

      @Override
      public void checkBoxClicked(int aId, boolean aChecked) {
        switch(aId) {
        case R.id.chkIgnoreCheckSum:
          if(aChecked) {
            ignoreChecksum =  true;
          } else {
            ignoreChecksum = false;
          }
          break;
        default:
          break;
        }
        
      }

      
    };
    uiEventListner.listen(this, R.id.txtUserId);
    uiEventListner.listen(this, R.id.txtPassword);
    uiEventListner.listen(this, R.id.txtUserName);
    uiEventListner.listen(this, R.id.txtDomain);
    uiEventListner.listen(this, R.id.rdoDevice);
    uiEventListner.listen(this, R.id.rdoBaudrate);
    uiEventListner.listen(this, R.id.chkIgnoreCheckSum);
        
    // Reads the adapter address back out of the spinner's display text, in the form built by
    // prepareAdapterComboBox.
    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> aAdapterview, View aView, int aPosition, long aId) {
        String selectedAdapterAddress = null;
        try {
          // the address is the text between the last "[" and "]"
          String selectedString = ((TextView)aView).getText().toString();
          // Entries without "[" such as "---" give null. For "Reader [A1:B2]" the text between the
          // last "[" and the last "]" gives "A1:B2".
          if(selectedString.lastIndexOf("[") >= 0) {
            selectedAdapterAddress = selectedString.substring(selectedString.lastIndexOf("[") + 1, selectedString.lastIndexOf("]"));
          }
        } catch(Exception error) {            
        }
        // Finds which adapter slot this spinner feeds; -1 means the spinner is not one of
        // adapterAddressSpinnerId.
        int adapterValiableIndex = -1;
        Spinner spiner = (Spinner)aAdapterview;
        for(int i = 0; i < adapterAddressSpinnerId.length; i++) {
          if(adapterAddressSpinnerId[i] == spiner.getId()) {
            adapterValiableIndex = i;
            break;
          }
        }
        if(adapterValiableIndex != -1) {
          // Stores only real changes, including going to null when "---" is picked.
          if((selectedAdapterAddress == null && adapterAddress[adapterValiableIndex] != null) || (selectedAdapterAddress != null && !selectedAdapterAddress.equals(adapterAddress[adapterValiableIndex]))) {
            adapterAddress[adapterValiableIndex] = selectedAdapterAddress;
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> aAdapterview) {
      }     
    };

    for(int i =0; i < adapterAddressSpinnerId.length; i++) {
      Spinner spinner = (Spinner)findViewById(adapterAddressSpinnerId[i]);
      spinner.setOnItemSelectedListener(onItemSelectedListener);
    }
  }
  
  /**
   * Validates the fields in a fixed order and shows the first failure as a toast. Returns true
   * only after the service has been given the settings and started. Passing false skips the "no
   * adapter" confirmation; the dialog's Yes button uses that.
   */
  private boolean connect(boolean aCheckAdapterExists) {
    boolean result = false;
    writeLog("[connect]");
    if(deviceType == null) {
      showToast("Device type is not selected.", Toast.LENGTH_SHORT);
    } else if(cloudUserId == null || cloudUserId.trim().equals("")) {
      showToast("User ID is empty.", Toast.LENGTH_SHORT);
    } else if(cloudPassword == null || cloudPassword.trim().equals("")) {
      showToast("Password is empty.", Toast.LENGTH_SHORT);
    } else if(cloudUserName == null || cloudUserName.trim().equals("")) {
      showToast("User name is empty.", Toast.LENGTH_SHORT);
    } else if(httpServerDomain == null || httpServerDomain.trim().equals("")) {
      showToast("HTTP Server Domain is empty.", Toast.LENGTH_SHORT);
    } else {
      // Drops null, empty and duplicate addresses; the list given to the service can therefore be
      // empty only after the user confirmed the dialog below.
      Set<String> adapterAddressSet = new HashSet<String>();
      for(int i = 0; i < adapterAddress.length; i++) {
        String address = adapterAddress[i];
        if(address != null && !address.equals("") && !adapterAddressSet.contains(address)) {
          adapterAddressSet.add(address);
        }
      }
      // With no adapter, the method asks for confirmation and returns false at once; Yes re-runs
      // connect(false), which proceeds with an empty address list.
      if(adapterAddressSet.size() == 0 && aCheckAdapterExists) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.dialog_adapterCheck_title);
        dialogBuilder.setPositiveButton(R.string.dialog_adapterCheck_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface aDialog, int aWhich) {
            connect(false);          
          }
        });
        dialogBuilder.setNegativeButton(R.string.dialog_adapterCheck_no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface aDialog, int aWhich) {
          }
        });
        dialogBuilder.show();
        return result;
      }
      if(bluetoothService == null) {
        showToast("Service is not ready.", Toast.LENGTH_SHORT);
        return result;
      }
      // Settings are saved only after every check has passed, and before the service starts.
      saveConfig();
      if(logWriter != null) {
        logWriter.flush();
      }
      // The bound service receives the settings before startService. startService makes it a
      // started service, so it keeps running after onPause unbinds.
      bluetoothService.setCondition(deviceType, new ArrayList<String>(adapterAddressSet), httpServerDomain, cloudUserId, cloudPassword, cloudUserName, usbBaudrate, ignoreChecksum);
      Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
      startService(intent);
      result = true;
    }
    return result;
  }
  
  /**
   * Pushes the current field values into the widgets and applies the same visibility rules as
   * radioGroupChanged.
   */
  private void syncViewValue() {
    // Without this, rdoDevice.check and setText below would trigger the UiEventHandler callbacks
    // and write the values back into the fields.
    uiEventListner.setIgnoreEvent(true);
    EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
    EditText txtUserId = (EditText)findViewById(R.id.txtUserId);
    EditText txtUserName = (EditText)findViewById(R.id.txtUserName);
    EditText txtDomainName = (EditText)findViewById(R.id.txtDomain);
    RadioGroup rdoDevice = (RadioGroup)findViewById(R.id.rdoDevice);
    RadioGroup rdoBaudrate = (RadioGroup)findViewById(R.id.rdoBaudrate);
    TextView lblBaudrate = (TextView)findViewById(R.id.lblBaudrate);
    CheckBox chkIgnoreCheckSum = (CheckBox)findViewById(R.id.chkIgnoreCheckSum);
 
    if(deviceType != null) {
      switch(deviceType) {
      case EMIT:
        rdoDevice.check(R.id.rdoDeviceEMIT);
        rdoBaudrate.setVisibility(View.GONE);
        lblBaudrate.setVisibility(View.GONE);
        chkIgnoreCheckSum.setVisibility(View.VISIBLE);
        break;
      case SI:
        rdoDevice.check(R.id.rdoDeviceSI);
        rdoBaudrate.setVisibility(View.VISIBLE);
        lblBaudrate.setVisibility(View.VISIBLE);
        chkIgnoreCheckSum.setVisibility(View.GONE);
        break;
      default:
        break;
      }
    } else {
      rdoBaudrate.setVisibility(View.GONE);
      lblBaudrate.setVisibility(View.GONE);
      chkIgnoreCheckSum.setVisibility(View.GONE);
    }
    txtUserId.setText(cloudUserId);
    txtPassword.setText(cloudPassword);
    txtUserName.setText(cloudUserName);
    txtDomainName.setText(httpServerDomain);
    // Normalises the baud rate: any stored value other than 4800 (0, or an odd number from the
    // file) becomes 38400 in both the field and the UI.
    if(usbBaudrate == 4800) {
      rdoBaudrate.check(R.id.rdoBaudrate4800);
    } else {
      usbBaudrate = 38400;
      rdoBaudrate.check(R.id.rdoBaudrate38400);
    }
    
    TextView lblVersionName = (TextView)findViewById(R.id.lblVersionName);
    lblVersionName.setText("Ver." + getVersionName(getApplicationContext()));
    uiEventListner.setIgnoreEvent(false);
  }
  
  private void syncControlCondition() {
    writeLog("[syncControlCondition] start");
    // Stays null if the service reports a status not listed below.
    EControlCondition newControlCondition = null;
    if(bluetoothService == null) {
      newControlCondition = EControlCondition.NO_SERVICE;
    } else {
      BluetoothService.EConnectionStatus connectionStatus = bluetoothService.getConnectionStatus();
      switch (connectionStatus) {
      case DISCONNECTED:
        newControlCondition = EControlCondition.DISCONNECTED;
        break;
      case CONNECTING:
        newControlCondition = EControlCondition.CONNECTING;
        break;
      case CONNECTED:
        newControlCondition = EControlCondition.CONNECTED;
        break;
      default:
        break;
      }
    }
    
    // The UI is rebuilt only when the state changes or after onResume has reset it, so repeated
    // broadcasts in the same state do not reload the WebView.
    if(controlCondition == null || (controlCondition != newControlCondition)) {
      controlCondition = newControlCondition;
      uiEventListner.setIgnoreEvent(true);
      RadioButton rdoDeviceEmit = (RadioButton)findViewById(R.id.rdoDeviceEMIT);
      RadioButton rdoDeviceSI = (RadioButton)findViewById(R.id.rdoDeviceSI);
      EditText txtDomainName = (EditText)findViewById(R.id.txtDomain);
      EditText txtUserId = (EditText)findViewById(R.id.txtUserId);
      CheckBox chkIgnoreCheckSum = (CheckBox)findViewById(R.id.chkIgnoreCheckSum);
      EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
      EditText txtUserName = (EditText)findViewById(R.id.txtUserName);
      RadioButton rdoBaudrate38400 = (RadioButton)findViewById(R.id.rdoBaudrate38400);
      RadioButton rdoBaudrate4800 = (RadioButton)findViewById(R.id.rdoBaudrate4800);
      ScrollView pnlScroll = (ScrollView)findViewById(R.id.pnlScroll);
      TextView lblLastCard = (TextView)findViewById(R.id.lblLastCard);
      WebView pnlWebView = (WebView)findViewById(R.id.pnlWebView);
      
      // Only DISCONNECTED unlocks the settings. CONNECTING and NO_SERVICE lock them but keep the
      // settings panel visible; CONNECTED locks them and shows the WebView.
      boolean showWebView = false;
      boolean enableSetting = false;
  
      
      switch (controlCondition) {
      case CONNECTED:
        writeLog("[syncControlCondition] connected");
        showWebView = true;
        break;
      case CONNECTING:
        writeLog("[syncControlCondition] connecting");
        break;
      case DISCONNECTED:
        writeLog("[syncControlCondition] disconnected");
        enableSetting = true;
        break;
      case NO_SERVICE:
        writeLog("[syncControlCondition] no service");
        break;
      default:
        break;
      }
      syncMenuItem();
      if(showWebView) {
        pnlScroll.setVisibility(View.INVISIBLE);
        lblLastCard.setVisibility(View.VISIBLE);
        pnlWebView.setVisibility(View.VISIBLE);
        lblLastCard.setText(R.string.message_read_card);
        // The session cookie is set before loadUrl so the first page request already carries it.
        setCookieToWebView();
        String url = bluetoothService.getServerScheme() + "://" + bluetoothService.getServerDomain() + BluetoothService.PAGE_START_CHECK;
        writeLog("[WebView] loadUrl " + url);
        pnlWebView.loadUrl(url);
      } else {
        pnlScroll.setVisibility(View.VISIBLE);
        lblLastCard.setVisibility(View.INVISIBLE);
        pnlWebView.setVisibility(View.INVISIBLE);
      }
      rdoDeviceEmit.setEnabled(enableSetting);
      rdoDeviceSI.setEnabled(enableSetting);
      txtDomainName.setEnabled(enableSetting);
      txtUserId.setEnabled(enableSetting);
      chkIgnoreCheckSum.setEnabled(enableSetting);
      txtPassword.setEnabled(enableSetting);
      txtUserName.setEnabled(enableSetting);
      rdoBaudrate38400.setEnabled(enableSetting);
      rdoBaudrate4800.setEnabled(enableSetting);
      
      for(int i =0; i < adapterAddressSpinnerId.length; i++) {
        Spinner spinner = (Spinner)findViewById(adapterAddressSpinnerId[i]);
        spinner.setEnabled(enableSetting);
      }
      uiEventListner.setIgnoreEvent(false);
      writeLog("[syncControlCondition] finish");
    }
    
  }
  
  private void setCookieToWebView(){
    // Copies the service's session cookie into the WebView cookie store under the server domain
    // and flushes it to storage; a null cookie leaves the store unchanged. Used on entering
    // CONNECTED and on ACTION_SERVER_RELOGGEDIN.
    String sessionCookie = bluetoothService.getSessionCookie();
    String serverScheme = bluetoothService.getServerScheme();
    String serverDomain = bluetoothService.getServerDomain();
    if(sessionCookie != null) {
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.setCookie(serverDomain, sessionCookie);
      writeLog("[syncControlCondition] set cookie " + serverScheme + "://" + serverDomain);
      cookieManager.flush();
    }    
  }

  private void syncMenuItem() {
    // Does nothing until both the menu and a state exist; onCreateOptionsMenu calls it again once
    // the menu is ready.
    if(controlCondition != null && menu != null) {
      MenuItem mnuCommand = menu.findItem(R.id.mnuCommand);
      MenuItem mnuShowLog = menu.findItem(R.id.mnuShowLog);
      switch (controlCondition) {
      // The log item is usable only while disconnected. The command item is disabled in NO_SERVICE
      // and CONNECTING, is titled Start in DISCONNECTED and Stop in CONNECTED.
      case NO_SERVICE:
        mnuCommand.setEnabled(false);
        mnuShowLog.setEnabled(false);
        break;
      case DISCONNECTED:
        mnuCommand.setEnabled(true);
        mnuCommand.setTitle(R.string.button_start);
        mnuShowLog.setEnabled(true);
        break;
      case CONNECTING:
        mnuCommand.setEnabled(false);
        mnuShowLog.setEnabled(false);
        break;
      case CONNECTED:
        mnuCommand.setEnabled(true);
        mnuCommand.setTitle(R.string.button_stop);
        mnuShowLog.setEnabled(false);
        break;
      default:
        break;
      }
    }


  }
  
  private void bindResource() {
    // Each resource is created only when its field is null, so calling this on every onResume sets
    // each up once per resume; unbindResource clears the fields.
    if(bluetoothServiceConnection == null) {
      bluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService) {
          writeLog("[bluetoothServiceConnection] onServiceConnected");
          // bluetoothService is available only from here on. Code that dereferences it relies on
          // being reached after this callback.
          bluetoothService = ((BluetoothService.BluetoothServiceBinder)aService).getService();
          syncControlCondition();
        }
        @Override
        public void onServiceDisconnected(ComponentName aName) {
          writeLog("[bluetoothServiceConnection] onServiceDisconnected");
          // Only the reference is cleared; controlCondition is not recomputed here.
          bluetoothService = null;
        }
      };
      writeLog("[bindResource] bluetoothServiceConnection");
      Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
      bindService(intent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if(bluetoothServiceReceiver == null) {
      bluetoothServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
          String action = aIntent.getAction();
          // Every connection-state broadcast ends in syncControlCondition, which reads the status
          // from the service rather than from the action.
          if(action.equals(BluetoothService.ACTION_CONNECTING)) {
            showToast(getString(R.string.toast_connecting), Toast.LENGTH_SHORT);
            syncControlCondition();
          } else if(action.equals(BluetoothService.ACTION_CONNECTED)) {
            // Clearing lastStartTime makes the first card after a connect show its start time in
            // red.
            showToast(getString(R.string.toast_connected) + " : " + bluetoothService.getEventName(), Toast.LENGTH_SHORT);
            lastStartTime = null;
            syncControlCondition();
          } else if(action.equals(BluetoothService.ACTION_DISCONNECTED)) {
            showToast(getString(R.string.toast_disconnected), Toast.LENGTH_SHORT);
            syncControlCondition();
          } else if(action.equals(BluetoothService.ACTION_CONNECTION_FAILED)) {
            // The error text is optional; without it, only the state update happens.
            String message = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_ERROR_MESSAGE);
            if(message != null) {
              showToast(message, Toast.LENGTH_SHORT);
            }
            syncControlCondition();
          } else if(action.equals(BluetoothService.ACTION_SERVER_RECEIVED)) {
            // the result is shown as HTML, so its text ("<card number> error", runner names) is escaped
            String checkResult = BasicUtility.escapeHtmlIlligalChar(aIntent.getExtras().getString(BluetoothService.PARAM_KEY_CHECK_RESULT));
            String startTime = aIntent.getExtras().getString(BluetoothService.PARAM_KEY_START_TIME);
            TextView lblLastCard = (TextView)findViewById(R.id.lblLastCard);
            String text;
            // a start time differing from the previous card is shown in red
            if(startTime != null && !startTime.equals("")) {
              // Example: a previous card at "10:02" followed by a card at "10:02" is shown bold
              // only; a card at "10:03" is shown in red. A missing start time shows a red "--:--"
              // and leaves lastStartTime unchanged.
              if(lastStartTime != null && lastStartTime.equals(startTime)) {
                text = "<b>" + startTime + "</b> - " + checkResult;
              } else {
                text = "<font color=\"red\"><b>" + startTime + "</b></font> - " + checkResult;
              }
              lblLastCard.setText(Html.fromHtml(text));
              lastStartTime = startTime;
            } else {
              text = "<font color=\"red\"><b>--:--</b></font> - " + checkResult;
              lblLastCard.setText(Html.fromHtml(text));
            }
          } else if(action.equals(BluetoothService.ACTION_SERVER_RELOGGEDIN)) {
            setCookieToWebView();
          }
        }
      };
      writeLog("[bindResource] bluetoothServiceReceiver");
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothService.ACTION_CONNECTING);
      filter.addAction(BluetoothService.ACTION_CONNECTION_FAILED);
      filter.addAction(BluetoothService.ACTION_CONNECTED);
      filter.addAction(BluetoothService.ACTION_DISCONNECTED);
      filter.addAction(BluetoothService.ACTION_SERVER_RECEIVED);
      filter.addAction(BluetoothService.ACTION_SERVER_RELOGGEDIN);
      registerAppReceiver(bluetoothServiceReceiver, filter);
    }
    
    if(usbPermissionReceiver == null) {
      usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if(ACTION_USB_PERMISSION.equals(action)) {
            // Locks the receiver object itself around the read and update of
            // permittedUsbDeviceMap.
            synchronized(this) {
              if(permittedUsbDeviceMap == null) {
                permittedUsbDeviceMap = new HashMap<String, Boolean>();
              }
              UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
              if(device != null) {
                // A refusal is recorded as false, so the device counts as asked and is never
                // listed in the spinner.
                if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                  permittedUsbDeviceMap.put(device.getDeviceName(), true);
                  writeLog("[usbPermissionReceiver] permitted " + device.getDeviceName());
                } else {         
                  permittedUsbDeviceMap.put(device.getDeviceName(), false);
                  writeLog("[usbPermissionReceiver] not permitted " + device.getDeviceName());
                }
              }
            }
          }
          // Runs for every broadcast reaching this receiver. checkDevices then asks about the next
          // unasked device or builds the spinner, and it clears waitForCheckDevices so the pending
          // timer does nothing.
          waitForUsbPermission = false;
          checkDevices();
        }
      };
      writeLog("[bindResource] usbPermissionReceiver");
      IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
      registerAppReceiver(usbPermissionReceiver, filter);
    }

  }

  private void registerAppReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter) {
    // From API 33 a runtime receiver takes an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts
    // from other apps out. Older versions use the overload without the flag.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(aReceiver, aFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(aReceiver, aFilter);
    }
  }
  
  private void unbindResource() {
    // Each release sits in its own try so a failure in one does not skip the others. The field is
    // cleared either way so bindResource creates a fresh object next time.
    if(bluetoothServiceConnection != null) {
      try {
        writeLog("[unbindResource] bluetoothServiceConnection");
        unbindService(bluetoothServiceConnection);
      } catch(RuntimeException error){
        writeLog("cannot unbind bluetoothServiceConnection", error);
      }
      bluetoothServiceConnection = null;
    }
    if(bluetoothServiceReceiver != null) {
      try {
        writeLog("[unbindResource] bluetoothServiceReceiver");
        unregisterReceiver(bluetoothServiceReceiver);
      } catch(RuntimeException error){
        writeLog("cannot unregister bluetoothServiceReceiver", error);
      }
      bluetoothServiceReceiver = null;
    }
    if(usbPermissionReceiver != null) {
      try {
        writeLog("[unbindResource] usbPermissionReceiver");
        unregisterReceiver(usbPermissionReceiver);
      } catch(RuntimeException error){
        writeLog("cannot unregister usbPermissionReceiver", error);
      }
      usbPermissionReceiver = null;
    }
  }

  private void checkDevices() {
    writeLog("[checkDevices] start");
    // Cleared first so the timer in onResume cannot repeat a check that has already started.
    waitForCheckDevices = false;
    checkUsbPermission();
    
    // The spinner is built only after checkUsbPermission has completed one full pass with no
    // request left open.
    if(usbAdapterChecked) {
      prepareAdapterComboBox();
    }
    writeLog("[checkDevices] finish");
  }
  
  
  private void checkUsbPermission() {
    writeLog("[checkUsbPermission] start");
    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    // Lists attached USB devices for which the usb-serial library has a driver; other devices
    // never appear.
    List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
    for(UsbSerialDriver driver : availableDrivers){
      UsbDevice device = driver.getDevice();
      String deviceName = device.getDeviceName();
      // A device with no serial ports gets a long toast on every check and is otherwise skipped.
      if(driver.getPorts() == null || driver.getPorts().size() == 0) {
        showToast(getString(R.string.message_usb_not_available) + " " + deviceName, Toast.LENGTH_LONG);        
      } else if(permittedUsbDeviceMap == null || !permittedUsbDeviceMap.containsKey(deviceName)) {
        // ask for one device at a time; the receiver calls checkDevices() again
        waitForUsbPermission = true;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(device, permissionIntent);
        writeLog("[checkUsbPermission] return false cause = " + deviceName);
        return;
      }
    }
    // Reached when every probed device is portless or already answered, including when no device
    // is attached.
    usbAdapterChecked = true;
    writeLog("[checkUsbPermission] return true");
    return;
  }
  
  private void prepareAdapterComboBox() {
    writeLog("[prepareAdapterComboBox] start");
    // selection[i] will hold the position in the new adapter of slot i's saved address, or -1 if
    // that address is not listed.
    int[] selection = new int[adapterAddress.length];
    for(int i = 0; i < adapterAddress.length; i++) {
      selection[i] = -1;
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item); 
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // Position 0 is always "---", so real devices start at position 1.
    adapter.add("---");
    Set<BluetoothDevice> btDeviceSet = null;
    // Bonded Bluetooth devices are listed only when an adapter exists and is enabled.
    if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      btDeviceSet = bluetoothAdapter.getBondedDevices();
    }
    if (btDeviceSet != null) {
      for (BluetoothDevice btDevice : btDeviceSet) {
        String address = btDevice.getAddress();
        // The "name [address]" format is what onItemSelected parses back.
        adapter.add(btDevice.getName() + " [" + address + "]");
        for(int i = 0; i < adapterAddress.length; i++) {
          if(adapterAddress[i] != null && adapterAddress[i].equals(address)) {
            // adapter.getCount() - 1 is the position of the item just added: with "---" and two
            // bonded devices, the second device is at 2.
            selection[i] = adapter.getCount() - 1;
          }
        }
      }
    }
    
    List<Integer> notSelectedUseDevicePosList = new ArrayList<Integer>();
    List<String> notSelectedUseDeviceNameList = new ArrayList<String>();
    
    // Only USB devices whose permission was granted are listed.
    if(permittedUsbDeviceMap != null) {
      UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
      for(UsbSerialDriver driver : availableDrivers){
        String deviceName = driver.getDevice().getDeviceName();
        if(permittedUsbDeviceMap.containsKey(deviceName) && permittedUsbDeviceMap.get(deviceName)) {
          String lastAddress = "";
          // The label uses the last path segment of the device name, so "x/y/005" gives "005". A
          // name with no "/" after index 0 gives an empty suffix.
          int lastSepPos = deviceName.lastIndexOf('/');
          if(lastSepPos > 0) {
            lastAddress = deviceName.substring(lastSepPos + 1);
          }
          // The driver's class name is shortened by removing "SerialDriver", so "XyzSerialDriver"
          // becomes "Xyz".
          adapter.add(getString(R.string.usb_device) + lastAddress + "(" + driver.getClass().getSimpleName().replaceAll("SerialDriver", "") + ") [" + deviceName + "]");
          boolean found = false;
          for(int i = 0; i < adapterAddress.length; i++) {
            if(adapterAddress[i] != null && adapterAddress[i].equals(deviceName)) {
              selection[i] = adapter.getCount() - 1;
              found = true;
              break;
            }
          }
          // USB devices that match no saved address are remembered for automatic assignment below.
          if(!found) {
            notSelectedUseDevicePosList.add(adapter.getCount() - 1);
            notSelectedUseDeviceNameList.add(deviceName);
          }
        }
      }
    }
    
    for(int i =0; i < adapterAddressSpinnerId.length; i++) {
      Spinner spinner = (Spinner)findViewById(adapterAddressSpinnerId[i]);
      // Every spinner shares the same adapter. A slot whose saved address was not found is set to
      // "".
      spinner.setAdapter(adapter);
      if(selection[i] != -1) {
        spinner.setSelection(selection[i]);
      } else {
        adapterAddress[i] = "";
      }
    }

    // assign USB Device
    
    for(int notSelectedUsbDeviceIndex = 0; notSelectedUsbDeviceIndex < notSelectedUseDevicePosList.size(); notSelectedUsbDeviceIndex++) {
      // Each unmatched USB device fills the first slot still unassigned. Example: the saved
      // Bluetooth address is no longer bonded and one USB device is permitted, so slot 0 selects
      // that device and stores its name.
      for(int i =0; i < adapterAddressSpinnerId.length; i++) {
        if(selection[i] != -1) {
          continue;
        }
        int pos = notSelectedUseDevicePosList.get(notSelectedUsbDeviceIndex);
        String deviceName = notSelectedUseDeviceNameList.get(notSelectedUsbDeviceIndex);
        Spinner spinner = (Spinner)findViewById(adapterAddressSpinnerId[i]);
        spinner.setSelection(pos);
        selection[i] = pos;
        adapterAddress[i] = deviceName;
        break;
      }      
    }
    
    writeLog("[prepareAdapterComboBox] finish");
  }
  
  private void loadConfig() {
    writeLog("[loadConfig]");
    // Defaults are set before reading, so a missing file or missing keys leave them in place.
    usbBaudrate = 38400;
    httpServerDomain = "cloud-server.example";
    FileInputStream in;
    BufferedReader reader = null;
    try {
      // Counts ADAPTER_ADDRESS lines; lines beyond the array length are ignored.
      int adapterAddressSize = 0;
      in = openFileInput(CONFIG_FILE_NAME);
      reader = new BufferedReader(new InputStreamReader(in));
      String line;
      while((line = reader.readLine()) != null) {
        // The line is split at the first "=", so a value may itself contain "="; key and value are
        // trimmed, and lines without "=" are skipped.
        int sepPos = line.indexOf("=");
        if(sepPos >= 0) {
          
          try {
            // An unknown key, or a DEVICE_TYPE value that is not a constant name, throws from
            // valueOf; the inner catch skips only that line.
            EConfigKey key = EConfigKey.valueOf(line.substring(0, sepPos).trim());
            String value = line.substring(sepPos + 1).trim();
            // The password value is masked in the log.
            writeLog("[loadConfig] " + key.name() + " = " + (key == EConfigKey.CLOUD_PASSWORD ? "****" : value));
            switch(key) {
            case DEVICE_TYPE:
              deviceType = BluetoothService.EDeviceType.valueOf(value);
              break;
            case ADAPTER_ADDRESS:
              if(adapterAddressSize < adapterAddress.length) {
                adapterAddress[adapterAddressSize] = value;
                adapterAddressSize++;
              }
              break;
            case HTTP_SERVER_DOMAIN:
              httpServerDomain = value;
              break;
            case CLOUD_USER_ID:
              cloudUserId = value;
              break;
            case CLOUD_PASSWORD:
              cloudPassword = value;
              break;
            case CLOUD_USER_NAME:
              cloudUserName = value;
              break;
            case USB_BAUDRATE:
              try {
                // A non-numeric value falls back to 38400.
                usbBaudrate = Integer.parseInt(value);
              } catch(Exception error) {
                usbBaudrate = 38400;                
              }
              break;
            }
          } catch(Exception error) {
            error.printStackTrace();
          }
        }
      }
      reader.close();
    } catch(FileNotFoundException error) {
      writeLog("[loadConfig] FileNotFound");
    } catch(IOException error) {
      writeLog("[loadConfig] IOException", error);
      error.printStackTrace();
    } 
  }
  
  /**
   * Rewrites the whole file in key order. DEVICE_TYPE is omitted while null and empty adapter
   * slots are omitted; the other keys are written every time.
   */
  private synchronized void saveConfig() {
    BufferedWriter writer = null;
    FileOutputStream out;

    try {
      try {
        writeLog("[saveConfig]");
        out = openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        writer = new BufferedWriter(new OutputStreamWriter(out));
        if(deviceType != null) {
          writer.write(EConfigKey.DEVICE_TYPE.name() + "=" + deviceType.name() + "\n");
        }
        for(int i = 0; i < adapterAddress.length; i++) {
          if(adapterAddress[i] != null && !adapterAddress[i].equals("")) {
            writer.write(EConfigKey.ADAPTER_ADDRESS.name() + "=" + adapterAddress[i] + "\n");
          }
        }
        writer.write(EConfigKey.HTTP_SERVER_DOMAIN.name() + "=" + httpServerDomain + "\n");
        writer.write(EConfigKey.CLOUD_USER_ID.name() + "=" + cloudUserId + "\n");
        writer.write(EConfigKey.CLOUD_PASSWORD.name() + "=" + cloudPassword + "\n");
        writer.write(EConfigKey.CLOUD_USER_NAME.name() + "=" + cloudUserName + "\n");
        writer.write(EConfigKey.USB_BAUDRATE.name() + "=" + usbBaudrate + "\n");
        writer.flush();
      } catch(IOException error) {
        writeLog("[saveConfig] IOException", error);
        error.printStackTrace();
      }       
    } finally {
      // Closing in finally releases the file even when a write failed.
      if(writer != null) {
        try {
          writer.close();
        } catch (IOException error) {
          error.printStackTrace();
        }
      }
    }
  }
  
  /**
   * Returns "" when the package info cannot be found.
   */
  public static String getVersionName(Context aContext) {
    PackageManager pm = aContext.getPackageManager();
    String ret = "";
    try {
      PackageInfo packageInfo = pm.getPackageInfo(aContext.getPackageName(), 0);
      ret = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return ret;
  }
  
  /**
   * Log files are named prefix + yyyyMMdd + suffix; deleteOldLog relies on the eight date digits
   * that follow the prefix.
   */
  public static final String LOG_FILE_PRIFIX = "Mulka2StartCheck_Main_";
  public static final String LOG_FILE_SUFFIX = ".txt";
  
  private PrintWriter makeLogWriter() {
    PrintWriter result = null;
    String fileName;
    FileOutputStream out;
    File logFile;
    
    try {
      // One file per calendar day in the default time zone, appended to if it already exists. The
      // writer is made once per activity instance, so a session that runs past midnight keeps
      // writing to the earlier day's file.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
      fileName = LOG_FILE_PRIFIX + formatter.format(new Date()) + LOG_FILE_SUFFIX;
      logFile = new File(getFilesDir().getPath() + "/" + fileName);
      Log.i(TAG,"[makeLogWriter] " + fileName);
      if(logFile.exists()) {
        out = openFileOutput(fileName, Context.MODE_APPEND);
      } else {
        out = openFileOutput(fileName, Context.MODE_PRIVATE);
      }
      // Lines are buffered (4096 chars) and reach the file only on flush or close, which the
      // lifecycle methods and menu handling trigger.
      result = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out), 4096));
      // The separator marks where each new writer starts in the day's file.
      result.println("-----------------------");
    } catch (FileNotFoundException error) {
      error.printStackTrace();
    }
    // Null when the file cannot be opened; writeLog then logs to logcat only.
    return result;
  }
  
  /**
   * Each line goes to logcat. When the writer exists, it is also written to the file as
   * "yyyy/MM/dd HH:mm:ss,message".
   */
  private void writeLog(String aMessage) {
    Log.i(TAG,aMessage);
    if(logWriter != null) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
      logWriter.println(formatter.format(new Date()) + "," + aMessage);
    }
  }

  /**
   * Same as the single-argument form, plus the stack trace; the trace goes to the file and stderr
   * only while the writer exists.
   */
  private void writeLog(String aMessage, Throwable aThrowable) {
    Log.e(TAG,aMessage, aThrowable);
    if(logWriter != null) {
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
      logWriter.println(formatter.format(new Date()) + "," + aMessage);
      aThrowable.printStackTrace(logWriter);
      aThrowable.printStackTrace();
    }
    
  }
  
  private void deleteOldLog() {
    SimpleDateFormat formatter;
    File dirFiles;
    File [] files;
    try {
      formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
      dirFiles = new File(getFilesDir().getPath());
      files = dirFiles.listFiles();
      int logFilePrifixLength = LOG_FILE_PRIFIX.length();
      List<File> deleteFileList = new ArrayList<File>();
      for(File file : files) {
        String fileName  = file.getName();
        // Only files with both the log prefix and the log suffix are considered.
        if(!fileName.startsWith(LOG_FILE_PRIFIX) || !fileName.endsWith(LOG_FILE_SUFFIX)) {
          continue;
        }
        // Takes the eight characters after the prefix as the yyyyMMdd date that makeLogWriter
        // wrote there.
        String dateString = fileName.substring(logFilePrifixLength, logFilePrifixLength + 8);
        try {
          // delete logs older than 28 days
          Date date = formatter.parse(dateString);
          // The parsed date is local midnight of that day. The 28-day limit is 2,419,200,000 ms,
          // which exceeds the int maximum of 2,147,483,647, so the long literal 28L keeps the
          // product from overflowing.
          if(date.getTime() < System.currentTimeMillis() - 28L * 24 * 60 * 60 * 1000) {
            deleteFileList.add(file);
          }
        } catch(ParseException error) {
          error.printStackTrace();
        }        
      }
      // Files are collected during the scan and deleted afterwards; each deletion is logged.
      for(File file : deleteFileList) {
        writeLog("[deleteOldLog] delete " + file.getName());
        file.delete();
      }      
    } catch (Exception error) {
      error.printStackTrace();
    } 
  }

  private void showToast(String aMessage, int aLength) {
    // Every toast is also logged. The application context is used, so the toast does not depend on
    // the activity.
    writeLog("[showToast] " + aMessage);
    Toast.makeText(getApplicationContext(), aMessage, aLength).show();
  }
}
