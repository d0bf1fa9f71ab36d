package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Motivos de cancelamento que o passageiro pode escolher (sem parâmetros; o serviço pode enviar user_id).
 * Resposta: response = [{id, motivo}].
 */
public class MotivoCancelamentoObj extends DefaultObj {

	private static final long serialVersionUID = -1569404577131850006L;
	private transient String user_id;
	private MotivoCancelamentoJson[] response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public MotivoCancelamentoJson[] getResponse() {
		return response;
	}

	public void setResponse(MotivoCancelamentoJson[] response) {
		this.response = response;
	}

	public static class MotivoCancelamentoJson implements Serializable {

		private static final long serialVersionUID = 2977542766606580321L;
		private String id;
		private String motivo;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return o texto do motivo, exibido na lista de cancelamento
		 */
		public String getMotivo() {
			return motivo;
		}

		public void setMotivo(String motivo) {
			this.motivo = motivo;
		}
	}
}
