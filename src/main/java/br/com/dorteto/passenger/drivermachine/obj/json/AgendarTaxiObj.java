/*
 * Holds the request and the reply for a new taxi request. user_id, versao and solicitacao are
 * transient, so Java serialization of this object keeps only the envelope and response.
 * DadosSolicitacao carries the request body. preencherEnderecos copies the pickup address and,
 * when it has coordinates, the destination from EnderecoObj. The remaining setters fill in
 * payment, voucher, discount, coupon, category, scheduling and the price estimate.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;

/**
 * Nova solicitação de táxi (agora ou agendada).
 * Requisição: user_id, versao, solicitacao = JSON de DadosSolicitacao:
 * <pre>
 * {cliente_id,
 *  lat_partida, lng_partida, endereco_partida, complemento_partida, bairro_partida, cep_partida, cidade_partida, uf_partida,
 *  lat_desejado, lng_desejado, endereco_desejado, bairro_desejado, cidade_desejado, uf_desejado (destino opcional),
 *  tipo_pagamento (código de TipoPagamentoObj), cartao_cliente_id, bandeira_voucher_id, serie_voucher, numero_voucher,
 *  perc_desconto, codigo_cupom, categoria_id, data_agendamento ("dd/MM/yyyy"), hora_agendamento ("HH:mm"),
 *  estimativa_valor}
 * </pre>
 * Resposta: response = SolicitarTaxiObj.SolicitacaoJson {id, statusSolicitacao: {status, mensagem_cliente...}}.
 */
public class AgendarTaxiObj extends DefaultObj {

	private static final long serialVersionUID = -8885447760211736164L;
	/**
	 * Transient like versao and solicitacao: these request-only values are not written when this
	 * object is serialized.
	 */
	private transient String user_id;
	private transient String versao;
	private transient DadosSolicitacao solicitacao;
	/**
	 * The only own field that is not transient; it stays null until a reply is filled into it.
	 */
	private SolicitarTaxiObj.SolicitacaoJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public DadosSolicitacao getSolicitacao() {
		return solicitacao;
	}

	public void setSolicitacao(DadosSolicitacao solicitacao) {
		this.solicitacao = solicitacao;
	}

	public SolicitarTaxiObj.SolicitacaoJson getResponse() {
		return response;
	}

	public void setResponse(SolicitarTaxiObj.SolicitacaoJson response) {
		this.response = response;
	}

	/**
	 * Field names are the same as the request keys listed in the class comment. Numbers use
	 * wrapper types, so a value that was never set stays null instead of becoming 0.
	 */
	public static class DadosSolicitacao {

		private String cliente_id;
		private Double lat_partida;
		private Double lng_partida;
		private String endereco_partida;
		private String complemento_partida;
		private String bairro_partida;
		private String cep_partida;
		private String cidade_partida;
		private String uf_partida;
		private Double lat_desejado;
		private Double lng_desejado;
		private String endereco_desejado;
		private String bairro_desejado;
		private String cidade_desejado;
		private String uf_desejado;
		private String tipo_pagamento;
		private String cartao_cliente_id;
		private String bandeira_voucher_id;
		private String serie_voucher;
		private String numero_voucher;
		private Float perc_desconto;
		private String codigo_cupom;
		private Integer categoria_id;
		private String data_agendamento;
		private String hora_agendamento;
		/**
		 * The estimate is kept as text, not as a number.
		 */
		private String estimativa_valor;

