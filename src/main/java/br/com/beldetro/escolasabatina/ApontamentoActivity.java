/*
 * Collects weekly counts for a class and posts them with the class, date, year and quarter
 * received from the calling screen. Once the server accepts them and the user confirms, it turns
 * the counts into percentages of the present students and opens NossaRealidadeActivity with them.
 * onCreate reads the present count from the intent and wires the button. writeDataApontamento
 * builds the request, queues it on the shared Volley queue and lets its callbacks do the rest. The
 * percentages are computed from the field contents at the moment OK is tapped, not from the values
 * that were posted.
 */
package br.com.beldetro.escolasabatina;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.beldetro.escolasabatina.application.MyApplication;
import br.com.beldetro.escolasabatina.util.Util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class ApontamentoActivity extends AppCompatActivity {
	/**
	 * Number of present students passed in as the "quantidade" extra, and the divisor for every
	 * percentage below. The calling screen starts this one only after counting at least one
	 * present student.
	 */
	private int quantidade = 0;
	private EditText editTextComunhao;
	private EditText editTextRelacionamentoAcao;
	private EditText editTextRelacionamentoEncontro;
	private EditText editTextMissao;
	private EditText editTextPessoasAlcancadasEstudo;
	private EditText editTextPessoasAlcancadasInteressados;
	private EditText editTextAlvo;
	private Button buttonNossaRealidade;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apontamento);

		// Defaults to 0 when the extra is absent.
		quantidade = getIntent().getIntExtra("quantidade", 0);

		editTextComunhao = findViewById(R.id.editTextComunhao);
		editTextRelacionamentoAcao = findViewById(R.id.editTextRelacionamentoAcao);
		editTextRelacionamentoEncontro = findViewById(R.id.editTextRelacionamentoEncontro);
		editTextMissao = findViewById(R.id.editTextMissao);
		editTextPessoasAlcancadasEstudo = findViewById(R.id.editTextPessoasAlcancadasEstudo);
		editTextPessoasAlcancadasInteressados = findViewById(R.id.editTextPessoasAlcancadasInteressados);
		editTextAlvo = findViewById(R.id.editTextAlvo);

		buttonNossaRealidade = findViewById(R.id.buttonNossaRealidade);
		buttonNossaRealidade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeDataApontamento();
			}
		});
	}

	// A blank count field counts as 0; Integer.parseInt throws NumberFormatException on
	// non-numeric text.
	private int getQuantidade(EditText editText) {
		return editText.length() == 0 ? 0 : Integer.parseInt(editText.getText().toString());
	}

	/**
	 * Sends the fields' raw text, blank or not; the text is parsed into numbers only later, inside
	 * the success dialog's OK handler.
	 */
	private void writeDataApontamento() {
		String url = "https://api.registro.example/v1/apontamento";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						new AlertDialog.Builder(ApontamentoActivity.this)
								.setTitle(ApontamentoActivity.this.getResources().getString(R.string.app_atencao))
								.setMessage(ApontamentoActivity.this.getResources().getString(R.string.app_apontamento_lancados))
								.setCancelable(false)
								.setPositiveButton(ApontamentoActivity.this.getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										int quantidadeComunhao = getQuantidade(editTextComunhao);
										int quantidadeRelacionamentoAcao = getQuantidade(editTextRelacionamentoAcao);
										int quantidadeRelacionamentoEncontro = getQuantidade(editTextRelacionamentoEncontro);
										int quantidadeMissao = getQuantidade(editTextMissao);
										int quantidadePessoasEstudo = getQuantidade(editTextPessoasAlcancadasEstudo);
										int quantidadePessoasInteressados = getQuantidade(editTextPessoasAlcancadasInteressados);

										double comunhao;
										double relacionamento;
										double missao;
										double encontro;

										if (quantidadeComunhao == 0) {
											comunhao = 0.00;
										} else {
											// Integer arithmetic happens before widening to
											// double. For example, 2 with 3 present gives 200 / 3
											// = 66, stored as 66.0, so the fraction is dropped.
											comunhao = quantidadeComunhao * 100 / quantidade;
										}

										if (quantidadeRelacionamentoAcao + quantidadeMissao == 0) {
											relacionamento = 0.00;
										} else {
											// Relacionamento adds the solidarity-action count to
											// the Missao field. For example, 1 + 2 with 4 present
											// gives 300 / 4 = 75.0.
											relacionamento = (quantidadeRelacionamentoAcao + quantidadeMissao) * 100 / quantidade;
										}

										if (quantidadePessoasEstudo + quantidadePessoasInteressados == 0) {
											missao = 0.00;
										} else {
											// Missao is built from the two people-reached fields,
											// not from editTextMissao.
											missao = (quantidadePessoasEstudo + quantidadePessoasInteressados) * 100 / quantidade;
										}

										if (quantidadeRelacionamentoEncontro == 0) {
											encontro = 0.00;
										} else {
											encontro = quantidadeRelacionamentoEncontro * 100 / quantidade;
										}

										Intent activityChangeIntent = new Intent(ApontamentoActivity.this, NossaRealidadeActivity.class);
										activityChangeIntent.putExtra("comunhao", comunhao);
										activityChangeIntent.putExtra("relacionamento", relacionamento);
										activityChangeIntent.putExtra("missao", missao);
										activityChangeIntent.putExtra("encontro", encontro);

										ApontamentoActivity.this.startActivityForResult(activityChangeIntent, 1);
									}
								}).create().show();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a failure that carries a response body is reported: the body is
						// read as JSON text and its "message" value is shown. Failures with no
						// body, or a body without a message, show nothing.
						NetworkResponse response = error.networkResponse;
						if ( response != null && response.data != null ){
							String errorJson = new String(response.data);
							String errorMessage = Util.trimMessage(errorJson, "message");
							if(errorMessage != null){
								Util.displayMessage(errorMessage, ApontamentoActivity.this);
							}
						}
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> postParam = new HashMap<>();
				// Class key, date, year and quarter are forwarded unchanged from the extras that
				// CartaoRegistroActivity put in the intent.
				postParam.put("classe_fk", getIntent().getStringExtra("classe_fk"));
				postParam.put("data", getIntent().getStringExtra("data"));
				postParam.put("ano", getIntent().getStringExtra("ano"));
				postParam.put("trimestre", getIntent().getStringExtra("trimestre"));
				postParam.put("comunhao_estudaram", editTextComunhao.getText().toString());
				postParam.put("relacionamento_acao_solidaria", editTextRelacionamentoAcao.getText().toString());
				postParam.put("relacionamento_encontro", editTextRelacionamentoEncontro.getText().toString());
				postParam.put("missao_contatos", editTextMissao.getText().toString());
				postParam.put("pessoas_alcancadas_estudos", editTextPessoasAlcancadasEstudo.getText().toString());
				postParam.put("pessoas_alcancadas_interessado", editTextPessoasAlcancadasInteressados.getText().toString());
				// The Alvo field is posted under the key "oferta".
				postParam.put("oferta", editTextAlvo.getText().toString());

				return postParam;
			}
		};

		// Uses the application-wide request queue, so the callbacks run after the response
		// arrives, not inside this method.
		MyApplication.getInstance().getRequestQueue().add(stringRequest);
	}
}
