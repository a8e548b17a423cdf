/*
 * Helpers used across screens: trimMessage pulls one string field out of a JSON reply, and
 * displayMessage shows text in a modal alert.
 */
package br.com.beldetro.escolasabatina.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Util {

    // Reads the value of key from a JSON object, or from the first object of a JSON array
    public static String trimMessage(String json, String key){
        String trimmedString = null;
        try{
            // The tokenizer only checks the first value to choose object or array parsing; the
            // full text is then parsed again.
            Object object = new JSONTokener(json).nextValue();
            if (object instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(json);
                trimmedString = jsonObject.getString(key);
            }
            else if (object instanceof JSONArray) {
                JSONArray jsonArray = new JSONArray(json);
                // Only the first element is read, and an empty array throws.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                trimmedString = jsonObject.getString(key);
            }
        }
        catch(JSONException e){
            // Parse errors, missing keys and an empty array all end here, so the method returns
            // null, as it also does for JSON that is neither an object nor an array.
            e.printStackTrace();
        }
        return trimmedString;
    }
    public static void displayMessage(String mensagem, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Atenção");
        builder.setMessage(mensagem);
        // The dialog cannot be cancelled, so only the ok button closes it, through the default
        // dismissal.
        builder.setCancelable(false);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
