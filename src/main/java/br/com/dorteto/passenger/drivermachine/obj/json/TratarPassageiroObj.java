/*
 * Carries a passenger account request and its reply. An inner client object holds the contact and
 * credential fields, and the outer accessors for telefone, nome_razao, senha, email, login,
 * senha_atual and cpf pass straight through to it. Fields marked transient (the client, user_id,
 * op and smsCode) are skipped by serializers that honour the modifier, while versao,
 * fb_access_token and response are kept. response holds the LoginJson answer once it is set.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;

public class TratarPassageiroObj extends DefaultObj {

	private static final long serialVersionUID = 5852489845662378873L;
	/**
	 * Created together with the object; no setter replaces it, and every client-field accessor
	 * below reads and writes through this instance.
	 */
	private transient TratarPassageiroCliente cliente = new TratarPassageiroCliente();
    private transient String user_id;
    private String versao;
    private LoginJson response;

    private String fb_access_token;

	private transient String op;
	private transient String smsCode;

	/**
	 * Same effect as setFb_access_token; both write the one token field.
	 */
	public void setFbAccessToken(String accessToken){
		this.fb_access_token = accessToken;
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

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public TratarPassageiroCliente getCliente() {
		return cliente;
	}

    /**
     * Like the other client accessors, this delegates to cliente, so values set here live only in
     * that inner object.
     */
    public String getTelefone() {
		return cliente.getTelefone();
	}

	public void setTelefone(String telefone) {
		this.cliente.setTelefone(telefone) ;
	}

	public String getNome_razao() {
		return cliente.getNome_razao();
	}

	/**
	 * Stored in the client's nome field, which getNome_razao reads back.
	 */
	public void setNome_razao(String nome_razao) {
		this.cliente.setNome_razao(nome_razao);
	}

	public String getSenha() {
		return cliente.getSenha();
	}

	public void setSenha(String senha) {
		this.cliente.setSenha(senha);
	}

	public String getEmail() {
		return cliente.getEmail();
	}

	public void setEmail(String email) {
		this.cliente.setEmail(email);
	}

	public String getLogin() {
		return cliente.getLogin();
	}

	public void setLogin(String login) {
		this.cliente.setLogin ( login );
	}

	public String getSenha_atual() {
		return cliente.getSenha_atual();
	}

	public void setSenha_atual(String senha_atual) {
		this.cliente.setSenha_atual(senha_atual);
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	/**
	 * Transient like op, so serializers that honour the modifier leave it out.
	 */
	public void setSmsCode(String smsCode){
		this.smsCode = smsCode;
	}

	public String getSmsCode(){
		return this.smsCode;
	}

	public String getCpf() {
		return cliente.getCpf();
	}

	public void setCpf(String cpf) {
		this.cliente.setCpf(cpf);
	}

    /**
     * An inner, not static, class, so each instance is bound to the enclosing TratarPassageiroObj
     * that created it.
     */
    public class TratarPassageiroCliente {

		private String telefone;
		private String nome;
		private String senha;
		private String email;
        private String login;
        private String senha_atual;
        private String cpf;

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getSenha() {
			return senha;
		}

		public void setSenha(String senha) {
			this.senha = senha;
		}

		public String getTelefone() {
			return telefone;
		}

		public void setTelefone(String telefone) {
			this.telefone = telefone;
		}

		public String getNome_razao() {
			return nome;
		}

		/**
		 * The value is kept in the field nome, even though the accessors are named nome_razao.
		 */
		public void setNome_razao(String nome_razao) {
			this.nome = nome_razao;
		}

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getSenha_atual() {
            return senha_atual;
        }

        public void setSenha_atual(String senha_atual) {
            this.senha_atual = senha_atual;
        }

		public String getCpf() {
			return cpf;
		}

		public void setCpf(String cpf) {
			this.cpf = cpf;
		}
	}
}
