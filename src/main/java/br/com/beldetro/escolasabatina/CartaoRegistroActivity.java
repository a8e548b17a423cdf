/*
 * Shows a class's student list for the current year and quarter and lets the user mark each
 * student present with a switch. It then posts the whole attendance list and hands off to
 * ApontamentoActivity. onCreate fills the header from MyApplication and the intent, then calls
 * setAlunos, which fetches the students, sorts them by name and builds AlunoCustomAdapter. The
 * switches write presence straight into the Alunos objects the adapter holds, and writeData reads
 * those same objects to count present students and build the post. Nothing is sent until at least
 * one student is marked present.
 */
package br.com.beldetro.escolasabatina;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import br.com.beldetro.escolasabatina.application.MyApplication;
import br.com.beldetro.escolasabatina.model.Alunos;
import br.com.beldetro.escolasabatina.util.Util;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartaoRegistroActivity extends AppCompatActivity {
	private TextView textViewAno;
	private TextView textViewTrimestre;
	private TextView textViewNumeroClasse;
	private TextView textViewProfessor;
	private ListView listViewAluno;
	private AlunoCustomAdapter mArrayAdapterAluno;
	private Button buttonApontamento;
	/**
	 * Present count from the latest writeData, passed on to ApontamentoActivity as the divisor for
	 * its percentages.
	 */
	private int quantidade = 0;
	/**
	 * Class key from the intent, used in the student query and forwarded to the next screen.
	 */
	private String classe_fk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cartao_registro);

		textViewAno = findViewById(R.id.textViewAno);
		textViewTrimestre = findViewById(R.id.textViewTrimestre);
		textViewNumeroClasse = findViewById(R.id.textViewNumeroClasse);
		textViewProfessor = findViewById(R.id.textViewProfessor);

		textViewAno.setText(MyApplication.getAno());
		textViewTrimestre.setText(MyApplication.getTrimestre());
		textViewNumeroClasse.setText(getIntent().getStringExtra("codigo"));
		textViewProfessor.setText(getIntent().getStringExtra("professor"));
		classe_fk = getIntent().getStringExtra("classe_fk");

		buttonApontamento = findViewById(R.id.buttonApontamento);
		buttonApontamento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeData();
			}
		});

		setAlunos();
	}

	protected void setAlunos() {
		final ArrayList<Alunos> alunosArrayList = new ArrayList<Alunos>();
		// Modal progress dialog that stays open until either callback runs.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.app_verificando));

		String url = "https://api.registro.example/v1/aluno?classe_fk=" + classe_fk;

		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Dismissed first, so it closes even when the parsing below throws.
							progressDialog.dismiss();
							// Any status other than 1 leaves the list without an adapter and shows
							// no message.
							if (response.getInt("status") == 1) {
								JSONArray innerJsonArray =  response.getJSONArray("dados");
								for (int i = 0; i < innerJsonArray.length(); i++) {
									JSONObject objeto =  innerJsonArray.getJSONObject(i);
									Alunos alunos = new Alunos();

									alunos.setId(objeto.getInt("id"));
									// The row's letter is the first character of the name.
									alunos.setLetra(objeto.getString("nome").substring(0, 1));
									alunos.setNome(objeto.getString("nome"));
									alunos.setPresenca(false);

									alunosArrayList.add(alunos);
								}

								// Sorting ignores case, so "ana" comes before "Bruno".
								Collections.sort(alunosArrayList, new Comparator<Alunos>() {
									@Override
									public int compare(Alunos lhs, Alunos rhs) {
										return lhs.getNome().compareToIgnoreCase(rhs.getNome());
									}
								});

								// The adapter copies this list, so later changes to
								// alunosArrayList would not reach it; the Alunos objects
								// themselves are shared.
								mArrayAdapterAluno = new AlunoCustomAdapter(getApplicationContext(), R.layout.list_menu_item, alunosArrayList);

								listViewAluno = findViewById(R.id.listViewAluno);
								listViewAluno.setAdapter(mArrayAdapterAluno);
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
								String errorJson = new String(response.data);
								String errorMessage = Util.trimMessage(errorJson, "message");
								if(errorMessage != null){
									Util.displayMessage(errorMessage, CartaoRegistroActivity.this);
								}
							}
						}
		});

		MyApplication.getInstance().getRequestQueue().add(jsonRequest);
	}

	private void writeData() {
		// Reset on every tap so repeated taps recount instead of adding up. The OK listener reads
		// the field later, so it sees the count from the latest tap.
		quantidade = 0;
		// No adapter until the students have loaded: then no one is present
		ArrayList<Alunos> alunosList = mArrayAdapterAluno == null ? new ArrayList<Alunos>() : mArrayAdapterAluno.getAlunosList();
		for (int i = 0; i < alunosList.size(); i++) {
			Alunos aluno = alunosList.get(i);
			if (aluno.isPresenca()) {
				quantidade++;
			}
		}
		// Zero present, including taps before the list has loaded, shows a warning instead of
		// posting.
		if (quantidade > 0) {
			String url = "https://api.registro.example/v1/presenca";
			StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						new AlertDialog.Builder(CartaoRegistroActivity.this)
								.setTitle(getResources().getString(R.string.app_atencao))
								.setMessage(getResources().getString(R.string.app_sincronizacao))
								.setCancelable(false)
								.setPositiveButton(getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Intent activityChangeIntent = new Intent(CartaoRegistroActivity.this, ApontamentoActivity.class);
										// The year is passed as the TextView's CharSequence and
										// the quarter as its two-digit code.
										activityChangeIntent.putExtra("quantidade", quantidade);
										activityChangeIntent.putExtra("classe_fk", classe_fk);
										activityChangeIntent.putExtra("data", MyApplication.getDateBanco());
										activityChangeIntent.putExtra("ano", textViewAno.getText());
										activityChangeIntent.putExtra("trimestre", getTrimestreNumber(textViewTrimestre.getText().toString()));

										CartaoRegistroActivity.this.startActivityForResult(activityChangeIntent, 1);
									}
								}).create().show();
					}
				},
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						NetworkResponse response = error.networkResponse;
						if ( response != null && response.data != null ){
							String errorJson = new String(response.data);
							String errorMessage = Util.trimMessage(errorJson, "message");
							if(errorMessage != null){
								Util.displayMessage(errorMessage, CartaoRegistroActivity.this);
							}
						}
					}
				}
			) {
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> postParam = new HashMap<>();

					String conteudo;
					String submit = "";
					// Every student is sent, absent ones ending in 0, and each entry is followed
					// by a comma, the last one included. For example, students 7 (present) and 9
					// (absent) in the second quarter give "P|7|…|02|…|1,P|9|…|02|…|0,".
					ArrayList<Alunos> alunosList = mArrayAdapterAluno.getAlunosList();
					// Each entry: P|id|ano|trimestre|data|presente, separated by commas
					for (int i = 0; i < alunosList.size(); i++) {
						Alunos aluno = alunosList.get(i);

						conteudo = "P|"+ String.valueOf(aluno.getId()) +"|"+ textViewAno.getText() +"|"+ getTrimestreNumber(textViewTrimestre.getText().toString()) + "|" + MyApplication.getDateBanco() + "|" + (aluno.isPresenca() ? "1" : "0");
						submit += (conteudo+",");
					}
					postParam.put("presenca", submit);
					return postParam;
				}
			};

			MyApplication.getInstance().getRequestQueue().add(stringRequest);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CartaoRegistroActivity.this);

			alertDialogBuilder.setTitle(getResources().getString(R.string.app_atencao));

			alertDialogBuilder
					.setMessage(getResources().getString(R.string.app_presente))
					.setNegativeButton(getResources().getString(R.string.app_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
		}
	}

	/**
	 * Maps the quarter name to a two-digit code, accepting Portuguese and Spanish spellings
	 * ("Segundo" is the same in both). Any other text, such as "Quinto", falls back to "01".
	 */
	private String getTrimestreNumber(String trimestre) {
	    String stringReturn = "01";

        if (trimestre.equals("Primeiro") || (trimestre.equals("Primero"))) {
            stringReturn = "01";
        } else if (trimestre.equals("Segundo")) {
            stringReturn = "02";
        } else if (trimestre.equals("Terceiro") || (trimestre.equals("Tercera"))) {
            stringReturn = "03";
        } else if (trimestre.equals("Quarto") || (trimestre.equals("Cuarto"))) {
            stringReturn = "04";
        }

        return stringReturn;
	}

	/**
	 * Row adapter for the student list; getView binds each row's switch to its Alunos object, so
	 * toggling a switch marks presence.
	 */
	public class AlunoCustomAdapter extends ArrayAdapter<Alunos> {
		private ArrayList<Alunos> alunosList;

		public AlunoCustomAdapter(Context context, int textViewResourceId, ArrayList<Alunos> alunosList) {
			super(context, textViewResourceId, alunosList);
			// A fresh ArrayList holding the same elements. Because the switches change the shared
			// Alunos objects, presence set in the rows is what writeData later reads through
			// getAlunosList.
			this.alunosList = new ArrayList<Alunos>();
			this.alunosList.addAll(alunosList);
		}

		private class ViewHolder {
			TextView letra, descricao;
			Switch presenca;
		}

		public ArrayList<Alunos> getAlunosList() {
			return alunosList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final Alunos alunos = alunosList.get(position);

			// Inflates and caches the row's views only when no recycled row is offered; otherwise
			// it reuses the holder stored in the tag.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.list_menu_item, null);

				holder = new ViewHolder();
				holder.letra = convertView.findViewById(R.id.textViewLetra);
				holder.descricao = convertView.findViewById(R.id.textViewDescricao);
				holder.presenca = convertView.findViewById(R.id.switchPresenca);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The listener is replaced before setChecked below. setChecked fires it, and with this
			// order it writes the row's own value back to the current student. In the reverse
			// order, a recycled row's old listener would copy this student's state onto the
			// student that row showed before.
			holder.presenca.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					alunos.setPresenca(true);
				} else {
					alunos.setPresenca(false);
				}
			}
		});

		holder.letra.setText(alunos.getLetra());
		holder.descricao.setText(alunos.getNome());
		holder.presenca.setChecked(alunos.isPresenca());

		return convertView;
	}
	}
}
