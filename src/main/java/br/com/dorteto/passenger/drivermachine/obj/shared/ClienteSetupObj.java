/*
 * Holds the passenger's session, profile and server configuration in one process-wide instance
 * backed by the "SHARED_PREFS" file, with every key prefixed "ClienteSetupObj_". carregar reads
 * the stored values once and caches them. Setters, carregarFromLoginObj's field updates and
 * carregarConfiguracao change only memory until salvar writes every field back with a blocking
 * commit. carregarFromLoginObj ends by calling salvar itself, after handing cards and recent
 * addresses to ClienteCartoesObj and ClienteHistoricoObj. The lookup helpers pick payment types
 * and categories out of the received arrays.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginJson;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TipoPagamentoObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.gson.Gson;

/**
 * Dados do cliente (passageiro) logado e sua configuração, guardados em SharedPreferences.
 * Preenchido pelo login (carregarFromLoginObj) e pela configuração por área (carregarConfiguracao).
 * Listas (tipos de pagamento, categorias) e a posição da configuração são guardadas como JSON (Gson).
 */
public class ClienteSetupObj {

    private static final String PREFIXO = "ClienteSetupObj_";

    /**
     * The single cached instance: set once by carregar and returned unchanged afterwards, so later
     * Context arguments never trigger a reload.
     */
    private static ClienteSetupObj me;

    // sessão
    private boolean logado;
    private String email;
    /**
     * Kept in memory and in storage after login; forcarLogout clears it but keeps email so the
     * login screen can be prefilled.
     */
    private String senha;
    private boolean forceLogout;
    private String messageLogout;
    private boolean exigirAtivacaoCliente;

    // perfil
    private String clienteID;
    private String nome;
    private String telefone;
    private String cpf;

    // configuração
    private String siglaMoeda;
    private String chaveGoogleApi;
    private boolean habilitaAutoCompleteApp;
    private boolean exibirEstimativaCorrida;
    private boolean estimativaPrefixada;
    private boolean exigirCpfPassageiroExistente;
    /**
     * Three states: null until any configuration has arrived, then true or false; saved as a
     * string so the null state survives a save and reload.
     */
    private Boolean configuracaoPorArea;
    /**
     * Nothing in this class sets it except setConfigBeforeLogin; the login and configuration
     * methods leave it as it is.
     */
    private boolean configBeforeLogin;
    private GPSDataObj configPosition;
    private TipoPagamentoObj[] tiposPagamento;
    private CategoriaObj[] categorias;

    private ClienteSetupObj() {

    }

    /**
     * Reads every key only on the first call; the defaults cover a fresh install, e.g. logado
     * false, strings empty and siglaMoeda "BRL". Key names here must match those in salvar
     * exactly, or a saved value is silently replaced by its default on the next start.
     */
    public static ClienteSetupObj carregar(Context context) {

        if (me == null) {

            ClienteSetupObj novo = new ClienteSetupObj();

            SharedPreferences preferencias =
                    context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
            Gson gson = new Gson();

            novo.logado = preferencias.getBoolean(PREFIXO + "logado", false);
            novo.email = preferencias.getString(PREFIXO + "email", "");
            novo.senha = preferencias.getString(PREFIXO + "senha", "");
            novo.forceLogout = preferencias.getBoolean(PREFIXO + "forceLogout", false);
            novo.messageLogout = preferencias.getString(PREFIXO + "messageLogout", "");
            novo.exigirAtivacaoCliente = preferencias.getBoolean(PREFIXO + "exigirAtivacaoCliente", false);

            novo.clienteID = preferencias.getString(PREFIXO + "clienteID", "");
            novo.nome = preferencias.getString(PREFIXO + "nome", "");
            novo.telefone = preferencias.getString(PREFIXO + "telefone", "");
            novo.cpf = preferencias.getString(PREFIXO + "cpf", "");

            novo.siglaMoeda = preferencias.getString(PREFIXO + "siglaMoeda", "BRL");
            novo.chaveGoogleApi = preferencias.getString(PREFIXO + "chaveGoogleApi", "");
            novo.habilitaAutoCompleteApp = preferencias.getBoolean(PREFIXO + "habilitaAutoCompleteApp", false);
            novo.exibirEstimativaCorrida = preferencias.getBoolean(PREFIXO + "exibirEstimativaCorrida", false);
            novo.estimativaPrefixada = preferencias.getBoolean(PREFIXO + "estimativaPrefixada", false);
            novo.exigirCpfPassageiroExistente = preferencias.getBoolean(PREFIXO + "exigirCpfPassageiroExistente", false);
            String porArea = preferencias.getString(PREFIXO + "configuracaoPorArea", "");
            // An empty stored string restores null; otherwise Boolean.valueOf gives true only for
            // "true" in any letter case, and any other text gives false.
            novo.configuracaoPorArea = Util.ehVazio(porArea) ? null : Boolean.valueOf(porArea);
            novo.configBeforeLogin = preferencias.getBoolean(PREFIXO + "configBeforeLogin", false);
            novo.configPosition = lerJson(gson, preferencias.getString(PREFIXO + "configPosition", ""), GPSDataObj.class);
            novo.tiposPagamento = lerJson(gson, preferencias.getString(PREFIXO + "tiposPagamento", ""), TipoPagamentoObj[].class);
            novo.categorias = lerJson(gson, preferencias.getString(PREFIXO + "categorias", ""), CategoriaObj[].class);

            // The instance is published only after all fields are read, so callers of carregar
            // never receive a half-filled object.
            me = novo;

        }

        return me;

    }

