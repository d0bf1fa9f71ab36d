package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Registro de evento da corrida feito pelo passageiro (ex.: entrou no táxi).
 * Requisição: user_id, cliente_id, id (solicitação), registro (código de RegistroCorridaEnum).
 * Resposta: só o envelope (success / error).
 */
public class RegistrarEventoCorridaPassageiroObj extends DefaultObj {

	private static final long serialVersionUID = 5553082301974428815L;
	private transient String user_id;
	private transient String cliente_id;
	private transient String id;
	private transient String registro;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getCliente_id() {
		return cliente_id;
	}

	public void setCliente_id(String cliente_id) {
		this.cliente_id = cliente_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}
}