		/**
		 * Copia a origem (partida) e, se houver, o destino.
		 */
		public void preencherEnderecos(EnderecoObj origem, EnderecoObj destino) {
			// A null origin leaves every _partida field as it was, which is null on a new object.
			if (origem != null) {
				lat_partida = origem.getLat();
				lng_partida = origem.getLng();
				// Street and number go together into one string built by
				// recuperarLogradouroComNumero.
				endereco_partida = origem.recuperarLogradouroComNumero();
				// Only the pickup has complemento and cep fields; the destination's complement and
				// postal code are never copied.
				complemento_partida = origem.getComplemento();
				bairro_partida = origem.getBairro();
				cep_partida = origem.getCep();
				cidade_partida = origem.getCidade();
				uf_partida = origem.getUf();
			}
			// The destination is copied only when it has a LatLng. An address with no coordinates
			// is therefore left out completely, and all _desejado fields stay as they were.
			if (destino != null && destino.getLatLng() != null) {
				lat_desejado = destino.getLat();
				lng_desejado = destino.getLng();
				endereco_desejado = destino.recuperarLogradouroComNumero();
				bairro_desejado = destino.getBairro();
				cidade_desejado = destino.getCidade();
				uf_desejado = destino.getUf();
			}
		}

		public String getCliente_id() {
			return cliente_id;
		}

		public void setCliente_id(String cliente_id) {
			this.cliente_id = cliente_id;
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

		public String getEndereco_partida() {
			return endereco_partida;
		}

		public void setEndereco_partida(String endereco_partida) {
			this.endereco_partida = endereco_partida;
		}

		public String getComplemento_partida() {
			return complemento_partida;
		}

		public void setComplemento_partida(String complemento_partida) {
			this.complemento_partida = complemento_partida;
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

		public Double getLat_desejado() {
			return lat_desejado;
		}

		public void setLat_desejado(Double lat_desejado) {
			this.lat_desejado = lat_desejado;
		}

		public Double getLng_desejado() {
			return lng_desejado;
		}

		public void setLng_desejado(Double lng_desejado) {
			this.lng_desejado = lng_desejado;
		}

		public String getEndereco_desejado() {
			return endereco_desejado;
		}

		public void setEndereco_desejado(String endereco_desejado) {
			this.endereco_desejado = endereco_desejado;
		}

		public String getTipo_pagamento() {
			return tipo_pagamento;
		}

		public void setTipo_pagamento(String tipo_pagamento) {
			this.tipo_pagamento = tipo_pagamento;
		}

		public String getCartao_cliente_id() {
			return cartao_cliente_id;
		}

		public void setCartao_cliente_id(String cartao_cliente_id) {
			this.cartao_cliente_id = cartao_cliente_id;
		}

		public String getBandeira_voucher_id() {
			return bandeira_voucher_id;
		}

		public void setBandeira_voucher_id(String bandeira_voucher_id) {
			this.bandeira_voucher_id = bandeira_voucher_id;
		}

		/**
		 * Series and number have setters only, so they can be filled in for sending but not read
		 * back from this class.
		 */
		public void setSerie_voucher(String serie_voucher) {
			this.serie_voucher = serie_voucher;
		}

		public void setNumero_voucher(String numero_voucher) {
			this.numero_voucher = numero_voucher;
		}

		public Float getPerc_desconto() {
			return perc_desconto;
		}

		public void setPerc_desconto(Float perc_desconto) {
			this.perc_desconto = perc_desconto;
		}

		public String getCodigo_cupom() {
			return codigo_cupom;
		}

		public void setCodigo_cupom(String codigo_cupom) {
			this.codigo_cupom = codigo_cupom;
		}

		public Integer getCategoria_id() {
			return categoria_id;
		}

		public void setCategoria_id(Integer categoria_id) {
			this.categoria_id = categoria_id;
		}

		/**
		 * Takes the date as ready-made text; nothing here checks it against the dd/MM/yyyy form,
		 * and hora_agendamento below is not checked against HH:mm either.
		 */
		public void setData_agendamento(String data_agendamento) {
			this.data_agendamento = data_agendamento;
		}

		public void setHora_agendamento(String hora_agendamento) {
			this.hora_agendamento = hora_agendamento;
		}

		public String getEstimativa_valor() {
			return estimativa_valor;
		}

		public void setEstimativa_valor(String estimativa_valor) {
			this.estimativa_valor = estimativa_valor;
		}
	}
}
