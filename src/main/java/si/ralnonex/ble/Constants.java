/*
 * Holds a request code and a descriptor UUID shared across the package.
 */
package si.ralnonex.ble;

import android.os.ParcelUuid;

public class Constants {
    public static final int REQUEST_ENABLE_BT = 1;
    public static final ParcelUuid NAME_DESCRIPTOR = ParcelUuid.fromString("00002901-0000-1000-8000-00805f9b34fb");
}
