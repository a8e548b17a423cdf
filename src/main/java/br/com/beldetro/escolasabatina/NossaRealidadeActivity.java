/*
 * Shows four score icons, for comunhao, relacionamento, missao and encontro, each chosen from a
 * double extra on the starting Intent. Every value falls into one of four bands with the same
 * cut-offs, and the matching drawable becomes that icon's background. All of it happens once in
 * onCreate.
 */
package br.com.beldetro.escolasabatina;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class NossaRealidadeActivity extends AppCompatActivity {

    private ImageView imageViewComunhao;
    private ImageView imageViewRelacionamento;
    private ImageView imageViewMissao;
    private ImageView imageViewEncontro;

    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nossa_realidade);

        // Pegar os parametros passados
        intent = getIntent();
        // A missing extra reads as 0, which lands in the lowest band and shows imagem_desapontado.
        double comunhao = intent.getDoubleExtra("comunhao", 0);
        double relacionamento = intent.getDoubleExtra("relacionamento", 0);
        double missao = intent.getDoubleExtra("missao", 0);
        double encontro = intent.getDoubleExtra("encontro", 0);

        // Pegar as views
        imageViewComunhao = findViewById(R.id.imageViewComunhao);
        imageViewRelacionamento = findViewById(R.id.imageViewRelacionamento);
        imageViewMissao = findViewById(R.id.imageViewMissao);
        imageViewEncontro = findViewById(R.id.imageViewEncontro);

        // Define a imagem de cada icone conforme o valor recebido
        if (comunhao <= 25) {
            imageViewComunhao.setBackgroundResource(R.drawable.imagem_desapontado);
        } else if (comunhao > 25 && comunhao <= 50) {
            imageViewComunhao.setBackgroundResource(R.drawable.imagem_triste);
        } else if (comunhao > 50 && comunhao <= 75) {
            imageViewComunhao.setBackgroundResource(R.drawable.imagem_meio_termo);
        } else if (comunhao > 75) {
            imageViewComunhao.setBackgroundResource(R.drawable.imagem_perfeito);
        }

        // Missao and the two chains below repeat the comunhao cut-offs, so a change to the bands
        // has to be made in all four chains.
        if (missao <= 25) {
            imageViewMissao.setBackgroundResource(R.drawable.imagem_desapontado);
        } else if (missao > 25 && missao <= 50) {
            imageViewMissao.setBackgroundResource(R.drawable.imagem_triste);
        } else if (missao > 50 && missao <= 75) {
            imageViewMissao.setBackgroundResource(R.drawable.imagem_meio_termo);
        } else if (missao > 75) {
            imageViewMissao.setBackgroundResource(R.drawable.imagem_perfeito);
        }

        if (relacionamento <= 25) {
            imageViewRelacionamento.setBackgroundResource(R.drawable.imagem_desapontado);
        } else if (relacionamento > 25 && relacionamento <= 50) {
            imageViewRelacionamento.setBackgroundResource(R.drawable.imagem_triste);
        } else if (relacionamento > 50 && relacionamento <= 75) {
            imageViewRelacionamento.setBackgroundResource(R.drawable.imagem_meio_termo);
        } else if (relacionamento > 75) {
            imageViewRelacionamento.setBackgroundResource(R.drawable.imagem_perfeito);
        }

        if (encontro <= 25) {
            imageViewEncontro.setBackgroundResource(R.drawable.imagem_desapontado);
        } else if (encontro > 25 && encontro <= 50) {
            imageViewEncontro.setBackgroundResource(R.drawable.imagem_triste);
        } else if (encontro > 50 && encontro <= 75) {
            imageViewEncontro.setBackgroundResource(R.drawable.imagem_meio_termo);
        } else if (encontro > 75) {
            imageViewEncontro.setBackgroundResource(R.drawable.imagem_perfeito);
        }
    }
}
