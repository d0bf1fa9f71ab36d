package br.com.dorteto.passenger.drivermachine.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import br.com.dorteto.passenger.drivermachine.obj.json.ListaCidadesObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaUFsObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.CidadeSavedObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.ListarCidadesService;
import br.com.dorteto.passenger.drivermachine.servico.ListarEnderecosService;
import br.com.dorteto.passenger.drivermachine.servico.ListarUFsService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Dados de endereço mantidos no aparelho:
 * <ul>
 * <li>a lista de UFs (ListarUFsService) e as cidades de cada UF (ListarCidadesService, guardadas em CidadeSavedObj),
 * usadas para achar os ids de cidade/UF dos endereços favoritados;</li>
 * <li>os "meus endereços" (favoritos) do passageiro (ListarEnderecosService), guardados por cliente nas preferências
 * e mantidos em dia pelos serviços TratarEndereco/ExcluirEndereco (onEnderecoTratado / onEnderecoExcluido).</li>
 * </ul>
 * Um endereço é o mesmo favorito quando tem o mesmo id ou está a até {@link #DISTANCIA_MESMO_ENDERECO_METROS} metros
 * dele (sem coordenadas: mesmo logradouro com número e mesma cidade).
 */
public class EnderecoUtil {

    /** distância máxima, em metros, para duas posições serem o mesmo endereço */
    public static final double DISTANCIA_MESMO_ENDERECO_METROS = 25d;

    private static final String PREFS = "SHARED_PREFS";
    private static final String CHAVE_UFS = "EnderecoUtil_" + "ufs";
    private static final String CHAVE_MEUS_ENDERECOS = "EnderecoUtil_" + "meusEnderecos_";
    private static final long TEMPO_ESPERA_SERVIDOR_MS = 20000L;

    /**
     * UFs do Brasil com os códigos do IBGE, usadas enquanto a lista do servidor não chegou (o servidor usa os mesmos ids).
     */
    private static final String[][] UFS_PADRAO = {
            {"12", "AC", "Acre"}, {"27", "AL", "Alagoas"}, {"16", "AP", "Amapá"}, {"13", "AM", "Amazonas"},
            {"29", "BA", "Bahia"}, {"23", "CE", "Ceará"}, {"53", "DF", "Distrito Federal"}, {"32", "ES", "Espírito Santo"},
            {"52", "GO", "Goiás"}, {"21", "MA", "Maranhão"}, {"51", "MT", "Mato Grosso"}, {"50", "MS", "Mato Grosso do Sul"},
            {"31", "MG", "Minas Gerais"}, {"15", "PA", "Pará"}, {"25", "PB", "Paraíba"}, {"41", "PR", "Paraná"},
            {"26", "PE", "Pernambuco"}, {"22", "PI", "Piauí"}, {"33", "RJ", "Rio de Janeiro"}, {"24", "RN", "Rio Grande do Norte"},
            {"43", "RS", "Rio Grande do Sul"}, {"11", "RO", "Rondônia"}, {"14", "RR", "Roraima"}, {"42", "SC", "Santa Catarina"},
            {"35", "SP", "São Paulo"}, {"28", "SE", "Sergipe"}, {"17", "TO", "Tocantins"}
    };

    private static final Object LOCK = new Object();

    // UFs
    private static ListaEnderecosObj.UF[] ufs;
    private static boolean buscandoUfs = false;
    // cidades: UFs com busca em andamento
    private static Set<String> ufsBuscandoCidades = new HashSet<>();
    // meus endereços
    private static List<ListaEnderecosObj.EnderecoJson> meusEnderecos;
    private static String clienteMeusEnderecos;
    private static boolean buscandoMeusEnderecos = false;

    private EnderecoUtil() {
    }

    //----------------------------------------------------------------------------------------------
    // UFs e cidades
    //----------------------------------------------------------------------------------------------

    /**
     * Carrega a lista de UFs (memória, depois preferências; sem nenhuma, pede ao servidor em segundo plano) e,
     * sabendo a UF do endereço de origem, também pré-carrega as cidades dela. Barato: pode ser chamado a cada
     * atualização de localização.
     */
    public static void setListaUFs(Context context) {
        if (context == null) {
            return;
        }
        boolean temUfs;
        synchronized (LOCK) {
            if (ufs == null || ufs.length == 0) {
                ufs = lerUfsSalvas(context);
            }
            temUfs = ufs != null && ufs.length > 0;
        }
        if (!temUfs) {
            buscarUfs(context, false);
            return;
        }
        // pré-carrega as cidades da UF onde o passageiro está
        try {
            String ufOrigem = EnderecoObj.getInstanceOrigem().getUf();
            String ufId = getIdFromUF(ufOrigem);
            if (ufId != null && lerCidadesSalvas(context, ufId).length == 0) {
                buscarCidades(context, ufId, false);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @param uf sigla ("SP") ou nome ("São Paulo", sem diferenciar maiúsculas e acentos)
     * @return o id da UF (texto numérico) ou null se não reconhecida. Usa a lista do servidor
     * (setListaUFs) e, se ela ainda não chegou, os códigos do IBGE.
     */
    public static String getIdFromUF(String uf) {
        if (Util.ehVazio(uf)) {
            return null;
        }
        String procurada = normalizar(uf);
        ListaEnderecosObj.UF[] lista;
        synchronized (LOCK) {
            lista = ufs;
        }
        if (lista != null) {
            for (ListaEnderecosObj.UF item : lista) {
                if (item != null && !Util.ehVazio(item.getId())
                        && (procurada.equals(normalizar(item.getSigla())) || procurada.equals(normalizar(item.getNome())))) {
                    return item.getId().trim();
                }
            }
            if (lista.length > 0) {
                return null;
            }
        }
        for (String[] item : UFS_PADRAO) {
            if (procurada.equals(normalizar(item[1])) || procurada.equals(normalizar(item[2]))) {
                return item[0];
            }
        }
        return null;
    }

    /**
     * Procura o id da cidade pelo nome e pela UF (sigla ou nome), sem diferenciar maiúsculas, acentos e espaços extras.
     * Usa as cidades guardadas da UF; se ainda não houver, pede ao servidor e, fora da thread principal,
     * espera a resposta (até 20 s). Na thread principal nunca espera: só dispara a busca.
     *
     * @return o id da cidade (texto numérico) ou null quando não encontrada / sem resposta
     */
    public static String getCidadeIDFromTextos(Context context, String cidade, String uf) {
        if (context == null || Util.ehVazio(cidade)) {
            return null;
        }
        boolean podeEsperar = Looper.myLooper() != Looper.getMainLooper();

        boolean temUfs;
        synchronized (LOCK) {
            if (ufs == null || ufs.length == 0) {
                ufs = lerUfsSalvas(context);
            }
            temUfs = ufs != null && ufs.length > 0;
        }
        if (!temUfs) {
            buscarUfs(context, podeEsperar);
        }

        String ufId = getIdFromUF(uf);
        if (ufId == null) {
            return null;
        }

        ListaCidadesObj.CidadeJson[] cidades = lerCidadesSalvas(context, ufId);
        if (cidades.length == 0) {
            cidades = buscarCidades(context, ufId, podeEsperar);
        }

        String procurada = normalizar(cidade);
        for (ListaCidadesObj.CidadeJson item : cidades) {
            if (item != null && !Util.ehVazio(item.getId()) && procurada.equals(normalizar(item.getNome_cidade()))) {
                return item.getId().trim();
            }
        }
        return null;
    }

    private static ListaEnderecosObj.UF[] lerUfsSalvas(Context context) {
        try {
            String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_UFS, "");
            if (!Util.ehVazio(json)) {
                ListaEnderecosObj.UF[] lidas = new Gson().fromJson(json, ListaEnderecosObj.UF[].class);
                if (lidas != null) {
                    return lidas;
                }
            }
        } catch (Exception e) {
            Util.log("EnderecoUtil: UFs salvas ilegíveis: " + e);
        }
        return new ListaEnderecosObj.UF[0];
    }

    private static void salvarUfs(Context context, ListaEnderecosObj.UF[] novas) {
        synchronized (LOCK) {
            ufs = novas;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(CHAVE_UFS, new Gson().toJson(novas)).commit();
        }
    }

    /**
     * Pede as UFs ao servidor (uma busca por vez); com esperar == true bloqueia até a resposta.
     */
    private static void buscarUfs(final Context context, boolean esperar) {
        synchronized (LOCK) {
            if (buscandoUfs && !esperar) {
                return;
            }
            buscandoUfs = true;
        }
        final Context app = contextoDoApp(context);
        Requisicao requisicao = new Requisicao() {
            @Override
            public boolean enviar(ICallback callback) {
                ListaUFsObj obj = new ListaUFsObj();
                obj.setUser_id(getUserId(app));
                ListarUFsService service = new ListarUFsService(app, callback);
                service.setShowProgress(false);
                service.setShowError(false);
                return service.enviar(obj);
            }
        };
        ICallback aoResponder = new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                synchronized (LOCK) {
                    buscandoUfs = false;
                }
                if (resposta instanceof ListaUFsObj && ((ListaUFsObj) resposta).isSuccess()
                        && ((ListaUFsObj) resposta).getResponse() != null) {
                    salvarUfs(app, ((ListaUFsObj) resposta).getResponse());
                } else {
                    Util.log("EnderecoUtil: falha ao obter UFs: " + msgErro);
                }
            }
        };
        executar(requisicao, aoResponder, esperar);
    }

    private static ListaCidadesObj.CidadeJson[] lerCidadesSalvas(Context context, String ufId) {
        String json;
        synchronized (LOCK) {
            json = CidadeSavedObj.carregar(context, ufId).getCidadeJson();
        }
        if (!Util.ehVazio(json)) {
            try {
                ListaCidadesObj.CidadeJson[] cidades = new Gson().fromJson(json, ListaCidadesObj.CidadeJson[].class);
                if (cidades != null) {
                    return cidades;
                }
            } catch (Exception e) {
                Util.log("EnderecoUtil: cidades salvas ilegíveis (UF " + ufId + "): " + e);
            }
        }
        return new ListaCidadesObj.CidadeJson[0];
    }

    private static void salvarCidades(Context context, String ufId, ListaCidadesObj.CidadeJson[] cidades) {
        synchronized (LOCK) {
            CidadeSavedObj salvo = CidadeSavedObj.carregar(context, ufId);
            salvo.setCidadeJson(new Gson().toJson(cidades));
            salvo.salvar(context);
        }
    }

    /**
     * Pede as cidades da UF ao servidor (uma busca por UF por vez); com esperar == true bloqueia até a resposta
     * e devolve as cidades (vazio em caso de falha).
     */
    private static ListaCidadesObj.CidadeJson[] buscarCidades(Context context, final String ufId, boolean esperar) {
        synchronized (LOCK) {
            if (ufsBuscandoCidades.contains(ufId) && !esperar) {
                return new ListaCidadesObj.CidadeJson[0];
            }
            ufsBuscandoCidades.add(ufId);
        }
        final Context app = contextoDoApp(context);
        Requisicao requisicao = new Requisicao() {
            @Override
            public boolean enviar(ICallback callback) {
                ListaCidadesObj obj = new ListaCidadesObj();
                obj.setUser_id(getUserId(app));
                obj.setUf_id(ufId);
                ListarCidadesService service = new ListarCidadesService(app, callback);
                service.setShowProgress(false);
                service.setShowError(false);
                return service.enviar(obj);
            }
        };
        ICallback aoResponder = new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                synchronized (LOCK) {
                    ufsBuscandoCidades.remove(ufId);
                }
                if (resposta instanceof ListaCidadesObj && ((ListaCidadesObj) resposta).isSuccess()
                        && ((ListaCidadesObj) resposta).getResponse() != null) {
                    salvarCidades(app, ufId, ((ListaCidadesObj) resposta).getResponse());
                } else {
                    Util.log("EnderecoUtil: falha ao obter cidades da UF " + ufId + ": " + msgErro);
                }
            }
        };
        Serializable resposta = executar(requisicao, aoResponder, esperar);
        if (resposta instanceof ListaCidadesObj && ((ListaCidadesObj) resposta).isSuccess()
                && ((ListaCidadesObj) resposta).getResponse() != null) {
            return ((ListaCidadesObj) resposta).getResponse();
        }
        return new ListaCidadesObj.CidadeJson[0];
    }

    //----------------------------------------------------------------------------------------------
    // meus endereços (favoritos)
    //----------------------------------------------------------------------------------------------

    /**
     * Carrega os favoritos guardados do cliente logado e pede a lista atual ao servidor em segundo plano
     * (a resposta substitui a lista guardada). Sem cliente logado, a lista fica vazia.
     */
    public static void setMeusEnderecos(Context context) {
        if (context == null) {
            return;
        }
        final Context app = contextoDoApp(context);
        ClienteSetupObj cliente = ClienteSetupObj.carregar(app);
        final String clienteId = cliente.getClienteID();
        synchronized (LOCK) {
            garantirMeusEnderecos(app);
            if (!cliente.getLogado() || Util.ehVazio(clienteId) || buscandoMeusEnderecos) {
                return;
            }
            buscandoMeusEnderecos = true;
        }
        Requisicao requisicao = new Requisicao() {
            @Override
            public boolean enviar(ICallback callback) {
                ListaEnderecosObj obj = new ListaEnderecosObj();
                obj.setUser_id(getUserId(app));
                obj.setCliente_id(clienteId);
                ListarEnderecosService service = new ListarEnderecosService(app, callback);
                service.setShowProgress(false);
                service.setShowError(false);
                return service.enviar(obj);
            }
        };
        ICallback aoResponder = new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                synchronized (LOCK) {
                    buscandoMeusEnderecos = false;
                }
                if (resposta instanceof ListaEnderecosObj && ((ListaEnderecosObj) resposta).isSuccess()
                        && ((ListaEnderecosObj) resposta).getResponse() != null) {
                    // o ListarEnderecosService normalmente já guardou; repetir não faz mal (mesma lista)
                    setMeusEnderecos(app, clienteId, ((ListaEnderecosObj) resposta).getResponse());
                } else {
                    Util.log("EnderecoUtil: falha ao obter meus endereços: " + msgErro);
                }
            }
        };
        executar(requisicao, aoResponder, false);
    }

    /**
     * Substitui os favoritos do cliente logado pela lista recebida do servidor (e a guarda nas preferências).
     */
    public static void setMeusEnderecos(Context context, ListaEnderecosObj.EnderecoJson[] enderecos) {
        if (context == null) {
            return;
        }
        setMeusEnderecos(context, ClienteSetupObj.carregar(context).getClienteID(), enderecos);
    }

    private static void setMeusEnderecos(Context context, String clienteId, ListaEnderecosObj.EnderecoJson[] enderecos) {
        synchronized (LOCK) {
            List<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
            if (enderecos != null) {
                for (ListaEnderecosObj.EnderecoJson endereco : enderecos) {
                    if (endereco != null) {
                        lista.add(endereco);
                    }
                }
            }
            String dono = Util.getSafeString(clienteId);
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(CHAVE_MEUS_ENDERECOS + dono, new Gson().toJson(lista.toArray(new ListaEnderecosObj.EnderecoJson[0])))
                    .commit();
            String atual = Util.getSafeString(ClienteSetupObj.carregar(context).getClienteID());
            if (dono.equals(atual)) {
                meusEnderecos = lista;
                clienteMeusEnderecos = dono;
            }
        }
    }

    /**
     * @return cópia dos favoritos do cliente logado (nunca null)
     */
    public static ListaEnderecosObj.EnderecoJson[] getMeusEnderecos(Context context) {
        synchronized (LOCK) {
            garantirMeusEnderecos(context);
            return meusEnderecos.toArray(new ListaEnderecosObj.EnderecoJson[0]);
        }
    }

    /** garante em memória a lista do cliente logado (lê das preferências quando o cliente muda); chamar com LOCK */
    private static void garantirMeusEnderecos(Context context) {
        String atual = Util.getSafeString(ClienteSetupObj.carregar(context).getClienteID());
        if (meusEnderecos != null && atual.equals(clienteMeusEnderecos)) {
            return;
        }
        List<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
        if (!Util.ehVazio(atual)) {
            try {
                String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CHAVE_MEUS_ENDERECOS + atual, "");
                if (!Util.ehVazio(json)) {
                    ListaEnderecosObj.EnderecoJson[] salvos = new Gson().fromJson(json, ListaEnderecosObj.EnderecoJson[].class);
                    if (salvos != null) {
                        for (ListaEnderecosObj.EnderecoJson endereco : salvos) {
                            if (endereco != null) {
                                lista.add(endereco);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Util.log("EnderecoUtil: meus endereços salvos ilegíveis: " + e);
            }
        }
        meusEnderecos = lista;
        clienteMeusEnderecos = atual;
    }

    /** grava a lista em memória do cliente atual nas preferências; chamar com LOCK */
    private static void persistirMeusEnderecos(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(CHAVE_MEUS_ENDERECOS + Util.getSafeString(clienteMeusEnderecos),
                        new Gson().toJson(meusEnderecos.toArray(new ListaEnderecosObj.EnderecoJson[0])))
                .commit();
    }

    /**
     * Mantém os favoritos em dia depois que o servidor gravou um endereço (TratarEnderecoService, em caso de sucesso):
     * o endereço devolvido (com id) entra na lista, no lugar do de mesmo id. Se a resposta não trouxe o id,
     * a lista é pedida de novo ao servidor.
     */
    public static void onEnderecoTratado(Context context, TratarEnderecoObj requisicao, TratarEnderecoObj resposta) {
        if (context == null) {
            return;
        }
        ListaEnderecosObj.EnderecoJson gravado = resposta != null ? resposta.getResponse() : null;
        if (gravado == null && requisicao != null && requisicao.getEndereco() != null) {
            gravado = toEnderecoJson(requisicao.getEndereco());
        }
        if (gravado == null || Util.ehVazio(gravado.getId())) {
            setMeusEnderecos(context);
            return;
        }
        synchronized (LOCK) {
            garantirMeusEnderecos(context);
            for (int i = 0; i < meusEnderecos.size(); i++) {
                if (gravado.getId().equals(meusEnderecos.get(i).getId())) {
                    meusEnderecos.set(i, gravado);
                    persistirMeusEnderecos(context);
                    return;
                }
            }
            meusEnderecos.add(gravado);
            persistirMeusEnderecos(context);
        }
    }

    /**
     * Mantém os favoritos em dia depois que o servidor excluiu um endereço (ExcluirEnderecoService, em caso de sucesso).
     */
    public static void onEnderecoExcluido(Context context, String idEndereco) {
        if (context == null || Util.ehVazio(idEndereco)) {
            return;
        }
        synchronized (LOCK) {
            garantirMeusEnderecos(context);
            boolean removeu = false;
            for (int i = meusEnderecos.size() - 1; i >= 0; i--) {
                if (idEndereco.trim().equals(Util.getSafeString(meusEnderecos.get(i).getId()).trim())) {
                    meusEnderecos.remove(i);
                    removeu = true;
                }
            }
            if (removeu) {
                persistirMeusEnderecos(context);
            }
        }
    }

    private static ListaEnderecosObj.EnderecoJson toEnderecoJson(TratarEnderecoObj.MeuEnderecoObj meu) {
        ListaEnderecosObj.EnderecoJson json = new ListaEnderecosObj.EnderecoJson();
        json.setId(meu.getId());
        json.setApelido(meu.getApelido());
        json.setEndereco(meu.getEndereco());
        json.setComplemento(meu.getComplemento());
        json.setBairro(meu.getBairro());
        json.setCep(meu.getCep());
        json.setLat(meu.getLat());
        json.setLng(meu.getLng());
        json.setNomeCidade(meu.getNome_cidade());
        json.setNomeUf(meu.getNome_uf());
        return json;
    }

    /**
     * @return "&lt;id&gt;#&lt;apelido ou endereço&gt;" do favorito que corresponde ao endereço, ou null se não é favorito
     */
    public static String isMeuEndereco(Context context, EnderecoObj endereco) {
        if (context == null || endereco == null) {
            return null;
        }
        String logradouro = null;
        try {
            logradouro = endereco.recuperarLogradouroComNumero();
        } catch (Exception ignored) {
        }
        if (Util.ehVazio(logradouro)) {
            logradouro = endereco.getEndereco();
        }
        ListaEnderecosObj.EnderecoJson favorito = procurarFavorito(context, null, endereco.getLat(), endereco.getLng(),
                logradouro, endereco.getCidade());
        if (favorito == null || Util.ehVazio(favorito.getId())) {
            return null;
        }
        String descricao = !Util.ehVazio(favorito.getApelido()) ? favorito.getApelido() : Util.getSafeString(favorito.getEndereco());
        return favorito.getId().trim() + "#" + descricao;
    }

    /**
     * @return true se o endereço (de uma lista: recentes, redondezas...) é um dos favoritos
     */
    public static boolean isFavoritado(ListaEnderecosObj.EnderecoJson endereco, Context context) {
        if (context == null || endereco == null) {
            return false;
        }
        return procurarFavorito(context, endereco.getId(), endereco.getLat(), endereco.getLng(),
                endereco.getEndereco(), getNomeCidade(endereco)) != null;
    }

    /**
     * @return o favorito mais próximo da posição, até DISTANCIA_MESMO_ENDERECO_METROS; null se nenhum
     */
    public static ListaEnderecosObj.EnderecoJson getFavoritoPeloLatLng(Context context, double lat, double lng) {
        if (context == null || Util.invalidPosition(lng, lat)) {
            return null;
        }
        return procurarFavorito(context, null, lat, lng, null, null);
    }

    /**
     * Favoritos a até "raio" <b>metros</b> do centro, do mais perto ao mais longe. (BuscarEnderecoActivity chama o
     * parâmetro de radarKm, mas passa 400 / 100 para "Redondezas", que só faz sentido em metros.)
     * Sem centro (ou favorito sem coordenadas) a distância é desconhecida: entra só quando o raio é
     * Double.MAX_VALUE / infinito (aba "Favoritos": todos, na ordem do servidor).
     *
     * @return nunca null
     */
    public static ListaEnderecosObj.EnderecoJson[] getMeusEnderecosProximos(Context context, LatLng centro, double raio) {
        return filtrarPorDistancia(context, centro, raio, true);
    }

    /**
     * Favoritos a mais de "raio" metros do centro, do mais perto ao mais longe. Sem centro (ou favorito sem
     * coordenadas) a distância é desconhecida e o favorito não entra.
     *
     * @return nunca null
     */
    public static ListaEnderecosObj.EnderecoJson[] getMeusEnderecosDistantes(Context context, LatLng centro, double raio) {
        return filtrarPorDistancia(context, centro, raio, false);
    }

    private static ListaEnderecosObj.EnderecoJson[] filtrarPorDistancia(Context context, LatLng centro, double raio,
                                                                        boolean proximos) {
        if (context == null) {
            return new ListaEnderecosObj.EnderecoJson[0];
        }
        ListaEnderecosObj.EnderecoJson[] todos = getMeusEnderecos(context);
        boolean raioIlimitado = raio >= Double.MAX_VALUE || Double.isInfinite(raio) || Double.isNaN(raio);
        boolean centroValido = centro != null && !Util.invalidPosition(centro.longitude, centro.latitude);
        final List<ListaEnderecosObj.EnderecoJson> resultado = new ArrayList<>();
        final List<Double> distancias = new ArrayList<>();
        for (ListaEnderecosObj.EnderecoJson endereco : todos) {
            boolean posicaoValida = !Util.invalidPosition(endereco.getLng(), endereco.getLat());
            if (!centroValido || !posicaoValida) {
                if (proximos && raioIlimitado) {
                    resultado.add(endereco);
                    distancias.add(Double.MAX_VALUE);
                }
                continue;
            }
            double distancia = Util.calcularDistanciaMetrosByLongLat(centro.longitude, endereco.getLng(),
                    centro.latitude, endereco.getLat());
            if (proximos ? distancia <= raio : distancia > raio) {
                resultado.add(endereco);
                distancias.add(distancia);
            }
        }
        // ordena pela distância (ordenação estável: sem distância conhecida mantém a ordem do servidor)
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < resultado.size(); i++) {
            indices.add(i);
        }
        Collections.sort(indices, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(distancias.get(a), distancias.get(b));
            }
        });
        ListaEnderecosObj.EnderecoJson[] ordenado = new ListaEnderecosObj.EnderecoJson[resultado.size()];
        for (int i = 0; i < indices.size(); i++) {
            ordenado[i] = resultado.get(indices.get(i));
        }
        return ordenado;
    }

    /**
     * Procura o favorito que corresponde aos dados: mesmo id; senão o mais próximo até DISTANCIA_MESMO_ENDERECO_METROS;
     * sem coordenadas, o mesmo logradouro (com número) e a mesma cidade (quando ambas conhecidas).
     */
    private static ListaEnderecosObj.EnderecoJson procurarFavorito(Context context, String id, Double lat, Double lng,
                                                                   String logradouro, String cidade) {
        ListaEnderecosObj.EnderecoJson[] todos = getMeusEnderecos(context);
        if (!Util.ehVazio(id)) {
            for (ListaEnderecosObj.EnderecoJson endereco : todos) {
                if (id.trim().equals(Util.getSafeString(endereco.getId()).trim())) {
                    return endereco;
                }
            }
        }
        if (!Util.invalidPosition(lng, lat)) {
            ListaEnderecosObj.EnderecoJson maisProximo = null;
            double menorDistancia = Double.MAX_VALUE;
            for (ListaEnderecosObj.EnderecoJson endereco : todos) {
                if (Util.invalidPosition(endereco.getLng(), endereco.getLat())) {
                    continue;
                }
                double distancia = Util.calcularDistanciaMetrosByLongLat(lng, endereco.getLng(), lat, endereco.getLat());
                if (distancia <= DISTANCIA_MESMO_ENDERECO_METROS && distancia < menorDistancia) {
                    menorDistancia = distancia;
                    maisProximo = endereco;
                }
            }
            return maisProximo;
        }
        if (Util.ehVazio(logradouro)) {
            return null;
        }
        String logradouroNormalizado = normalizar(logradouro);
        String cidadeNormalizada = normalizar(cidade);
        for (ListaEnderecosObj.EnderecoJson endereco : todos) {
            if (!logradouroNormalizado.equals(normalizar(endereco.getEndereco()))) {
                continue;
            }
            String cidadeFavorito = normalizar(getNomeCidade(endereco));
            if (cidadeNormalizada.length() == 0 || cidadeFavorito.length() == 0 || cidadeNormalizada.equals(cidadeFavorito)) {
                return endereco;
            }
        }
        return null;
    }

    private static String getNomeCidade(ListaEnderecosObj.EnderecoJson endereco) {
        if (!Util.ehVazio(endereco.getNomeCidade())) {
            return endereco.getNomeCidade();
        }
        return endereco.getCidade() != null ? endereco.getCidade().getNome_cidade() : null;
    }

    //----------------------------------------------------------------------------------------------
    // auxiliares
    //----------------------------------------------------------------------------------------------

    /**
     * minúsculas, sem acentos, espaços juntados ("  São  Paulo " -> "sao paulo"); nulo -> ""
     */
    static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        String semAcento = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return semAcento.trim().replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    private static Context contextoDoApp(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static String getUserId(Context context) {
        try {
            return ConfiguracaoObj.carregar(context).getRegistroServidor().getRegistrationID();
        } catch (Exception e) {
            return null;
        }
    }

    /** envio de uma requisição a um serviço com o callback dado; devolve o retorno de enviar() */
    interface Requisicao {
        boolean enviar(ICallback callback);
    }

    /**
     * Envia a requisição; o retorno chega em aoResponder (na thread principal, como todo serviço). Com esperar == true
     * (nunca na thread principal) bloqueia até a resposta ou TEMPO_ESPERA_SERVIDOR_MS e devolve a resposta (ou null).
     */
    static Serializable executar(Requisicao requisicao, final ICallback aoResponder, boolean esperar) {
        if (esperar && Looper.myLooper() == Looper.getMainLooper()) {
            esperar = false;
        }
        final CountDownLatch fim = new CountDownLatch(1);
        final Serializable[] resposta = new Serializable[1];
        boolean enviado;
        try {
            enviado = requisicao.enviar(new ICallback() {
                @Override
                public void callback(String msgErro, Serializable retorno) {
                    resposta[0] = retorno;
                    try {
                        aoResponder.callback(msgErro, retorno);
                    } finally {
                        fim.countDown();
                    }
                }
            });
        } catch (Exception e) {
            Util.log("EnderecoUtil: falha ao enviar: " + e);
            enviado = false;
        }
        if (!enviado) {
            // sem conexão: o serviço não responde a ICallback; libera quem estava esperando a busca
            aoResponder.callback(null, null);
            return null;
        }
        if (!esperar) {
            return null;
        }
        try {
            fim.await(TEMPO_ESPERA_SERVIDOR_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return resposta[0];
    }
}
