/*
 * Sends a coupon code for redemption on behalf of a user and client. The reply is exposed as a
 * ResgatarCupomJson carrying the coupon code.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Resgate de cupom de desconto.
 * Requisição: user_id, cliente_id, codigo_cupom.
 * Resposta: response = {id, codigo_cupom, valor (R$ ou null), perc_desconto (ou null), mensagem}.
 */
public class ResgatarCupomObj extends DefaultObj {

	private static final long serialVersionUID = -2043155328563392906L;
	private transient String user_id;
	private transient String cliente_id;
	/**
	 * The three request fields are transient, so Java serialization of this object keeps only
	 * response.
	 */
	private transient String codigo_cupom;
	private ResgatarCupomJson response;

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

	public String getCodigo_cupom() {
		return codigo_cupom;
	}

	public void setCodigo_cupom(String codigo_cupom) {
		this.codigo_cupom = codigo_cupom;
	}

	/**
	 * There is no setter here, so response is only filled by code that writes the private field
	 * directly. Otherwise it stays null.
	 */
	public ResgatarCupomJson getResponse() {
		return response;
	}

	public static class ResgatarCupomJson implements Serializable {

		private static final long serialVersionUID = 8412960250883172466L;
		private String codigo_cupom;

		public String getCodigo_cupom() {
			return codigo_cupom;
		}
	}
}
