package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

/**
 * Lista dos endereços favoritos ("meus endereços") do cliente.
 * Requisição: user_id, cliente_id.
 * Resposta: response = [EnderecoJson]:
 * <pre>
 * {id, apelido, endereco ("Rua X, 123"), complemento, bairro, cep, lat, lng, pais,
 *  cidade: {id, nome_cidade, uf_id, uf: {id, sigla, nome}}}
 * </pre>
 * (nomeCidade, nomeUf e placeId só são preenchidos no aparelho, por endereços vindos do Google).
 */
public class ListaEnderecosObj extends DefaultObj {

	private static final long serialVersionUID = 2210945663812794135L;
	private transient String user_id;
	private transient String cliente_id;
	private EnderecoJson[] response;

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

	public EnderecoJson[] getResponse() {
		return response;
	}

	public void setResponse(EnderecoJson[] response) {
		this.response = response;
	}

	public static class EnderecoJson implements Serializable {

		private static final long serialVersionUID = -4902815547383617318L;
		private String id;
		private String apelido;
		private String endereco;
		private String complemento;
		private String bairro;
		private String cep;
		private Double lat;
		private Double lng;
		private String pais;
		private Cidade cidade;
		private String nomeCidade;
		private String nomeUf;
		private String placeId;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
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

		public String getPais() {
			return pais;
		}

		public void setPais(String pais) {
			this.pais = pais;
		}

		public Cidade getCidade() {
			return cidade;
		}

		public void setCidade(Cidade cidade) {
			this.cidade = cidade;
		}

		public String getNomeCidade() {
			return nomeCidade;
		}

		public void setNomeCidade(String nomeCidade) {
			this.nomeCidade = nomeCidade;
		}

		/**
		 * @return a sigla da UF (ex.: "SP")
		 */
		public String getNomeUf() {
			return nomeUf;
		}

		public void setNomeUf(String nomeUf) {
			this.nomeUf = nomeUf;
		}

		public void setPlaceId(String placeId) {
			this.placeId = placeId;
		}

		/**
		 * @return "endereco, complemento - bairro" (partes vazias omitidas)
		 */
		public String getEnderecoParaVisualizar() {
			StringBuilder texto = new StringBuilder(Util.getSafeString(endereco));
			if (!Util.ehVazio(complemento)) {
				texto.append(", ").append(complemento);
			}
			if (!Util.ehVazio(bairro)) {
				texto.append(" - ").append(bairro);
			}
			return texto.toString();
		}

		/**
		 * @return "endereco, complemento - bairro, cidade - UF" (partes vazias omitidas)
		 */
		public String getEnderecoMaiorParaVisualizar() {
			StringBuilder texto = new StringBuilder(getEnderecoParaVisualizar());
			String nomeDaCidade = !Util.ehVazio(nomeCidade) ? nomeCidade
					: (cidade != null ? cidade.getNome_cidade() : null);
			String sigla = !Util.ehVazio(nomeUf) ? nomeUf
					: (cidade != null && cidade.getUf() != null ? cidade.getUf().getSigla() : null);
			if (!Util.ehVazio(nomeDaCidade)) {
				texto.append(", ").append(nomeDaCidade);
			}
			if (!Util.ehVazio(sigla)) {
				texto.append(" - ").append(sigla);
			}
			return texto.toString();
		}

		/**
		 * Separa o "vicinity" do Google Places ("Rua X, 123 - Bairro, Cidade") em endereco, bairro e cidade.
		 */
		public void normalizarEnderecoPlaces(String enderecoPlaces) {
			if (Util.ehVazio(enderecoPlaces)) {
				return;
			}

			String resto = enderecoPlaces.trim();
			int ultimaVirgula = resto.lastIndexOf(',');
			if (ultimaVirgula > 0) {
				String nomeDaCidade = resto.substring(ultimaVirgula + 1).trim();
				String antes = resto.substring(0, ultimaVirgula).trim();
				// "Rua X, 123" não tem cidade no fim: só há cidade se o trecho final não for um número
				if (!nomeDaCidade.matches("[0-9].*")) {
					if (cidade == null) {
						cidade = new Cidade();
					}
					cidade.setNome_cidade(nomeDaCidade);
					resto = antes;
				}
			}

			int separadorBairro = resto.lastIndexOf(" - ");
			if (separadorBairro > 0) {
				bairro = resto.substring(separadorBairro + 3).trim();
				resto = resto.substring(0, separadorBairro).trim();
			}

			endereco = resto;
		}

		/**
		 * Completa este endereço com os dados de um EnderecoObj (ex.: obtido pela posição).
		 * Mantém id, apelido e as coordenadas já presentes.
		 */
		public void preencherFromEnderecoObj(EnderecoObj enderecoObj) {
			if (enderecoObj == null) {
				return;
			}
			endereco = enderecoObj.recuperarLogradouroComNumero();
			bairro = enderecoObj.getBairro();
			cep = enderecoObj.getCep();
			if (Util.ehVazio(complemento)) {
				complemento = enderecoObj.getComplemento();
			}
			nomeCidade = enderecoObj.getCidade();
			nomeUf = enderecoObj.getUf();
			pais = enderecoObj.getPais();
			if (lat == null || lng == null) {
				lat = enderecoObj.getLat();
				lng = enderecoObj.getLng();
			}
		}
	}

	/**
	 * Cidade: {id, nome_cidade, uf_id, uf: {id, sigla, nome}}
	 */
	public static class Cidade implements Serializable {

		private static final long serialVersionUID = 5196083394616263309L;
		private String id;
		private String nome_cidade;
		private String uf_id;
		private UF uf;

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

		public String getUf_id() {
			return uf_id;
		}

		public void setUf_id(String uf_id) {
			this.uf_id = uf_id;
		}

		public UF getUf() {
			return uf;
		}

		public void setUf(UF uf) {
			this.uf = uf;
		}
	}

	/**
	 * Unidade federativa: {id, sigla, nome}
	 */
	public static class UF implements Serializable {

		private static final long serialVersionUID = -8750106474125426290L;
		private String id;
		private String sigla;
		private String nome;

		public UF() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getSigla() {
			return sigla;
		}

		public void setSigla(String sigla) {
			this.sigla = sigla;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}
	}
}
