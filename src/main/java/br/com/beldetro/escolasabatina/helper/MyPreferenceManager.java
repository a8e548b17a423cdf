/*
 * Keeps the selected division, union, association and church ids, plus a token string, in one
 * private SharedPreferences file so they survive app restarts. The constructor opens the file and
 * holds a single editor. Each setter writes one value and commits it synchronously. Getters read
 * straight from the preferences and fall back to 0 or an empty string when nothing has been saved.
 */
package br.com.beldetro.escolasabatina.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceManager {

    private static final String KEY_TOKEN = "token";
    private static final String PREF_NAME = "acs_preferences";
    private static final String KEY_DIVISAO = "divisao_fk";
    private static final String KEY_UNIAO = "uniao_fk";
    private static final String KEY_ASSOCIACAO = "associacao_fk";
    private static final String KEY_IGREJA = "igreja_fk";
    // Shared Preferences
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    public MyPreferenceManager(Context context){
        _context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor is shared by every setter and by clear, so each commit also flushes any edits
        // still pending on it.
        editor = pref.edit();
    }

    public void setKeyDivisao(int keyDivisao){
        editor.putInt(KEY_DIVISAO, keyDivisao);
        editor.commit();
    }

    public void setKeyUniao(int keyUniao){
        editor.putInt(KEY_UNIAO, keyUniao);
        editor.commit();
    }

    public void setKeyAssociacao(int keyAssociacao){
        editor.putInt(KEY_ASSOCIACAO, keyAssociacao);
        editor.commit();
    }

    public void setKeyIgreja(int keyIgreja){
        editor.putInt(KEY_IGREJA, keyIgreja);
        editor.commit();
    }

    public void setKeyToken(String keyToken){
        editor.putString(KEY_TOKEN, keyToken);
        editor.commit();
    }

    public int getKeyDivisao(){
        // A result of 0 means either that nothing was saved or that the value was cleared; callers
        // cannot tell that apart from a real id of 0.
        return pref.getInt(KEY_DIVISAO, 0);
    }

    public int getKeyUniao(){
        return pref.getInt(KEY_UNIAO, 0);
    }

    public int getKeyAssociacao(){
        return pref.getInt(KEY_ASSOCIACAO, 0);
    }

    public int getKeyIgreja(){
        return pref.getInt(KEY_IGREJA, 0);
    }

    public String getKeyToken(){ return pref.getString(KEY_TOKEN,"");}

    /**
     * Every key is reset to its default instead of being removed, so the getters then return the
     * same values as on a fresh install.
     */
    public void clear(){
        editor.putInt(KEY_DIVISAO,0);
        editor.putInt(KEY_UNIAO,0);
        editor.putInt(KEY_ASSOCIACAO,0);
        editor.putInt(KEY_IGREJA,0);
        editor.putString(KEY_TOKEN,"");
        editor.commit();
    }
}
