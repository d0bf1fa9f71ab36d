/*
 * Sends one favourite address to be created or updated and receives the stored address back as a
 * ListaEnderecosObj.EnderecoJson. The outgoing address is a MeuEnderecoObj whose city is the local
 * Cidade. Both are inner, non-static classes, so each instance is created through an existing
 * TratarEnderecoObj, for example tratar.new MeuEnderecoObj(). Neither inner class implements
 * Serializable.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Inclui ou altera um endereço favorito ("meu endereço").
 * Requisição: user_id, endereco = JSON de MeuEnderecoObj:
 * <pre>
 * {id (null = novo), cliente_id, apelido, endereco, complemento, bairro, cep, lat, lng,
 *  nome_cidade, nome_uf, cidade: {id, nome_cidade, uf_id}}
 * </pre>
 * Resposta: response = o endereço gravado, no formato de ListaEnderecosObj.EnderecoJson (com id).
 */
public class TratarEnderecoObj extends DefaultObj {

	private static final long serialVersionUID = 1795302116848727458L;
	private transient String user_id;
	/**
	 * This field is transient, so Java serialization of this object leaves out the outgoing
	 * address, which is not Serializable itself. Only response is kept.
	 */
	private transient MeuEnderecoObj endereco;
	/**
	 * This is the same type the list endpoint uses, so a saved address can be placed straight into
	 * a ListaEnderecosObj response array.
	 */
	private ListaEnderecosObj.EnderecoJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public MeuEnderecoObj getEndereco() {
		return endereco;
	}

	public void setEndereco(MeuEnderecoObj endereco) {
		this.endereco = endereco;
	}

	public ListaEnderecosObj.EnderecoJson getResponse() {
		return response;
	}

	public void setResponse(ListaEnderecosObj.EnderecoJson response) {
		this.response = response;
	}

	public class MeuEnderecoObj {

		private String id;
		private String cliente_id;
		private String apelido;
		private String endereco;
		private String complemento;
		private String bairro;
		private String cep;
		private Double lat;
		private Double lng;
		/**
		 * nome_cidade and nome_uf are plain texts held apart from cidade. Nothing here keeps them
		 * in step with cidade.nome_cidade.
		 */
		private String nome_cidade;
		private String nome_uf;
		/**
		 * This references the inner Cidade of this class, not ListaEnderecosObj.Cidade, so
		 * converting from a listed address means copying field by field.
		 */
		private Cidade cidade;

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

		public String getApelido() {
			return apelido;
		}

		public void setApelido(String apelido) {
			this.apelido = apelido;
		}

		public String getEndereco() {
			return endereco;
		}

		public void setEndereco(String endereco) {
			this.endereco = endereco;
		}

		public String getComplemento() {
			return complemento;
		}

		public void setComplemento(String complemento) {
			this.complemento = complemento;
		}

		public String getBairro() {
			return bairro;
		}

		public void setBairro(String bairro) {
			this.bairro = bairro;
		}

		public String getCep() {
			return cep;
		}

		public void setCep(String cep) {
			this.cep = cep;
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

		public String getNome_cidade() {
			return nome_cidade;
		}

		public void setNome_cidade(String nome_cidade) {
			this.nome_cidade = nome_cidade;
		}

		public String getNome_uf() {
			return nome_uf;
		}

		public void setNome_uf(String nome_uf) {
			this.nome_uf = nome_uf;
		}

		public Cidade getCidade() {
			return cidade;
		}

		public void setCidade(Cidade cidade) {
			this.cidade = cidade;
		}
	}

	public class Cidade {

		private String id;
		private String nome_cidade;
		/**
		 * This is an Integer, unlike the String uf_id of ListaEnderecosObj.Cidade and
		 * ListaCidadesObj.CidadeJson. A value taken from those must be parsed, and a non-numeric
		 * id would fail at that step.
		 */
		private Integer uf_id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getNome_cidade() {
			return nome_cidade;
		}

		public void setNome_cidade(String nome_cidade) {
			this.nome_cidade = nome_cidade;
		}

		public Integer getUf_id() {
			return uf_id;
		}

		public void setUf_id(Integer uf_id) {
			this.uf_id = uf_id;
		}
	}
}
