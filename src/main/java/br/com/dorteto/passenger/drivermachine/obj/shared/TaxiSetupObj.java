/*
 * Keeps a single taxistaID in a process-wide instance loaded once from "SHARED_PREFS" under the
 * "TaxiSetupObj_" key prefix. setTaxistaID changes memory only, until salvar commits it, and
 * apagar stores an empty id.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Dados do taxista no código compartilhado com o app do taxista (MessageController).
 * No app do passageiro guarda apenas o id do último taxista da corrida.
 */
public class TaxiSetupObj {

    private static TaxiSetupObj me;

    private String taxistaID;

    private TaxiSetupObj() {

    }

    /**
     * Only the first call reads storage, defaulting to an empty id; later calls return the cached
     * instance and do not use the Context.
     */
    public static TaxiSetupObj carregar(Context context) {

        if (me == null) {

            me = new TaxiSetupObj();

            SharedPreferences preferencias =
                    context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);

            me.taxistaID = preferencias.getString("TaxiSetupObj_" + "taxistaID", "");

        }

        return me;

    }

    public void salvar(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("TaxiSetupObj_" + "taxistaID", taxistaID);
        editor.commit();

    }

    public void apagar(Context context) {

        taxistaID = "";
        salvar(context);

    }

    public String getTaxistaID() {
        return taxistaID;
    }

    public void setTaxistaID(String taxistaID) {
        this.taxistaID = taxistaID;
    }

}
