// Stand-in for com.stad.android.ui.barcode.BarcodeScanResult, written for this project; not the original library.
package com.stad.android.ui.barcode;

public class BarcodeScanResult {

    private final String contents;
    private final String formatName;

    public BarcodeScanResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }
}
