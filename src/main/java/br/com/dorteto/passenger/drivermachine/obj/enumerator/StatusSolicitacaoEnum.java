package br.com.dorteto.passenger.drivermachine.obj.enumerator;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;

/**
 * Status de uma solicitação (corrida). getData() é o código do servidor
 * (status_solicitacao / statusSolicitacao.status e campo "st" do push).
 * Os códigos ficam aqui como literais: GCMConstants lê getData() na inicialização.
 */
public enum StatusSolicitacaoEnum {

    PENDENTE("P"),
    PENDENTE_OLD("PO"),
    AGUARDANDO_LIBERACAO("AL"),
    AGUARDANDO_ACEITE("AA"),
    ACEITO("A"),
    EM_ANDAMENTO("E"),
    FINALIZADO("F"),
    NAO_ATENDIDO("N"),
    CANCELADO("C");

    private final String data;

    StatusSolicitacaoEnum(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /**
     * @return o enum cujo código é igual a data, ou null se nenhum
     */
    public static StatusSolicitacaoEnum getEnumData(String data) {
        if (data != null) {
            for (StatusSolicitacaoEnum status : values()) {
                if (status.data.equals(data)) {
                    return status;
                }
            }
        }
        return null;
    }

    /**
     * Há solicitação em aberto: aguardando (pendente, liberação, aceite) ou aceita/em andamento.
     */
    public static boolean isSolicitacaoAtiva(Context context) {
        StatusSolicitacaoEnum status = getStatusAtual(context);
        return status != null && status != CANCELADO && status != FINALIZADO && status != NAO_ATENDIDO;
    }

    /**
     * A solicitação atual foi aceita por um taxista (aceita ou em andamento).
     */
    public static boolean isSolicitacaoAceita(Context context) {
        StatusSolicitacaoEnum status = getStatusAtual(context);
        return status == ACEITO || status == EM_ANDAMENTO;
    }

    private static StatusSolicitacaoEnum getStatusAtual(Context context) {
        SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(context);
        return getEnumData(solObj.getSolicitacao().getStatusSolicitacao().getStatus());
    }

}
