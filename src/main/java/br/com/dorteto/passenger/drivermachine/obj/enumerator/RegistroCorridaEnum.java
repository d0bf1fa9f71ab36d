package br.com.dorteto.passenger.drivermachine.obj.enumerator;

/**
 * Registros (eventos) de uma corrida. getData() é o código do servidor
 * (campo "registro" do registro_corrida e campo "re" do push).
 */
public enum RegistroCorridaEnum {

    CHEGADA_AO_LOCAL("CL"),
    PASSAGEIRO_MARCA_QUE_ENTROU("PE"),
    TAXI_MARCA_PASSAGEIRO_ENTROU("TE");

    private final String data;

    RegistroCorridaEnum(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public static RegistroCorridaEnum getEnumData(String data) {
        if (data != null) {
            for (RegistroCorridaEnum registro : values()) {
                if (registro.data.equals(data)) {
                    return registro;
                }
            }
        }
        return null;
    }

}
