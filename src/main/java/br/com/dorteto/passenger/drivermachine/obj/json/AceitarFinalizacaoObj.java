package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Passageiro aceita a finalização (valor) da corrida.
 * Requisição: user_id, solicitacao = JSON de DadosFinalizacao {id, cliente_id}.
 * Resposta: só o envelope (success / error).
 */
public class AceitarFinalizacaoObj extends DefaultObj {

	private static final long serialVersionUID = 2418563361782960741L;
	private transient String user_id;
	private transient DadosFinalizacao solicitacao;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public DadosFinalizacao getSolicitacao() {
		return solicitacao;
	}

	public void setSolicitacao(DadosFinalizacao solicitacao) {
		this.solicitacao = solicitacao;
	}

	public static class DadosFinalizacao {

		private String id;
		private String cliente_id;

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
	}
}
