/*
 * Serializable holder for the fields of a push payload, each kept as a String and reached through
 * plain getters and setters. Nothing is parsed, validated or converted here, so numbers, dates,
 * coordinates and counts come and go as the sender's text. A field that was never set reads as
 * null. The setters and getters can be called in any order, since each touches only its own field.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import java.io.Serializable;

public class PushPayloadObj implements Serializable
{
    /**
     * Fixed serial version, so serialized instances stay readable after compatible edits to the
     * class; changing it makes older serialized payloads fail to deserialize.
     */
    private static final long serialVersionUID = -5418400895483177023L;
    private String message;
    /**
     * Held as text with no numeric check, so callers must parse it and handle a null or malformed
     * value.
     */
    private String distanceKm;
    /**
     * Kept as an unparsed String; nothing in this class compares it with the current time, so any
     * expiry check falls to the caller.
     */
    private String pushExpirationDate;
    private String id;
    private String solicitacaoId;
    private String dateTime;
    /**
     * Event type arrives as text, so callers compare it as a String, e.g. against "3" for the
     * coordinate event.
     */
    private String tipoEvento;
    private String status;
    private String registroCorrida;
    /**
     * Coordinates stay Strings here, so callers parse them; when either was never set, it reads as
     * null.
     */
    private String latitude;                    // Importante para o evento de tipoEvento=3
    private String longitude;                   // Importante para o evento de tipoEvento=3
    private String ticketStatus;
    private String tipoFinalizacao;
    private String tipoPush;
    private String cid;                         // Conversa id
    private String ultimoSequencial;
    /**
     * The count of unread messages is a String too, so null means never set rather than zero, and
     * callers must convert it before doing arithmetic.
     */
    private String mensagemNaoLidas;            // Essas são as não lidas

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getDistanceKm()
    {
        return distanceKm;
    }

    public void setDistanceKm(String distanceKm)
    {
        this.distanceKm = distanceKm;
    }

    public String getPushExpirationDate()
    {
        return pushExpirationDate;
    }

    public void setPushExpirationDate(String pushExpirationDate)
    {
        this.pushExpirationDate = pushExpirationDate;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getSolicitacaoId()
    {
        return solicitacaoId;
    }

    public void setSolicitacaoId(String solicitacaoId)
    {
        this.solicitacaoId = solicitacaoId;
    }

    public String getDateTime()
    {
        return dateTime;
    }

    public void setDateTime(String dateTime)
    {
        this.dateTime = dateTime;
    }

    public String getTipoEvento()
    {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento)
    {
        this.tipoEvento = tipoEvento;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getRegistroCorrida()
    {
        return registroCorrida;
    }

    public void setRegistroCorrida(String registroCorrida)
    {
        this.registroCorrida = registroCorrida;
    }

    public String getLatitude()
    {
        return latitude;
    }

    public void setLatitude(String latitude)
    {
        this.latitude = latitude;
    }

    public String getLongitude()
    {
        return longitude;
    }

    public void setLongitude(String longitude)
    {
        this.longitude = longitude;
    }

    public String getTicketStatus()
    {
        return ticketStatus;
    }

    public void setTicketStatus(String ticketStatus)
    {
        this.ticketStatus = ticketStatus;
    }

    public String getTipoFinalizacao()
    {
        return tipoFinalizacao;
    }

    public void setTipoFinalizacao(String tipoFinalizacao)
    {
        this.tipoFinalizacao = tipoFinalizacao;
    }

    public String getTipoPush()
    {
        return tipoPush;
    }

    public void setTipoPush(String tipoPush)
    {
        this.tipoPush = tipoPush;
    }

    public String getCid()
    {
        return cid;
    }

    public void setCid(String cid)
    {
        this.cid = cid;
    }

    public void setUltimoSequencial(String ultimoSequencial)
    {
        this.ultimoSequencial = ultimoSequencial;
    }

    public String getUltimoSequencial()
    {
        return ultimoSequencial;
    }

    public void setMensagemNaoLidas(String mensagemNaoLidas)
    {
        this.mensagemNaoLidas = mensagemNaoLidas;
    }

    public String getMensagemNaoLidas()
    {
        return mensagemNaoLidas;
    }
}
