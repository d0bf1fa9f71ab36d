package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;
import java.util.Locale;

/**
 * Solicitação (corrida) criada: response = SolicitacaoJson {id, statusSolicitacao}.
 * Também é a resposta de AgendarTaxiObj. SolicitacaoJson é o tipo de SolicitacaoSetupObj.getSolicitacao().
 */
public class SolicitarTaxiObj extends DefaultObj {

	private static final long serialVersionUID = -4617318630211902877L;
	private SolicitacaoJson response;

	public SolicitacaoJson getResponse() {
		return response;
	}

	public void setResponse(SolicitacaoJson response) {
		this.response = response;
	}

	/**
	 * Texto no idioma do aparelho (en / es), com o texto em português como padrão.
	 */
	static String textoNoIdioma(String pt, String en, String es) {
		String idioma = Locale.getDefault().getLanguage();
		if ("en".equals(idioma) && !Util.ehVazio(en)) {
			return en;
		}
		if ("es".equals(idioma) && !Util.ehVazio(es)) {
			return es;
		}
		return pt;
	}

	/**
	 * Solicitação: {id, statusSolicitacao: {status, mensagem_cliente, mensagem_cliente_en, mensagem_cliente_es}}
	 */
	public static class SolicitacaoJson implements Serializable {

		private static final long serialVersionUID = 1862235420471335049L;
		private String id;
		private StatusSolicitacaoObj statusSolicitacao = new StatusSolicitacaoObj();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public StatusSolicitacaoObj getStatusSolicitacao() {
			return statusSolicitacao;
		}

		public void setStatusSolicitacao(StatusSolicitacaoObj statusSolicitacao) {
			this.statusSolicitacao = statusSolicitacao;
		}
	}

	/**
	 * Status da solicitação: status é o código de StatusSolicitacaoEnum;
	 * mensagem_cliente* é o texto para o passageiro (pt, en, es).
	 */
	public static class StatusSolicitacaoObj implements Serializable {

		private static final long serialVersionUID = -8817140036152519163L;
		private String status;
		private String mensagem_cliente;
		private String mensagem_cliente_en;
		private String mensagem_cliente_es;

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getMensagem_cliente() {
			return mensagem_cliente;
		}

		public void setMensagem_cliente(String mensagem_cliente) {
			this.mensagem_cliente = mensagem_cliente;
		}

		public void setMensagem_cliente_en(String mensagem_cliente_en) {
			this.mensagem_cliente_en = mensagem_cliente_en;
		}

		public void setMensagem_cliente_es(String mensagem_cliente_es) {
			this.mensagem_cliente_es = mensagem_cliente_es;
		}

		/**
		 * @return a mensagem no idioma do aparelho (padrão: português)
		 */
		public String getMensagem_clienteCorreta() {
			return textoNoIdioma(mensagem_cliente, mensagem_cliente_en, mensagem_cliente_es);
		}

		public void copyDataFrom(StatusSolicitacaoObj outro) {
			status = outro != null ? outro.status : null;
			mensagem_cliente = outro != null ? outro.mensagem_cliente : null;
			mensagem_cliente_en = outro != null ? outro.mensagem_cliente_en : null;
			mensagem_cliente_es = outro != null ? outro.mensagem_cliente_es : null;
		}
	}
}
