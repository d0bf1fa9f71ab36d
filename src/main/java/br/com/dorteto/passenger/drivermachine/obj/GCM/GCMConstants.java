/*
 * Shared string constants for push messages: the keys of payload fields, event and push type
 * codes, and solicitation status values. MessageController compares a payload's push type with
 * GCM_TIPO_PUSH_MENSAGEM_NOVA to tell new chat messages from status changes.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;

public class GCMConstants {

    /**
     * Keys of push payload fields; a key only finds a value stored under exactly the same string.
     */
    public static final String GCM_FIELD_MESSAGE = "message";
    public static final String GCM_FIELD_DISTANCE_KM = "dkm";
    public static final String GCM_FIELD_EXPIRATION_DATE = "expiration";
    public static final String GCM_FIELD_ID = "id";
    public static final String GCM_FIELD_SOLICITACAO_ID = "sid";
    public static final String GCM_FIELD_DATETIME = "dt";
    public static final String GCM_FIELD_TIPO_EVENTO = "tp";
    public static final String GCM_FIELD_STATUS_SOLICITACAO = "st";
    public static final String GCM_FIELD_REGISTRO_CORRIDA = "re";
    public static final String GCM_FIELD_LATITUDE = "lat";
    public static final String GCM_FIELD_LONGITUDE = "lng";
    public static final String GCM_FIELD_TICKET_STATUS = "stk";
    public static final String GCM_FIELD_TIPO_FINALIZACAO = "tf";
    public static final String GCM_FIELD_TIPO_PUSH = "pid";
    public static final String GCM_FIELD_CONVERSA_ID = "cid";
    public static final String GCM_FIELD_NAO_LIDAS = "nl";

    public static final String GCM_FIELD_MSG_SEQUENCIAL = "sq";

    /**
     * Event type codes, carried as strings and kept separate from the push type codes that follow.
     */
    public static final String GCM_TIPO_EVENTO_SOLICITACAO_MUDANCA_STATUS = "1";
    public static final String GCM_TIPO_EVENTO_SOLICITACAO_REGISTRO_CORRIDA = "2";
    public static final String GCM_TIPO_EVENTO_SOLICITACAO_POSICAO_TAXI = "3";
    /**
     * Push type codes; they are compared by string equality, so "211" and "0211" differ.
     */
    public static final String GCM_TIPO_PUSH_AUTORIZACAO = "29";
    public static final String GCM_TIPO_PUSH_MENSAGEM_NOVA = "211";
    public static final String GCM_TIPO_PUSH_SOLICITACAO_FINALIZADA = "212";

    /**
     * Copied from StatusSolicitacaoEnum.getData when the class initializes, so they follow the
     * enum. Because they come from method calls they are not compile-time constants and cannot
     * serve as switch case labels.
     */
    public static final String GCM_STATUS_SOLICITACAO_PENDENTE = StatusSolicitacaoEnum.PENDENTE.getData();
    public static final String GCM_STATUS_SOLICITACAO_PENDENTE_OLD = StatusSolicitacaoEnum.PENDENTE_OLD.getData();
    public static final String GCM_STATUS_SOLICITACAO_AGUARDANDO_ACEITE = StatusSolicitacaoEnum.AGUARDANDO_ACEITE.getData();
    public static final String GCM_STATUS_SOLICITACAO_ACEITO = StatusSolicitacaoEnum.ACEITO.getData();
    public static final String GCM_STATUS_SOLICITACAO_EM_ANDAMENTO = StatusSolicitacaoEnum.EM_ANDAMENTO.getData();
    public static final String GCM_STATUS_SOLICITACAO_FINALIZADO = StatusSolicitacaoEnum.FINALIZADO.getData();
    public static final String GCM_STATUS_SOLICITACAO_NAO_ATENDIDO = StatusSolicitacaoEnum.NAO_ATENDIDO.getData();
    public static final String GCM_STATUS_SOLICITACAO_CANCELADO = StatusSolicitacaoEnum.CANCELADO.getData();
}
