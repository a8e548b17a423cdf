/*
 * Entry screen that, once a token is saved, shows the church hierarchy for that token and lets the
 * user open a class card by its code. onCreate sends the user to HabilitarActivity when no token
 * is stored, and onActivityResult calls init once one exists; init binds the views, wires the
 * access button and at once refreshes the church names through accessMobile. The button checks
 * connectivity and calls accessMobileCartao, which looks the class up and starts
 * CartaoRegistroActivity with its id, code and teacher. Every request goes through the
 * application's shared Volley queue.
 */
package br.com.beldetro.escolasabatina;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.beldetro.escolasabatina.application.MyApplication;
import br.com.beldetro.escolasabatina.util.ConnectivityInfo;
import br.com.beldetro.escolasabatina.util.Util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * These fields are assigned only in init, so they stay null while no token exists; code that
     * touches them must run after init.
     */
    private TextView textViewData;
    private TextView textViewDivisao;
    private TextView textViewUniao;
    private TextView textViewAssociacao;
    private TextView textViewIgreja;
    private EditText editTextCodigoClasse;
    private Button buttonAcessar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Para API acima da 9
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Verificar se dados da igreja foram salvos
        if (MyApplication.getInstance().getPrefManager().getKeyToken().isEmpty()) {
            Intent activityChangeIntent = new Intent(MainActivity.this, HabilitarActivity.class);
            MainActivity.this.startActivityForResult(activityChangeIntent, 1);
        } else {
            init();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from HabilitarActivity (or the class card): the screen works once a token is saved
        if (requestCode == 1 && !MyApplication.getInstance().getPrefManager().getKeyToken().isEmpty()) {
            // Because the class card is also started with code 1, coming back from it runs init
            // again: the views are re-bound, the click listener replaced and the church names
            // fetched once more.
            init();
        }
    }

    private void init() {
        textViewData = findViewById(R.id.textViewData);
        textViewDivisao = findViewById(R.id.textViewDivisao);
        textViewUniao = findViewById(R.id.textViewUniao);
        textViewAssociacao = findViewById(R.id.textViewAssociacao);
        textViewIgreja = findViewById(R.id.textViewIgreja);
        editTextCodigoClasse = findViewById(R.id.editTextCodigoClasse);
        buttonAcessar = findViewById(R.id.buttonAcessar);

        // Colocar a data
        textViewData.setText(getResources().getString(R.string.app_data) + ": " + MyApplication.getInstance().getDate());

        // Clique no botao
        buttonAcessar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Verificar conectividade
                ConnectivityInfo.init(MainActivity.this);
                // Offline taps only show the alert; accessMobileCartao runs only when connected.
                if (ConnectivityInfo.isConnected()) {
                    accessMobileCartao();
                } else {
                    // Alerta
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getResources().getString(R.string.app_atencao))
                            .setMessage(getResources().getString(R.string.app_conexao))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // nao faz nada
                                }
                            })
                            .create()
                            .show();
                }
            }
        });

        // Runs on each init, with no connectivity check, to refill the church names from the
        // server using the stored token.
        accessMobile();
    }

    /* --------------   Habilitar via mobile  ----------------- */

    // Acessar api via mobile
    private void accessMobile()
    {
        // Dialog para "loading"
        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.app_verificando));

        // The stored token is sent here instead of a typed one, percent-encoded the same way as in
        // HabilitarActivity.
        String url = "https://api.escolasabatina.example/v1/habilitar?token=" +
                Uri.encode(MyApplication.getInstance().getPrefManager().getKeyToken());

        // Metodo GET
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();
                    // Status 1 only updates the four names on screen; unlike HabilitarActivity
                    // nothing is written to preferences here, so the saved ids stay as they were.
                    if (response.getInt("status") == 1) {
                        JSONObject dadosJSONObject = response.getJSONArray("dados").getJSONObject(0);
                        textViewDivisao.setText(dadosJSONObject.getString("divisa_nome"));
                        textViewUniao.setText(dadosJSONObject.getString("uniao_nome"));
                        textViewAssociacao.setText(dadosJSONObject.getString("associacao_nome"));
                        textViewIgreja.setText(dadosJSONObject.getString("nome_igreja"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                // As with the token check, only error responses with a body produce a message.
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    json = Util.trimMessage(json, "message");
                    if (json != null) Util.displayMessage(json, MainActivity.this);
                }
            }
        }
        );

        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }

    /* --------------   Pegar o cartao via mobile  ----------------- */

    // Acessar api via mobile
    private void accessMobileCartao()
    {
        // Dialog para "loading"
        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.app_verificando));

        // divisao_fk carries the stored church key from getKeyIgreja and codigo the encoded class
        // code; for church 42 and code "7A" the query ends "divisao_fk=42&codigo=7A".
        String url = "https://api.escolasabatina.example/v1/classe?divisao_fk=" +
                MyApplication.getInstance().getPrefManager().getKeyIgreja() + "&codigo=" + Uri.encode(editTextCodigoClasse.getText().toString());

        // Metodo GET
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    progressDialog.dismiss();
                    // Only status 1 opens the card; any other status just closes the dialog.
                    if (response.getInt("status") == 1) {
                        JSONObject dadosJSONObject = response.getJSONArray("dados").getJSONObject(0);

                        // Acessar a activity do cartao
                        Intent activityChangeIntent = new Intent(MainActivity.this, CartaoRegistroActivity.class);
                        // The id, code and teacher go as string extras under classe_fk, codigo and
                        // professor; the receiving activity has to read them with these keys and
                        // as strings.
                        activityChangeIntent.putExtra("classe_fk", dadosJSONObject.getString("id"));
                        activityChangeIntent.putExtra("codigo", dadosJSONObject.getString("codigo"));
                        activityChangeIntent.putExtra("professor", dadosJSONObject.getString("professor"));
                        // Request code 1 is shared with the HabilitarActivity launch, so
                        // onActivityResult can't tell the two apart and reruns init after either.
                        MainActivity.this.startActivityForResult(activityChangeIntent, 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    json = Util.trimMessage(json, "message");
                    if (json != null) Util.displayMessage(json, MainActivity.this);
                }
            }
        }
        );

        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }
}
