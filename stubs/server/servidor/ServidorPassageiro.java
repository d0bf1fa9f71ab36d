// Stand-in do servidor do app do passageiro (compilado só para os testes e o start, nunca parte do app).
// Um servidor HTTP pequeno (JDK com.sun.net.httpserver + Gson) que responde, com estado em memória semeado de
// stubs/server/dados.json, a todo caminho que os serviços do app chamam (envelope {"success", "response"/"error"})
// e às APIs web do Google em /google/... (ApisGoogle). O lado do taxista numa corrida (aceitar, chegar, iniciar,
// finalizar, cancelar, mandar mensagem, mover) é movido por chamadas Java públicas desta classe.
package servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ServidorPassageiro {

    /** Arquivo de dados, relativo à raiz do projeto. */
    public static final String ARQUIVO_DADOS = "stubs/server/dados.json";
    /** Uma corrida encerrada pelo taxista continua visível como "ativa" por este tempo, até o passageiro encerrá-la. */
    private static final long JANELA_CORRIDA_ENCERRADA_MS = 60 * 60 * 1000L;
    private static final int MAX_TAXISTAS_CHAMADOS = 3;

    private interface Rota {
        JsonObject tratar(Map<String, String> p);
    }

    /** Erro de regra: vira {"success":false,"error":mensagem}. */
    private static class Falha extends RuntimeException {
        Falha(String mensagem) {
            super(mensagem);
        }
    }

    private final int porta;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Rota> rotas = new HashMap<>();
    private final JsonObject dados;
    private final ApisGoogle google;
    private final List<JsonObject> passageiros = new ArrayList<>();
    private final List<JsonObject> taxistas = new ArrayList<>();
    private final List<JsonObject> enderecos = new ArrayList<>();
    private final List<JsonObject> cartoes = new ArrayList<>();
    private final List<JsonObject> marcacoes = new ArrayList<>();
    private final List<Corrida> corridas = new ArrayList<>();
    private final Map<String, JsonObject> sessoes = new HashMap<>();
    private final Map<String, Map<String, String>> ultimasRequisicoes = new HashMap<>();
    private Corrida corridaAtual;
    private int ultimoId = 5000;
    private boolean log;
    private HttpServer servidor;
    private ExecutorService executor;

    public ServidorPassageiro(int porta) {
        this.porta = porta;
        try (Reader leitor = Files.newBufferedReader(Paths.get(ARQUIVO_DADOS), StandardCharsets.UTF_8)) {
            dados = JsonParser.parseReader(leitor).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("Não foi possível ler " + ARQUIVO_DADOS + " (rode a partir da raiz do projeto)", e);
        }
        google = new ApisGoogle(dados.getAsJsonArray("lugares"));
        passageiros.addAll(lista(dados, "passageiros"));
        taxistas.addAll(lista(dados, "taxistas"));
        cartoes.addAll(lista(dados, "cartoes"));
        for (JsonObject endereco : lista(dados, "enderecos")) {
            JsonObject novo = endereco.deepCopy();
            novo.remove("id");
            gravarEndereco(novo, texto(endereco, "cliente_id")).addProperty("id", texto(endereco, "id"));
        }
        for (JsonObject registro : lista(dados, "corridas")) {
            Corrida c = new Corrida(texto(registro, "id"), texto(registro, "cliente_id"), registro.getAsJsonObject("solicitacao"),
                    texto(registro, "data_hora"), texto(registro, "status"));
            c.taxistaId = texto(registro, "taxista_id");
            c.valor = numero(registro, "valor");
            c.canceladaPeloCliente = registro.has("cancelada_pelo_cliente") && registro.get("cancelada_pelo_cliente").getAsBoolean();
            c.motivoCancelamento = buscar(lista(dados, "motivos_cancelamento"), "id", texto(registro, "motivo_cancelamento_id"));
            c.encerradaPeloPassageiro = true;
            c.eventos.add(evento(c.dataHora, new ArrayList<JsonObject>()));
            corridas.add(c);
        }
        registrarRotas();
    }

    //----------------------------------------------------------------------------------------------
    // ciclo de vida
    //----------------------------------------------------------------------------------------------

    /** Começa a atender em 127.0.0.1:porta. */
    public void start() {
        try {
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Porta " + porta + " indisponível", e);
        }
        executor = Executors.newFixedThreadPool(4);
        servidor.setExecutor(executor);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public void stop() {
        if (servidor != null) {
            servidor.stop(0);
            executor.shutdownNow();
            servidor = null;
        }
    }

    /** Execução manual: porta opcional (padrão 18095); comandos do taxista pela entrada padrão. */
    public static void main(String[] args) throws IOException {
        ServidorPassageiro s = new ServidorPassageiro(args.length > 0 ? Integer.parseInt(args[0]) : 18095);
        s.log = true;
        s.start();
        System.out.println("Servidor do passageiro (stand-in) em http://127.0.0.1:" + s.porta + "/ — comandos: aceitar <taxista_id> | chegou"
                + " | iniciar | finalizar <valor> | cancelar <motivo> | mensagem <texto> | mover <taxista_id> <lat> <lng> | sair");
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linha; (linha = entrada.readLine()) != null && !linha.trim().equals("sair"); ) {
            String[] partes = linha.trim().split("\\s+", 2);
            String arg = partes.length > 1 ? partes[1] : "";
            try {
                switch (partes[0]) {
                    case "aceitar": s.aceitarCorrida(arg); break;
                    case "chegou": s.motoristaChegou(); break;
                    case "iniciar": s.iniciarCorrida(); break;
                    case "finalizar": s.finalizarCorrida(Double.parseDouble(arg.replace(',', '.'))); break;
                    case "cancelar": s.motoristaCancela(arg); break;
                    case "mensagem": s.enviarMensagem(arg); break;
                    case "mover":
                        String[] m = arg.split("\\s+");
                        s.moverTaxista(m[0], Double.parseDouble(m[1]), Double.parseDouble(m[2]));
                        break;
                    default: System.out.println("Comando desconhecido: " + partes[0]); continue;
                }
                System.out.println("ok");
            } catch (RuntimeException e) {
                System.out.println("erro: " + e.getMessage());
            }
        }
        s.stop();
    }

    //----------------------------------------------------------------------------------------------
    // HTTP
    //----------------------------------------------------------------------------------------------

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> p = new LinkedHashMap<>();
        lerParametros(troca.getRequestURI().getRawQuery(), p);
        try (InputStream corpo = troca.getRequestBody()) {
            lerParametros(new String(lerTudo(corpo), StandardCharsets.UTF_8), p);
        }
        int codigo = 200;
        JsonObject resposta;
        synchronized (this) {
            ultimasRequisicoes.put(caminho, p);
            Rota rota = rotas.get(caminho);
            try {
                if (rota == null) {
                    codigo = 404;
                    resposta = erro("Serviço não encontrado: " + caminho);
                } else {
                    resposta = rota.tratar(p);
                }
            } catch (Falha f) {
                resposta = erro(f.getMessage());
            } catch (RuntimeException e) {
                codigo = 500;
                resposta = erro("Erro interno no servidor: " + e);
            }
        }
        byte[] saida = gson.toJson(resposta).getBytes(StandardCharsets.UTF_8);
        if (log) {
            System.out.println(troca.getRequestMethod() + " /" + caminho + " " + p + " -> " + codigo + " " + gson.toJson(resposta));
        }
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        troca.sendResponseHeaders(codigo, saida.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(saida);
        }
    }

    private static void lerParametros(String texto, Map<String, String> p) throws IOException {
        if (texto == null || texto.isEmpty()) {
            return;
        }
        for (String par : texto.split("&")) {
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            if (!chave.isEmpty()) {
                p.put(URLDecoder.decode(chave, "UTF-8"), igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
    }

    private static byte[] lerTudo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int lidos; (lidos = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, lidos);
        }
        return out.toByteArray();
    }

    private void registrarRotas() {
        rotas.put("passageiro/login", this::login);
        rotas.put("passageiro/tratar", this::tratarPassageiro);
        rotas.put("passageiro/configuracao", p -> ok(configuracao(numero(p, "lat"), numero(p, "lng"))));
        rotas.put("endereco/tratar", this::tratarEndereco);
        rotas.put("endereco/excluir", this::excluirEndereco);
        rotas.put("endereco/listar", p -> ok(semClienteId(enderecosDe(passageiro(p)))));
        rotas.put("endereco/ufs", p -> ok(dados.get("ufs")));
        rotas.put("endereco/cidades", this::cidades);
        rotas.put("cartao/cadastrar20", this::cadastrarCartao);
        rotas.put("cartao/definirPrincipal", this::definirCartaoPrincipal);
        rotas.put("cartao/desativar", this::desativarCartao);
        rotas.put("solicitacao20/nova", this::novaSolicitacao);
        rotas.put("solicitacao/corridaAtivaCliente", p -> ok(detalhes(corridaAtivaDe(passageiro(p)))));
        rotas.put("solicitacao/pendenteAutorizacao", p -> ok(detalhes(corridaAtivaDe(passageiro(p)))));
        rotas.put("solicitacao/detalhesCorridaCliente", p -> ok(detalhes(corridaPedida(p))));
        rotas.put("solicitacao/detalhesTaxista", this::detalhesTaxista);
        rotas.put("solicitacao/cancelarPassageiro", this::cancelarPassageiro);
        rotas.put("solicitacao/aceitarFinalizacao", this::aceitarFinalizacao);
        rotas.put("solicitacao/avaliacaoTaxista", this::avaliarTaxista);
        rotas.put("solicitacao/registrarEventoPassageiro", this::registrarEventoPassageiro);
        rotas.put("solicitacao/historicoFinalizadas", this::historico);
        rotas.put("solicitacao/estimativa", this::estimativa);
        rotas.put("motivoCancelamento/cliente", p -> ok(dados.get("motivos_cancelamento")));
        rotas.put("bandeira/bandeirasVoucher", p -> ok(dados.get("bandeiras_voucher")));
        rotas.put("taxista/proximos", this::taxistasProximos);
        rotas.put("taxista/pesquisa", p -> ok(taxistaJson(taxista(p.get("id")))));
        rotas.put("taxista/marcar", this::marcarTaxista);
        rotas.put("foto/obter", this::foto);
        rotas.put("google/maps/api/geocode/json", google::geocode);
        rotas.put("google/maps/api/place/autocomplete/json", google::autocomplete);
        rotas.put("google/maps/api/place/details/json", google::detalhes);
        rotas.put("google/maps/api/place/nearbysearch/json", google::proximos);
        rotas.put("google/maps/api/directions/json", google::rota);
    }

    //----------------------------------------------------------------------------------------------
    // passageiro
    //----------------------------------------------------------------------------------------------

    private JsonObject login(Map<String, String> p) {
        JsonObject conta;
        if (!vazio(p.get("fb_access_token"))) {
            conta = buscar(passageiros, "fb_access_token", p.get("fb_access_token"));
            if (conta == null) {
                throw new Falha("Esta conta do Facebook não está cadastrada.");
            }
        } else {
            if (vazio(p.get("login")) || vazio(p.get("senha"))) {
                throw new Falha("Informe o e-mail e a senha.");
            }
            conta = porEmail(p.get("login"));
            if (conta == null || !texto(conta, "senha").equals(p.get("senha"))) {
                throw new Falha("E-mail ou senha inválidos.");
            }
        }
        if (!vazio(p.get("user_id"))) {
            sessoes.put(p.get("user_id"), conta);
        }
        return ok(dadosDoCliente(conta));
    }

    /** op "update" altera o passageiro da sessão (ou do e-mail); outra op cadastra um novo. */
    private JsonObject tratarPassageiro(Map<String, String> p) {
        JsonObject enviado = objeto(p.get("cliente"));
        String email = texto(enviado, "email") != null ? texto(enviado, "email") : texto(enviado, "login");
        JsonObject conta;
        if ("update".equalsIgnoreCase(p.get("op"))) {
            conta = sessoes.get(p.get("user_id"));
            if (conta == null && email != null) {
                conta = porEmail(email);
            }
            if (conta == null) {
                throw new Falha("Passageiro não encontrado. Faça o login novamente.");
            }
            if (!vazio(texto(enviado, "senha")) && !vazio(texto(enviado, "senha_atual"))
                    && !texto(enviado, "senha_atual").equals(texto(conta, "senha"))) {
                throw new Falha("A senha atual não confere.");
            }
        } else {
            if (vazio(texto(enviado, "nome")) || vazio(email) || (vazio(texto(enviado, "senha")) && vazio(p.get("fb_access_token")))) {
                throw new Falha("Preencha nome, e-mail e senha.");
            }
            conta = new JsonObject();
        }
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Falha("E-mail inválido.");
            }
            JsonObject dono = porEmail(email);
            if (dono != null && dono != conta) {
                throw new Falha("Este e-mail já está cadastrado.");
            }
            conta.addProperty("email", email);
        }
        for (String campo : new String[] {"nome", "telefone", "cpf", "senha"}) {
            if (!vazio(texto(enviado, campo))) {
                conta.addProperty(campo, texto(enviado, campo));
            }
        }
        if (!vazio(p.get("fb_access_token"))) {
            conta.addProperty("fb_access_token", p.get("fb_access_token"));
        }
        if (vazio(texto(conta, "cliente_id"))) {
            conta.addProperty("cliente_id", novoId());
        }
        if (!passageiros.contains(conta)) {
            passageiros.add(conta);
        }
        if (!vazio(p.get("user_id"))) {
            sessoes.put(p.get("user_id"), conta);
        }
        return ok(dadosDoCliente(conta));
    }

    /** LoginJson: configuração + perfil + cartões + histórico de endereços. */
    private JsonObject dadosDoCliente(JsonObject conta) {
        JsonObject j = configuracao(null, null);
        for (String campo : new String[] {"cliente_id", "nome", "email", "telefone", "cpf"}) {
            j.addProperty(campo, texto(conta, campo));
        }
        j.add("cartoes", semClienteId(cartoesDe(texto(conta, "cliente_id"))));
        JsonArray partidas = new JsonArray();
        JsonArray destinos = new JsonArray();
        for (Corrida c : corridasDe(texto(conta, "cliente_id"))) {
            adicionarHistorico(partidas, c, "partida");
            adicionarHistorico(destinos, c, "destino");
        }
        j.add("historico_partida", partidas);
        j.add("historico_desejado", destinos);
        return j;
    }

    private void adicionarHistorico(JsonArray lista, Corrida c, String lado) {
        String endereco = c.texto("endereco_" + lado);
        Double lat = "partida".equals(lado) ? c.latPartida() : c.latDestino();
        Double lng = "partida".equals(lado) ? c.lngPartida() : c.lngDestino();
        if (endereco == null || lat == null || lng == null || lista.size() >= 5 || buscar(lista(lista), "endereco", endereco) != null) {
            return;
        }
        JsonObject item = new JsonObject();
        item.addProperty("endereco", endereco);
        item.addProperty("bairro", c.texto("bairro_" + lado));
        item.addProperty("nome_cidade", c.texto("cidade_" + lado));
        item.addProperty("nome_uf", c.texto("uf_" + lado));
        item.addProperty("lat", lat);
        item.addProperty("lng", lng);
        lista.add(item);
    }

    /** Configuração da área; fora da área atendida só há dinheiro e a categoria padrão. */
    private JsonObject configuracao(Double lat, Double lng) {
        JsonObject cfg = dados.getAsJsonObject("configuracao").deepCopy();
        JsonObject area = dados.getAsJsonObject("area");
        if (lat != null && lng != null && Geo.distanciaKm(lat, lng, numero(area, "lat"), numero(area, "lng")) > numero(area, "raio_km")) {
            cfg.add("tipos_pagamento", filtrar(cfg.getAsJsonArray("tipos_pagamento"), "tipo", "D"));
            cfg.add("categorias", filtrar(cfg.getAsJsonArray("categorias"), "padrao", "true"));
        }
        return cfg;
    }

    //----------------------------------------------------------------------------------------------
    // endereços
    //----------------------------------------------------------------------------------------------

    private JsonObject tratarEndereco(Map<String, String> p) {
        JsonObject enviado = objeto(p.get("endereco"));
        String clienteId = texto(enviado, "cliente_id") != null ? texto(enviado, "cliente_id") : texto(passageiro(p), "cliente_id");
        passageiroPorId(clienteId);
        JsonObject gravado = gravarEndereco(enviado, clienteId).deepCopy();
        gravado.remove("cliente_id");
        return ok(gravado);
    }

    /** Grava (inclui sem id, altera com id) no formato de ListaEnderecosObj.EnderecoJson. */
    private JsonObject gravarEndereco(JsonObject enviado, String clienteId) {
        if (vazio(texto(enviado, "apelido"))) {
            throw new Falha("Informe um nome para o endereço (ex.: Casa, Trabalho).");
        }
        if (numero(enviado, "lat") == null || numero(enviado, "lng") == null) {
            throw new Falha("Endereço sem localização: escolha o endereço no mapa.");
        }
        JsonObject endereco;
        if (vazio(texto(enviado, "id"))) {
            endereco = new JsonObject();
            endereco.addProperty("id", novoId());
            enderecos.add(endereco);
        } else {
            endereco = enderecoDoCliente(texto(enviado, "id"), clienteId);
            if (endereco == null) {
                throw new Falha("Endereço não encontrado.");
            }
        }
        endereco.addProperty("cliente_id", clienteId);
        for (String campo : new String[] {"apelido", "endereco", "complemento", "bairro", "cep"}) {
            endereco.addProperty(campo, texto(enviado, campo));
        }
        endereco.addProperty("lat", numero(enviado, "lat"));
        endereco.addProperty("lng", numero(enviado, "lng"));
        endereco.addProperty("pais", "Brasil");
        JsonObject cidade = enviado.has("cidade") && enviado.get("cidade").isJsonObject() ? enviado.getAsJsonObject("cidade") : new JsonObject();
        String nomeCidade = texto(enviado, "nome_cidade") != null ? texto(enviado, "nome_cidade") : texto(cidade, "nome_cidade");
        endereco.add("cidade", cidadeJson(texto(cidade, "id"), nomeCidade, texto(enviado, "nome_uf")));
        return endereco;
    }

    private JsonObject excluirEndereco(Map<String, String> p) {
        JsonObject endereco = enderecoDoCliente(p.get("id"), texto(passageiro(p), "cliente_id"));
        if (endereco == null) {
            throw new Falha("Endereço não encontrado.");
        }
        enderecos.remove(endereco);
        return ok(null);
    }

    private JsonObject cidades(Map<String, String> p) {
        if (vazio(p.get("uf_id"))) {
            throw new Falha("Informe a UF.");
        }
        if (buscar(lista(dados, "ufs"), "id", p.get("uf_id")) == null) {
            throw new Falha("UF não encontrada.");
        }
        return ok(filtrar(dados.getAsJsonArray("cidades"), "uf_id", p.get("uf_id")));
    }

    /** {id, nome_cidade, uf_id, uf: {id, sigla, nome}} pelo id ou pelo nome + sigla da UF. */
    private JsonObject cidadeJson(String id, String nome, String siglaUf) {
        JsonObject uf = buscar(lista(dados, "ufs"), "sigla", siglaUf);
        JsonObject achada = vazio(id) ? null : buscar(lista(dados, "cidades"), "id", id);
        for (JsonObject cidade : lista(dados, "cidades")) {
            if (achada == null && nome != null && Geo.normalizar(nome).equals(Geo.normalizar(texto(cidade, "nome_cidade")))
                    && (uf == null || texto(uf, "id").equals(texto(cidade, "uf_id")))) {
                achada = cidade;
            }
        }
        JsonObject retorno = achada != null ? achada.deepCopy() : new JsonObject();
        if (achada == null) {
            retorno.addProperty("nome_cidade", nome);
        } else {
            uf = buscar(lista(dados, "ufs"), "id", texto(achada, "uf_id"));
        }
        if (uf != null) {
            retorno.addProperty("uf_id", texto(uf, "id"));
            retorno.add("uf", uf.deepCopy());
        } else if (siglaUf != null) {
            JsonObject soSigla = new JsonObject();
            soSigla.addProperty("sigla", siglaUf);
            retorno.add("uf", soSigla);
        }
        return retorno;
    }

    //----------------------------------------------------------------------------------------------
    // cartões
    //----------------------------------------------------------------------------------------------

    private JsonObject cadastrarCartao(Map<String, String> p) {
        String clienteId = texto(passageiro(p), "cliente_id");
        String numero = p.containsKey("numero_cartao") ? p.get("numero_cartao").replaceAll("\\D", "") : "";
        if (numero.length() < 13 || numero.length() > 19 || !luhn(numero)) {
            throw new Falha("Número do cartão inválido.");
        }
        if (vazio(p.get("nome_portador"))) {
            throw new Falha("Informe o nome impresso no cartão.");
        }
        int mes = inteiro(p.get("mes_expiracao"));
        int ano = inteiro(p.get("ano_expiracao"));
        ano = ano >= 0 && ano < 100 ? 2000 + ano : ano;
        Calendar hoje = Calendar.getInstance();
        if (mes < 1 || mes > 12 || ano < 0) {
            throw new Falha("Validade do cartão inválida.");
        }
        if (ano * 12 + mes < hoje.get(Calendar.YEAR) * 12 + hoje.get(Calendar.MONTH) + 1) {
            throw new Falha("Cartão vencido.");
        }
        if (p.get("codigo_verificacao") == null || !p.get("codigo_verificacao").matches("\\d{3,4}")) {
            throw new Falha("Código de segurança inválido.");
        }
        String ultimos = numero.substring(numero.length() - 4);
        for (JsonObject outro : cartoesDe(clienteId)) {
            if (ultimos.equals(texto(outro, "ultimos_digitos")) && operadora(numero).equals(texto(outro, "operadora"))) {
                throw new Falha("Este cartão já está cadastrado.");
            }
        }
        JsonObject cartao = new JsonObject();
        cartao.addProperty("id", novoId());
        cartao.addProperty("cliente_id", clienteId);
        cartao.addProperty("ultimos_digitos", ultimos);
        cartao.addProperty("nome_portador", p.get("nome_portador").trim().toUpperCase());
        cartao.addProperty("operadora", operadora(numero));
        cartao.addProperty("principal", cartoesDe(clienteId).isEmpty() ? 1 : 0);
        cartoes.add(cartao);
        return ok(semClienteId(cartao));
    }

    private JsonObject definirCartaoPrincipal(Map<String, String> p) {
        JsonObject cartao = cartao(p.get("cartao_cliente_id"));
        for (JsonObject outro : cartoesDe(texto(cartao, "cliente_id"))) {
            outro.addProperty("principal", outro == cartao ? 1 : 0);
        }
        JsonObject resposta = ok(semClienteId(cartao));
        resposta.addProperty("cartao_cliente_id", texto(cartao, "id"));
        return resposta;
    }

    /** Remove o cartão; se era o principal, o primeiro que sobrou vira principal (devolvido em response). */
    private JsonObject desativarCartao(Map<String, String> p) {
        JsonObject cartao = cartao(p.get("cartao_cliente_id"));
        cartoes.remove(cartao);
        JsonObject principal = null;
        for (JsonObject outro : cartoesDe(texto(cartao, "cliente_id"))) {
            if (principal == null && (numero(cartao, "principal") == 1 || numero(outro, "principal") == 1)) {
                principal = outro;
                outro.addProperty("principal", 1);
            }
        }
        JsonObject resposta = ok(principal == null ? null : semClienteId(principal));
        resposta.addProperty("cartao_cliente_id", texto(cartao, "id"));
        return resposta;
    }

    private JsonObject cartao(String id) {
        JsonObject cartao = buscar(cartoes, "id", id);
        if (cartao == null) {
            throw new Falha("Cartão não encontrado.");
        }
        return cartao;
    }

    private static boolean luhn(String numero) {
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int digito = numero.charAt(numero.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digito = digito * 2 > 9 ? digito * 2 - 9 : digito * 2;
            }
            soma += digito;
        }
        return soma % 10 == 0;
    }

    private static String operadora(String numero) {
        if (numero.matches("(4011|4312|4389|4514|4576|5041|5066|5067|6277|6362|6363|6504|6505|6516)\\d*")) {
            return "Elo";
        } else if (numero.matches("(606282|3841)\\d*")) {
            return "Hipercard";
        } else if (numero.matches("3[47]\\d*")) {
            return "American Express";
        } else if (numero.matches("3(0[0-5]|[68])\\d*")) {
            return "Diners";
        } else if (numero.startsWith("4")) {
            return "Visa";
        } else if (numero.matches("(5[1-5]|2[2-7])\\d*")) {
            return "Mastercard";
        }
        return "Outra";
    }

    //----------------------------------------------------------------------------------------------
    // corridas
    //----------------------------------------------------------------------------------------------

    private JsonObject novaSolicitacao(Map<String, String> p) {
        JsonObject sol = objeto(p.get("solicitacao"));
        String clienteId = sol.has("cliente_id") ? texto(sol, "cliente_id") : texto(passageiro(p), "cliente_id");
        passageiroPorId(clienteId);
        for (Corrida c : corridasDe(clienteId)) {
            atualizar(c);
            if (c.isAtiva()) {
                throw new Falha("Você já tem uma corrida em andamento.");
            }
        }
        Corrida nova = new Corrida(novoId(), clienteId, sol, agora(), "P");
        if (nova.latPartida() == null || nova.lngPartida() == null) {
            throw new Falha("Informe o endereço de partida.");
        }
        String tipo = nova.texto("tipo_pagamento");
        JsonObject cfg = configuracao(nova.latPartida(), nova.lngPartida());
        if (tipo != null && buscar(lista(cfg.getAsJsonArray("tipos_pagamento")), "tipo", tipo) == null) {
            throw new Falha("Forma de pagamento não aceita nesta região.");
        }
        if ("A".equals(tipo) && buscar(cartoesDe(clienteId), "id", nova.texto("cartao_cliente_id")) == null) {
            throw new Falha("Escolha um cartão cadastrado para pagar pelo app.");
        }
        if ("V".equals(tipo) && buscar(lista(dados, "bandeiras_voucher"), "id", nova.texto("bandeira_voucher_id")) == null) {
            throw new Falha("Informe a bandeira do voucher.");
        }
        if (nova.texto("categoria_id") != null && buscar(lista(cfg.getAsJsonArray("categorias")), "id", nova.texto("categoria_id")) == null) {
            throw new Falha("Categoria inválida.");
        }
        for (Corrida anterior : corridasDe(clienteId)) {
            anterior.encerradaPeloPassageiro = true;
        }
        nova.eventos.add(evento(nova.dataHora, new ArrayList<JsonObject>()));
        corridas.add(nova);
        corridaAtual = nova;
        JsonObject resposta = new JsonObject();
        resposta.addProperty("id", nova.id);
        resposta.addProperty("status", nova.status);
        resposta.add("statusSolicitacao", statusJson(nova.status));
        return ok(resposta);
    }

    /** Uma corrida pendente (P, não agendada) é despachada: chama os taxistas livres mais próximos (AA) ou fica não atendida (N). */
    private void atualizar(Corrida c) {
        if (c == null || !"P".equals(c.status) || c.isAgendada()) {
            return;
        }
        final double lat = c.latPartida();
        final double lng = c.lngPartida();
        List<JsonObject> livres = new ArrayList<>();
        for (JsonObject t : taxistas) {
            if ("L".equals(texto(t, "status_taxi")) && distancia(t, lat, lng) <= numero(dados, "raio_taxistas_km")
                    && !"B".equals(marcacao(c.clienteId, texto(t, "id")))) {
                livres.add(t);
            }
        }
        livres.sort(Comparator.comparing((JsonObject t) -> !"F".equals(marcacao(c.clienteId, texto(t, "id"))))
                .thenComparingDouble(t -> distancia(t, lat, lng)));
        List<JsonObject> chamados = livres.subList(0, Math.min(MAX_TAXISTAS_CHAMADOS, livres.size()));
        if (chamados.isEmpty()) {
            encerrar(c, "N");
        } else {
            c.status = "AA";
            c.eventos.add(0, evento(agora(), chamados));
        }
    }

    /** A corrida mais recente do passageiro se ainda está ativa ou foi encerrada pelo taxista há pouco e o passageiro não a encerrou. */
    private Corrida corridaAtivaDe(JsonObject conta) {
        List<Corrida> lista = corridasDe(texto(conta, "cliente_id"));
        Corrida c = lista.isEmpty() ? null : lista.get(0);
        atualizar(c);
        boolean recente = c != null && !c.encerradaPeloPassageiro && System.currentTimeMillis() - c.fimMillis < JANELA_CORRIDA_ENCERRADA_MS;
        return c != null && (c.isAtiva() || recente) ? c : null;
    }

    /** A corrida do parâmetro id (do passageiro), ou a ativa quando id vem vazio. */
    private Corrida corridaPedida(Map<String, String> p) {
        JsonObject conta = passageiro(p);
        if (vazio(p.get("id"))) {
            return corridaAtivaDe(conta);
        }
        return corrida(p.get("id"), texto(conta, "cliente_id"));
    }

    private Corrida corrida(String id, String clienteId) {
        for (Corrida c : corridas) {
            if (c.id.equals(id) && c.clienteId.equals(clienteId)) {
                atualizar(c);
                return c;
            }
        }
        throw new Falha("Corrida não encontrada.");
    }

    /** DetalhesCorridaClienteObj.DetalhesCorridaJson. */
    private JsonObject detalhes(Corrida c) {
        if (c == null) {
            return null;
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", c.id);
        d.add("statusSolicitacao", statusJson(c.status));
        if (c.registro != null) {
            JsonObject registro = new JsonObject();
            registro.addProperty("registro", c.registro);
            registro.addProperty("nome", NOMES_REGISTRO.get(c.registro));
            d.add("registroCorrida", registro);
        }
        JsonObject t = c.taxistaId == null ? null : buscar(taxistas, "id", c.taxistaId);
        double kmAtePassageiro = 0;
        if (t != null) {
            JsonObject taxista = new JsonObject();
            taxista.addProperty("id", texto(t, "id"));
            taxista.addProperty("nome", texto(t, "nome"));
            d.add("taxista", taxista);
            if (c.isAceita()) {
                d.addProperty("lat_taxi", numero(t, "lat"));
                d.addProperty("lng_taxi", numero(t, "lng"));
                kmAtePassageiro = distancia(t, c.latPartida(), c.lngPartida());
            }
        }
        d.addProperty("lat_partida", c.latPartida());
        d.addProperty("lng_partida", c.lngPartida());
        d.addProperty("endereco_partida", c.texto("endereco_partida"));
        d.addProperty("lat_desejado", c.latDestino());
        d.addProperty("lng_desejado", c.lngDestino());
        d.addProperty("endereco_desejado", c.texto("endereco_destino", "endereco_desejado"));
        d.addProperty("tipo_pagamento", c.texto("tipo_pagamento"));
        d.addProperty("estimativa_km_passageiro", Geo.numero(kmAtePassageiro, 1));
        d.addProperty("estimativa_segundos_passageiro", String.valueOf(Geo.segundos(kmAtePassageiro)));
        if (c.motivoCancelamento != null) {
            d.add("motivoCancelamento", c.motivoCancelamento);
        }
        d.addProperty("cancelada_pelo_cliente", c.canceladaPeloCliente);
        JsonArray eventos = new JsonArray();
        for (JsonObject evento : c.eventos) {
            eventos.add(evento);
        }
        d.add("eventoSolicitacaos", eventos);
        return d;
    }

    private JsonObject detalhesTaxista(Map<String, String> p) {
        Corrida c = corridaPedida(p);
        if (c == null || c.taxistaId == null) {
            throw new Falha("Nenhum taxista aceitou esta corrida ainda.");
        }
        JsonObject t = buscar(taxistas, "id", c.taxistaId);
        JsonObject d = new JsonObject();
        d.addProperty("id", c.id);
        d.addProperty("conversa_nao_lidas", String.valueOf(c.naoLidas));
        d.addProperty("nome_bandeira", texto(t, "nome_bandeira"));
        d.addProperty("numero_autorizacao", texto(t, "numero_autorizacao"));
        d.addProperty("estimativa_km_aceite", Geo.numero(c.kmAceite, 1));
        d.addProperty("estimativa_segundos_aceite", String.valueOf(c.segundosAceite));
        d.add("taxista", taxistaJson(t));
        return ok(d);
    }

    private JsonObject cancelarPassageiro(Map<String, String> p) {
        Corrida c = corrida(p.get("id"), texto(passageiro(p), "cliente_id"));
        if ("C".equals(c.status)) {
            throw new Falha("Esta corrida já foi cancelada.");
        } else if ("E".equals(c.status)) {
            throw new Falha("A corrida já está em andamento e não pode ser cancelada.");
        } else if (!c.isAtiva()) {
            throw new Falha("Esta corrida não pode mais ser cancelada.");
        }
        JsonObject motivo = null;
        if (!vazio(p.get("motivo_cancelamento_id"))) {
            motivo = buscar(lista(dados, "motivos_cancelamento"), "id", p.get("motivo_cancelamento_id"));
            if (motivo == null) {
                throw new Falha("Motivo de cancelamento inválido.");
            }
        }
        c.motivoCancelamento = motivo;
        c.canceladaPeloCliente = true;
        c.encerradaPeloPassageiro = true;
        encerrar(c, "C");
        return ok(null);
    }

    private JsonObject aceitarFinalizacao(Map<String, String> p) {
        Corrida c = corridaDaSolicitacao(p);
        if (!"F".equals(c.status)) {
            throw new Falha("A corrida ainda não foi finalizada.");
        }
        c.finalizacaoAceita = true;
        c.encerradaPeloPassageiro = true;
        return ok(null);
    }

    /** Guarda a nota (1 a 5) e atualiza a média do taxista. */
    private JsonObject avaliarTaxista(Map<String, String> p) {
        Corrida c = corridaDaSolicitacao(p);
        JsonObject sol = objeto(p.get("solicitacao"));
        if (!"F".equals(c.status) || c.taxistaId == null) {
            throw new Falha("Só é possível avaliar corridas finalizadas.");
        }
        if (c.avaliacao != null) {
            throw new Falha("Esta corrida já foi avaliada.");
        }
        int nota = (int) Math.round(numero(sol, "avaliacao") == null ? 0 : numero(sol, "avaliacao"));
        if (nota < 1 || nota > 5) {
            throw new Falha("Avaliação inválida: escolha de 1 a 5 estrelas.");
        }
        c.avaliacao = nota;
        c.observacaoAvaliacao = texto(sol, "observacao_avaliacao");
        c.encerradaPeloPassageiro = true;
        JsonObject t = buscar(taxistas, "id", c.taxistaId);
        double quantidade = numero(t, "avaliacoes");
        t.addProperty("avaliacao_media", Geo.arredondar((numero(t, "avaliacao_media") * quantidade + nota) / (quantidade + 1), 2));
        t.addProperty("avaliacoes", quantidade + 1);
        return ok(null);
    }

    /** A corrida de "solicitacao" = {id, cliente_id, ...} (JSON). */
    private Corrida corridaDaSolicitacao(Map<String, String> p) {
        JsonObject sol = objeto(p.get("solicitacao"));
        String clienteId = sol.has("cliente_id") ? texto(sol, "cliente_id") : texto(passageiro(p), "cliente_id");
        return corrida(texto(sol, "id"), clienteId);
    }

    private JsonObject registrarEventoPassageiro(Map<String, String> p) {
        Corrida c = corrida(p.get("id"), texto(passageiro(p), "cliente_id"));
        String registro = p.get("registro");
        if (!NOMES_REGISTRO.containsKey(registro)) {
            throw new Falha("Registro de corrida inválido.");
        }
        if (!c.isAceita()) {
            throw new Falha("Nenhum táxi está atendendo esta corrida.");
        }
        c.registro = registro;
        if ("PE".equals(registro)) {
            c.status = "E";
        }
        return ok(null);
    }

    /** CorridaFinalizadaJson das corridas encerradas (F, C, N), da mais recente à mais antiga. */
    private JsonObject historico(Map<String, String> p) {
        JsonArray lista = new JsonArray();
        for (Corrida c : corridasDe(texto(passageiro(p), "cliente_id"))) {
            atualizar(c);
            if (c.isAtiva()) {
                continue;
            }
            JsonObject h = new JsonObject();
            h.addProperty("id", c.id);
            h.addProperty("status_solicitacao", c.status);
            h.addProperty("data_hora_solicitacao", c.dataHora);
            for (String campo : new String[] {"endereco_partida", "bairro_partida", "cep_partida", "complemento_partida",
                    "endereco_destino", "bairro_destino", "tipo_pagamento", "codigo_cupom"}) {
                h.addProperty(campo, c.texto(campo));
            }
            h.addProperty("lat_partida", c.latPartida());
            h.addProperty("lng_partida", c.lngPartida());
            h.addProperty("lat_destino", c.latDestino());
            h.addProperty("lng_destino", c.lngDestino());
            h.addProperty("valor_corrida", c.valor);
            Double perc = c.numero("perc_desconto");
            h.addProperty("valor_desconto", c.valor != null && perc != null ? Geo.arredondar(c.valor * perc / 100, 2) : null);
            h.add("cidadePartida", cidadeJson(null, c.texto("cidade_partida"), c.texto("uf_partida")));
            lista.add(h);
        }
        return ok(lista);
    }

    /** Valor = bandeirada + km + minutos (mínimo da categoria), com a porcentagem de desconto enviada. */
    private JsonObject estimativa(Map<String, String> p) {
        Double latP = numero(p, "lat_partida");
        Double lngP = numero(p, "lng_partida");
        Double latD = numero(p, "lat_desejado");
        Double lngD = numero(p, "lng_desejado");
        if (latP == null || lngP == null || latD == null || lngD == null) {
            throw new Falha("Informe a partida e o destino para calcular a estimativa.");
        }
        JsonObject categoria = null;
        for (JsonObject cat : lista(dados.getAsJsonObject("configuracao").getAsJsonArray("categorias"))) {
            boolean pedida = vazio(p.get("categoria_id")) ? cat.get("padrao").getAsBoolean() : texto(cat, "id").equals(p.get("categoria_id"));
            categoria = categoria == null && pedida ? cat : categoria;
        }
        if (categoria == null) {
            throw new Falha("Categoria inválida.");
        }
        JsonObject tarifa = buscar(lista(dados, "tarifas"), "categoria_id", texto(categoria, "id"));
        double km = Geo.distanciaKm(latP, lngP, latD, lngD);
        long minutos = Math.max(1, Math.round(Geo.segundos(km) / 60.0));
        double valor = Geo.arredondar(Math.max(numero(tarifa, "minima"),
                numero(tarifa, "bandeirada") + km * numero(tarifa, "km") + minutos * numero(tarifa, "minuto")), 2);
        Double perc = numero(p, "perc_desconto");
        perc = perc != null && perc > 0 && perc <= 100 ? perc : null;
        double desconto = perc == null ? 0 : Geo.arredondar(valor * perc / 100, 2);

        JsonObject e = new JsonObject();
        e.addProperty("estimativa_valor", Geo.arredondar(valor - desconto, 2));
        e.addProperty("estimativa_valor_sem_desconto", valor);
        e.addProperty("diferenca_desconto", desconto);
        e.addProperty("diferenca_cupom", 0.0);
        e.addProperty("porcentagem_desconto", perc);
        e.addProperty("estimativa_km", Geo.arredondar(km, 1));
        e.addProperty("estimativa_minutos", minutos);
        e.addProperty("tarifa_categoria_id", Integer.valueOf(texto(categoria, "id")));
        e.addProperty("categoria_nome", texto(categoria, "nome"));
        e.addProperty("tarifa_categoria_nome", "Tarifa " + texto(categoria, "nome"));
        return ok(e);
    }

    //----------------------------------------------------------------------------------------------
    // taxistas
    //----------------------------------------------------------------------------------------------

    /** Taxistas a até raio_taxistas_km da posição, do mais próximo ao mais distante. */
    private JsonObject taxistasProximos(Map<String, String> p) {
        final Double lat = numero(p, p.containsKey("lat") ? "lat" : "latitude");
        final Double lng = numero(p, p.containsKey("lng") ? "lng" : "longitude");
        if (lat == null || lng == null) {
            throw new Falha("Posição inválida.");
        }
        List<JsonObject> perto = new ArrayList<>();
        for (JsonObject t : taxistas) {
            if (distancia(t, lat, lng) <= numero(dados, "raio_taxistas_km")) {
                perto.add(t);
            }
        }
        perto.sort(Comparator.comparingDouble(t -> distancia(t, lat, lng)));
        JsonArray lista = new JsonArray();
        for (JsonObject t : perto) {
            JsonObject item = new JsonObject();
            item.addProperty("id", Integer.valueOf(texto(t, "id")));
            item.addProperty("lat", numero(t, "lat"));
            item.addProperty("lng", numero(t, "lng"));
            item.addProperty("status_taxi", texto(t, "status_taxi"));
            lista.add(item);
        }
        return ok(lista);
    }

    private JsonObject marcarTaxista(Map<String, String> p) {
        String clienteId = texto(passageiro(p), "cliente_id");
        String taxistaId = texto(taxista(p.get("taxista_id")), "id");
        String tipo = p.get("tipo_relacionamento");
        if (!"F".equals(tipo) && !"B".equals(tipo) && !"R".equals(tipo)) {
            throw new Falha("Tipo de relacionamento inválido.");
        }
        for (Iterator<JsonObject> it = marcacoes.iterator(); it.hasNext(); ) {
            JsonObject m = it.next();
            if (clienteId.equals(texto(m, "cliente_id")) && taxistaId.equals(texto(m, "taxista_id"))) {
                it.remove();
            }
        }
        if (!"R".equals(tipo)) {
            JsonObject m = new JsonObject();
            m.addProperty("cliente_id", clienteId);
            m.addProperty("taxista_id", taxistaId);
            m.addProperty("tipo_relacionamento", tipo);
            marcacoes.add(m);
        }
        return ok(null);
    }

    private String marcacao(String clienteId, String taxistaId) {
        for (JsonObject m : marcacoes) {
            if (clienteId.equals(texto(m, "cliente_id")) && taxistaId.equals(texto(m, "taxista_id"))) {
                return texto(m, "tipo_relacionamento");
            }
        }
        return null;
    }

    /** Foto do rosto: um PNG de uma cor própria de cada taxista, em Base64. */
    private JsonObject foto(Map<String, String> p) {
        JsonObject t = buscar(taxistas, "foto_rosto_id", p.get("id"));
        if (t == null) {
            throw new Falha("Foto não encontrada.");
        }
        BufferedImage imagem = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int cor = 0x406080 ^ (texto(t, "nome").hashCode() & 0x3F3F3F);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                imagem.setRGB(x, y, cor);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(imagem, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject f = new JsonObject();
        f.addProperty("id", p.get("id"));
        f.addProperty("foto", Base64.getEncoder().encodeToString(png.toByteArray()));
        return ok(f);
    }

    private JsonObject taxista(String id) {
        JsonObject t = buscar(taxistas, "id", id);
        if (t == null) {
            throw new Falha("Taxista não encontrado.");
        }
        return t;
    }

    /** DetalhesTaxistaObj.Taxista. */
    private static JsonObject taxistaJson(JsonObject t) {
        JsonObject j = new JsonObject();
        for (String campo : new String[] {"id", "nome", "mensagem", "telefone", "foto_rosto_id"}) {
            j.addProperty(campo, texto(t, campo));
        }
        j.addProperty("avaliacao_media", Geo.numero(numero(t, "avaliacao_media"), 1));
        j.add("veiculo", t.get("veiculo").deepCopy());
        return j;
    }

    //----------------------------------------------------------------------------------------------
    // lado do taxista (chamado pelos testes e pelo start)
    //----------------------------------------------------------------------------------------------

    /** O taxista aceita a corrida atual (que deve estar aguardando taxista). */
    public synchronized void aceitarCorrida(String taxistaId) {
        Corrida c = corridaAtual();
        atualizar(c);
        if (!c.isAguardando()) {
            throw new IllegalStateException("A corrida " + c.id + " não está aguardando taxista (status " + c.status + ").");
        }
        JsonObject t = buscar(taxistas, "id", taxistaId);
        if (t == null || !"L".equals(texto(t, "status_taxi"))) {
            throw new IllegalStateException("O taxista " + taxistaId + " não existe ou não está livre.");
        }
        c.status = "A";
        c.taxistaId = taxistaId;
        c.kmAceite = distancia(t, c.latPartida(), c.lngPartida());
        c.segundosAceite = Geo.segundos(c.kmAceite);
        t.addProperty("status_taxi", "O");
        List<JsonObject> aceitou = new ArrayList<>();
        aceitou.add(t);
        c.eventos.add(0, evento(agora(), aceitou));
    }

    /** O taxista chegou ao local de partida (registro CL). */
    public synchronized void motoristaChegou() {
        Corrida c = corridaNoStatus("A");
        c.registro = "CL";
        moverTaxista(c.taxistaId, c.latPartida(), c.lngPartida());
    }

    /** O passageiro embarcou: corrida em andamento (E, registro TE). */
    public synchronized void iniciarCorrida() {
        Corrida c = corridaNoStatus("A");
        c.status = "E";
        c.registro = "TE";
    }

    /** Fim da corrida com o valor do taxímetro (F); o táxi vai para o destino e fica livre. */
    public synchronized void finalizarCorrida(double valor) {
        Corrida c = corridaNoStatus("A", "E");
        c.valor = Geo.arredondar(valor, 2);
        if (c.latDestino() != null && c.lngDestino() != null) {
            moverTaxista(c.taxistaId, c.latDestino(), c.lngDestino());
        }
        encerrar(c, "F");
    }

    /** O taxista (ou a central) cancela a corrida atual com um motivo. */
    public synchronized void motoristaCancela(String motivo) {
        Corrida c = corridaAtual();
        atualizar(c);
        if (!c.isAtiva()) {
            throw new IllegalStateException("A corrida " + c.id + " não está ativa (status " + c.status + ").");
        }
        c.motivoCancelamento = new JsonObject();
        c.motivoCancelamento.addProperty("motivo", motivo);
        c.canceladaPeloCliente = false;
        encerrar(c, "C");
    }

    /** Mensagem do taxista no chat da corrida atual (conta como não lida). */
    public synchronized void enviarMensagem(String texto) {
        Corrida c = corridaNoStatus("A", "E");
        c.mensagens.add(texto);
        c.naoLidas++;
    }

    public synchronized void moverTaxista(String taxistaId, double lat, double lng) {
        JsonObject t = buscar(taxistas, "id", taxistaId);
        if (t == null) {
            throw new IllegalStateException("Taxista " + taxistaId + " não existe.");
        }
        t.addProperty("lat", lat);
        t.addProperty("lng", lng);
    }

    private Corrida corridaAtual() {
        if (corridaAtual == null) {
            throw new IllegalStateException("Nenhuma corrida foi solicitada.");
        }
        return corridaAtual;
    }

    private Corrida corridaNoStatus(String... status) {
        Corrida c = corridaAtual();
        for (String s : status) {
            if (s.equals(c.status)) {
                return c;
            }
        }
        throw new IllegalStateException("A corrida " + c.id + " está no status " + c.status + ".");
    }

    /** Estado final (F, C, N): libera o taxista. */
    private void encerrar(Corrida c, String status) {
        c.status = status;
        c.fimMillis = System.currentTimeMillis();
        JsonObject t = c.taxistaId == null ? null : buscar(taxistas, "id", c.taxistaId);
        if (t != null) {
            t.addProperty("status_taxi", "L");
        }
    }

    //----------------------------------------------------------------------------------------------
    // consulta pelos testes
    //----------------------------------------------------------------------------------------------

    /** Parâmetros da última requisição a um caminho (ex.: "solicitacao20/nova"), ou null se não houve. */
    public synchronized Map<String, String> getUltimaRequisicao(String caminho) {
        Map<String, String> p = ultimasRequisicoes.get(caminho.replaceAll("^/+|/+$", ""));
        return p == null ? null : new LinkedHashMap<>(p);
    }

    /** A última corrida solicitada pelo app (null se nenhuma). */
    public synchronized Corrida getCorridaAtual() {
        return corridaAtual;
    }

    /** Todas as corridas (as de dados.json primeiro). */
    public synchronized List<Corrida> getCorridas() {
        return new ArrayList<>(corridas);
    }

    /** Endereços gravados (formato EnderecoJson + cliente_id). */
    public synchronized List<JsonObject> getEnderecos() {
        return copias(enderecos);
    }

    /** Cartões gravados (formato CartaoObj + cliente_id). */
    public synchronized List<JsonObject> getCartoes() {
        return copias(cartoes);
    }

    /** Marcações {cliente_id, taxista_id, tipo_relacionamento} (F favorito, B bloqueado). */
    public synchronized List<JsonObject> getMarcacoes() {
        return copias(marcacoes);
    }

    /** Um taxista (id, nome, lat, lng, status_taxi, avaliacao_media...), ou null. */
    public synchronized JsonObject getTaxista(String id) {
        JsonObject t = buscar(taxistas, "id", id);
        return t == null ? null : t.deepCopy();
    }

    //----------------------------------------------------------------------------------------------
    // auxiliares
    //----------------------------------------------------------------------------------------------

    private static final Map<String, String> MENSAGENS_STATUS = new HashMap<>();
    private static final Map<String, String> NOMES_REGISTRO = new HashMap<>();

    static {
        MENSAGENS_STATUS.put("P", "Recebemos sua solicitação.");
        MENSAGENS_STATUS.put("PO", "Recebemos sua solicitação.");
        MENSAGENS_STATUS.put("AL", "Aguardando a liberação da corrida.");
        MENSAGENS_STATUS.put("AA", "Procurando um táxi perto de você.");
        MENSAGENS_STATUS.put("A", "Seu táxi está a caminho.");
        MENSAGENS_STATUS.put("E", "Corrida em andamento. Boa viagem!");
        MENSAGENS_STATUS.put("F", "Corrida finalizada. Obrigado!");
        MENSAGENS_STATUS.put("N", "Nenhum táxi disponível no momento. Tente novamente.");
        MENSAGENS_STATUS.put("C", "Corrida cancelada.");
        NOMES_REGISTRO.put("CL", "O taxista chegou ao local de partida.");
        NOMES_REGISTRO.put("TE", "O taxista informou que você embarcou.");
        NOMES_REGISTRO.put("PE", "Você informou que embarcou no táxi.");
    }

    private static JsonObject statusJson(String status) {
        JsonObject s = new JsonObject();
        s.addProperty("status", status);
        s.addProperty("mensagem_cliente", MENSAGENS_STATUS.get(status));
        return s;
    }

    private static JsonObject evento(String dataHora, List<JsonObject> chamados) {
        JsonArray lista = new JsonArray();
        for (JsonObject t : chamados) {
            JsonObject item = new JsonObject();
            item.addProperty("taxista_id", texto(t, "id"));
            item.addProperty("lat", numero(t, "lat"));
            item.addProperty("lng", numero(t, "lng"));
            lista.add(item);
        }
        JsonObject evento = new JsonObject();
        evento.addProperty("data_hora", dataHora);
        evento.add("taxistaEventoSolicitacaos", lista);
        return evento;
    }

    private JsonObject passageiro(Map<String, String> p) {
        if (!vazio(p.get("cliente_id"))) {
            return passageiroPorId(p.get("cliente_id"));
        }
        JsonObject conta = sessoes.get(p.get("user_id"));
        if (conta == null) {
            throw new Falha("Passageiro não encontrado. Faça o login novamente.");
        }
        return conta;
    }

    private JsonObject passageiroPorId(String clienteId) {
        JsonObject conta = buscar(passageiros, "cliente_id", clienteId);
        if (conta == null) {
            throw new Falha("Passageiro não encontrado. Faça o login novamente.");
        }
        return conta;
    }

    private JsonObject porEmail(String email) {
        for (JsonObject conta : passageiros) {
            if (email.trim().equalsIgnoreCase(texto(conta, "email"))) {
                return conta;
            }
        }
        return null;
    }

    /** Corridas do passageiro, da mais recente à mais antiga. */
    private List<Corrida> corridasDe(String clienteId) {
        List<Corrida> lista = new ArrayList<>();
        for (Corrida c : corridas) {
            if (c.clienteId.equals(clienteId)) {
                lista.add(0, c);
            }
        }
        lista.sort(Comparator.comparing((Corrida c) -> c.dataHora).reversed());
        return lista;
    }

    private List<JsonObject> enderecosDe(JsonObject conta) {
        return filtrarLista(enderecos, "cliente_id", texto(conta, "cliente_id"));
    }

    private JsonObject enderecoDoCliente(String id, String clienteId) {
        JsonObject endereco = buscar(enderecos, "id", id);
        return endereco != null && clienteId.equals(texto(endereco, "cliente_id")) ? endereco : null;
    }

    private List<JsonObject> cartoesDe(String clienteId) {
        return filtrarLista(cartoes, "cliente_id", clienteId);
    }

    private String novoId() {
        return String.valueOf(++ultimoId);
    }

    private static String agora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static double distancia(JsonObject t, double lat, double lng) {
        return Geo.distanciaKm(numero(t, "lat"), numero(t, "lng"), lat, lng);
    }

    private static JsonObject ok(JsonElement resposta) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", true);
        envelope.add("response", resposta);
        return envelope;
    }

    private static JsonObject erro(String mensagem) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", false);
        envelope.addProperty("error", mensagem);
        return envelope;
    }

    /** Cópia sem o campo interno cliente_id. */
    private static JsonObject semClienteId(JsonObject objeto) {
        JsonObject copia = objeto.deepCopy();
        copia.remove("cliente_id");
        return copia;
    }

    private static JsonArray semClienteId(List<JsonObject> objetos) {
        JsonArray lista = new JsonArray();
        for (JsonObject objeto : objetos) {
            lista.add(semClienteId(objeto));
        }
        return lista;
    }

    private static List<JsonObject> copias(List<JsonObject> objetos) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject objeto : objetos) {
            lista.add(objeto.deepCopy());
        }
        return lista;
    }

    private static JsonObject objeto(String json) {
        try {
            JsonElement e = json == null ? null : JsonParser.parseString(json);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Falha("Dados enviados em formato inválido.");
        }
    }

    private static List<JsonObject> lista(JsonObject origem, String campo) {
        return origem.has(campo) ? lista(origem.getAsJsonArray(campo)) : new ArrayList<JsonObject>();
    }

    private static List<JsonObject> lista(JsonArray array) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : array) {
            lista.add(e.getAsJsonObject());
        }
        return lista;
    }

    private static JsonObject buscar(List<JsonObject> objetos, String campo, String valor) {
        for (JsonObject objeto : objetos) {
            if (valor != null && valor.equals(texto(objeto, campo))) {
                return objeto;
            }
        }
        return null;
    }

    private static List<JsonObject> filtrarLista(List<JsonObject> objetos, String campo, String valor) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject objeto : objetos) {
            if (valor != null && valor.equals(texto(objeto, campo))) {
                lista.add(objeto);
            }
        }
        return lista;
    }

    private static JsonArray filtrar(JsonArray array, String campo, String valor) {
        JsonArray filtrado = new JsonArray();
        for (JsonObject objeto : filtrarLista(lista(array), campo, valor)) {
            filtrado.add(objeto.deepCopy());
        }
        return filtrado;
    }

    /** Texto de um campo (null se ausente, null JSON ou vazio). */
    private static String texto(JsonObject objeto, String campo) {
        JsonElement e = objeto == null ? null : objeto.get(campo);
        return e == null || !e.isJsonPrimitive() || e.getAsString().trim().isEmpty() ? null : e.getAsString().trim();
    }

    private static Double numero(JsonObject objeto, String campo) {
        return numero(texto(objeto, campo));
    }

    private static Double numero(Map<String, String> p, String campo) {
        return numero(p.get(campo));
    }

    private static Double numero(String texto) {
        try {
            return texto == null ? null : Double.valueOf(texto.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int inteiro(String texto) {
        Double n = numero(texto);
        return n == null ? -1 : n.intValue();
    }

    private static boolean vazio(String texto) {
        return texto == null || texto.trim().isEmpty();
    }
}
