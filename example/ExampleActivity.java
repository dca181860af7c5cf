/*
 * Ties the NfcReadClient to the activity's lifecycle: onCreate checks NFC, sets the server from
 * the "host" and "port" extras and registers the activity as callback, onResume and onPause switch
 * foreground dispatch, and each new tag intent goes to the client. Progress and the result come
 * back through the three callbacks. Each callback routes its text through show, which uses
 * runOnUiThread so the TextView is only touched on the UI thread.
 */
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.cyrelio.nfc.sdk.IDCardItem;
import com.cyrelio.nfc.sdk.NfcReadClient;
import com.cyrelio.nfc.sdk.OnClientCallback;

/**
 * The SDK's example: an activity that reads the ID card held to the phone through the decoding
 * server named by its starting intent's "host" and "port" extras, and shows the card's fields.
 */
public class ExampleActivity extends Activity implements OnClientCallback {

    private final NfcReadClient client = NfcReadClient.getInstance();
    TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        setContentView(status);
        // A false init (NFC off, or no NFC hardware, as NfcSetupTest checks) only changes the
        // prompt; the address and callback are still set.
        status.setText(client.init(this) ? "hold an ID card to the phone" : "NFC is off");
        // A missing "port" extra gives 0 and a missing "host" gives null.
        client.setServerAddr(getIntent().getStringExtra("host"), getIntent().getIntExtra("port", 0));
        client.setClientCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        client.enableDispatch();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch may only stay on while the activity is resumed, so it is turned off
        // before super.onPause, mirroring onResume.
        client.disableDispatch();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        client.onNewIntent(intent);
    }

    @Override
    public void preExcute(long time) {
        show("reading");
    }

    @Override
    public void updateProgress(int progress) {
        show("reading: " + progress + "%");
    }

    @Override
    public void readResult(IDCardItem item) {
        // Only 1 means success; any other code, such as 5 for an unreadable card in ReadCardTest,
        // is shown as is.
        if (item.retCode != 1) {
            show("read failed: code " + item.retCode);
            return;
        }
        // Name, address and office come padded to fixed widths, hence the trims; picBitmap is null
        // when the record had no photo bytes.
        show("name: " + item.partyName.trim() + "\ngender: " + item.gender + "\nnation: " + item.nation
                + "\nborn: " + item.bornDay + "\naddress: " + item.certAddress.trim()
                + "\nID number: " + item.certNumber + "\nissued by: " + item.certOrg.trim()
                + "\nvalid: " + item.effDate + " - " + item.expDate
                + "\nphoto: " + (item.picBitmap == null ? "none" : item.picBitmap.getWidth() + " x " + item.picBitmap.getHeight()));
    }

    private void show(String text) {
        runOnUiThread(() -> status.setText(text));
    }
}
