package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

/**
 * Detalhes da corrida do cliente (DetalhesCorridaClienteService, ObterCorridaAtivaClienteService,
 * AutorizacaoPendenteService e o polling).
 * Requisição: user_id, cliente_id, id (solicitação; vazio = corrida ativa do cliente).
 * Resposta: response = DetalhesCorridaJson (ou null quando não há corrida):
 * <pre>
 * {id, statusSolicitacao: {status, mensagem_cliente, mensagem_cliente_en, mensagem_cliente_es},
 *  registroCorrida: {registro, nome, nome_en, nome_es} (ou null),
 *  taxista: {id, nome} (ou null), lat_taxi, lng_taxi,
 *  lat_partida, lng_partida, endereco_partida, lat_desejado, lng_desejado, endereco_desejado,
 *  tipo_pagamento, estimativa_km_passageiro ("1.2" km), estimativa_segundos_passageiro ("300"),
 *  motivoCancelamento: {id, motivo} (ou null), cancelada_pelo_cliente (boolean),
 *  eventoSolicitacaos: [{data_hora "yyyy-MM-dd HH:mm:ss", taxistaEventoSolicitacaos: [{taxista_id, lat, lng}]}]}
 * </pre>
 * eventoSolicitacaos vem do mais recente para o mais antigo; em AGUARDANDO_ACEITE o primeiro traz os taxistas chamados.
 *
 * Cache: toda leitura pelo Gson de uma resposta com success atualiza getStaticResponse()
 * (CacheAdapterFactory); SolicitacaoSetupObj.updateFromDetalhesCorrida também o atualiza e
 * SolicitacaoSetupObj.apagar o limpa.
 */
@JsonAdapter(DetalhesCorridaClienteObj.CacheAdapterFactory.class)
public class DetalhesCorridaClienteObj extends DefaultObj {

	private static final long serialVersionUID = -1130452907604355386L;
	private static DetalhesCorridaJson staticResponse;

	private transient String user_id;
	private transient String cliente_id;
	private transient String id;
	private DetalhesCorridaJson response;

	/**
	 * @return a última resposta recebida com sucesso (null se nenhuma ou após apagar a solicitação)
	 */
	public static DetalhesCorridaJson getStaticResponse() {
		return staticResponse;
	}

	public static void setStaticResponse(DetalhesCorridaJson response) {
		staticResponse = response;
	}

	/**
	 * Guarda a resposta deste objeto no cache estático, se a resposta foi de sucesso.
	 */
	public void atualizarStaticResponse() {
		if (isSuccess()) {
			staticResponse = response;
		}
	}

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DetalhesCorridaJson getResponse() {
		return response;
	}

	public void setResponse(DetalhesCorridaJson response) {
		this.response = response;
	}

	public static class DetalhesCorridaJson implements Serializable {

		private static final long serialVersionUID = 4429807339208861522L;
		private String id;
		private SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao;
		private RegistroCorrida registroCorrida;
		private Taxista taxista;
		private Double lat_taxi;
		private Double lng_taxi;
		private Double lat_partida;
		private Double lng_partida;
		private String endereco_partida;
		private Double lat_desejado;
		private Double lng_desejado;
		private String endereco_desejado;
		private String tipo_pagamento;
		private String estimativa_km_passageiro;
		private String estimativa_segundos_passageiro;
		private MotivoCancelamentoObj.MotivoCancelamentoJson motivoCancelamento;
		private Boolean cancelada_pelo_cliente;
		private EventoSolicitacao[] eventoSolicitacaos;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public SolicitarTaxiObj.StatusSolicitacaoObj getStatusSolicitacao() {
			return statusSolicitacao;
		}

		public void setStatusSolicitacao(SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao) {
			this.statusSolicitacao = statusSolicitacao;
		}

		public RegistroCorrida getRegistroCorrida() {
			return registroCorrida;
		}

		public void setRegistroCorrida(RegistroCorrida registroCorrida) {
			this.registroCorrida = registroCorrida;
		}

		public Taxista getTaxista() {
			return taxista;
		}

		public void setTaxista(Taxista taxista) {
			this.taxista = taxista;
		}

		public Double getLat_taxi() {
			return lat_taxi;
		}

		public void setLat_taxi(Double lat_taxi) {
			this.lat_taxi = lat_taxi;
		}

