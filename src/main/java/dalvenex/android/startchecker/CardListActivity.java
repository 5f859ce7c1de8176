/*
 * Shows the card checks the bound Bluetooth service has logged for one chosen date, and lets the
 * user pick a check to send again. When the service binds in onResume, the date spinner is filled
 * from the service's log dates, the first date is selected and its cards are loaded; choosing
 * another date reloads the list. Tapping a card while the service is connected asks for
 * confirmation, then finishes with RESULT_OK and that card's command string as an extra for the
 * calling activity. The service is unbound in onPause.
 */
package dalvenex.android.startchecker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import alnevel.util.TimeFormat;

import dalvenex.android.util.UiEventHandler;

public class CardListActivity extends Activity {

    /**
     * Cards for selectedDate in display order; the adapter and the click handler index the same
     * list, so a list position maps straight to a card.
     */
    private List<CardData> cardList;
    private List<Date> dateList;
    /**
     * Null when the spinner reports no selection, which shows an empty list.
     */
    private Date selectedDate;
    private BluetoothService bluetoothService;
    private ServiceConnection bluetoothServiceConnection;
    private UiEventHandler uiEventListner;

    /** Set up layout and UI event handling. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_list);

        // The handler's ignore flag is raised while this code changes the spinner or list itself,
        // so those changes are not handled as user picks.
        uiEventListner = new UiEventHandler() {
            @Override
            public void listItemClicked(int aId, int aPosition, View aListItem) {
                switch (aId) {
                    case R.id.lstCardList:
                        // Without a live connection, or before the service and list exist, a tap
                        // does nothing.
                        if (cardList == null || bluetoothService == null ||
                                bluetoothService.getConnectionStatus() != BluetoothService.EConnectionStatus.CONNECTED) {
                            return;
                        }
                        // Final so the dialog's listener can still use the tapped card after this
                        // method returns.
                        final CardData cardData = cardList.get(aPosition);
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CardListActivity.this);
                        dialogBuilder.setTitle(R.string.dialog_send_again);
                        dialogBuilder.setPositiveButton(R.string.dialog_stop_yes,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface aDialog, int aWhich) {
                                    // Only the check time and card number go back, as the text
                                    // that the CardData(String) constructor parses.
                                    Intent intentForActivity = new Intent();
                                    intentForActivity.putExtra(BluetoothService.PARAM_KEY_CARD_COMMAND_STRING, cardData.toCommandString());
                                    setResult(RESULT_OK, intentForActivity);
                                    CardListActivity.this.finish();
                                }
                            });
                        dialogBuilder.setNegativeButton(R.string.dialog_stop_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface aDialog, int aWhich) {
                                        return;
                                    }
                                });
                        dialogBuilder.show();
                        break;
                }
            }

            @Override
            public void spinnerItemSelected(int aId, Integer aPosition, View aView) {
                switch (aId) {
                    case R.id.cboFileDate:
                        // Events are ignored while the list adapter is replaced, then allowed
                        // again.
                        uiEventListner.setIgnoreEvent(true);
                        if (aPosition == null) {
                            selectedDate = null;
                        } else {
                            selectedDate = dateList.get(aPosition);
                        }
                        refreshCardList();
                        uiEventListner.setIgnoreEvent(false);
                        break;
                }
            }
        };
        uiEventListner.listen(this, R.id.cboFileDate);
        uiEventListner.listen(this, R.id.lstCardList);
    }

    /** Bind to bluetooth service. */
    protected void onResume() {
        super.onResume();

        // Binds at most once per resume; onPause clears the connection, so the next resume binds
        // again.
        if (bluetoothServiceConnection == null) {
            bluetoothServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName aName, IBinder aService) {
                    // The date spinner is filled here rather than in onCreate because the dates
                    // come from the service.
                    bluetoothService = ((BluetoothService.BluetoothServiceBinder)aService).getService();
                    refreshDateSpinner();
                }

                @Override
                public void onServiceDisconnected(ComponentName aName) {
                    bluetoothService = null;
                }
            };
            Intent intent = new Intent(getApplicationContext(), BluetoothService.class);
            bindService(intent, bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Unbind bluetooth service. */
    @Override
    protected void onPause() {
        super.onPause();
        if (bluetoothServiceConnection != null) {
            try {
                // Any runtime exception from unbinding is swallowed so pausing goes on, and the
                // connection is cleared either way.
                unbindService(bluetoothServiceConnection);
            } catch (RuntimeException ex) {
                // just in case
            }
            bluetoothServiceConnection = null;
        }
    }

    /** Refresh spinner to select inspection date. */
    private void refreshDateSpinner() {
        // The first date is selected by default, so this needs the service to return at least one
        // date; get(0) on an empty list throws.
        dateList = bluetoothService.getCardReadingLogDateList();
        uiEventListner.setIgnoreEvent(true);

        ArrayAdapter<String> dateListAdapter = new ArrayAdapter<String>(
                CardListActivity.this, android.R.layout.simple_spinner_item);
        dateListAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        // Dates use the device's locale date format; spinner positions match dateList indexes
        // because entries are added in the same order.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        for (Date date : dateList) {
            dateListAdapter.add(dateFormat.format(date));
        }

        Spinner spinner = (Spinner) findViewById(R.id.cboFileDate);
        spinner.setAdapter(dateListAdapter);
        spinner.setSelection(0);
        selectedDate = dateList.get(0);

        refreshCardList();

        uiEventListner.setIgnoreEvent(false);
    }

