package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Cadastro de um taxista.
 * Requisição: user_id, id (taxista).
 * Resposta: response = DetalhesTaxistaObj.Taxista
 * {id, nome, mensagem, telefone, foto_rosto_id, avaliacao_media, veiculo: {placa, modelo, nome_cor, vtr_bandeira}}.
 */
public class BuscarCadastroTaxistaObj extends DefaultObj {

	private static final long serialVersionUID = 4709310512367195018L;
	private transient String user_id;
	private transient String id;
	private DetalhesTaxistaObj.Taxista response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DetalhesTaxistaObj.Taxista getResponse() {
		return response;
	}

	public void setResponse(DetalhesTaxistaObj.Taxista response) {
		this.response = response;
	}
}
