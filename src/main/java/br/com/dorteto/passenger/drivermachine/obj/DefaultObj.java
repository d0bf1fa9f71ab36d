package br.com.dorteto.passenger.drivermachine.obj;

import java.io.Serializable;

/**
 * Base de todo objeto enviado/recebido pelos servicos (servico.*Service).
 * Envelope JSON do servidor: {"success":true,"response":...} ou {"success":false,"error":"mensagem"}.
 * O campo "response" fica em cada subclasse, com o tipo do payload.
 */
public class DefaultObj implements Serializable {

	private static final long serialVersionUID = -3195471866329521742L;

	private boolean success;
	private String error;

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}

}
