// Stand-in for com.stad.android.ui.barcode.BarcodeScanHelper, written for this project; not the original
// library. The scanner is a separate app on the phone (a device this project can't have); this helper
// only sends the usual Barcode Scanner intents and reads the result.
package com.stad.android.ui.barcode;

import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;

public class BarcodeScanHelper {

    public static final int REQUEST_CODE = 0x0000c0de;

    private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String ACTION_ENCODE = "com.google.zxing.client.android.ENCODE";

    private final Activity activity;
    private final Map<String, Object> extras = new LinkedHashMap<String, Object>();

    public BarcodeScanHelper(Activity activity) {
        this.activity = activity;
    }

    public void addExtra(String key, Object value) {
        extras.put(key, value);
    }

    public void initiateScan() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        putExtras(intent);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void shareText(String text) {
        Intent intent = new Intent(ACTION_ENCODE);
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        intent.putExtra("ENCODE_DATA", text);
        putExtras(intent);
        activity.startActivity(intent);
    }

    /** The scan result, or null when the request code isn't ours or there is no result. */
    public static BarcodeScanResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return new BarcodeScanResult(intent.getStringExtra("SCAN_RESULT"),
                intent.getStringExtra("SCAN_RESULT_FORMAT"));
    }

    private void putExtras(Intent intent) {
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) {
                intent.putExtra(e.getKey(), ((Boolean) v).booleanValue());
            } else if (v instanceof Integer) {
                intent.putExtra(e.getKey(), ((Integer) v).intValue());
            } else if (v instanceof String) {
                intent.putExtra(e.getKey(), (String) v);
            } else if (v != null) {
                intent.putExtra(e.getKey(), String.valueOf(v));
            }
        }
    }
}
