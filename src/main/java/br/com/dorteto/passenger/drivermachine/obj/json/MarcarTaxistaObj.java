package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Marca a relação do passageiro com um taxista (favorito, bloqueado ou remove a marcação).
 * Requisição: user_id, cliente_id, taxista_id, tipo_relacionamento (código de TipoRelacionamentoEnum).
 * Resposta: só o envelope (success / error).
 */
public class MarcarTaxistaObj extends DefaultObj {

	private static final long serialVersionUID = -8023318512690512633L;
	/**
	 * All request fields are transient: Gson and Java serialization skip them, so a serialized
	 * copy holds only what DefaultObj declares.
	 */
	private transient String user_id;
	private transient String cliente_id;
	private transient String taxista_id;
	private transient String tipo_relacionamento;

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

	public String getTaxista_id() {
		return taxista_id;
	}

	public void setTaxista_id(String taxista_id) {
		this.taxista_id = taxista_id;
	}

	public String getTipo_relacionamento() {
		return tipo_relacionamento;
	}

	public void setTipo_relacionamento(String tipo_relacionamento) {
		this.tipo_relacionamento = tipo_relacionamento;
	}
}
