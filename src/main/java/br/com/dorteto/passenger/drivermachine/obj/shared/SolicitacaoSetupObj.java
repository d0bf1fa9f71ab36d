package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.dorteto.passenger.drivermachine.obj.GCM.GCMConstants;
import br.com.dorteto.passenger.drivermachine.obj.GCM.PushPayloadObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MotivoCancelamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.SolicitarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A solicitação (corrida) atual do passageiro, guardada em SharedPreferences como um JSON (Gson).
 * Os objetos internos (solicitação, status, endereço, registro, motivo) nunca são null, nem depois de apagar.
 * Atualizado pelos detalhes da corrida (polling / corrida ativa) e pelos pushes (updateFromDetalhesCorrida).
 */
public class SolicitacaoSetupObj {

    /**
     * Changing this key orphans any saved request, and carregar would start empty.
     */
    private static final String CHAVE = "SolicitacaoSetupObj_" + "json";

    /**
     * Gson skips static fields, so the singleton itself is not written into the JSON.
     */
    private static SolicitacaoSetupObj me;

    private SolicitarTaxiObj.SolicitacaoJson solicitacao;
    private EnderecoSolicitacao endereco;
    private DetalhesCorridaClienteObj.RegistroCorrida registroCorrida;
    private MotivoCancelamentoObj.MotivoCancelamentoJson motivoCancelamento;
    private boolean canceladaPeloCliente;
    private boolean entradaPeloPassageiro;
    private String taxistaID;
    private Double lat_taxi;
    private Double lng_taxi;
    private String tipo_pagamento;
    private String naoLidas;
    private String dadosTaxi;
    /**
     * Persisted with everything else, so the list grows in the saved JSON until apagar or a new
     * request id clears it.
     */
    private ArrayList<PushPayloadObj> mensagens;

    private SolicitacaoSetupObj() {

    }

    public static synchronized SolicitacaoSetupObj carregar(Context context) {

        // Read from preferences only once per process. Later calls return the same object, so
        // changes must be made on it and then saved with salvar.
        if (me == null) {

            // Must be the same file and mode that salvar uses.
            SharedPreferences preferencias =
                    context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);

            SolicitacaoSetupObj novo = null;
            String json = preferencias.getString(CHAVE, "");
            if (!Util.ehVazio(json)) {
                try {
                    // Any parse failure falls back to an empty request instead of crashing.
                    novo = new Gson().fromJson(json, SolicitacaoSetupObj.class);
                } catch (Exception e) {
                    novo = null;
                }
            }
            if (novo == null) {
                novo = new SolicitacaoSetupObj();
            }
            // Gson leaves fields absent from the JSON as null, so nested objects can be null after
            // loading. This call restores the never-null rule.
            novo.garantirObjetos();

            me = novo;

        }

