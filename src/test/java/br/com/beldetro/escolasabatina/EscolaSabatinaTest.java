/*
 * Robolectric tests that drive the app's activities in the order the app chains them, against a
 * local HTTPS API server started once in a separate JVM. Every line that server prints is
 * collected, so a test can check which records actually reached it. Each next screen is rebuilt
 * from the intent its parent started, and asynchronous Volley replies are awaited by polling a
 * condition while draining the main looper. Preferences live in the shared MyApplication instance,
 * so a test stores the token and church id before building MainActivity. Alerts are found, read
 * and answered through the most recently shown dialog.
 */
package br.com.beldetro.escolasabatina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import br.com.beldetro.escolasabatina.application.MyApplication;
import br.com.beldetro.escolasabatina.helper.MyPreferenceManager;
import br.com.beldetro.escolasabatina.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Each screen's job, driven as the app joins the screens, against the API stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class EscolaSabatinaTest {

    /**
     * Child JVM running the API server; it is destroyed once all tests have finished.
     */
    private static Process stub;
    // What the stand-in printed: a line for each record it stores
    private static final List<String> impresso = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void servidor() throws Exception {
        // Runs the java launcher of the current JDK in single-file source mode, so the paths it
        // uses are relative to the working directory; merging stderr makes its exceptions land in
        // impresso too.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiStub.java").redirectErrorStream(true).start();
        // A reader thread appends each output line as it arrives, which is why impresso is a
        // synchronized list.
        new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines().forEach(impresso::add)).start();
        // Waits up to 300 × 100 ms = 30 s for the line the server prints after start(); if that
        // line never comes, the loop simply ends and the alive check below decides.
        for (int i = 0; i < 300 && !impresso.contains("ApiStub: https://127.0.0.1:443/v1/"); i++) {
            Thread.sleep(100);
        }
        // The collected output is the failure message, so a server that died at startup shows its
        // stack trace here.
        assertTrue(impresso.toString(), stub.isAlive());
    }

    @AfterClass
    public static void paraServidor() {
        stub.destroy();
    }

    /**
     * True when some printed line starts with inicio and contains every one of campos; with no
     * campos, allMatch is true and only the prefix counts.
     */
    private static boolean gravou(String inicio, String... campos) {
        // Iterating a synchronized list needs its lock held, otherwise an append from the reader
        // thread could throw ConcurrentModificationException.
        synchronized (impresso) {
            for (String linha : impresso) {
                if (linha.startsWith(inicio) && List.of(campos).stream().allMatch(linha::contains)) return true;
            }
        }
        return false;
    }

    // Volley answers on its own threads and delivers on the main looper
    private static void espera(BooleanSupplier feito) throws InterruptedException {
        // Polls up to 400 times at 25 ms, about 10 s; idling the main looper each round runs the
        // Volley callbacks posted there, so without it the condition could never become true.
        for (int i = 0; i < 400 && !feito.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a timeout fails here instead of letting the test go
        // on with stale state.
        assertTrue("tempo esgotado", feito.getAsBoolean());
    }

    private static AlertDialog alerta() {
        // Returns null when the newest dialog is not an AlertDialog, a progress dialog for
        // instance, or when it has been dismissed; older alerts are never looked at.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * AlertDialog shows its setMessage text in the view with android.R.id.message.
     */
    private static String mensagem() throws InterruptedException {
        espera(() -> alerta() != null);
        return ((TextView) alerta().findViewById(android.R.id.message)).getText().toString();
    }

    // The alert's button listener runs from the main looper
    private static void responde(int botao) {
        // Idling right after the click makes the listener's effects, such as dismissal, finishing
        // or starting the next screen, visible to the caller's next assertion.
        alerta().getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MyPreferenceManager pref() {
        return MyApplication.getInstance().getPrefManager();
    }

    private static <T extends Activity> T abre(Activity origem, Class<T> classe) {
        // Fails when origem started nothing, since intent is then null.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        // Building with the same intent hands its extras to the new activity, and setup() runs
        // create, start and resume.
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    // The main screen of an enabled church, with the class looked up by its code
    private static CartaoRegistroActivity cartao(String token, int igreja, String codigo) throws InterruptedException {
        // Both values are stored before MainActivity is built, because its creation reads the
        // token to choose between opening HabilitarActivity and loading the church.
        pref().setKeyIgreja(igreja);
        pref().setKeyToken(token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editTextCodigoClasse)).setText(codigo);
        main.findViewById(R.id.buttonAcessar).performClick();
        // The click only sends a lookup request; the card screen is started when the reply
        // arrives, so the test waits for a started intent.
        espera(() -> shadowOf(main).peekNextStartedActivity() != null);
        CartaoRegistroActivity cartao = abre(main, CartaoRegistroActivity.class);
        ListView lista = cartao.findViewById(R.id.listViewAluno);
        // The adapter is set only once the students' reply has arrived.
        espera(() -> lista.getAdapter() != null);
        // Lays out the rows, so that getChildAt returns views that can be clicked.
        shadowOf(lista).populateItems();
        return cartao;
    }

    // Class A1 of Igreja Central, with ana Beatriz and Pedro Alves present
    private static ApontamentoActivity apontamento(CartaoRegistroActivity cartao) throws InterruptedException {
        ListView lista = cartao.findViewById(R.id.listViewAluno);
        // Switches rows 0 and 2 on and leaves row 1 off: two present and one absent, as the
        // attendance test expects.
        lista.getChildAt(0).findViewById(R.id.switchPresenca).performClick();
        lista.getChildAt(2).findViewById(R.id.switchPresenca).performClick();
        cartao.findViewById(R.id.buttonApontamento).performClick();
        // Sending first asks for confirmation; answering yes leads on to ApontamentoActivity.
        assertEquals(cartao.getString(R.string.app_sincronizacao), mensagem());
        responde(DialogInterface.BUTTON_POSITIVE);
        return abre(cartao, ApontamentoActivity.class);
    }

    @Test
    public void semTokenAbreHabilitar() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a stored token, MainActivity starts HabilitarActivity for a result with request
        // code 1.
        ShadowActivity.IntentForResult iniciada = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HabilitarActivity.class.getName(), iniciada.intent.getComponent().getClassName());
        assertEquals(1, iniciada.requestCode);
        // The date label stays empty while no token is stored.
        assertEquals("", texto(main, R.id.textViewData));
    }

    @Test
    public void habilitarSalvaTravaFechaEVoltaAPrincipal() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HabilitarActivity habilitar = abre(main, HabilitarActivity.class);
        EditText token = habilitar.findViewById(R.id.editTextCodigoToken);
        token.setText("central-2026");
        habilitar.findViewById(R.id.buttonHabilitar).performClick();
        // mensagem waits for the success alert, so the reply has been applied by the time of the
        // checks below.
        assertEquals(habilitar.getString(R.string.app_habilitar_habilitado), mensagem());

        assertEquals("Divisão Sul-Americana", texto(habilitar, R.id.textViewDivisao));
        assertEquals("Igreja Central", texto(habilitar, R.id.textViewIgreja));
        assertEquals(1, pref().getKeyDivisao());
        assertEquals(2, pref().getKeyUniao());
        assertEquals(3, pref().getKeyAssociacao());
        assertEquals(10, pref().getKeyIgreja());
        assertEquals("central-2026", pref().getKeyToken());
        // After success the token field is locked.
        assertFalse(token.isEnabled());

        // The negative button closes HabilitarActivity.
        responde(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(habilitar.isFinishing());
        // Robolectric does not deliver results by itself, so the result is fed in by hand; even
        // with RESULT_CANCELED, the return makes MainActivity show the date, now that a token is
        // stored.
        shadowOf(main).receiveResult(new Intent(main, HabilitarActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("Data: " + MyApplication.getInstance().getDate(), texto(main, R.id.textViewData));
        // The church name comes from a separate request, hence the wait.
        espera(() -> texto(main, R.id.textViewIgreja).equals("Igreja Central"));
    }

    @Test
    public void habilitarMostraErroDoServidorESemConexaoNaoEnvia() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HabilitarActivity habilitar = abre(main, HabilitarActivity.class);
        ((EditText) habilitar.findViewById(R.id.editTextCodigoToken)).setText("desconhecido");
        habilitar.findViewById(R.id.buttonHabilitar).performClick();
        // The message field of the server's error body is shown to the user as it is.
        assertEquals("Token não encontrado.", mensagem());
        // A refused token leaves the stored token empty.
        assertEquals("", pref().getKeyToken());

        responde(DialogInterface.BUTTON_POSITIVE);
        // Counts the dialogs shown so far, so the check below can prove that only one more, the
        // alert, was opened.
        int dialogos = ShadowDialog.getShownDialogs().size();
        ConnectivityManager cm = (ConnectivityManager) habilitar.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes the app's connectivity check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        habilitar.findViewById(R.id.buttonHabilitar).performClick();
        assertEquals(habilitar.getString(R.string.app_conexao), mensagem());
        // The alert alone: no progress dialog, so no request
        assertEquals(dialogos + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void principalComTokenMostraDataEIgreja() throws InterruptedException {
        pref().setKeyToken("jardim-2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a token already stored, no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Data: " + MyApplication.getInstance().getDate(), texto(main, R.id.textViewData));
        espera(() -> texto(main, R.id.textViewIgreja).equals("Igreja Jardim"));
        assertEquals("Associação Paranaense Sul", texto(main, R.id.textViewAssociacao));
    }

    @Test
    public void classePorCodigoAbreCartaoOuMostraErro() throws InterruptedException {
        CartaoRegistroActivity cartao = cartao("jardim-2026", 11, "A1");
        assertEquals("A1", texto(cartao, R.id.textViewNumeroClasse));
        assertEquals("Ana Costa", texto(cartao, R.id.textViewProfessor));
        // The year label is the current calendar year from MyApplication.getAno.
        assertEquals(MyApplication.getAno(), texto(cartao, R.id.textViewAno));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.editTextCodigoClasse)).setText("B2");
        main.findViewById(R.id.buttonAcessar).performClick();
        // An unknown class code gets the server's error alert and opens no screen.
        assertEquals("Classe não encontrada.", mensagem());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cartaoListaAlunosEEnviaPresenca() throws InterruptedException {
        CartaoRegistroActivity cartao = cartao("central-2026", 10, "A1");
        ListView lista = cartao.findViewById(R.id.listViewAluno);
        assertEquals(3, lista.getChildCount());
        String[] nomes = {"ana Beatriz", "Carlos Dias", "Pedro Alves"};
        for (int i = 0; i < nomes.length; i++) {
            assertEquals(nomes[i], ((TextView) lista.getChildAt(i).findViewById(R.id.textViewDescricao)).getText().toString());
            // Every presence switch starts off.
            assertFalse(((Switch) lista.getChildAt(i).findViewById(R.id.switchPresenca)).isChecked());
        }

        Intent intent = apontamento(cartao).getIntent();
        // Dates are sent in the yyyy-MM-dd form of getDateBanco.
        String data = MyApplication.getDateBanco();
        // Each printed record reads student id|date|1 or 0: the two rows switched on are stored as
        // 1 and the untouched row as 0.
        espera(() -> gravou("presenca 2|" + data + "|1"));
        espera(() -> gravou("presenca 3|" + data + "|0"));
        espera(() -> gravou("presenca 1|" + data + "|1"));
        // quantidade is the number of students switched on.
        assertEquals(2, intent.getIntExtra("quantidade", 0));
        assertEquals("100", intent.getStringExtra("classe_fk"));
        assertEquals(data, intent.getStringExtra("data"));
        // trimestre is the zero-based month / 3 + 1, zero-padded: August (7) gives 7 / 3 + 1 = 3,
        // sent as "03".
        assertEquals(String.format("%02d", Calendar.getInstance().get(Calendar.MONTH) / 3 + 1), intent.getStringExtra("trimestre"));
    }

    @Test
    public void cartaoSemPresentesAvisaENaoEnvia() throws InterruptedException {
        CartaoRegistroActivity cartao = cartao("jardim-2026", 11, "A1");
        cartao.findViewById(R.id.buttonApontamento).performClick();
        // With nobody marked present, the button only warns: no attendance record is stored and no
        // screen opens.
        assertEquals(cartao.getString(R.string.app_presente), mensagem());
        assertFalse(gravou("presenca 5|"));
        assertNull(shadowOf(cartao).getNextStartedActivity());

        // The students could not be loaded: the button warns the same way
        responde(DialogInterface.BUTTON_NEGATIVE);
        // Built directly with a class id the server does not know, so the students' request fails
        // with an error alert.
        CartaoRegistroActivity semAlunos = Robolectric.buildActivity(CartaoRegistroActivity.class,
                new Intent().putExtra("classe_fk", "999")).setup().get();
        assertEquals("Classe não encontrada.", mensagem());
        responde(DialogInterface.BUTTON_POSITIVE);
        // An empty list gives the same nobody-present warning.
        semAlunos.findViewById(R.id.buttonApontamento).performClick();
        assertEquals(semAlunos.getString(R.string.app_presente), mensagem());
    }

    @Test
    public void apontamentoEnviaContagensEPassaPercentuais() throws InterruptedException {
        ApontamentoActivity apontamento = apontamento(cartao("central-2026", 10, "A1"));
        int[] campos = {R.id.editTextComunhao, R.id.editTextRelacionamentoAcao, R.id.editTextRelacionamentoEncontro,
                R.id.editTextMissao, R.id.editTextPessoasAlcancadasEstudo, R.id.editTextPessoasAlcancadasInteressados, R.id.editTextAlvo};
        // A blank count is sent as it is and counts as 0
        String[] valores = {"2", "1", "1", "", "1", "2", "5"};
        for (int i = 0; i < campos.length; i++) {
            ((EditText) apontamento.findViewById(campos[i])).setText(valores[i]);
        }
        // A count that is no number is refused by the server and shown, not parsed
        ((EditText) apontamento.findViewById(R.id.editTextComunhao)).setText("x");
        apontamento.findViewById(R.id.buttonNossaRealidade).performClick();
        // The server's refusal is shown and nothing is recorded for it.
        assertEquals("Informe só números inteiros.", mensagem());
        responde(DialogInterface.BUTTON_POSITIVE);

        ((EditText) apontamento.findViewById(R.id.editTextComunhao)).setText("2");
        apontamento.findViewById(R.id.buttonNossaRealidade).performClick();
        // Success is shown once the server has stored the counts.
        assertEquals(apontamento.getString(R.string.app_apontamento_lancados), mensagem());
        // The printed record must hold these pairs; the alvo field is sent as oferta, and the
        // blank missao field is not checked here.
        espera(() -> gravou("apontamento 100|" + MyApplication.getDateBanco(), "comunhao_estudaram=2", "relacionamento_encontro=1",
                "pessoas_alcancadas_interessado=2", "oferta=5", "ano=" + MyApplication.getAno()));

        // Confirming the success alert opens NossaRealidadeActivity with the percentages.
        responde(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(apontamento).getNextStartedActivity();
        assertEquals(NossaRealidadeActivity.class.getName(), intent.getComponent().getClassName());
        // The expected values fit each count divided by the 2 present and multiplied by 100:
        // comunhao 2 gives 100, relacionamento and encontro 1 give 50, and missao 150 fits the two
        // reached-people counts 1 + 2 = 3.
        assertEquals(100.0, intent.getDoubleExtra("comunhao", -1), 0);
        assertEquals(50.0, intent.getDoubleExtra("relacionamento", -1), 0);
        assertEquals(150.0, intent.getDoubleExtra("missao", -1), 0);
        assertEquals(50.0, intent.getDoubleExtra("encontro", -1), 0);
    }

    private static int imagem(Activity a, int id) {
        // Reads which drawable resource the ImageView's background was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void nossaRealidadeEscolheImagemPorFaixa() {
        Intent intent = new Intent().putExtra("comunhao", 25.0).putExtra("relacionamento", 50.0)
                .putExtra("missao", 75.0).putExtra("encontro", 75.5);
        // Tests both sides of each limit: 25 gives desapontado and 26 triste, 50 triste and 51
        // meio_termo, 75 meio_termo and 75.5 perfeito, so each upper limit belongs to the lower
        // band.
        NossaRealidadeActivity a = Robolectric.buildActivity(NossaRealidadeActivity.class, intent).setup().get();
        assertEquals(R.drawable.imagem_desapontado, imagem(a, R.id.imageViewComunhao));
        assertEquals(R.drawable.imagem_triste, imagem(a, R.id.imageViewRelacionamento));
        assertEquals(R.drawable.imagem_meio_termo, imagem(a, R.id.imageViewMissao));
        assertEquals(R.drawable.imagem_perfeito, imagem(a, R.id.imageViewEncontro));

        intent = new Intent().putExtra("comunhao", 150.0).putExtra("relacionamento", 26.0)
                .putExtra("missao", 0.0).putExtra("encontro", 51.0);
        a = Robolectric.buildActivity(NossaRealidadeActivity.class, intent).setup().get();
        // A value above 100, such as 150, stays in the top band, and 0 falls in the lowest.
        assertEquals(R.drawable.imagem_perfeito, imagem(a, R.id.imageViewComunhao));
        assertEquals(R.drawable.imagem_triste, imagem(a, R.id.imageViewRelacionamento));
        assertEquals(R.drawable.imagem_desapontado, imagem(a, R.id.imageViewMissao));
        assertEquals(R.drawable.imagem_meio_termo, imagem(a, R.id.imageViewEncontro));
    }

    @Test
    public void trimMessageLeObjetoArrayOuNada() {
        // trimMessage takes the field from a JSON object or from the first element of an array,
        // and gives null for a body that is not JSON or has no such field.
        assertEquals("erro", Util.trimMessage("{\"message\":\"erro\"}", "message"));
        assertEquals("primeiro", Util.trimMessage("[{\"message\":\"primeiro\"},{\"message\":\"outro\"}]", "message"));
        assertNull(Util.trimMessage("<html>502</html>", "message"));
        assertNull(Util.trimMessage("{\"status\":0}", "message"));
    }
}
