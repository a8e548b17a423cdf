package br.com.beldetro.escolasabatina.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity check: init(context) reads the active network, isConnected() tells if it is up.
 */
public class ConnectivityInfo {

    private static NetworkInfo networkInfo;

    public static void init(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }
}
