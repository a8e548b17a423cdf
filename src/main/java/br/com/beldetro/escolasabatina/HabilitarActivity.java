/*
 * Lets the user type an access token, checks it against the remote habilitar endpoint and, on
 * success, shows the church hierarchy it returns and stores its ids and the token in the
 * application's preference manager. onCreate sets the layout and calls init, which binds the views
 * and wires the button. A click checks connectivity and either shows an offline alert or calls
 * accessMobile, which queues a Volley GET on the shared request queue. The success dialog's button
 * finishes the activity, so the caller only acts on the saved token after that tap.
 */
package br.com.beldetro.escolasabatina;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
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

public class HabilitarActivity extends AppCompatActivity {

    private TextView textViewData;
    /**
     * The four hierarchy TextViews keep their layout text until a successful token check writes
     * the returned names into them.
     */
    private TextView textViewDivisao;
    private TextView textViewUniao;
    private TextView textViewAssociacao;
    private TextView textViewIgreja;
    /**
     * Its text is read twice: when the URL is built and again when the token is saved. It is
     * disabled after success so the stored value and the field stay the same.
     */
    private EditText editTextCodigoToken;
    private Button buttonHabilitar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_habilitar);

        // Facilitar a "view" não ir dormir
        // The flag belongs to this window, so the screen stays on only while this activity is
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Titulo da action bar
        getSupportActionBar().setTitle(getResources().getString(R.string.app_habilitar_configuracao));

        // init must run after setContentView, since every findViewById in it looks up views in the
        // layout just set.
        init();
    }

    private void init() {
        textViewData = findViewById(R.id.textViewData);
        textViewDivisao = findViewById(R.id.textViewDivisao);
        textViewUniao = findViewById(R.id.textViewUniao);
        textViewAssociacao = findViewById(R.id.textViewAssociacao);
        textViewIgreja = findViewById(R.id.textViewIgreja);
        editTextCodigoToken = findViewById(R.id.editTextCodigoToken);
        buttonHabilitar = findViewById(R.id.buttonHabilitar);

        // Colocar a data
        textViewData.setText(getResources().getString(R.string.app_data) + ": " + MyApplication.getInstance().getDate());

        // Clique no botao
        buttonHabilitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Botao habilitar");

                // Verificar conectividade
                ConnectivityInfo.init(HabilitarActivity.this);
                // Offline taps never reach accessMobile; they only get an alert whose OK button
                // closes it and does nothing else.
                if (ConnectivityInfo.isConnected()) {
                    System.out.println("mobile");
                    accessMobile();
                } else {
                    // Alerta
                    new AlertDialog.Builder(HabilitarActivity.this)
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
    }

    // Acessar api via mobile
    private void accessMobile()
    {
        // Dialog para "loading"
        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.app_verificando_token));

        // Uri.encode percent-escapes the typed token so spaces or reserved characters can't break
        // the query: a token typed as "ab c&d" is sent as "ab%20c%26d".
        String url = "https://api.escolasabatina.example/v1/habilitar?token=" +
                Uri.encode(editTextCodigoToken.getText().toString());

        // Metodo GET
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
            url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The progress dialog is dismissed before any parsing, so it closes even
                        // when a lookup below throws a JSONException, which is only printed.
                        progressDialog.dismiss();
                        // Only status 1 is handled, and only the first entry of the dados array is
                        // read; any other status closes the dialog and leaves the screen and
                        // preferences unchanged.
                        if (response.getInt("status") == 1) {
                            JSONObject dadosJSONObject = response.getJSONArray("dados").getJSONObject(0);
                            textViewDivisao.setText(dadosJSONObject.getString("divisa_nome"));
                            textViewUniao.setText(dadosJSONObject.getString("uniao_nome"));
                            textViewAssociacao.setText(dadosJSONObject.getString("associacao_nome"));
                            textViewIgreja.setText(dadosJSONObject.getString("nome_igreja"));

                            // Salvar nas preferencias
                            MyApplication.getInstance().getPrefManager().setKeyDivisao(dadosJSONObject.getInt("cadastro_divisao_fk"));
                            MyApplication.getInstance().getPrefManager().setKeyUniao(dadosJSONObject.getInt("cadastro_uniao_fk"));
                            MyApplication.getInstance().getPrefManager().setKeyAssociacao(dadosJSONObject.getInt("cadastro_associacao_fk"));
                            // The church is stored under its own id field, while division, union
                            // and association use their foreign-key fields; MainActivity later
                            // reads this church key and the token back.
                            MyApplication.getInstance().getPrefManager().setKeyIgreja(dadosJSONObject.getInt("id"));
                            // The token is saved last: if any getInt above throws, control jumps
                            // to the catch before this line and no token is stored, so
                            // MainActivity still sees the church as not enabled.
                            MyApplication.getInstance().getPrefManager().setKeyToken(editTextCodigoToken.getText().toString());

                            // Travar token
                            editTextCodigoToken.setEnabled(false);

                            // Alerta
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HabilitarActivity.this);
                            alertDialogBuilder.setTitle(getResources().getString(R.string.app_atencao));
                            alertDialogBuilder
                                    .setMessage(getResources().getString(R.string.app_habilitar_habilitado))
                                    .setNegativeButton(getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // Finishing returns to MainActivity's
                                            // onActivityResult, which runs its init only because
                                            // the token was saved above.
                                            finish();
                                        }
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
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
                    // Only errors that carry a response body show a message; failures with no
                    // response, such as timeouts, just close the dialog.
                    if (response != null && response.data != null) {
                        // The body bytes are decoded with the platform default charset, then
                        // Util.trimMessage pulls out the message field; a null result shows
                        // nothing.
                        String json = new String(response.data);
                        json = Util.trimMessage(json, "message");
                        if (json != null) Util.displayMessage(json, HabilitarActivity.this);
                    }
                }
            }
        );

        // Adding to the shared queue starts the request asynchronously; Volley delivers both
        // listeners on the main thread, which is why they can touch the views directly.
        MyApplication.getInstance().getRequestQueue().add(jsonRequest);
    }
}
