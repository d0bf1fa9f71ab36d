package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteHistoricoObj;

import java.io.Serializable;

/**
 * Payload (response) do login (LoginObj), do cadastro (TratarPassageiroObj) e, sem os dados do
 * perfil, da configuração por área (passageiro/configuracao). ClienteSetupObj copia tudo:
 * <pre>
 * perfil:        cliente_id, nome, email, telefone, cpf
 * configuração:  sigla_moeda ("BRL"), chave_google_api,
 *                habilita_auto_complete_app, exibir_estimativa_corrida, estimativa_prefixada,
 *                exigir_cpf_passageiro_existente, configuracao_por_area (booleans),
 *                tipos_pagamento: [{id, tipo, nome, desconto_app: [{perc_desconto, qtd_motoristas}]}],
 *                categorias: [{id, nome, padrao}]
 * do cliente:    cartoes: [{id, ultimos_digitos, nome_portador, operadora, principal (1/0)}],
 *                historico_partida, historico_desejado:
 *                  [{endereco, bairro, nome_cidade, nome_uf, apelido, lat, lng}] (mais recentes primeiro)
 * </pre>
 * Campos ausentes (null) não alteram o que o aparelho já tem.
 */
public class LoginJson implements Serializable {

	private static final long serialVersionUID = -7264716493316307720L;

	private String cliente_id;
	private String nome;
	private String email;
	private String telefone;
	private String cpf;

	private String sigla_moeda;
	private String chave_google_api;
	private Boolean habilita_auto_complete_app;
	private Boolean exibir_estimativa_corrida;
	private Boolean estimativa_prefixada;
	private Boolean exigir_cpf_passageiro_existente;
	private Boolean configuracao_por_area;
	private TipoPagamentoObj[] tipos_pagamento;
	private CategoriaObj[] categorias;

	private ClienteCartoesObj.CartaoObj[] cartoes;
	private ClienteHistoricoObj.HistoricoEndereco[] historico_partida;
	private ClienteHistoricoObj.HistoricoEndereco[] historico_desejado;

	public String getCliente_id() {
		return cliente_id;
	}

	public void setCliente_id(String cliente_id) {
		this.cliente_id = cliente_id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getSigla_moeda() {
		return sigla_moeda;
	}

	public String getChave_google_api() {
		return chave_google_api;
	}

	public void setChave_google_api(String chave_google_api) {
		this.chave_google_api = chave_google_api;
	}

	public Boolean getHabilita_auto_complete_app() {
		return habilita_auto_complete_app;
	}

	public void setHabilita_auto_complete_app(Boolean habilita_auto_complete_app) {
		this.habilita_auto_complete_app = habilita_auto_complete_app;
	}

	public Boolean getExibir_estimativa_corrida() {
		return exibir_estimativa_corrida;
	}

	public void setExibir_estimativa_corrida(Boolean exibir_estimativa_corrida) {
		this.exibir_estimativa_corrida = exibir_estimativa_corrida;
	}

	public Boolean getEstimativa_prefixada() {
		return estimativa_prefixada;
	}

	public Boolean getExigir_cpf_passageiro_existente() {
		return exigir_cpf_passageiro_existente;
	}

	public Boolean getConfiguracao_por_area() {
		return configuracao_por_area;
	}

	public void setConfiguracao_por_area(Boolean configuracao_por_area) {
		this.configuracao_por_area = configuracao_por_area;
	}

	public TipoPagamentoObj[] getTipos_pagamento() {
		return tipos_pagamento;
	}

	public CategoriaObj[] getCategorias() {
		return categorias;
	}

	public void setCategorias(CategoriaObj[] categorias) {
		this.categorias = categorias;
	}

	public ClienteCartoesObj.CartaoObj[] getCartoes() {
		return cartoes;
	}

	public void setCartoes(ClienteCartoesObj.CartaoObj[] cartoes) {
		this.cartoes = cartoes;
	}

	public ClienteHistoricoObj.HistoricoEndereco[] getHistorico_partida() {
		return historico_partida;
	}

	public ClienteHistoricoObj.HistoricoEndereco[] getHistorico_desejado() {
		return historico_desejado;
	}
}
