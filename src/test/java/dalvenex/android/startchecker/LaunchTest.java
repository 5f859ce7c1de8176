package dalvenex.android.startchecker;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSettingsForm() {
        Host.pairBluetoothReader("Reader", "00:11:22:33:44:55");
        Host host = new Host();
        MainActivity activity = host.launch();
        Spinner spinner = activity.findViewById(R.id.cboAdapter);
        assertEquals(2, spinner.getCount());
        assertEquals("Reader [00:11:22:33:44:55]", spinner.getItemAtPosition(1));
    }
}
