/*
 * Holds the list of accepted voucher brands parsed from the reply. The request has no parameters,
 * so Gson fills only response, an array of BandeiraJson entries, each with an id and a display
 * name.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Bandeiras de voucher aceitas (BandeiraService, sem parâmetros).
 * Resposta: response = [{id, nome}].
 */
public class BandeiraObj extends DefaultObj {

	private static final long serialVersionUID = 7311264880417502361L;
	private BandeiraJson[] response;

	public BandeiraJson[] getResponse() {
		return response;
	}

	public void setResponse(BandeiraJson[] response) {
		this.response = response;
	}

	public static class BandeiraJson {

		private String id;
		private String nome;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}
	}
}
