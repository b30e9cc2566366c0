// Stand-in for com.stad.android.common.util.Util, written for this project; not the original library.
package com.stad.android.common.util;

public final class Util {

    private Util() {
    }

    /** True when s is null or has length 0 (no trimming). */
    public static boolean StringIsNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
