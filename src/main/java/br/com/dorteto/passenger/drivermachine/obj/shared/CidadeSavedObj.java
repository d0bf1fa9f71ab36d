/*
 * Stores one JSON string per ufID in the private "SHARED_PREFS" preferences, under
 * "CidadeSaved_json_" plus the ufID; carregar rereads storage on every call.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class CidadeSavedObj {

    private static CidadeSavedObj me;

    private String cidadeJson;
    private String ufID;

    private CidadeSavedObj(){

    }

    public void salvar(Context context){

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CidadeSaved_" + "json_" + ufID, cidadeJson);
        editor.commit();

    }

    /**
     * The single instance is reused, so a call with ufID "7" also retargets earlier references:
     * their salvar then writes to "CidadeSaved_json_7". A missing key loads as "".
     */
    public static CidadeSavedObj carregar(Context context, String ufID){

        if(me == null)
            me = new CidadeSavedObj();

        SharedPreferences preferencias = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        me.cidadeJson =  preferencias.getString("CidadeSaved_" + "json_" + ufID, "");
        me.ufID = ufID;
        return me;

    }

    /**
     * Stores "" rather than removing the key; carregar cannot tell the two apart.
     */
    public void apagar(Context context){

        setCidadeJson("");
        salvar(context);

    }

    public String getCidadeJson() {
        return cidadeJson;
    }

    public void setCidadeJson(String cidadeJson) {
        this.cidadeJson = cidadeJson;
    }

}
