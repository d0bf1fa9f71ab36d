package br.com.dorteto.passenger.drivermachine.gps;

import com.google.android.gms.common.ConnectionResult;

/**
 * Recebe as medições de posição de LocationGooglePlayRetriever.
 */
public interface ICallbackLocalization {

    /**
     * @param loc             posição medida
     * @param novaLocalizacao true quando é uma atualização nova (não a última posição conhecida)
     */
    void measurementTaken(GPSDataObj loc, boolean novaLocalizacao);

    void measurementError(ConnectionResult connectionResult);

}
