/*
 * Holds six display flags as a single shared instance, read from the private "SHARED_PREFS"
 * preferences on the first carregar call and written back together by salvar. Each flag defaults
 * to false when its key is absent. Callers change flags through the setters on the shared object
 * and must call salvar to persist them; until then only the in-memory object holds the change.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

public class BandeiraConfiguracaoSetupObj {

    /**
     * Stays null until the first carregar; after that every caller gets this same object and
     * storage is not read again while it lives.
     */
    private static BandeiraConfiguracaoSetupObj me;

    private Boolean exibe_favoritos;
    private Boolean exibe_calculadora;
    private Boolean exibe_motorista_mulher;
    private Boolean exibe_trasporta_animais;
    private Boolean exibe_transporta_encomendas;
    private Boolean exibe_trasporta_cadeirantes;

    private BandeiraConfiguracaoSetupObj(){

    }

    public static BandeiraConfiguracaoSetupObj carregar(Context context){

        if(me == null){
            me = new BandeiraConfiguracaoSetupObj();
            SharedPreferences preferencias = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
            // Keys use the prefix "BandeiraConfiguracaoObj_", not the class name, plus short
            // suffixes that differ from the field names, e.g. exibe_motorista_mulher is stored
            // under "BandeiraConfiguracaoObj_mulher"; salvar must use the same strings or saved
            // values are not found on the next load.
            me.exibe_favoritos= preferencias.getBoolean("BandeiraConfiguracaoObj_" + "favoritos", false);
            me.exibe_calculadora = preferencias.getBoolean("BandeiraConfiguracaoObj_" + "calculadora", false);
            me.exibe_motorista_mulher = preferencias.getBoolean("BandeiraConfiguracaoObj_" + "mulher", false);
            me.exibe_transporta_encomendas = preferencias.getBoolean("BandeiraConfiguracaoObj_" + "encomendas",false);
            me.exibe_trasporta_animais = preferencias.getBoolean("BandeiraConfiguracaoObj_" + "animais", false);
            me.exibe_trasporta_cadeirantes = preferencias.getBoolean("BandeiraConfiguracaoObj_" + "cadeirante", false);
        }

        return me;

    }

    /**
     * Writes all six flags in one editor and commits synchronously; putBoolean takes a primitive,
     * so any flag set to null throws NullPointerException before commit and nothing is written.
     */
    public void salvar(Context context){

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BandeiraConfiguracaoObj_" + "favoritos", exibe_favoritos);
        editor.putBoolean("BandeiraConfiguracaoObj_" + "calculadora", exibe_calculadora);
        editor.putBoolean("BandeiraConfiguracaoObj_" + "mulher", exibe_motorista_mulher);
        editor.putBoolean("BandeiraConfiguracaoObj_" + "encomendas", exibe_transporta_encomendas);
        editor.putBoolean("BandeiraConfiguracaoObj_" + "animais", exibe_trasporta_animais);
        editor.putBoolean("BandeiraConfiguracaoObj_" + "cadeirante", exibe_trasporta_cadeirantes);
        editor.commit();

    }

    public Boolean getExibe_favoritos() {
        return exibe_favoritos;
    }

    public void setExibe_favoritos(Boolean exibe_favoritos) {
        this.exibe_favoritos = exibe_favoritos;
    }

    public Boolean getExibe_calculadora() {
        return exibe_calculadora;
    }

    public void setExibe_calculadora(Boolean exibe_calculadora) {
        this.exibe_calculadora = exibe_calculadora;
    }

    public Boolean getExibe_motorista_mulher() {
        return exibe_motorista_mulher;
    }

    public void setExibe_motorista_mulher(Boolean exibe_motorista_mulher) {
        this.exibe_motorista_mulher = exibe_motorista_mulher;
    }

    public Boolean getExibe_trasporta_animais() {
        return exibe_trasporta_animais;
    }

    public void setExibe_trasporta_animais(Boolean exibe_trasporta_animais) {
        this.exibe_trasporta_animais = exibe_trasporta_animais;
    }

    public Boolean getExibe_transporta_encomendas() {
        return exibe_transporta_encomendas;
    }

    public void setExibe_transporta_encomendas(Boolean exibe_transporta_encomendas) {
        this.exibe_transporta_encomendas = exibe_transporta_encomendas;
    }

    /**
     * This flag maps to the key suffix "cadeirante", singular, unlike the field name.
     */
    public Boolean getExibe_trasporta_cadeirantes() {
        return exibe_trasporta_cadeirantes;
    }

    public void setExibe_trasporta_cadeirantes(Boolean exibe_trasporta_cadeirantes) {
        this.exibe_trasporta_cadeirantes = exibe_trasporta_cadeirantes;
    }

}
