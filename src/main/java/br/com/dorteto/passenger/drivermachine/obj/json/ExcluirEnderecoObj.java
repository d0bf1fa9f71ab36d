/*
 * Holds the three identifiers of a favourite-address deletion request and nothing else. No
 * response field is declared, so the reply carries only what DefaultObj itself defines.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Exclui um endereço favorito ("meu endereço").
 * Requisição: user_id, cliente_id, id (endereço).
 * Resposta: só o envelope (success / error).
 */
public class ExcluirEnderecoObj extends DefaultObj {

	private static final long serialVersionUID = -7399145370623127720L;
	/**
	 * All three fields are transient, so Java serialization of this object keeps none of them.
	 */
	private transient String user_id;
	private transient String cliente_id;
	private transient String id;

	public ExcluirEnderecoObj() {
	}

	public ExcluirEnderecoObj(String user_id, String cliente_id, String id) {
		this.user_id = user_id;
		this.cliente_id = cliente_id;
		this.id = id;
	}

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
}
