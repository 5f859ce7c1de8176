/*
 * Lists the app's log and data files from its internal files directory, with names in descending
 * order, and shares a tapped file through a send intent. onResume rebuilds the list each time the
 * screen shows. The click handler from onCreate reads the file name back from the list adapter,
 * turns the file into a content URI and starts the share.
 */
package dalvenex.android.startchecker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogActivity extends Activity {

    /** Set up layout and share action for log files. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);

        ListView lstLogList = (ListView)findViewById(R.id.lstLogList);
        lstLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
                ListView lstLogList = (ListView)findViewById(R.id.lstLogList);
                try {
                    // The list item is the bare file name, found under getFilesDir; the authority
                    // must match a FileProvider declared for this app.
                    String fileName = (String)((ArrayAdapter<?>)lstLogList.getAdapter()).getItem(aPosition);
                    Uri contentUri = FileProvider.getUriForFile(LogActivity.this, "dalvenex.android.startchecker.fileprovider",
                            new File(getFilesDir().getPath() + "/" + fileName));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    ArrayList<Uri> uriList = new ArrayList<Uri>();
                    uriList.add(contentUri);
                    // Both puts use EXTRA_STREAM, so the single Uri put next replaces this list in
                    // the extras.
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.putExtra(Intent.EXTRA_TITLE, fileName);
                    intent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    // Lets the receiving app read the content URI without other file access.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** Refresh log file list. */
    protected void onResume() {
        super.onResume();

        List<String> logFileList = new ArrayList<String>();
        try {
            File logDir = new File(getFilesDir().getPath());
            // listFiles returns null if the directory cannot be read; the loop then throws, the
            // catch below handles it, and an empty list is shown.
            File[] files = logDir.listFiles();
            List<String> fileNameList = new ArrayList<String>();
            for (File file : files) {
                String fileName = file.getName();
                fileNameList.add(fileName);
            }
            Collections.sort(fileNameList);
            Collections.reverse(fileNameList);
            String mainLogFilePrifix = MainActivity.LOG_FILE_PRIFIX;
            String mainLogFileSuffix = MainActivity.LOG_FILE_SUFFIX;
            String serviceLogFilePrifix = BluetoothService.LOG_FILE_PRIFIX;
            String serviceLogFileSuffix = BluetoothService.LOG_FILE_SUFFIX;
            String dataFilePrifix = BluetoothService.DATA_FILE_PRIFIX;
            String dataFileSuffix = BluetoothService.DATA_FILE_SUFFIX;
            // Keeps only names matching one of three prefix and suffix pairs, from MainActivity
            // and BluetoothService; other files are left out.
            for (String fileName : fileNameList) {
                if (fileName.startsWith(mainLogFilePrifix) &&
                        fileName.endsWith(mainLogFileSuffix)) {
                    logFileList.add(fileName);
                } else if (fileName.startsWith(serviceLogFilePrifix) &&
                        fileName.endsWith(serviceLogFileSuffix)) {
                    logFileList.add(fileName);
                } else if (fileName.startsWith(dataFilePrifix) &&
                        fileName.endsWith(dataFileSuffix)) {
                    logFileList.add(fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Final order is descending by name, for example "b.txt" before "a.txt".
        Collections.sort(logFileList);
        Collections.reverse(logFileList);

        ListView lstLogList = (ListView)findViewById(R.id.lstLogList);
        ArrayAdapter<String> logListAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1);
        for (String fileName : logFileList) {
            logListAdapter.add(fileName);
        }
        lstLogList.setAdapter(logListAdapter);
    }

}
