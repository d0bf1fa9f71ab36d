/*
 * Holds the inputs for a fare, distance and time estimate, together with the parsed reply. The
 * request values are transient and loosely typed (coordinates, date and time as strings, discount
 * as Float, category as Integer), so with Gson defaults only response is filled from JSON.
 * EstimativaCorridaJson then normalises the reply: most numeric getters replace a missing value
 * with 0, the undiscounted value falls back to the discounted one, and the discount percentage can
 * be rendered as locale-formatted text.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * Estimativa de valor, distância e tempo da corrida.
 * Requisição: user_id (posto pelo serviço), lat_partida, lng_partida, lat_desejado, lng_desejado,
 * data, hora (agendamento; vazios = agora), tipo_pagamento, perc_desconto, codigo_cupom, categoria_id.
 * Resposta: response = EstimativaCorridaJson:
 * <pre>
 * {estimativa_valor, estimativa_valor_sem_desconto, diferenca_desconto, diferenca_cupom (números, R$),
 *  porcentagem_desconto (número ou null), estimativa_km, estimativa_minutos (números),
 *  tarifa_categoria_id (inteiro ou null), categoria_nome, tarifa_categoria_nome}
 * </pre>
 */
public class EstimativaCorridaObj extends DefaultObj {

	private static final long serialVersionUID = -5069478125950440452L;
	private transient String user_id;
	/**
	 * Coordinates are Strings here, so their textual format is whatever the caller sets; nothing
	 * converts or validates them.
	 */
	private transient String lat_partida;
	private transient String lng_partida;
	private transient String lat_desejado;
	private transient String lng_desejado;
	private transient String data;
	private transient String hora;
	private transient String tipoPagamento;
	/**
	 * Nullable like categoria_id. Null means the value was never set, because this class applies
	 * no default.
	 */
	private transient Float percDesconto;
	private transient String codigo_cupom;
	private transient Integer categoria_id;
	private EstimativaCorridaJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getLat_partida() {
		return lat_partida;
	}

	public void setLat_partida(String lat_partida) {
		this.lat_partida = lat_partida;
	}

	public String getLng_partida() {
		return lng_partida;
	}

	public void setLng_partida(String lng_partida) {
		this.lng_partida = lng_partida;
	}

	public String getLat_desejado() {
		return lat_desejado;
	}

	public void setLat_desejado(String lat_desejado) {
		this.lat_desejado = lat_desejado;
	}

	public String getLng_desejado() {
		return lng_desejado;
	}

	public void setLng_desejado(String lng_desejado) {
		this.lng_desejado = lng_desejado;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getTipoPagamento() {
		return tipoPagamento;
	}

	public void setTipoPagamento(String tipoPagamento) {
		this.tipoPagamento = tipoPagamento;
	}

	public Float getPercDesconto() {
		return percDesconto;
	}

	public void setPercDesconto(Float percDesconto) {
		this.percDesconto = percDesconto;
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

	public EstimativaCorridaJson getResponse() {
		return response;
	}

	public void setResponse(EstimativaCorridaJson response) {
		this.response = response;
	}

	public static class EstimativaCorridaJson implements Serializable {

		private static final long serialVersionUID = 6880526301442307765L;
		// os getters dos números nunca devolvem null: a tela compara com "> 0" e chama toString()
		private Double estimativa_valor;
		private Double estimativa_valor_sem_desconto;
		private Double diferenca_desconto;
		private Double diferenca_cupom;
		private Float porcentagem_desconto;
		private Double estimativa_km;
		private Double estimativa_minutos;
		private Integer tarifa_categoria_id;
		private String categoria_nome;
		private String tarifa_categoria_nome;

		public Double getEstimativa_valor() {
			return estimativa_valor != null ? estimativa_valor : 0d;
		}

		public void setEstimativa_valor(Double estimativa_valor) {
			this.estimativa_valor = estimativa_valor;
		}

		/**
		 * Falls back through getEstimativa_valor. With estimativa_valor 25.0 and no undiscounted
		 * value this returns 25.0, and with neither it returns 0.0, so the undiscounted price
		 * equals the charged one when the server omits it.
		 */
		public Double getEstimativa_valor_sem_desconto() {
			return estimativa_valor_sem_desconto != null ? estimativa_valor_sem_desconto : getEstimativa_valor();
		}

		public Double getDiferenca_desconto() {
			return diferenca_desconto != null ? diferenca_desconto : 0d;
		}

		public Double getDiferenca_cupom() {
			return diferenca_cupom != null ? diferenca_cupom : 0d;
		}

		/**
		 * Unlike the numeric getters around it, this returns the raw value, which is null when the
		 * reply omits it or sends null; getTarifa_categoria_id behaves the same way.
		 */
		public Float getPorcentagem_desconto() {
			return porcentagem_desconto;
		}

		/**
		 * @return a porcentagem de desconto formatada (até 2 casas decimais), ou "" se não houver
		 */
		public String getPorcentagemDescontoString() {
			if (porcentagem_desconto == null) {
				return "";
			}
			// getNumberInstance uses the default locale, so separators follow it: 12.5 becomes
			// "12,5" under a Brazilian Portuguese locale and "12.5" under US English. 10.0 becomes
			// "10" because the default minimum of fraction digits is zero.
			NumberFormat formato = NumberFormat.getNumberInstance();
			// Extra digits are rounded with NumberFormat's default half-even mode rather than cut
			// off.
			formato.setMaximumFractionDigits(2);
			return formato.format(porcentagem_desconto);
		}

		public Double getEstimativa_km() {
			return estimativa_km != null ? estimativa_km : 0d;
		}

		public Double getEstimativa_minutos() {
			return estimativa_minutos != null ? estimativa_minutos : 0d;
		}

		public Integer getTarifa_categoria_id() {
			return tarifa_categoria_id;
		}

		public String getCategoria_nome() {
			return categoria_nome;
		}

		public String getTarifa_categoria_nome() {
			return tarifa_categoria_nome;
		}
	}
}
