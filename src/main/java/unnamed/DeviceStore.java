/*
 * Persists four device identifiers (two IMEI values, MAC and OAID) as strings under fixed keys
 * through the inherited SharedPrefs helpers; each getter returns an empty string until its setter
 * has stored a value, so callers must treat empty as unknown.
 */
package unnamed;

import android.content.Context;

public class DeviceStore extends SharedPrefs{
    public static String getImei(Context context){ return getPref(context,"dev_imei","");}
    public static void setImei(Context context, String str){putPref(context,"dev_imei",str);}

    public static String getImei2(Context context){ return getPref(context,"dev_imei2","");}
    public static void setImei2(Context context, String str){putPref(context,"dev_imei2",str);}

    public static String getMac(Context context){ return getPref(context,"dev_mac","");}
    public static void setMac(Context context, String str){putPref(context,"dev_mac",str);}

    public static String getOaid(Context context){ return getPref(context,"dev_oaid","");}
    public static void setOaid(Context context, String str){putPref(context,"dev_oaid",str);}
}
