package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Consulta de solicitação pendente de autorização.
 * Requisição: user_id, cliente_id. A resposta é lida como DetalhesCorridaClienteObj
 * (AutorizacaoPendenteService).
 */
public class AutorizacaoPendenteObj extends DefaultObj {

	private static final long serialVersionUID = -6044219836017745580L;
	private transient String user_id;
	private transient String cliente_id;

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
}
