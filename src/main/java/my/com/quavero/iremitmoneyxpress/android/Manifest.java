/*
 * Holds the cloud-to-device messaging permission name for this package as a compile-time constant.
 */
package my.com.quavero.iremitmoneyxpress.android;

public final class Manifest {
	
    public static final class permission {
    	
        public static final String C2D_MESSAGE= "my.com.quavero.iremitmoneyxpress.android.permission.C2D_MESSAGE";
    }
}
