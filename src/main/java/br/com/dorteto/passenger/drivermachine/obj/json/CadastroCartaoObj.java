/*
 * Collects the values for registering a card as transient fields, which Gson skips by default. The
 * request side is therefore read through the getters, and parsing a reply fills only response, the
 * created card as ClienteCartoesObj.CartaoObj. The getters and setters are plain field access with
 * no validation or formatting.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;

/**
 * Cadastro de cartão de crédito.
 * Requisição: user_id, cliente_id, numero_cartao, nome_portador, mes_expiracao, ano_expiracao, codigo_verificacao.
 * Resposta: response = o cartão criado {id, ultimos_digitos, nome_portador, operadora, principal (1/0)}.
 */
public class CadastroCartaoObj extends DefaultObj {

	private static final long serialVersionUID = -1805944426710323347L;
	/**
	 * Every request field here is a String, including the month, the year and the verification
	 * code, so any padding or format rule is up to whoever sets them; nothing in this class checks
	 * them.
	 */
	private transient String user_id;
	private transient String cliente_id;
	private transient String numero_cartao;
	private transient String nome_portador;
	private transient String mes_expiracao;
	private transient String ano_expiracao;
	private transient String codigo_verificacao;
	/**
	 * Stays null until a reply is parsed, and also when the reply carries no response object.
	 */
	private ClienteCartoesObj.CartaoObj response;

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

	public String getNumero_cartao() {
		return numero_cartao;
	}

	public void setNumero_cartao(String numero_cartao) {
		this.numero_cartao = numero_cartao;
	}

	public String getNome_portador() {
		return nome_portador;
	}

	public void setNome_portador(String nome_portador) {
		this.nome_portador = nome_portador;
	}

	public String getMes_expiracao() {
		return mes_expiracao;
	}

	public void setMes_expiracao(String mes_expiracao) {
		this.mes_expiracao = mes_expiracao;
	}

	public String getAno_expiracao() {
		return ano_expiracao;
	}

	public void setAno_expiracao(String ano_expiracao) {
		this.ano_expiracao = ano_expiracao;
	}

	public String getCodigo_verificacao() {
		return codigo_verificacao;
	}

	public void setCodigo_verificacao(String codigo_verificacao) {
		this.codigo_verificacao = codigo_verificacao;
	}

	public ClienteCartoesObj.CartaoObj getResponse() {
		return response;
	}

	public void setResponse(ClienteCartoesObj.CartaoObj response) {
		this.response = response;
	}
}
