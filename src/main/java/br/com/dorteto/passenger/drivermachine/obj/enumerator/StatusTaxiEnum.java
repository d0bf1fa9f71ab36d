/*
 * Codes for whether a nearby taxi is free or busy; getData() gives the server's code, for example
 * "L" for LIVRE.
 */
package br.com.dorteto.passenger.drivermachine.obj.enumerator;

/**
 * Situação de um táxi próximo (TaxiProximoObj.TaxisProximosJson.status_taxi).
 */
public enum StatusTaxiEnum {

    LIVRE("L"),
    OCUPADO("O");

    private final String data;

    StatusTaxiEnum(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
