/*
 * Holds a static handle to the running Application, set in onCreate, and lazily creates one shared
 * preference manager and one Volley request queue on first request. Static helpers read the
 * current calendar to give the year, the quarter name and today's date, formatted for display or
 * in the form the server stores.
 */
package br.com.beldetro.escolasabatina.application;

import android.app.Application;

import br.com.beldetro.escolasabatina.helper.MyPreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The application: holds the one MyPreferenceManager and the one Volley RequestQueue, and gives
 * today's date, year and quarter.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;
    private MyPreferenceManager pref;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Returns null until onCreate has run, because the field is written only there.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public MyPreferenceManager getPrefManager() {
        if (pref == null) {
            pref = new MyPreferenceManager(this);
        }
        return pref;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    // Hoje, para exibir
    public String getDate() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getAno() {
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    }

    // Nome do trimestre atual, como CartaoRegistroActivity.getTrimestreNumber le
    public static String getTrimestre() {
        String[] trimestres = {"Primeiro", "Segundo", "Terceiro", "Quarto"};
        // MONTH is zero-based, so integer division by 3 maps months 0–2 to index 0; August (7)
        // gives 7 / 3 = 2, the third name.
        return trimestres[Calendar.getInstance().get(Calendar.MONTH) / 3];
    }

    // Hoje, como o servidor guarda as datas
    public static String getDateBanco() {
        // Locale.US keeps the digits ASCII whatever the device locale, unlike getDate, which
        // follows the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
    }
}
