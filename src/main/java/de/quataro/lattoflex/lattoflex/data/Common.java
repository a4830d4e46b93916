/*
 * Static helpers for the app's screens: dp and pixel conversion, duration formatting, rounding,
 * Base64 PNG bitmaps, and reading the screen size, orientation and device model.
 * testWiFiAndChangeActivity uses isTablet to choose which start screen to open when Wi-Fi is off.
 * The class keeps no state besides its log tag.
 */
package de.quataro.lattoflex.lattoflex.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoflex.lattoflex.ActivityStart;
import de.quataro.lattoflex.lattoflex.ActivityStartTablet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Common {

    static final String LOG_TAG = "Common";

     public static float convertDpToPixel(float dp, Context context){
         Resources resources = context.getResources();
         DisplayMetrics metrics = resources.getDisplayMetrics();
         // The baseline density is 160 dpi, so on a 480 dpi screen 10 dp gives 10 * 3 = 30 px; the
         // 160f keeps the int densityDpi ratio from being cut to a whole number.
         float px = dp * (metrics.densityDpi / 160f);
         return px;
     }

     public static float convertPixelsToDp(float px, Context context){
         Resources resources = context.getResources();
         DisplayMetrics metrics = resources.getDisplayMetrics();
         // This is the inverse of convertDpToPixel: 30 px on a 480 dpi screen gives 10 dp.
         float dp = px / (metrics.densityDpi / 160f);
         return dp;
     }

    public static void testWiFiAndChangeActivity(SherlockFragmentActivity context){
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.d(LOG_TAG, "Activity: "+context.getClass().toString());
        // Every state except enabled opens the start screen, including enabling and unknown. The
        // current activity is not finished, so it stays on the back stack.
        if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            Intent toStart = null;
            if(isTablet(context)){
                // No wifi, go to ActivityStartTablet
                toStart = new Intent(context.getBaseContext(),
                        ActivityStartTablet.class);
            } else {
                // No wifi, go to ActivityStart
                toStart = new Intent(context.getBaseContext(),
                        ActivityStart.class);
            }
            context.startActivity(toStart);
        }
    }

    public static int millisecondsToSeconds(long milliseconds){
        // The long division drops the fraction before rounding, so 1999 ms gives 1 second.
        int seconds = Math.round((milliseconds)/1000);
        return seconds;
    }

    public static String millisecondsToTimeString(long milliseconds){
        int allSeconds = millisecondsToSeconds(milliseconds);
        long restSeconds;
        long minutes;
        // allSeconds/60 is already whole-number division, so 125000 ms gives 125 s, then 2 minutes
        // and 5 seconds, shown as "2:05". Minutes never wrap into hours, so 3725000 ms gives
        // "62:05".
        minutes = Math.round(Math.floor(allSeconds/60));
        restSeconds = allSeconds - (minutes * 60);
        return minutes+":"+(restSeconds < 10 ? "0"+restSeconds : ""+restSeconds);
    }

    public static double roundTwoDecimals(double d) {
        // DecimalFormat rounds half-even and drops trailing zeros, e.g. 1.239 becomes "1.24" and
        // 2.0 becomes "2". Its symbols are fixed to a point as decimal separator, whatever the
        // device locale, so the string parses back into a double.
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    public static Bitmap decodeBase64(String strBase64){
        // Text that is not valid Base64 makes decode throw IllegalArgumentException. Bytes that
        // are not a decodable image make decodeStream return null.
        byte[] bitMapData = Base64.decode(strBase64,Base64.DEFAULT);
        ByteArrayInputStream is = new ByteArrayInputStream(bitMapData);
        return BitmapFactory.decodeStream(is);
    }

    public static String encodeBase64(Bitmap bmp){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static String getDeviceInfo(){
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isTablet(Context context) {
        boolean xlarge = false;
        boolean large = false;
        Log.d(LOG_TAG,"Checking for tablet");
        // Check screensize

        try {
            // The mask keeps only the size bits of screenLayout. Small and normal screens leave
            // both flags false, and an exception leaves them false too, so the device counts as a
            // phone.
            xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
            large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        }
        catch (Exception x) {
        }
        Log.d(LOG_TAG,"Tablet size: "+(xlarge ? "xlarge": (large ? "large" : "unknown")));
        return (xlarge || large);
    }

    public static boolean isLandscape(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

}
