/*
 * Requests the list of states and receives them as ListaEnderecosObj.UF records, reusing the state
 * type of the address payload.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Lista de UFs (ListarUFsService, GET endereco/ufs).
 * Requisição: user_id.
 * Resposta: {"success":true,"response":[{"id":"..","sigla":"..","nome":".."}]}.
 */
public class ListaUFsObj extends DefaultObj {

	private static final long serialVersionUID = 4471950261387421093L;
	private transient String user_id;
	/**
	 * Shares ListaEnderecosObj.UF, so changing that class changes this response too.
	 */
	private ListaEnderecosObj.UF[] response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public ListaEnderecosObj.UF[] getResponse() {
		return response;
	}

	public void setResponse(ListaEnderecosObj.UF[] response) {
		this.response = response;
	}
}
