/*
 * Turns each incoming push Bundle into a PushPayloadObj by copying a fixed set of GCMConstants
 * keys as text. It then hands the payload to the MessageController singleton for the passenger
 * app, passing the application context. A null Bundle is dropped without reaching the controller.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.os.Bundle;

import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receptor dos pushes do GCM: converte os campos do push (GCMConstants) num PushPayloadObj e o entrega
 * ao MessageController, que atualiza a solicitação, avisa os receptores registrados e notifica.
 */
public class GCMPushListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        if(data == null)
            return;

        // Every field is copied whatever the push type; keys absent from this push leave their
        // payload field null.
        PushPayloadObj payload = new PushPayloadObj();
        payload.setMessage          (getCampo(data, GCMConstants.GCM_FIELD_MESSAGE));
        payload.setDistanceKm       (getCampo(data, GCMConstants.GCM_FIELD_DISTANCE_KM));
        payload.setPushExpirationDate(getCampo(data, GCMConstants.GCM_FIELD_EXPIRATION_DATE));
        payload.setId               (getCampo(data, GCMConstants.GCM_FIELD_ID));
        payload.setSolicitacaoId    (getCampo(data, GCMConstants.GCM_FIELD_SOLICITACAO_ID));
        payload.setDateTime         (getCampo(data, GCMConstants.GCM_FIELD_DATETIME));
        payload.setTipoEvento       (getCampo(data, GCMConstants.GCM_FIELD_TIPO_EVENTO));
        payload.setStatus           (getCampo(data, GCMConstants.GCM_FIELD_STATUS_SOLICITACAO));
        payload.setRegistroCorrida  (getCampo(data, GCMConstants.GCM_FIELD_REGISTRO_CORRIDA));
        payload.setLatitude         (getCampo(data, GCMConstants.GCM_FIELD_LATITUDE));
        payload.setLongitude        (getCampo(data, GCMConstants.GCM_FIELD_LONGITUDE));
        payload.setTicketStatus     (getCampo(data, GCMConstants.GCM_FIELD_TICKET_STATUS));
        payload.setTipoFinalizacao  (getCampo(data, GCMConstants.GCM_FIELD_TIPO_FINALIZACAO));
        payload.setTipoPush         (getCampo(data, GCMConstants.GCM_FIELD_TIPO_PUSH));
        payload.setCid              (getCampo(data, GCMConstants.GCM_FIELD_CONVERSA_ID));
        payload.setMensagemNaoLidas (getCampo(data, GCMConstants.GCM_FIELD_NAO_LIDAS));
        payload.setUltimoSequencial (getCampo(data, GCMConstants.GCM_FIELD_MSG_SEQUENCIAL));

        // o MessageController compara o tipo do push com equals: nunca nulo
        if(payload.getTipoPush() == null)
            payload.setTipoPush("");

        MessageController.getInstance(getApplicationContext(), AppTypeEnum.APP_PASSAGEIRO)
                .notificationFromGCMArrived(getApplicationContext(), payload);
    }

    /**
     * Reads a key of any stored type and turns it into text with String.valueOf, so an Integer 3
     * becomes "3". An absent key, or one mapped to null, gives null rather than the string "null".
     */
    private static String getCampo(final Bundle data, final String chave)
    {
        Object valor = data.get(chave);
        return valor == null ? null : String.valueOf(valor);
    }
}
