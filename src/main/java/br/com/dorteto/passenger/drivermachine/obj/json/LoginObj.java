/*
 * Collects login credentials and the app version for the passenger login request. It holds the
 * returned LoginJson with the profile and configuration.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

/**
 * Login do passageiro.
 * Requisição: user_id, versao e (login + senha) ou fb_access_token.
 * Resposta: response = LoginJson (perfil + configuração do cliente, ver LoginJson),
 * copiado por ClienteSetupObj.carregarFromLoginObj.
 */
public class LoginObj extends DefaultObj {

	private static final long serialVersionUID = 1520348879023474131L;
	private transient String user_id;
	private transient String login;
	/**
	 * The password and social token are transient, like the other request fields, so Java
	 * serialization of a LoginObj never writes the credentials.
	 */
	private transient String senha;
	private transient String fb_access_token;
	private transient String versao;
	/**
	 * LoginJson implements Serializable, which lets this non-transient field be written with the
	 * object. It stays null until a reply is set.
	 */
	private LoginJson response;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getFb_access_token() {
		return fb_access_token;
	}

	public void setFb_access_token(String fb_access_token) {
		this.fb_access_token = fb_access_token;
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public LoginJson getResponse() {
		return response;
	}

	public void setResponse(LoginJson response) {
		this.response = response;
	}
}
