/*
 * Carries the driver rating request. The caller sets user_id and a DadosAvaliacao, and the reply
 * holds only the inherited success and error fields. Both request fields are transient, so Java
 * serialization of this object skips them and keeps only the envelope.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Avaliação do taxista ao fim da corrida.
 * Requisição: user_id, solicitacao = JSON de DadosAvaliacao
 * {id, cliente_id, taxista_id, avaliacao, observacao_avaliacao}.
 * Resposta: só o envelope (success / error).
 */
public class AvaliarTaxistaObj extends DefaultObj {

	private static final long serialVersionUID = -2269470254866401386L;
	private transient String user_id;
	private transient DadosAvaliacao solicitacao;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public DadosAvaliacao getSolicitacao() {
		return solicitacao;
	}

	public void setSolicitacao(DadosAvaliacao solicitacao) {
		this.solicitacao = solicitacao;
	}

	/**
	 * This is an inner (non-static) class, so each instance is tied to an existing
	 * AvaliarTaxistaObj and is created as obj.new DadosAvaliacao().
	 */
	public class DadosAvaliacao {

		private String id;
		private String cliente_id;
		private String taxista_id;
		private String avaliacao;
		private String observacao_avaliacao;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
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

		public String getAvaliacao() {
			return avaliacao;
		}

		public void setAvaliacao(String avaliacao) {
			this.avaliacao = avaliacao;
		}

		/**
		 * observacao_avaliacao has a setter but no getter, so this class can only write it.
		 */
		public void setObservacao_avaliacao(String observacao_avaliacao) {
			this.observacao_avaliacao = observacao_avaliacao;
		}
	}
}