		public Double getLng_taxi() {
			return lng_taxi;
		}

		public void setLng_taxi(Double lng_taxi) {
			this.lng_taxi = lng_taxi;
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

		public String getEstimativa_km_passageiro() {
			return estimativa_km_passageiro;
		}

		public String getEstimativa_segundos_passageiro() {
			return estimativa_segundos_passageiro;
		}

		public MotivoCancelamentoObj.MotivoCancelamentoJson getMotivoCancelamento() {
			return motivoCancelamento;
		}

		public boolean getCancelada_pelo_cliente() {
			return cancelada_pelo_cliente != null && cancelada_pelo_cliente;
		}

		/**
		 * @return os eventos da solicitação, do mais recente ao mais antigo (nunca null)
		 */
		public EventoSolicitacao[] getEventoSolicitacaos() {
			return eventoSolicitacaos != null ? eventoSolicitacaos : new EventoSolicitacao[0];
		}
	}

	/**
	 * Registro da corrida: registro é o código de RegistroCorridaEnum; nome* é o texto para o passageiro.
	 */
	public static class RegistroCorrida implements Serializable {

		private static final long serialVersionUID = 7025517166335498032L;
		private String registro;
		private String nome;
		private String nome_en;
		private String nome_es;

		public String getRegistro() {
			return registro;
		}

		public void setRegistro(String registro) {
			this.registro = registro;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public void setNome_en(String nome_en) {
			this.nome_en = nome_en;
		}

		public void setNome_es(String nome_es) {
			this.nome_es = nome_es;
		}

		/**
		 * @return o nome no idioma do aparelho (padrão: português)
		 */
		public String getNomeCorreto() {
			return SolicitarTaxiObj.textoNoIdioma(nome, nome_en, nome_es);
		}

		public void copyDataFrom(RegistroCorrida outro) {
			registro = outro != null ? outro.registro : null;
			nome = outro != null ? outro.nome : null;
			nome_en = outro != null ? outro.nome_en : null;
			nome_es = outro != null ? outro.nome_es : null;
		}
	}

	/**
	 * Taxista que atende a corrida. Dois objetos são iguais quando têm o mesmo id.
	 */
	public static class Taxista implements Serializable {

		private static final long serialVersionUID = -5563987331012858101L;
		private String id;
		private String nome;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || o.getClass() != getClass()) {
				return false;
			}
			Taxista outro = (Taxista) o;
			return id != null ? id.equals(outro.id) : outro.id == null;
		}

		@Override
		public int hashCode() {
			return id != null ? id.hashCode() : 0;
		}
	}

	public static class EventoSolicitacao implements Serializable {

		private static final long serialVersionUID = 3352069087615140786L;
		private String data_hora;
		private TaxistaEventoSolicitacao[] taxistaEventoSolicitacaos;

		public String getData_hora() {
			return data_hora;
		}

		/**
		 * @return os taxistas chamados neste evento (nunca null)
		 */
		public TaxistaEventoSolicitacao[] getTaxistaEventoSolicitacaos() {
			return taxistaEventoSolicitacaos != null ? taxistaEventoSolicitacaos : new TaxistaEventoSolicitacao[0];
		}

		public static class TaxistaEventoSolicitacao implements Serializable {

			private static final long serialVersionUID = -2750912474380219686L;
			private String taxista_id;
			private Double lat;
			private Double lng;

			public String getTaxista_id() {
				return taxista_id;
			}

			public void setTaxista_id(String taxista_id) {
				this.taxista_id = taxista_id;
			}

			public Double getLat() {
				return lat;
			}

			public void setLat(Double lat) {
				this.lat = lat;
			}

			public Double getLng() {
				return lng;
			}

			public void setLng(Double lng) {
				this.lng = lng;
			}
		}
	}

	/**
	 * Ao ler (Gson) um DetalhesCorridaClienteObj, atualiza o cache estático getStaticResponse().
	 */
	public static class CacheAdapterFactory implements TypeAdapterFactory {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			if (!DetalhesCorridaClienteObj.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					delegate.write(out, value);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					T lido = delegate.read(in);
					if (lido != null) {
						((DetalhesCorridaClienteObj) lido).atualizarStaticResponse();
					}
					return lido;
				}
			};
		}
	}
}