        return me;

    }

    private void garantirObjetos() {

        if (solicitacao == null) {
            solicitacao = new SolicitarTaxiObj.SolicitacaoJson();
        }
        if (solicitacao.getStatusSolicitacao() == null) {
            solicitacao.setStatusSolicitacao(new SolicitarTaxiObj.StatusSolicitacaoObj());
        }
        if (endereco == null) {
            endereco = new EnderecoSolicitacao();
        }
        if (registroCorrida == null) {
            registroCorrida = new DetalhesCorridaClienteObj.RegistroCorrida();
        }
        if (motivoCancelamento == null) {
            motivoCancelamento = new MotivoCancelamentoObj.MotivoCancelamentoJson();
        }
        if (mensagens == null) {
            mensagens = new ArrayList<>();
        }

    }

    public synchronized void salvar(Context context) {

        // Enforces the never-null rule on what gets written.
        garantirObjetos();

        SharedPreferences preferences = context.getSharedPreferences("SHARED_PREFS",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(CHAVE, new Gson().toJson(this));
        // commit() writes synchronously, so the data is stored when salvar returns. A caller on
        // the main thread waits for the write.
        editor.commit();

    }

    /**
     * Esquece a solicitação atual (os objetos internos continuam existindo, vazios) e limpa
     * os caches de detalhes da corrida e do taxista.
     */
    public synchronized void apagar(Context context) {

        // Clears in place instead of replacing the objects, so references taken from the getters
        // stay valid and see the empty state.
        solicitacao.setId(null);
        solicitacao.getStatusSolicitacao().copyDataFrom(null);
        endereco.limpar();
        registroCorrida.copyDataFrom(null);
        motivoCancelamento.setId(null);
        motivoCancelamento.setMotivo(null);
        canceladaPeloCliente = false;
        entradaPeloPassageiro = false;
        taxistaID = null;
        lat_taxi = null;
        lng_taxi = null;
        tipo_pagamento = null;
        naoLidas = null;
        dadosTaxi = null;
        mensagens.clear();

        // These static caches belong to the old request and would otherwise be shown for the next
        // one.
        DetalhesCorridaClienteObj.setStaticResponse(null);
        DetalhesTaxistaObj.setStaticResponse(null);

        salvar(context);

    }

    /**
     * Começa uma nova solicitação (ex.: após AgendarTaxiService): esquece a anterior, guarda o id,
     * o status, o endereço de partida e o tipo de pagamento, e salva.
     */
    public synchronized void iniciarSolicitacao(Context context, SolicitarTaxiObj.SolicitacaoJson nova,
                                                EnderecoObj partida, String tipoPagamento) {

        // Must run first: it clears the previous messages, driver data and caches before the new
        // data is written.
        apagar(context);

        if (nova != null) {
            solicitacao.setId(nova.getId());
            solicitacao.getStatusSolicitacao().copyDataFrom(nova.getStatusSolicitacao());
        }
        if (partida != null) {
            endereco.setLat(partida.getLat());
            endereco.setLng(partida.getLng());
            endereco.setEndereco(partida.recuperarLogradouroComNumero());
        }
        tipo_pagamento = tipoPagamento;

        // apagar already saved the empty state. This second save stores the new request.
        salvar(context);

    }

    /**
     * Atualiza a solicitação a partir de:
     * - um DetalhesCorridaClienteObj com sucesso (polling / corrida ativa): copia id, status, registro,
     *   posição e id do taxista, endereço de partida, tipo de pagamento e cancelamento;
     * - um PushPayloadObj da solicitação atual: guarda a mensagem de conversa (tipo de push "211")
     *   ou copia status ("st"), registro ("re") e posição do táxi.
     * Depois salva.
     */
    public synchronized void updateFromDetalhesCorrida(Context context, Object payload) {

        if (payload instanceof DetalhesCorridaClienteObj) {

            DetalhesCorridaClienteObj detalhes = (DetalhesCorridaClienteObj) payload;
            if (!detalhes.isSuccess() || detalhes.getResponse() == null) {
                return;
            }

            DetalhesCorridaClienteObj.DetalhesCorridaJson json = detalhes.getResponse();
            DetalhesCorridaClienteObj.setStaticResponse(json);

            if (json.getId() != null) {
                // Compared before setId below; doing it after would never clear the messages.
                if (!json.getId().equals(solicitacao.getId())) {
                    // outra solicitação: a conversa anterior não vale mais
                    mensagens.clear();
                }
                solicitacao.setId(json.getId());
            }
            if (json.getStatusSolicitacao() != null) {
                solicitacao.getStatusSolicitacao().copyDataFrom(json.getStatusSolicitacao());
            }
            // Copied on every successful response, even when its record is null. apagar uses the
            // same null call to empty it.
            registroCorrida.copyDataFrom(json.getRegistroCorrida());

            // Updated only when both coordinates arrive, so half a position keeps the previous
            // one.
            if (json.getLat_taxi() != null && json.getLng_taxi() != null) {
                lat_taxi = json.getLat_taxi();
                lng_taxi = json.getLng_taxi();
            }

            if (json.getTaxista() != null && json.getTaxista().getId() != null) {
                // Checked before taxistaID is overwritten. The same id keeps the cached driver
                // data.
                if (!json.getTaxista().getId().equals(taxistaID)) {
                    // outro taxista: os dados do anterior não valem mais
                    dadosTaxi = null;
                    naoLidas = null;
                    DetalhesTaxistaObj.setStaticResponse(null);
                }
                taxistaID = json.getTaxista().getId();
            }

            if (json.getLat_partida() != null && json.getLng_partida() != null) {
                endereco.setLat(json.getLat_partida());
                endereco.setLng(json.getLng_partida());
            }
            if (json.getEndereco_partida() != null) {
                endereco.setEndereco(json.getEndereco_partida());
            }
            if (json.getTipo_pagamento() != null) {
                tipo_pagamento = json.getTipo_pagamento();
            }

            // Always overwritten, so a response without a reason clears an earlier one.
            MotivoCancelamentoObj.MotivoCancelamentoJson motivo = json.getMotivoCancelamento();
            motivoCancelamento.setId(motivo != null ? motivo.getId() : null);
            motivoCancelamento.setMotivo(motivo != null ? motivo.getMotivo() : null);
            canceladaPeloCliente = json.getCancelada_pelo_cliente();

            salvar(context);

        } else if (payload instanceof PushPayloadObj) {

            PushPayloadObj push = (PushPayloadObj) payload;

            // só vale para a solicitação atual
            if (Util.ehVazio(push.getSolicitacaoId()) || !push.getSolicitacaoId().equals(solicitacao.getId())) {
                // Ignored pushes are not saved either.
                return;
            }

            // A chat push stops here, so its status and record fields are not applied.
            if (GCMConstants.GCM_TIPO_PUSH_MENSAGEM_NOVA.equals(push.getTipoPush())) {
                mensagens.add(push);
                salvar(context);
                return;
            }

            // Only a different, non-empty status is applied. The push text replaces the client
            // message, and the English and Spanish texts are cleared so the old status text is not
            // shown in those languages.
            if (!Util.ehVazio(push.getStatus()) && !push.getStatus().equals(solicitacao.getStatusSolicitacao().getStatus())) {
                SolicitarTaxiObj.StatusSolicitacaoObj status = solicitacao.getStatusSolicitacao();
                status.setStatus(push.getStatus());
                status.setMensagem_cliente(push.getMessage());
                status.setMensagem_cliente_en(null);
                status.setMensagem_cliente_es(null);
            }

            // Same rule for the record: the name comes from the push message and the other
            // languages are cleared.
            if (!Util.ehVazio(push.getRegistroCorrida()) && !push.getRegistroCorrida().equals(registroCorrida.getRegistro())) {
                registroCorrida.setRegistro(push.getRegistroCorrida());
                registroCorrida.setNome(push.getMessage());
                registroCorrida.setNome_en(null);
                registroCorrida.setNome_es(null);
            }

            if (GCMConstants.GCM_TIPO_EVENTO_SOLICITACAO_POSICAO_TAXI.equals(push.getTipoEvento())
                    && !Util.ehVazio(push.getLatitude()) && !Util.ehVazio(push.getLongitude())) {
                // NumberFormatException is swallowed so the status and record changes above are
                // still saved.
                try {
                    lat_taxi = Double.valueOf(push.getLatitude());
                    lng_taxi = Double.valueOf(push.getLongitude());
                } catch (NumberFormatException ignored) {
                }
            }

            // Saved even when nothing changed.
            salvar(context);

        }

    }

    /**
     * @return a solicitação atual (nunca null; id null e status vazio quando não há solicitação)
     */
    public SolicitarTaxiObj.SolicitacaoJson getSolicitacao() {
        return solicitacao;
    }

    public String getSolicitacaoID() {
        return solicitacao.getId();
    }

    /**
     * @return o endereço de partida da solicitação (nunca null)
     */
    public EnderecoSolicitacao getEndereco() {
        return endereco;
    }

    /**
     * @return o registro atual da corrida (nunca null; registro null quando não há)
     */
    public DetalhesCorridaClienteObj.RegistroCorrida getRegistroCorrida() {
        return registroCorrida;
    }

    /**
     * @return o motivo do cancelamento (nunca null; motivo null quando não há)
     */
    public MotivoCancelamentoObj.MotivoCancelamentoJson getMotivoCancelamento() {
        return motivoCancelamento;
    }

    public boolean getCanceladaPeloCliente() {
        return canceladaPeloCliente;
    }

    public void setEntradaPeloPassageiro(boolean entradaPeloPassageiro) {
        this.entradaPeloPassageiro = entradaPeloPassageiro;
    }

    public String getTaxistaID() {
        return taxistaID;
    }

    public void setTaxistaID(String taxistaID) {
        this.taxistaID = taxistaID;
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

    /**
     * @return o código do tipo de pagamento da solicitação (TipoPagamentoObj)
     */
    public String getTipo_pagamento() {
        return tipo_pagamento;
    }

    public void setTipo_pagamento(String tipo_pagamento) {
        this.tipo_pagamento = tipo_pagamento;
    }

    /**
     * @return quantidade de mensagens não lidas da conversa com o taxista (texto, ex.: "2")
     */
    public String getNaoLidas() {
        return naoLidas;
    }

    public void setNaoLidas(String naoLidas) {
        this.naoLidas = naoLidas;
    }

    /**
     * @return true se há mensagens não lidas na conversa
     */
    public boolean temConversaNaoLida() {
        // Examples: "2" gives true; "0" or "x" gives false.
        if (Util.ehVazio(naoLidas)) {
            return false;
        }
        try {
            return Integer.parseInt(naoLidas.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return texto do balão do táxi no mapa: "título#descrição"
     */
    public String getDadosTaxi() {
        return dadosTaxi;
    }

    public void setDadosTaxi(String dadosTaxi) {
        this.dadosTaxi = dadosTaxi;
    }

    /**
     * @return as mensagens da conversa com o taxista recebidas por push nesta solicitação,
     * na ordem de chegada (nunca null)
     */
    public ArrayList<PushPayloadObj> getMensagens() {
        return mensagens;
    }

    /**
     * Endereço de partida da solicitação.
     */
    public static class EnderecoSolicitacao {

        private Double lat;
        private Double lng;
        private String endereco;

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

        public String getEndereco() {
            return endereco;
        }

        public void setEndereco(String endereco) {
            this.endereco = endereco;
        }

        /**
         * Package-private: the outer apagar clears without saving here, then saves once for
         * everything.
         */
        void limpar() {
            lat = null;
            lng = null;
            endereco = null;
        }

        /**
         * Limpa o endereço e salva a solicitação.
         */
        public void apagar(Context context) {
            limpar();
            // Saves through the loaded singleton, so the change is stored only if this object is
            // that singleton's endereco.
            SolicitacaoSetupObj.carregar(context).salvar(context);
        }

    }

}
