/*
 * Returns the OAID kept in DeviceStore; vaid and aaid are public fields that start empty.
 */
package unnamed;

import android.content.Context;

public class IdProvider {
    public static String vaid = "";
    public static String aaid = "";

    public static String getOaid(Context context) {
        return DeviceStore.getOaid(context);
    }
}
