/*
 * Holds one request for a customer's closed-ride history and the reply that comes back for it. The
 * two id fields are transient, so Gson's default settings neither write nor read them. Only the
 * response array is filled from JSON, one CorridaFinalizadaJson per ride. getResponse never
 * returns null, so callers can loop over the result directly. The nested class only holds data,
 * and some of its fields can be set only by deserialization because they have no setter.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Histórico das corridas encerradas (finalizadas, canceladas, não atendidas) do cliente.
 * Requisição: user_id, cliente_id.
 * Resposta: response = [CorridaFinalizadaJson], da mais recente para a mais antiga:
 * <pre>
 * {id, status_solicitacao, data_hora_solicitacao ("yyyy-MM-dd HH:mm:ss"),
 *  endereco_partida, bairro_partida, cep_partida, complemento_partida, lat_partida, lng_partida,
 *  endereco_destino, bairro_destino, lat_destino, lng_destino (destino pode ser null),
 *  tipo_pagamento, codigo_cupom, valor_corrida, valor_desconto, valor_cupom (números ou null),
 *  cidadePartida, cidadeDestino (pode ser null): {id, nome_cidade, uf_id, uf: {id, sigla, nome}}}
 * </pre>
 */
public class HistoricoCorridasFinalizadasObj extends DefaultObj {

	private static final long serialVersionUID = -2512271706645183436L;
	/**
	 * Being transient, these ids also drop out of Java serialization, so a restored instance has
	 * them as null.
	 */
	private transient String user_id;
	private transient String cliente_id;
	/**
	 * Stays null when the reply has no response field, for example a {"success":false} envelope.
	 */
	private CorridaFinalizadaJson[] response;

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

	/**
	 * @return as corridas (nunca null)
	 */
	public CorridaFinalizadaJson[] getResponse() {
		// A null array becomes a new empty array on each call, so a failed reply yields length 0
		// and the loop runs zero times. Writing into that empty array does not set the field.
		return response != null ? response : new CorridaFinalizadaJson[0];
	}

	public void setResponse(CorridaFinalizadaJson[] response) {
		this.response = response;
	}

	/**
	 * status_solicitacao, data_hora_solicitacao, the destination fields, the three valor_* fields
	 * and both cities have only getters, so they change only through Gson or Java deserialization.
	 */
	public static class CorridaFinalizadaJson implements Serializable {

		private static final long serialVersionUID = 3932281064770425154L;
		private String id;
		private String status_solicitacao;
		private String data_hora_solicitacao;
		private String endereco_partida;
		private String bairro_partida;
		private String cep_partida;
		private String complemento_partida;
		/**
		 * Coordinates use boxed Double, so a missing value stays null instead of turning into 0.0.
		 * Unboxing one with a Double-to-double assignment throws NullPointerException.
		 */
		private Double lat_partida;
		private Double lng_partida;
		private String endereco_destino;
		private String bairro_destino;
		private Double lat_destino;
		private Double lng_destino;
		private String tipo_pagamento;
		private String codigo_cupom;
		/**
		 * The amounts can be null when the server sends no value, so check each one before doing
		 * arithmetic or formatting it.
		 */
		private Double valor_corrida;
		private Double valor_desconto;
		private Double valor_cupom;
		/**
		 * Uses the same Cidade shape as the saved-addresses list. cidadeDestino may be null when
		 * the ride had no destination.
		 */
		private ListaEnderecosObj.Cidade cidadePartida;
		private ListaEnderecosObj.Cidade cidadeDestino;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getStatus_solicitacao() {
			return status_solicitacao;
		}

		public String getData_hora_solicitacao() {
			return data_hora_solicitacao;
		}

		public String getEndereco_partida() {
			return endereco_partida;
		}

		public void setEndereco_partida(String endereco_partida) {
			this.endereco_partida = endereco_partida;
		}

		public String getBairro_partida() {
			return bairro_partida;
		}

		public void setBairro_partida(String bairro_partida) {
			this.bairro_partida = bairro_partida;
		}

		public String getCep_partida() {
			return cep_partida;
		}

		public void setCep_partida(String cep_partida) {
			this.cep_partida = cep_partida;
		}

		public String getComplemento_partida() {
			return complemento_partida;
		}

		public void setComplemento_partida(String complemento_partida) {
			this.complemento_partida = complemento_partida;
		}

		public Double getLat_partida() {
			return lat_partida;
		}

		public void setLat_partida(Double lat_partida) {
			this.lat_partida = lat_partida;
		}

		public Double getLng_partida() {
			return lng_partida;
		}

		public void setLng_partida(Double lng_partida) {
			this.lng_partida = lng_partida;
		}

		public String getEndereco_destino() {
			return endereco_destino;
		}

		public String getBairro_destino() {
			return bairro_destino;
		}

		public Double getLat_destino() {
			return lat_destino;
		}

		public Double getLng_destino() {
			return lng_destino;
		}

		public String getTipo_pagamento() {
			return tipo_pagamento;
		}

		public void setTipo_pagamento(String tipo_pagamento) {
			this.tipo_pagamento = tipo_pagamento;
		}

		public String getCodigo_cupom() {
			return codigo_cupom;
		}

		public void setCodigo_cupom(String codigo_cupom) {
			this.codigo_cupom = codigo_cupom;
		}

		public Double getValor_corrida() {
			return valor_corrida;
		}

		public Double getValor_desconto() {
			return valor_desconto;
		}

		public Double getValor_cupom() {
			return valor_cupom;
		}

		public ListaEnderecosObj.Cidade getCidadePartida() {
			return cidadePartida;
		}

		public ListaEnderecosObj.Cidade getCidadeDestino() {
			return cidadeDestino;
		}
	}
}