    /** Refresh card list. */
    private void refreshCardList() {
        if (selectedDate != null) {
            cardList = bluetoothService.getCardDataList(selectedDate);
            // Reverses the list the service returned, in place; for example checks A, B, C are
            // shown as C, B, A.
            Collections.reverse(cardList);
        } else {
            cardList = new ArrayList<CardData>();
        }
        ListView lstCardList = (ListView)findViewById(R.id.lstCardList);
        ArrayAdapter<CardData> cardListAdapter = new CardDataAdapter(this, cardList);
        lstCardList.setAdapter(cardListAdapter);
    }

    /** Class for adapter for card list. */
    private class CardDataAdapter extends ArrayAdapter<CardData> {

        private List<CardData> dataList;
        private LayoutInflater layoutInflater;

        /**
         * Resource id 0 is passed because getView builds every row itself.
         */
        public CardDataAdapter(Context aContext, List<CardData> aDataList) {
            super(aContext, 0, aDataList);

            dataList = aDataList;
            layoutInflater = (LayoutInflater)aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            // Reuses a recycled row when given one; otherwise inflates the built-in two-line
            // layout without a parent.
            View view = aConvertView;
            if (aConvertView == null) {
                view = layoutInflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            CardData cardData = dataList.get(aPosition);

            TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
            TextView textView2 = (TextView)view.findViewById(android.R.id.text2);
            // 24-hour check time, for example 14:03:09.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

            // Unsent: card number in angle brackets plus the not-sent label, with the check time
            // below.
            if (!cardData.sent) {
                textView1.setText("<" + Integer.toString(cardData.cardNumber) + "> " +
                        getString(R.string.label_not_sent));
                textView2.setText(dateFormat.format(cardData.checkDate));
            } else {
                // Sent with both start number and runner name: start time, start number, runner
                // and any error on the first line, then check time and card number.
                if (cardData.startNumber != null && !cardData.startNumber.equals("") &&
                        cardData.runnerName != null && !cardData.runnerName.equals("")) {
                    String startTime = "";
                    // Start time is left blank when null, zero or equal to
                    // TimeFormat.getDayLengthTime(10). Whole minutes use the minute format:
                    // 36000000 % 60000 is 0, while 36030000 leaves 30000 and uses the standard
                    // format.
                    if (cardData.startTime != null && cardData.startTime != 0L
                            && cardData.startTime != TimeFormat.getDayLengthTime(10)) {
                        if (cardData.startTime % 60000 != 0) {
                            startTime = TimeFormat.toFormalStandardString(cardData.startTime);
                        } else {
                            startTime = TimeFormat.toFormalMinuteString(cardData.startTime);
                        }
                    }
                    textView1.setText(startTime + " (" + cardData.startNumber + ") " +
                            cardData.runnerName +
                            (cardData.errorMessage == null ? "" : "  " +
                            cardData.errorMessage));
                    textView2.setText(dateFormat.format(cardData.checkDate) + "   " +
                            "<" + Integer.toString(cardData.cardNumber) + ">");
                } else if (cardData.errorMessage != null) {
                    textView1.setText(cardData.errorMessage);
                    textView2.setText(dateFormat.format(cardData.checkDate) + "   " +
                            "<" + Integer.toString(cardData.cardNumber) + ">");
                } else {
                    textView1.setText("-----");
                    textView2.setText(dateFormat.format(cardData.checkDate) + "   " +
                            "<" + Integer.toString(cardData.cardNumber) + ">");
                }
            }
            return view;
        }
    }

}