    /**
     * Turns stored JSON back into an object; an empty string and text Gson cannot parse both give
     * null, so one damaged entry loses only that field instead of stopping the load.
     */
    private static <T> T lerJson(Gson gson, String json, Class<T> tipo) {
        if (Util.ehVazio(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, tipo);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes all fields, even ones unchanged since carregar; null configPosition, arrays and
     * configuracaoPorArea become empty strings, which carregar maps back to null.
     */
    public void salvar(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS",
                Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREFIXO + "logado", logado);
        editor.putString(PREFIXO + "email", email);
        editor.putString(PREFIXO + "senha", senha);
        editor.putBoolean(PREFIXO + "forceLogout", forceLogout);
        editor.putString(PREFIXO + "messageLogout", messageLogout);
        editor.putBoolean(PREFIXO + "exigirAtivacaoCliente", exigirAtivacaoCliente);

        editor.putString(PREFIXO + "clienteID", clienteID);
        editor.putString(PREFIXO + "nome", nome);
        editor.putString(PREFIXO + "telefone", telefone);
        editor.putString(PREFIXO + "cpf", cpf);

        editor.putString(PREFIXO + "siglaMoeda", siglaMoeda);
        editor.putString(PREFIXO + "chaveGoogleApi", chaveGoogleApi);
        editor.putBoolean(PREFIXO + "habilitaAutoCompleteApp", habilitaAutoCompleteApp);
        editor.putBoolean(PREFIXO + "exibirEstimativaCorrida", exibirEstimativaCorrida);
        editor.putBoolean(PREFIXO + "estimativaPrefixada", estimativaPrefixada);
        editor.putBoolean(PREFIXO + "exigirCpfPassageiroExistente", exigirCpfPassageiroExistente);
        editor.putString(PREFIXO + "configuracaoPorArea", configuracaoPorArea == null ? "" : configuracaoPorArea.toString());
        editor.putBoolean(PREFIXO + "configBeforeLogin", configBeforeLogin);
        editor.putString(PREFIXO + "configPosition", configPosition == null ? "" : gson.toJson(configPosition));
        editor.putString(PREFIXO + "tiposPagamento", tiposPagamento == null ? "" : gson.toJson(tiposPagamento));
        editor.putString(PREFIXO + "categorias", categorias == null ? "" : gson.toJson(categorias));

        // commit is synchronous, so the values are in the file when salvar returns.
        editor.commit();

    }

    /**
     * Login feito com sucesso: guarda as credenciais, marca como logado e copia o perfil e a
     * configuração do login (LoginJson). Também preenche os cartões (ClienteCartoesObj) e os
     * endereços recentes (ClienteHistoricoObj).
     */
    public void carregarFromLoginObj(Context context, LoginObj login, String email, String senha) {

        // A null login, or one without a response, changes only the session fields and the typed
        // email before saving.
        LoginJson dados = login != null ? login.getResponse() : null;

        // Session state is set first and unconditionally, so even an empty response marks the
        // client as logged in and clears any pending forced logout and its message.
        this.senha = senha;
        this.logado = true;
        this.forceLogout = false;
        this.messageLogout = "";

        if (dados != null) {

            // The server's email wins over the typed one; the typed one is kept when the server
            // sends an empty email.
            this.email = !Util.ehVazio(dados.getEmail()) ? dados.getEmail() : email;

            // Profile fields absent from the response keep their earlier values instead of being
            // blanked.
            if (dados.getCliente_id() != null) {
                clienteID = dados.getCliente_id();
            }
            if (dados.getNome() != null) {
                nome = dados.getNome();
            }
            if (dados.getTelefone() != null) {
                telefone = dados.getTelefone();
            }
            if (dados.getCpf() != null) {
                cpf = dados.getCpf();
            }

            // carregarConfiguracao does not save; the salvar call at the end of this method
            // persists its changes together with the session and profile.
            carregarConfiguracao(context, dados);

            // A missing card list becomes an empty array, so cards from an earlier login are
            // replaced rather than kept.
            ClienteCartoesObj.getInstance().setCartoes(dados.getCartoes() != null
                    ? dados.getCartoes() : new ClienteCartoesObj.CartaoObj[0]);

            // Recent addresses are set even when null, replacing earlier ones; they live only in
            // ClienteHistoricoObj memory and are not part of salvar.
            ClienteHistoricoObj historico = ClienteHistoricoObj.getInstance();
            historico.setHistoricoPartida(dados.getHistorico_partida());
            historico.setHistoricoDesejado(dados.getHistorico_desejado());

        } else {
            this.email = email;
        }

        salvar(context);

    }

    /**
     * Copia só a configuração recebida (login ou configuração por área; não o perfil nem o logado).
     * Campos null não mudam nada. Não salva: quem chama decide quando salvar.
     */
    public void carregarConfiguracao(Context context, LoginJson configuracao) {

        if (configuracao == null) {
            return;
        }

        // Example: a response carrying only sigla_moeda "USD" changes siglaMoeda and leaves the
        // flags and arrays as they were. Each boxed getter is unboxed into its primitive field
        // only after its null check has passed.
        if (configuracao.getSigla_moeda() != null) {
            siglaMoeda = configuracao.getSigla_moeda();
        }
        if (configuracao.getChave_google_api() != null) {
            chaveGoogleApi = configuracao.getChave_google_api();
        }
        if (configuracao.getHabilita_auto_complete_app() != null) {
            habilitaAutoCompleteApp = configuracao.getHabilita_auto_complete_app();
        }
        if (configuracao.getExibir_estimativa_corrida() != null) {
            exibirEstimativaCorrida = configuracao.getExibir_estimativa_corrida();
        }
        if (configuracao.getEstimativa_prefixada() != null) {
            estimativaPrefixada = configuracao.getEstimativa_prefixada();
        }
        if (configuracao.getExigir_cpf_passageiro_existente() != null) {
            exigirCpfPassageiroExistente = configuracao.getExigir_cpf_passageiro_existente();
        }
        if (configuracao.getConfiguracao_por_area() != null) {
            configuracaoPorArea = configuracao.getConfiguracao_por_area();
        }
        if (configuracao.getTipos_pagamento() != null) {
            // Arrays are replaced as a whole and are never merged with the previous list.
            tiposPagamento = configuracao.getTipos_pagamento();
        }
        if (configuracao.getCategorias() != null) {
            categorias = configuracao.getCategorias();
        }

    }

    /**
     * Desfaz o login guardado (senha e cliente) para que o app volte à tela de login.
     * O e-mail fica para facilitar o novo login.
     */
    public static void forcarLogout(Context context) {

        // Works on the cached instance, loading it first if needed, so the in-memory state and the
        // stored file change together.
        ClienteSetupObj cliente = carregar(context);
        cliente.logado = false;
        cliente.senha = "";
        cliente.clienteID = "";
        // Name, phone, CPF, forceLogout, its message and the received configuration stay as they
        // are; only the login keys and the saved area position are cleared.
        cliente.configPosition = null;
        cliente.salvar(context);

    }

    public boolean getLogado() {
        return logado;
    }

    public void setLogado(boolean logado) {
        this.logado = logado;
    }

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

    /**
     * @return true se uma sessão encerrada pelo servidor deve ser tratada na próxima tela (BaseFragmentActivity)
     */
    public boolean isForceLogout() {
        return forceLogout;
    }

    public void setForceLogout(boolean forceLogout) {
        this.forceLogout = forceLogout;
    }

    public String getMessageLogout() {
        return messageLogout;
    }

    public void setMessageLogout(String messageLogout) {
        this.messageLogout = messageLogout;
    }

    public void setExigirAtivacaoCliente(boolean exigirAtivacaoCliente) {
        this.exigirAtivacaoCliente = exigirAtivacaoCliente;
    }

    /**
     * @return o id do cliente; vazio se o cadastro não está completo
     */
    public String getClienteID() {
        return clienteID;
    }

    public void setClienteID(String clienteID) {
        this.clienteID = clienteID;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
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

    /**
     * @return o código da moeda (ex.: "BRL")
     */
    public String getSiglaMoeda() {
        return siglaMoeda;
    }

    /**
     * @return a chave das APIs web do Google (Places)
     */
    public String getChave_google_api() {
        return chaveGoogleApi;
    }

    public void setChave_google_api(String chaveGoogleApi) {
        this.chaveGoogleApi = chaveGoogleApi;
    }

    public boolean getHabilita_auto_complete_app() {
        return habilitaAutoCompleteApp;
    }

    public void setHabilita_auto_complete_app(boolean habilitaAutoCompleteApp) {
        this.habilitaAutoCompleteApp = habilitaAutoCompleteApp;
    }

    public boolean getExibir_estimativa_corrida() {
        return exibirEstimativaCorrida;
    }

    public void setExibir_estimativa_corrida(boolean exibirEstimativaCorrida) {
        this.exibirEstimativaCorrida = exibirEstimativaCorrida;
    }

    public boolean getEstimativaPrefixada() {
        return estimativaPrefixada;
    }

    public boolean getExigirCpfPassageiroExistente() {
        return exigirCpfPassageiroExistente;
    }

    /**
     * @return se a configuração depende da área (posição); null = configuração ainda não recebida
     */
    public Boolean getConfiguracao_por_area() {
        return configuracaoPorArea;
    }

    public void setConfiguracao_por_area(Boolean configuracaoPorArea) {
        this.configuracaoPorArea = configuracaoPorArea;
    }

    /**
     * @return true se a configuração atual foi obtida antes do login (deve ser obtida de novo)
     */
    public boolean isConfigBeforeLogin() {
        return configBeforeLogin;
    }

    public void setConfigBeforeLogin(boolean configBeforeLogin) {
        this.configBeforeLogin = configBeforeLogin;
    }

    /**
     * @return a posição em que a configuração por área foi obtida (null se nenhuma)
     */
    public GPSDataObj getConfigPosition() {
        return configPosition;
    }

    public void setConfigPosition(GPSDataObj configPosition) {
        this.configPosition = configPosition;
    }

    public TipoPagamentoObj[] getTiposPagamento() {
        return tiposPagamento;
    }

    public CategoriaObj[] getCategorias() {
        return categorias;
    }

    public void setCategorias(CategoriaObj[] categorias) {
        this.categorias = categorias;
    }

    /**
     * @param tipo código do tipo (TipoPagamentoObj.DINHEIRO...); null = o tipo padrão
     * @return o tipo de pagamento aceito com esse código, ou null se não houver
     */
    public TipoPagamentoObj getTipoPagamento(String tipo) {

        // Null is passed on to getTipoPagamentoDefault; otherwise the result is the first entry,
        // in array order, that is non-null, has a non-null tipo and is accepted by isTipo.
        if (tipo == null) {
            return getTipoPagamentoDefault();
        }

        if (tiposPagamento != null) {
            for (TipoPagamentoObj tipoPagamento : tiposPagamento) {
                if (tipoPagamento != null && tipoPagamento.getTipo() != null && tipoPagamento.isTipo(tipo)) {
                    return tipoPagamento;
                }
            }
        }

        return null;

    }

    /**
     * @return o primeiro tipo de pagamento aceito (dinheiro, se houver), ou null se não houver nenhum
     */
    public TipoPagamentoObj getTipoPagamentoDefault() {

        if (tiposPagamento == null || tiposPagamento.length == 0) {
            return null;
        }

        // Cash is preferred wherever it sits, e.g. [card, cash] yields cash; when there is no cash
        // entry, the first element is returned as it is.
        for (TipoPagamentoObj tipoPagamento : tiposPagamento) {
            if (tipoPagamento != null && tipoPagamento.getTipo() != null && tipoPagamento.isTipo(TipoPagamentoObj.DINHEIRO)) {
                return tipoPagamento;
            }
        }

        return tiposPagamento[0];

    }

    /**
     * @param id id da categoria; null = a categoria padrão
     * @return a categoria com esse id, ou null se não houver
     */
    public CategoriaObj getCategoria(String id) {

        if (id == null) {
            return getCategoriaDefault();
        }

        if (categorias != null) {
            for (CategoriaObj categoria : categorias) {
                // Because equals is called on the argument, entries with a null id never match; if
                // ids repeat, the first equal one wins.
                if (categoria != null && id.equals(categoria.getId())) {
                    return categoria;
                }
            }
        }

        return null;

    }

    /**
     * @return a categoria marcada como padrão, senão a primeira; null se não houver categorias
     */
    public CategoriaObj getCategoriaDefault() {

        if (categorias == null || categorias.length == 0) {
            return null;
        }

        // The first entry flagged isPadrao wins, e.g. [A, B padrão, C padrão] yields B; with no
        // flag the result falls back to A.
        for (CategoriaObj categoria : categorias) {
            if (categoria != null && categoria.isPadrao()) {
                return categoria;
            }
        }

        return categorias[0];

    }

    /**
     * @return true se há mais de uma categoria para escolher
     */
    public boolean temCategoriasDiferentes() {
        // Counts array slots: length 2 gives true, while length 1 or a null array gives false.
        return categorias != null && categorias.length > 1;
    }

}
