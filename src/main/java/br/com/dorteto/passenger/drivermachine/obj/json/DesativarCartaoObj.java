package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;

/**
 * Desativa (remove) um cartão do passageiro.
 * Requisição: user_id, cartao_cliente_id.
 * Resposta: {"success":true, "cartao_cliente_id":"<id removido>", "response": <novo cartão principal ou null>}.
 * cartao_cliente_id não é transient: o servidor o devolve (ou o serviço o copia da requisição).
 */
public class DesativarCartaoObj extends DefaultObj {

	private static final long serialVersionUID = 6120913417795303566L;
	private transient String user_id;
	private String cartao_cliente_id;
	private ClienteCartoesObj.CartaoObj response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getCartao_cliente_id() {
		return cartao_cliente_id;
	}

	public void setCartao_cliente_id(String cartao_cliente_id) {
		this.cartao_cliente_id = cartao_cliente_id;
	}

	public ClienteCartoesObj.CartaoObj getResponse() {
		return response;
	}

	public void setResponse(ClienteCartoesObj.CartaoObj response) {
		this.response = response;
	}
}
