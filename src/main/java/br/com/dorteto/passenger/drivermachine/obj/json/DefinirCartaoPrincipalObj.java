package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;

/**
 * Define o cartão principal do passageiro.
 * Requisição: user_id, cartao_cliente_id.
 * Resposta: {"success":true, "cartao_cliente_id":"<id>", "response": <cartão principal {id, ultimos_digitos, ...}>}.
 * cartao_cliente_id não é transient: o servidor o devolve (ou o serviço o copia da requisição);
 * na falta dele, getCartao_cliente_id() usa o id do cartão em response.
 */
public class DefinirCartaoPrincipalObj extends DefaultObj {

	private static final long serialVersionUID = -3908757271634429912L;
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
		if (cartao_cliente_id == null && response != null) {
			return response.getId();
		}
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
