import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DecodeServer;
import stubs.IdCard;

/**
 * Plays the phone's part for ExampleActivity: NFC on, the decoding server stand-in started, then
 * the card stand-in made from the card file -Dcard (example/card.txt by default) held to the phone.
 * Prints what the activity shows at the end of the read.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getDefaultAdapter needs the NFC feature, and init also needs the adapter enabled, or the
        // activity only shows "NFC is off".
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The server closes when the read ends or fails.
        try (DecodeServer server = new DecodeServer()) {
            Intent start = new Intent(app, ExampleActivity.class)
                    .putExtra("host", server.host()).putExtra("port", server.port());
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, start).setup();
            IdCard card = new IdCard(new File(System.getProperty("card", "example/card.txt")));
            // newIntent reaches onNewIntent, as a dispatched tag would.
            controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag()));

            String shown = "";
            // Up to 300 × 50 ms = 15 s, ending early on either final text. show posts to the main
            // looper, so it must be idled for the text to change.
            for (int i = 0; i < 300 && !shown.startsWith("name") && !shown.startsWith("read failed"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                shown = controller.get().status.getText().toString();
            }
            // On timeout this prints the last text, which may be a progress line.
            System.out.println(shown);
        }
    }
}
