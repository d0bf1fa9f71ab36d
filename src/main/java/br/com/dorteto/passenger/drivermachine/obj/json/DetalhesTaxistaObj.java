/*
 * Wraps the request for the accepted driver's details and the parsed reply, and keeps the last
 * successful reply in a static field shared by every instance. Because of the @JsonAdapter
 * annotation, each Gson read of this class goes through CacheAdapterFactory: the default
 * reflective adapter builds the object, then atualizarStaticResponse runs on it. The request
 * fields are transient, so with Gson defaults only response is filled. DetalhesTaxistaJson nests
 * Taxista, which nests Veiculo, and all three are Serializable.
 */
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
 * Detalhes do taxista que aceitou a corrida.
 * Requisição: user_id, cliente_id, id (solicitação).
 * Resposta: response = DetalhesTaxistaJson:
 * <pre>
 * {id (solicitação), conversa_nao_lidas ("0"), nome_bandeira, numero_autorizacao (ou null),
 *  estimativa_km_aceite ("1.5" km), estimativa_segundos_aceite ("240"),
 *  taxista: {id, nome, mensagem, telefone, foto_rosto_id, avaliacao_media ("4.5"),
 *            veiculo: {placa, modelo, nome_cor, vtr_bandeira}}}
 * </pre>
 * Cache: toda leitura pelo Gson de uma resposta com success atualiza getStaticResponse()
 * (CacheAdapterFactory); SolicitacaoSetupObj.apagar o limpa.
 */
@JsonAdapter(DetalhesTaxistaObj.CacheAdapterFactory.class)
public class DetalhesTaxistaObj extends DefaultObj {

	private static final long serialVersionUID = 8532266305938561227L;
	/**
	 * Static, so it outlives any single DetalhesTaxistaObj and is what every caller of
	 * getStaticResponse sees.
	 */
	private static DetalhesTaxistaJson staticResponse;

	private transient String user_id;
	private transient String cliente_id;
	private transient String id;
	private DetalhesTaxistaJson response;

	/**
	 * @return a última resposta recebida com sucesso (null se nenhuma ou após apagar a solicitação)
	 */
	public static DetalhesTaxistaJson getStaticResponse() {
		return staticResponse;
	}

	public static void setStaticResponse(DetalhesTaxistaJson response) {
		staticResponse = response;
	}

	/**
	 * Guarda a resposta deste objeto no cache estático, se a resposta foi de sucesso.
	 */
	public void atualizarStaticResponse() {
		// isSuccess() is inherited from DefaultObj. A successful reply whose response is null sets
		// the cache to null, while an unsuccessful reply leaves the previous entry untouched.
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

	public DetalhesTaxistaJson getResponse() {
		return response;
	}

	public void setResponse(DetalhesTaxistaJson response) {
		this.response = response;
	}

	public static class DetalhesTaxistaJson implements Serializable {

		private static final long serialVersionUID = -3373521398839541003L;
		private String id;
		/**
		 * These values stay the raw strings from the reply. No getter here parses them or replaces
		 * null, so callers must handle both.
		 */
		private String conversa_nao_lidas;
		private String nome_bandeira;
		private String numero_autorizacao;
		private String estimativa_km_aceite;
		private String estimativa_segundos_aceite;
		private Taxista taxista;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getConversa_nao_lidas() {
			return conversa_nao_lidas;
		}

		public String getNome_bandeira() {
			return nome_bandeira;
		}

		public String getNumero_autorizacao() {
			return numero_autorizacao;
		}

		public String getEstimativa_km_aceite() {
			return estimativa_km_aceite;
		}

		public String getEstimativa_segundos_aceite() {
			return estimativa_segundos_aceite;
		}

		public Taxista getTaxista() {
			return taxista;
		}

		public void setTaxista(Taxista taxista) {
			this.taxista = taxista;
		}
	}

	/**
	 * equals and hashCode are not overridden, so two Taxista objects are equal only when they are
	 * the same instance, unlike the Taxista in DetalhesCorridaClienteObj, which compares by id.
	 */
	public static class Taxista implements Serializable {

		private static final long serialVersionUID = 1488233580716150947L;
		private String id;
		private String nome;
		private String mensagem;
		private String telefone;
		private String foto_rosto_id;
		private String avaliacao_media;
		private Veiculo veiculo;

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

		public String getMensagem() {
			return mensagem;
		}

		public String getTelefone() {
			return telefone;
		}

		public void setTelefone(String telefone) {
			this.telefone = telefone;
		}

		public String getFoto_rosto_id() {
			return foto_rosto_id;
		}

		public String getAvaliacao_media() {
			return avaliacao_media;
		}

		public Veiculo getVeiculo() {
			return veiculo;
		}
	}

	/**
	 * Exposes only getters. Gson fills the four fields by reflection, and this class offers no way
	 * to change them after parsing.
	 */
	public static class Veiculo implements Serializable {

		private static final long serialVersionUID = -1660718203955441396L;
		private String placa;
		private String modelo;
		private String nome_cor;
		private String vtr_bandeira;

		public String getPlaca() {
			return placa;
		}

		public String getModelo() {
			return modelo;
		}

		public String getNome_cor() {
			return nome_cor;
		}

		public String getVtr_bandeira() {
			return vtr_bandeira;
		}
	}

	/**
	 * Ao ler (Gson) um DetalhesTaxistaObj, atualiza o cache estático getStaticResponse().
	 */
	public static class CacheAdapterFactory implements TypeAdapterFactory {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Returning null tells Gson that this factory does not handle the type, so other types
			// fall through to the next factory.
			if (!DetalhesTaxistaObj.class.isAssignableFrom(type.getRawType())) {
				return null;
			}
			// getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
			// otherwise use, and reading does not loop back into this wrapper.
			final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					// Writing only delegates and never touches the cache.
					delegate.write(out, value);
				}

				@Override
				public T read(JsonReader in) throws IOException {
					// The delegate builds the object first, so atualizarStaticResponse sees the
					// parsed success flag and response. A JSON null yields null and leaves the
					// cache alone.
					T lido = delegate.read(in);
					if (lido != null) {
						((DetalhesTaxistaObj) lido).atualizarStaticResponse();
					}
					return lido;
				}
			};
		}
	}
}
