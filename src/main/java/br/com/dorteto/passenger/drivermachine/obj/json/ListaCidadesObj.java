/*
 * Carries a request for the cities of one state and receives them as an array of CidadeJson
 * records, each tying a city id and name to the state id it belongs to.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import java.io.Serializable;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Lista de cidades de uma UF (ListarCidadesService, GET endereco/cidades).
 * Requisição: user_id, uf_id.
 * Resposta: {"success":true,"response":[{"id":"..","nome_cidade":"..","uf_id":".."}]}.
 */
public class ListaCidadesObj extends DefaultObj {

	private static final long serialVersionUID = -2304871553169028874L;
	/**
	 * The request fields are transient, so Java serialization keeps only the response array and
	 * drops the user and state ids.
	 */
	private transient String user_id;
	private transient String uf_id;
	/**
	 * Stays null until a response is set, so iterating it before then throws NullPointerException.
	 */
	private CidadeJson[] response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUf_id() {
		return uf_id;
	}

	public void setUf_id(String uf_id) {
		this.uf_id = uf_id;
	}

	public CidadeJson[] getResponse() {
		return response;
	}

	public void setResponse(CidadeJson[] response) {
		this.response = response;
	}

	/**
	 * Static nested and Serializable, so the response array can be serialized with the outer
	 * object. Unlike ListaEnderecosObj.Cidade, it has no nested UF.
	 */
	public static class CidadeJson implements Serializable {

		private static final long serialVersionUID = 6610725806943162587L;
		private String id;
		private String nome_cidade;
		private String uf_id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getNome_cidade() {
			return nome_cidade;
		}

		public void setNome_cidade(String nome_cidade) {
			this.nome_cidade = nome_cidade;
		}

		public String getUf_id() {
			return uf_id;
		}

		public void setUf_id(String uf_id) {
			this.uf_id = uf_id;
		}
	}
}
