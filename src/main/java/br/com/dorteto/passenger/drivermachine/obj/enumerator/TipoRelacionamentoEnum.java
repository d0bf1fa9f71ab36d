/*
 * Codes sent when the passenger marks a driver: remove the mark, block, or favourite. getData()
 * returns the letter the server expects for each.
 */
package br.com.dorteto.passenger.drivermachine.obj.enumerator;

/**
 * Relação do passageiro com um taxista (MarcarTaxistaObj.tipo_relacionamento).
 */
public enum TipoRelacionamentoEnum {

    REMOVER_MARCACAO("R"),
    BLOQUEADO("B"),
    FAVORITO("F");

    private final String data;

    TipoRelacionamentoEnum(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
