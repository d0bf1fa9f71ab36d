package br.com.dorteto.passenger.drivermachine.obj.enumerator;

/**
 * Tipo de app que usa o código compartilhado (MessageController, PollingService).
 */
public enum AppTypeEnum {

    APP_PASSAGEIRO("P"),
    APP_TAXISTA("T");

    private final String data;

    AppTypeEnum(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
