/*
 * Keeps one process-wide copy of a rating, a checked flag and a note, loaded from the private
 * "SHARED_PREFS" preferences on the first carregar call and written back by salvar. Later carregar
 * calls return the cached object without rereading storage, so all callers share and change the
 * same fields. apagar resets them to the load defaults and saves at once.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class AvaliacaoSetupObj {

    private static AvaliacaoSetupObj me;

    private Integer nota;
    private Boolean checked;
    private String anotacao;

    private AvaliacaoSetupObj(){

    }

    public static AvaliacaoSetupObj carregar(Context context){

        // Only the first call reads storage; the context passed on later calls is ignored.
        if(me == null){

            me = new AvaliacaoSetupObj();

            SharedPreferences preferencias =
                    context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);

            me.nota = preferencias.getInt("AvaliacaoSetupObj_" + "nota",0);
            me.checked = preferencias.getBoolean("AvaliacaoSetupObj_" + "checked",false);
            me.anotacao = preferencias.getString("AvaliacaoSetupObj_" + "anotacao", "");


        }

        return me;

    }

    public void salvar(Context context){

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        // putInt and putBoolean take primitives, so a null nota or checked set through the setters
        // throws NullPointerException here.
        editor.putInt("AvaliacaoSetupObj_" + "nota", nota);
        editor.putBoolean("AvaliacaoSetupObj_" + "checked", checked);
        editor.putString("AvaliacaoSetupObj_" + "anotacao", anotacao);
        editor.commit();

    }

    public Integer getNota() {
        return nota;
    }

    public void setNota(Integer nota) {
        this.nota = nota;
    }

    public void apagar(Context context){

        nota = 0;
        checked = false;
        anotacao = "";
        salvar(context);

    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getAnotacao() {
        return anotacao;
    }

    public void setAnotacao(String anotacao) {
        this.anotacao = anotacao;
    }

}
