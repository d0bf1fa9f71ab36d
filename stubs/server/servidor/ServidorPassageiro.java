// Stand-in do servidor do app do passageiro (compilado só para os testes e o start, nunca parte do app).
// Um servidor HTTP pequeno (JDK com.sun.net.httpserver + Gson) com estado em memória semeado de stubs/server/dados.json.
// Responde a todo caminho que os serviços do app chamam (envelope {"success":true,"response":...} ou
// {"success":false,"error":"..."}) e às APIs web do Google em /google/... (ApisGoogle). O lado do taxista numa corrida
// (aceitar, chegar, iniciar, finalizar, cancelar, mandar mensagem, mover) são chamadas Java públicas desta classe.
package servidor;

import static servidor.Apoio.arr;
import static servidor.Apoio.buscar;
import static servidor.Apoio.distanciaKm;
import static servidor.Apoio.exigir;
import static servidor.Apoio.filtrar;
import static servidor.Apoio.numero;
import static servidor.Apoio.obj;
import static servidor.Apoio.texto;
import static servidor.Apoio.vazio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServidorPassageiro {

	/** Arquivo de dados, relativo à raiz do projeto. */
	public static final String ARQUIVO_DADOS = "stubs/server/dados.json";
	/** Uma corrida encerrada pelo taxista segue como "corrida ativa" por este tempo, até o passageiro encerrá-la. */
	private static final long JANELA_ENCERRADA_MS = 60 * 60 * 1000L;
	private static final int MAX_TAXISTAS_CHAMADOS = 3;
	private static final String PNG_1X1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
	private static final String SEM_PASSAGEIRO = "Passageiro não encontrado. Faça o login novamente.";
	private static final Map<String, String> MENSAGENS_STATUS = new HashMap<>();
	private static final Map<String, String> NOMES_REGISTRO = new HashMap<>();

	static {
		String[] status = {"P", "Recebemos sua solicitação.", "PO", "Recebemos sua solicitação.", "AL", "Aguardando a liberação da corrida.",
			"AA", "Procurando um táxi perto de você.", "A", "Seu táxi está a caminho.", "E", "Corrida em andamento. Boa viagem!",
			"F", "Corrida finalizada. Obrigado!", "N", "Nenhum táxi disponível no momento. Tente novamente.", "C", "Corrida cancelada."};
		for (int i = 0; i < status.length; i += 2) {
			MENSAGENS_STATUS.put(status[i], status[i + 1]);
		}
		NOMES_REGISTRO.put("CL", "O taxista chegou ao local de partida.");
		NOMES_REGISTRO.put("TE", "O taxista informou que você embarcou.");
		NOMES_REGISTRO.put("PE", "Você informou que embarcou no táxi.");
	}

	private interface Rota {
		JsonObject tratar(Map<String, String> p);
	}

	private final int porta;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Map<String, Rota> rotas = new HashMap<>();
	private final JsonObject dados;
	private final ApisGoogle google;
	private final List<JsonObject> passageiros;
	private final List<JsonObject> taxistas;
	private final List<JsonObject> cartoes;
	private final List<JsonObject> enderecos = new ArrayList<>();
	private final List<JsonObject> marcacoes = new ArrayList<>();
	private final List<Corrida> corridas = new ArrayList<>();
	private final Map<String, JsonObject> sessoes = new HashMap<>();
	/** Cupons resgatados, por "cliente_id codigo". */
	private final Map<String, JsonObject> cuponsResgatados = new HashMap<>();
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
		google = new ApisGoogle(dados);
		passageiros = lista("passageiros");
		taxistas = lista("taxistas");
		cartoes = lista("cartoes");
		for (JsonObject endereco : lista("enderecos")) {
			JsonObject novo = endereco.deepCopy();
			novo.remove("id");
			gravarEndereco(novo, texto(endereco, "cliente_id")).addProperty("id", texto(endereco, "id"));
		}
		for (JsonObject r : lista("corridas")) {
			Corrida c = new Corrida(texto(r, "id"), texto(r, "cliente_id"), r.getAsJsonObject("solicitacao"), texto(r, "data_hora"), texto(r, "status"));
			c.taxistaId = texto(r, "taxista_id");
			c.valor = numero(r, "valor");
			c.canceladaPeloCliente = "true".equals(texto(r, "cancelada_pelo_cliente"));
			c.motivoCancelamento = buscar(lista("motivos_cancelamento"), "id", texto(r, "motivo_cancelamento_id"));
			c.encerradaPeloPassageiro = true;
			c.eventos.add(evento(c.dataHora, new ArrayList<JsonObject>()));
			corridas.add(c);
		}
		registrarRotas();
	}

	// ---- ciclo de vida e HTTP ----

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

	/** Escreve cada requisição e resposta na saída padrão. */
	public void setLog(boolean log) {
		this.log = log;
	}

	/** Execução manual (da raiz do projeto): porta opcional (padrão 18095); comandos do taxista pela entrada padrão. */
	public static void main(String[] args) throws IOException {
		ServidorPassageiro s = new ServidorPassageiro(args.length > 0 ? Integer.parseInt(args[0]) : 18095);
		s.log = true;
		s.start();
		System.out.println("Servidor do passageiro (stand-in) em http://127.0.0.1:" + s.porta + "/ . Comandos: aceitar <taxista_id>,"
				+ " chegou, iniciar, finalizar <valor>, cancelar <motivo>, mensagem <texto>, mover <taxista_id> <lat> <lng>, sair");
		BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String linha; (linha = entrada.readLine()) != null && !"sair".equals(linha.trim()); ) {
			String[] c = (linha.trim() + " ").split(" ", 2);
			String[] argumentos = c[1].trim().split("\\s+");
			try {
				switch (c[0]) {
					case "aceitar": s.aceitarCorrida(argumentos[0]); break;
					case "chegou": s.motoristaChegou(); break;
					case "iniciar": s.iniciarCorrida(); break;
					case "finalizar": s.finalizarCorrida(Double.parseDouble(argumentos[0].replace(',', '.'))); break;
					case "cancelar": s.motoristaCancela(c[1].trim()); break;
					case "mensagem": s.enviarMensagem(c[1].trim()); break;
					case "mover": s.moverTaxista(argumentos[0], Double.parseDouble(argumentos[1]), Double.parseDouble(argumentos[2])); break;
					default: System.out.println("comando desconhecido"); continue;
				}
				System.out.println(s.corridaAtual == null ? "ok" : "ok: corrida " + s.corridaAtual.id + " status " + s.corridaAtual.status);
			} catch (RuntimeException e) {
				System.out.println("erro: " + e.getMessage());
			}
		}
		s.stop();
	}

	private void atender(HttpExchange troca) throws IOException {
		String caminho = troca.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		Map<String, String> p = new LinkedHashMap<>();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int lidos; (lidos = troca.getRequestBody().read(buffer)) > 0; ) {
			corpo.write(buffer, 0, lidos);
		}
		int codigo = 200;
		JsonObject resposta;
		try {
			lerParametros(troca.getRequestURI().getRawQuery(), p);
			lerParametros(new String(corpo.toByteArray(), StandardCharsets.UTF_8), p);
			synchronized (this) {
				ultimasRequisicoes.put(caminho, p);
				Rota rota = rotas.get(caminho);
				codigo = rota == null ? 404 : 200;
				resposta = rota == null ? erro("Serviço não encontrado: " + caminho) : rota.tratar(p);
			}
		} catch (Apoio.Falha f) {
			resposta = erro(f.getMessage());
		} catch (RuntimeException e) {
			codigo = 500;
			resposta = erro("Erro interno no servidor: " + e);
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

	private static void lerParametros(String texto, Map<String, String> p) throws UnsupportedEncodingException {
		for (String par : texto == null || texto.isEmpty() ? new String[0] : texto.split("&")) {
			String[] chaveValor = par.split("=", 2);
			p.put(URLDecoder.decode(chaveValor[0], "UTF-8"), chaveValor.length < 2 ? "" : URLDecoder.decode(chaveValor[1], "UTF-8"));
		}
	}

	private void registrarRotas() {
		rotas.put("passageiro/login", this::login);
		rotas.put("passageiro/tratar", this::tratarPassageiro);
		rotas.put("passageiro/configuracao", p -> ok(configuracao(numero(p.get("lat")), numero(p.get("lng")))));
		rotas.put("endereco/tratar", this::tratarEndereco);
		rotas.put("endereco/excluir", p -> {
			enderecos.remove(endereco(p.get("id"), passageiro(p)));
			return ok(null);
		});
		rotas.put("endereco/listar", p -> ok(arr(filtrar(enderecos, "cliente_id", texto(passageiro(p), "cliente_id")))));
		rotas.put("endereco/ufs", p -> ok(dados.get("ufs")));
		rotas.put("endereco/cidades", this::cidades);
		rotas.put("cartao/cadastrar20", this::cadastrarCartao);
		rotas.put("cartao/definirPrincipal", this::definirCartaoPrincipal);
		rotas.put("cartao/desativar", this::desativarCartao);
		rotas.put("solicitacao20/nova", this::novaSolicitacao);
		rotas.put("cupom/resgatar", this::resgatarCupom);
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

	// ---- passageiro ----

	/** login + senha ou fb_access_token; a sessão liga o user_id (aparelho) ao passageiro. */
	private JsonObject login(Map<String, String> p) {
		JsonObject conta;
		if (!vazio(p.get("fb_access_token"))) {
			conta = buscar(passageiros, "fb_access_token", p.get("fb_access_token"));
			exigir(conta != null, "Esta conta do Facebook não está cadastrada.");
		} else {
			exigir(!vazio(p.get("login")) && !vazio(p.get("senha")), "Informe o e-mail e a senha.");
			conta = porEmail(p.get("login"));
			exigir(conta != null && p.get("senha").equals(texto(conta, "senha")), "E-mail ou senha inválidos.");
		}
		if (!vazio(p.get("user_id"))) {
			sessoes.put(p.get("user_id"), conta);
		}
		return ok(dadosDoCliente(conta));
	}

	/** op "update" altera o passageiro da sessão do user_id (ou do e-mail enviado); outra op cadastra um novo (cliente_id novo). */
	private JsonObject tratarPassageiro(Map<String, String> p) {
		JsonObject enviado = objeto(p.get("cliente"));
		String email = texto(enviado, "email") != null ? texto(enviado, "email") : texto(enviado, "login");
		boolean alterar = "update".equalsIgnoreCase(p.get("op"));
		JsonObject conta = !alterar ? null : sessoes.containsKey(p.get("user_id")) ? sessoes.get(p.get("user_id")) : email == null ? null : porEmail(email);
		exigir(conta != null || !alterar, SEM_PASSAGEIRO);
		if (conta == null) {
			exigir(texto(enviado, "nome") != null && email != null && (texto(enviado, "senha") != null || !vazio(p.get("fb_access_token"))),
					"Preencha nome, e-mail e senha.");
			conta = new JsonObject();
		}
		exigir(texto(enviado, "senha_atual") == null || texto(enviado, "senha_atual").equals(texto(conta, "senha")), "A senha atual não confere.");
		if (email != null) {
			exigir(email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "E-mail inválido.");
			exigir(porEmail(email) == null || porEmail(email) == conta, "Este e-mail já está cadastrado.");
			conta.addProperty("email", email);
		}
		for (String campo : new String[] {"nome", "telefone", "cpf", "senha"}) {
			if (texto(enviado, campo) != null) {
				conta.addProperty(campo, texto(enviado, campo));
			}
		}
		if (!vazio(p.get("fb_access_token"))) {
			conta.addProperty("fb_access_token", p.get("fb_access_token"));
		}
		if (texto(conta, "cliente_id") == null) {
			conta.addProperty("cliente_id", novoId());
			passageiros.add(conta);
		}
		if (!vazio(p.get("user_id"))) {
			sessoes.put(p.get("user_id"), conta);
		}
		return ok(dadosDoCliente(conta));
	}

	/** LoginJson: configuração + perfil + cartões + endereços das últimas corridas (historico_partida/desejado). */
	private JsonObject dadosDoCliente(JsonObject conta) {
		JsonObject j = configuracao(null, null);
		for (String campo : new String[] {"cliente_id", "nome", "email", "telefone", "cpf"}) {
			j.addProperty(campo, texto(conta, campo));
		}
		j.add("cartoes", arr(filtrar(cartoes, "cliente_id", texto(conta, "cliente_id"))));
		for (String lado : new String[] {"partida", "desejado"}) {
			List<JsonObject> historico = new ArrayList<>();
			for (Corrida c : corridasDe(texto(conta, "cliente_id"))) {
				JsonObject item = obj("endereco", c.ponta(lado, "endereco"), "bairro", c.ponta(lado, "bairro"), "nome_cidade", c.ponta(lado, "cidade"),
						"nome_uf", c.ponta(lado, "uf"), "lat", numero(c.ponta(lado, "lat")), "lng", numero(c.ponta(lado, "lng")));
				if (texto(item, "endereco") != null && texto(item, "lat") != null && texto(item, "lng") != null && historico.size() < 5
						&& buscar(historico, "endereco", texto(item, "endereco")) == null) {
					historico.add(item);
				}
			}
			j.add("historico_" + lado, arr(historico));
		}
		return j;
	}

	/** Configuração da área; fora da área atendida só há dinheiro e a categoria padrão. */
	private JsonObject configuracao(Double lat, Double lng) {
		JsonObject cfg = dados.getAsJsonObject("configuracao").deepCopy();
		JsonObject area = dados.getAsJsonObject("area");
		if (lat != null && lng != null && distanciaKm(area, lat, lng) > numero(area, "raio_km")) {
			cfg.add("tipos_pagamento", arr(filtrar(Apoio.lista(cfg.getAsJsonArray("tipos_pagamento")), "tipo", "D")));
			cfg.add("categorias", arr(filtrar(Apoio.lista(cfg.getAsJsonArray("categorias")), "padrao", "true")));
		}
		return cfg;
	}

	// ---- endereços ----

	private JsonObject tratarEndereco(Map<String, String> p) {
		JsonObject enviado = objeto(p.get("endereco"));
		String clienteId = texto(enviado, "cliente_id") != null ? texto(enviado, "cliente_id") : texto(passageiro(p), "cliente_id");
		exigir(buscar(passageiros, "cliente_id", clienteId) != null, SEM_PASSAGEIRO);
		return ok(gravarEndereco(enviado, clienteId));
	}

	/** Inclui (sem id) ou altera (com id) no formato de ListaEnderecosObj.EnderecoJson. */
	private JsonObject gravarEndereco(JsonObject enviado, String clienteId) {
		exigir(numero(enviado, "lat") != null && numero(enviado, "lng") != null, "Endereço sem localização: escolha o endereço no mapa.");
		JsonObject endereco = texto(enviado, "id") == null ? obj("id", novoId()) : endereco(texto(enviado, "id"), buscar(passageiros, "cliente_id", clienteId));
		if (!enderecos.contains(endereco)) {
			enderecos.add(endereco);
		}
		endereco.addProperty("cliente_id", clienteId);
		for (String campo : new String[] {"apelido", "endereco", "complemento", "bairro", "cep"}) {
			endereco.addProperty(campo, texto(enviado, campo));
		}
		endereco.addProperty("lat", numero(enviado, "lat"));
		endereco.addProperty("lng", numero(enviado, "lng"));
		endereco.addProperty("pais", "Brasil");
		JsonObject cidade = enviado.get("cidade") instanceof JsonObject ? enviado.getAsJsonObject("cidade") : new JsonObject();
		String nomeCidade = texto(enviado, "nome_cidade") != null ? texto(enviado, "nome_cidade") : texto(cidade, "nome_cidade");
		endereco.add("cidade", cidadeJson(texto(cidade, "id"), nomeCidade, texto(enviado, "nome_uf")));
		return endereco;
	}

	private JsonObject endereco(String id, JsonObject conta) {
		JsonObject endereco = buscar(enderecos, "id", id);
		exigir(endereco != null && conta != null && texto(conta, "cliente_id").equals(texto(endereco, "cliente_id")), "Endereço não encontrado.");
		return endereco;
	}

	private JsonObject cidades(Map<String, String> p) {
		exigir(!vazio(p.get("uf_id")), "Informe a UF.");
		exigir(buscar(lista("ufs"), "id", p.get("uf_id")) != null, "UF não encontrada.");
		return ok(arr(filtrar(lista("cidades"), "uf_id", p.get("uf_id"))));
	}

	/** {id, nome_cidade, uf_id, uf: {id, sigla, nome}} achada pelo id ou pelo nome + sigla da UF. */
	private JsonObject cidadeJson(String id, String nome, String siglaUf) {
		JsonObject uf = buscar(lista("ufs"), "sigla", siglaUf);
		JsonObject achada = buscar(lista("cidades"), "id", id);
		for (JsonObject cidade : lista("cidades")) {
			boolean mesmaUf = uf == null || texto(uf, "id").equals(texto(cidade, "uf_id"));
			if (achada == null && nome != null && mesmaUf && Apoio.normalizar(nome).equals(Apoio.normalizar(texto(cidade, "nome_cidade")))) {
				achada = cidade;
			}
		}
		if (achada == null) {
			return obj("nome_cidade", nome, "uf", uf != null ? uf : obj("sigla", siglaUf));
		}
		JsonObject retorno = achada.deepCopy();
		retorno.add("uf", buscar(lista("ufs"), "id", texto(achada, "uf_id")));
		return retorno;
	}

	// ---- cartões ----

	/** Valida número (Luhn), validade e código; guarda os últimos dígitos e a operadora; o primeiro cartão é o principal. */
	private JsonObject cadastrarCartao(Map<String, String> p) {
		String clienteId = texto(passageiro(p), "cliente_id");
		String numero = p.containsKey("numero_cartao") ? p.get("numero_cartao").replaceAll("\\D", "") : "";
		exigir(numero.length() >= 13 && numero.length() <= 19 && luhn(numero), "Número do cartão inválido.");
		exigir(!vazio(p.get("nome_portador")), "Informe o nome impresso no cartão.");
		Double mes = numero(p.get("mes_expiracao"));
		Double ano = numero(p.get("ano_expiracao"));
		exigir(mes != null && ano != null && mes >= 1 && mes <= 12, "Validade do cartão inválida.");
		Calendar hoje = Calendar.getInstance();
		exigir((ano < 100 ? ano + 2000 : ano) * 12 + mes >= hoje.get(Calendar.YEAR) * 12 + hoje.get(Calendar.MONTH) + 1, "Cartão vencido.");
		exigir(p.containsKey("codigo_verificacao") && p.get("codigo_verificacao").matches("\\d{3,4}"), "Código de segurança inválido.");
		String ultimos = numero.substring(numero.length() - 4);
		List<JsonObject> doCliente = filtrar(cartoes, "cliente_id", clienteId);
		for (JsonObject outro : filtrar(doCliente, "ultimos_digitos", ultimos)) {
			exigir(!operadora(numero).equals(texto(outro, "operadora")), "Este cartão já está cadastrado.");
		}
		JsonObject cartao = obj("id", novoId(), "cliente_id", clienteId, "ultimos_digitos", ultimos,
				"nome_portador", p.get("nome_portador").trim().toUpperCase(), "operadora", operadora(numero), "principal", doCliente.isEmpty() ? 1 : 0);
		cartoes.add(cartao);
		return ok(cartao);
	}

	private JsonObject definirCartaoPrincipal(Map<String, String> p) {
		JsonObject cartao = cartao(p.get("cartao_cliente_id"));
		for (JsonObject outro : filtrar(cartoes, "cliente_id", texto(cartao, "cliente_id"))) {
			outro.addProperty("principal", outro == cartao ? 1 : 0);
		}
		JsonObject resposta = ok(cartao);
		resposta.addProperty("cartao_cliente_id", texto(cartao, "id"));
		return resposta;
	}

	/** Remove o cartão; se era o principal, o primeiro que sobrou vira principal (devolvido em response). */
	private JsonObject desativarCartao(Map<String, String> p) {
		JsonObject cartao = cartao(p.get("cartao_cliente_id"));
		cartoes.remove(cartao);
		List<JsonObject> restantes = filtrar(cartoes, "cliente_id", texto(cartao, "cliente_id"));
		JsonObject principal = buscar(restantes, "principal", "1");
		if (principal == null && !restantes.isEmpty()) {
			principal = restantes.get(0);
			principal.addProperty("principal", 1);
		}
		JsonObject resposta = ok(principal);
		resposta.addProperty("cartao_cliente_id", texto(cartao, "id"));
		return resposta;
	}

	private JsonObject cartao(String id) {
		JsonObject cartao = buscar(cartoes, "id", id);
		exigir(cartao != null, "Cartão não encontrado.");
		return cartao;
	}

	private static boolean luhn(String numero) {
		int soma = 0;
		for (int i = 0; i < numero.length(); i++) {
			int digito = (numero.charAt(numero.length() - 1 - i) - '0') * (i % 2 == 1 ? 2 : 1);
			soma += digito > 9 ? digito - 9 : digito;
		}
		return soma % 10 == 0;
	}

	private static String operadora(String numero) {
		String[][] prefixos = {{"Elo", "(4011|4312|4389|4514|4576|5041|5066|5067|6277|6362|6363|6504|6505|6516)"}, {"Hipercard", "(606282|3841)"},
			{"American Express", "3[47]"}, {"Diners", "3(0[0-5]|[68])"}, {"Visa", "4"}, {"Mastercard", "(5[1-5]|2[2-7])"}};
		for (String[] operadora : prefixos) {
			if (numero.matches(operadora[1] + "\\d*")) {
				return operadora[0];
			}
		}
		return "Outra";
	}

	// ---- corridas ----

	/** Cria a corrida em P (respondida com {id, status, statusSolicitacao}); o despacho a leva a AA na próxima consulta. */
	private JsonObject novaSolicitacao(Map<String, String> p) {
		JsonObject sol = objeto(p.get("solicitacao"));
		String clienteId = texto(sol, "cliente_id") != null ? texto(sol, "cliente_id") : texto(passageiro(p), "cliente_id");
		exigir(buscar(passageiros, "cliente_id", clienteId) != null, SEM_PASSAGEIRO);
		for (Corrida c : corridasDe(clienteId)) {
			atualizar(c);
			exigir(!c.isAtiva(), "Você já tem uma corrida em andamento.");
		}
		Corrida nova = new Corrida(novoId(), clienteId, sol, agora(), "P");
		exigir(nova.latPartida() != null && nova.lngPartida() != null, "Informe o endereço de partida.");
		String tipo = nova.texto("tipo_pagamento");
		JsonObject cfg = configuracao(nova.latPartida(), nova.lngPartida());
		exigir(tipo == null || buscar(Apoio.lista(cfg.getAsJsonArray("tipos_pagamento")), "tipo", tipo) != null, "Forma de pagamento não aceita nesta região.");
		exigir(!"A".equals(tipo) || buscar(filtrar(cartoes, "cliente_id", clienteId), "id", nova.texto("cartao_cliente_id")) != null,
				"Escolha um cartão cadastrado para pagar pelo app.");
		exigir(!"V".equals(tipo) || buscar(lista("bandeiras_voucher"), "id", nova.texto("bandeira_voucher_id")) != null, "Informe a bandeira do voucher.");
		exigir(!"V".equals(tipo) || voucher(nova.texto("bandeira_voucher_id"), nova.texto("serie_voucher"), nova.texto("numero_voucher")),
				"Voucher não encontrado. Confira a série e o número.");
		nova.cupom = cupomResgatado(clienteId, nova.texto("codigo_cupom"));
		exigir(nova.texto("codigo_cupom") == null || nova.cupom != null, "Cupom não resgatado.");
		String categoria = nova.texto("categoria_id");
		exigir(categoria == null || buscar(Apoio.lista(cfg.getAsJsonArray("categorias")), "id", categoria) != null, "Categoria inválida.");
		for (Corrida anterior : corridasDe(clienteId)) {
			anterior.encerradaPeloPassageiro = true;
		}
		nova.eventos.add(evento(nova.dataHora, new ArrayList<JsonObject>()));
		corridas.add(nova);
		corridaAtual = nova;
		return ok(obj("id", nova.id, "status", nova.status, "statusSolicitacao", statusJson(nova.status)));
	}

	private boolean voucher(String bandeira, String serie, String numero) {
		for (JsonObject v : filtrar(lista("vouchers"), "bandeira_voucher_id", bandeira)) {
			if (texto(v, "serie").equalsIgnoreCase(serie) && texto(v, "numero").equals(numero)) {
				return true;
			}
		}
		return false;
	}

	/** Resgata o cupom de dados.json para o passageiro: {id, codigo_cupom, valor ou perc_desconto, mensagem}. */
	private JsonObject resgatarCupom(Map<String, String> p) {
		String clienteId = texto(passageiro(p), "cliente_id");
		String codigo = vazio(p.get("codigo_cupom")) ? null : p.get("codigo_cupom").trim().toUpperCase(Locale.ROOT);
		JsonObject cupom = buscar(lista("cupons"), "codigo", codigo);
		exigir(cupom != null, "Cupom inválido ou expirado.");
		cuponsResgatados.put(clienteId + " " + codigo, cupom);
		return ok(obj("id", texto(cupom, "id"), "codigo_cupom", codigo, "valor", numero(cupom, "valor"), "perc_desconto", numero(cupom, "perc_desconto"),
				"mensagem", "Cupom " + codigo + " resgatado."));
	}

	private JsonObject cupomResgatado(String clienteId, String codigo) {
		return codigo == null ? null : cuponsResgatados.get(clienteId + " " + codigo.toUpperCase(Locale.ROOT));
	}

	/** Desconto do cupom sobre o valor: o valor fixo do cupom (até o valor) ou a sua porcentagem. */
	private static Double descontoCupom(JsonObject cupom, Double valor) {
		if (cupom == null || valor == null) {
			return null;
		}
		return Apoio.arredondar(cupom.has("valor") ? Math.min(valor, numero(cupom, "valor")) : valor * numero(cupom, "perc_desconto") / 100, 2);
	}

	/** Despacho de P (não agendada): chama os taxistas livres mais próximos (favoritos antes, bloqueados não): AA; sem nenhum: N. */
	private void atualizar(final Corrida c) {
		if (c == null || !"P".equals(c.status) || c.texto("data_agendamento") != null) {
			return;
		}
		List<JsonObject> livres = new ArrayList<>();
		for (JsonObject t : filtrar(taxistas, "status_taxi", "L")) {
			if (distanciaKm(t, c.latPartida(), c.lngPartida()) <= numero(dados, "raio_taxistas_km") && !"B".equals(marcacao(c.clienteId, t))) {
				livres.add(t);
			}
		}
		livres.sort(Comparator.comparing((JsonObject t) -> !"F".equals(marcacao(c.clienteId, t)))
				.thenComparingDouble(t -> distanciaKm(t, c.latPartida(), c.lngPartida())));
		if (livres.isEmpty()) {
			encerrar(c, "N");
		} else {
			c.status = "AA";
			c.eventos.add(0, evento(agora(), livres.subList(0, Math.min(MAX_TAXISTAS_CHAMADOS, livres.size()))));
		}
	}

	/** A corrida mais recente do passageiro, se ativa ou encerrada há pouco sem o passageiro tê-la encerrado do seu lado. */
	private Corrida corridaAtivaDe(JsonObject conta) {
		List<Corrida> lista = corridasDe(texto(conta, "cliente_id"));
		Corrida c = lista.isEmpty() ? null : lista.get(0);
		atualizar(c);
		boolean recente = c != null && !c.encerradaPeloPassageiro && System.currentTimeMillis() - c.fimMillis < JANELA_ENCERRADA_MS;
		return c != null && (c.isAtiva() || recente) ? c : null;
	}

	/** A corrida do parâmetro id (do passageiro), ou a ativa quando id vem vazio. */
	private Corrida corridaPedida(Map<String, String> p) {
		return vazio(p.get("id")) ? corridaAtivaDe(passageiro(p)) : corrida(p.get("id"), texto(passageiro(p), "cliente_id"));
	}

	private Corrida corrida(String id, String clienteId) {
		for (Corrida c : corridas) {
			if (c.id.equals(id) && c.clienteId.equals(clienteId)) {
				atualizar(c);
				return c;
			}
		}
		throw new Apoio.Falha("Corrida não encontrada.");
	}

	/** A corrida de "solicitacao" = JSON {id, cliente_id, ...} (aceitarFinalizacao, avaliacaoTaxista). */
	private Corrida corridaDaSolicitacao(JsonObject sol, Map<String, String> p) {
		return corrida(texto(sol, "id"), texto(sol, "cliente_id") != null ? texto(sol, "cliente_id") : texto(passageiro(p), "cliente_id"));
	}

	/** DetalhesCorridaClienteObj.DetalhesCorridaJson. */
	private JsonObject detalhes(Corrida c) {
		if (c == null) {
			return null;
		}
		JsonObject t = c.taxistaId == null ? null : buscar(taxistas, "id", c.taxistaId);
		boolean aCaminho = t != null && c.isAceita();
		double km = aCaminho ? distanciaKm(t, c.latPartida(), c.lngPartida()) : 0;
		return obj("id", c.id, "statusSolicitacao", statusJson(c.status),
				"registroCorrida", c.registro == null ? null : obj("registro", c.registro, "nome", NOMES_REGISTRO.get(c.registro)),
				"taxista", t == null ? null : obj("id", texto(t, "id"), "nome", texto(t, "nome")),
				"lat_taxi", aCaminho ? numero(t, "lat") : null, "lng_taxi", aCaminho ? numero(t, "lng") : null,
				"lat_partida", c.latPartida(), "lng_partida", c.lngPartida(), "endereco_partida", c.texto("endereco_partida"),
				"lat_desejado", c.latDestino(), "lng_desejado", c.lngDestino(), "endereco_desejado", c.destino("endereco"),
				"tipo_pagamento", c.texto("tipo_pagamento"),
				"estimativa_km_passageiro", Apoio.decimal(km, 1), "estimativa_segundos_passageiro", String.valueOf(Apoio.segundos(km)),
				"motivoCancelamento", c.motivoCancelamento, "cancelada_pelo_cliente", c.canceladaPeloCliente,
				"eventoSolicitacaos", arr(c.eventos));
	}

	/** DetalhesTaxistaJson do taxista que aceitou; conversa_nao_lidas conta as mensagens do taxista. */
	private JsonObject detalhesTaxista(Map<String, String> p) {
		Corrida c = corridaPedida(p);
		exigir(c != null && c.taxistaId != null, "Nenhum taxista aceitou esta corrida ainda.");
		JsonObject t = taxista(c.taxistaId);
		return ok(obj("id", c.id, "conversa_nao_lidas", String.valueOf(c.mensagens.size()), "nome_bandeira", texto(t, "nome_bandeira"),
				"numero_autorizacao", texto(t, "numero_autorizacao"), "estimativa_km_aceite", Apoio.decimal(c.kmAceite, 1),
				"estimativa_segundos_aceite", String.valueOf(Apoio.segundos(c.kmAceite)), "taxista", taxistaJson(t)));
	}

	private JsonObject cancelarPassageiro(Map<String, String> p) {
		Corrida c = corrida(p.get("id"), texto(passageiro(p), "cliente_id"));
		exigir(!"C".equals(c.status), "Esta corrida já foi cancelada.");
		exigir(!"E".equals(c.status), "A corrida já está em andamento e não pode ser cancelada.");
		exigir(c.isAtiva(), "Esta corrida não pode mais ser cancelada.");
		JsonObject motivo = buscar(lista("motivos_cancelamento"), "id", p.get("motivo_cancelamento_id"));
		exigir(vazio(p.get("motivo_cancelamento_id")) || motivo != null, "Motivo de cancelamento inválido.");
		c.motivoCancelamento = motivo;
		c.canceladaPeloCliente = true;
		c.encerradaPeloPassageiro = true;
		encerrar(c, "C");
		return ok(null);
	}

	private JsonObject aceitarFinalizacao(Map<String, String> p) {
		Corrida c = corridaDaSolicitacao(objeto(p.get("solicitacao")), p);
		exigir("F".equals(c.status), "A corrida ainda não foi finalizada.");
		c.finalizacaoAceita = true;
		c.encerradaPeloPassageiro = true;
		return ok(null);
	}

	/** Guarda a nota (1 a 5) e a observação e atualiza a média do taxista. */
	private JsonObject avaliarTaxista(Map<String, String> p) {
		JsonObject sol = objeto(p.get("solicitacao"));
		Corrida c = corridaDaSolicitacao(sol, p);
		exigir("F".equals(c.status) && c.taxistaId != null, "Só é possível avaliar corridas finalizadas.");
		exigir(c.avaliacao == null, "Esta corrida já foi avaliada.");
		Double nota = numero(sol, "avaliacao");
		exigir(nota != null && nota >= 1 && nota <= 5, "Avaliação inválida: escolha de 1 a 5 estrelas.");
		c.avaliacao = (int) Math.round(nota);
		c.observacaoAvaliacao = texto(sol, "observacao_avaliacao");
		c.encerradaPeloPassageiro = true;
		JsonObject t = taxista(c.taxistaId);
		double quantidade = numero(t, "avaliacoes");
		t.addProperty("avaliacao_media", Apoio.arredondar((numero(t, "avaliacao_media") * quantidade + c.avaliacao) / (quantidade + 1), 2));
		t.addProperty("avaliacoes", (int) quantidade + 1);
		return ok(null);
	}

	/** Registro do passageiro (PE: entrou no táxi, a corrida fica em andamento). */
	private JsonObject registrarEventoPassageiro(Map<String, String> p) {
		Corrida c = corrida(p.get("id"), texto(passageiro(p), "cliente_id"));
		exigir(NOMES_REGISTRO.containsKey(p.get("registro")), "Registro de corrida inválido.");
		exigir(c.isAceita(), "Nenhum táxi está atendendo esta corrida.");
		c.registro = p.get("registro");
		c.status = "PE".equals(c.registro) ? "E" : c.status;
		return ok(null);
	}

	/** CorridaFinalizadaJson das corridas encerradas (F, C, N), da mais recente à mais antiga. */
	private JsonObject historico(Map<String, String> p) {
		List<JsonObject> lista = new ArrayList<>();
		for (Corrida c : corridasDe(texto(passageiro(p), "cliente_id"))) {
			atualizar(c);
			if (c.isAtiva()) {
				continue;
			}
			Double perc = c.numero("perc_desconto");
			JsonObject perto = google.maisProximo(c.latPartida(), c.lngPartida());
			JsonObject h = obj("id", c.id, "status_solicitacao", c.status, "data_hora_solicitacao", c.dataHora,
					"lat_partida", c.latPartida(), "lng_partida", c.lngPartida(), "lat_destino", c.latDestino(), "lng_destino", c.lngDestino(),
					"valor_corrida", c.valor, "valor_desconto", c.valor != null && perc != null ? Apoio.arredondar(c.valor * perc / 100, 2) : null,
					"valor_cupom", descontoCupom(c.cupom, c.valor),
					"cidadePartida", cidadeJson(null, c.texto("cidade_partida") != null ? c.texto("cidade_partida") : texto(perto, "cidade"),
							c.texto("uf_partida") != null ? c.texto("uf_partida") : texto(perto, "uf")),
					"cidadeDestino", c.destino("cidade") == null ? null : cidadeJson(null, c.destino("cidade"), c.destino("uf")));
			for (String campo : "endereco_partida,bairro_partida,cep_partida,complemento_partida,tipo_pagamento,codigo_cupom".split(",")) {
				h.addProperty(campo, c.texto(campo));
			}
			h.addProperty("endereco_destino", c.destino("endereco"));
			h.addProperty("bairro_destino", c.destino("bairro"));
			lista.add(h);
		}
		return ok(arr(lista));
	}

	/** Valor = bandeirada + km + minutos (no mínimo a tarifa mínima da categoria), menos a porcentagem de desconto enviada e o cupom resgatado. */
	private JsonObject estimativa(Map<String, String> p) {
		Double latP = numero(p.get("lat_partida"));
		Double lngP = numero(p.get("lng_partida"));
		Double latD = numero(p.get("lat_desejado"));
		Double lngD = numero(p.get("lng_desejado"));
		exigir(latP != null && lngP != null && latD != null && lngD != null, "Informe a partida e o destino para calcular a estimativa.");
		List<JsonObject> categorias = Apoio.lista(dados.getAsJsonObject("configuracao").getAsJsonArray("categorias"));
		JsonObject categoria = vazio(p.get("categoria_id")) ? buscar(categorias, "padrao", "true") : buscar(categorias, "id", p.get("categoria_id"));
		exigir(categoria != null, "Categoria inválida.");
		JsonObject tarifa = buscar(lista("tarifas"), "categoria_id", texto(categoria, "id"));
		double km = distanciaKm(latP, lngP, latD, lngD);
		long minutos = Math.max(1, Math.round(Apoio.segundos(km) / 60.0));
		double valor = Apoio.arredondar(Math.max(numero(tarifa, "minima"),
				numero(tarifa, "bandeirada") + km * numero(tarifa, "km") + minutos * numero(tarifa, "minuto")), 2);
		Double perc = numero(p.get("perc_desconto"));
		perc = perc != null && perc > 0 && perc <= 100 ? perc : null;
		double desconto = perc == null ? 0 : Apoio.arredondar(valor * perc / 100, 2);
		Double cupom = descontoCupom(cupomResgatado(p.get("cliente_id"), p.get("codigo_cupom")), valor);
		cupom = cupom == null ? 0.0 : cupom;
		return ok(obj("estimativa_valor", Apoio.arredondar(valor - desconto - cupom, 2), "estimativa_valor_sem_desconto", valor,
				"diferenca_desconto", desconto, "diferenca_cupom", cupom, "porcentagem_desconto", perc,
				"estimativa_km", Apoio.arredondar(km, 1), "estimativa_minutos", minutos, "tarifa_categoria_id", Integer.valueOf(texto(categoria, "id")),
				"categoria_nome", texto(categoria, "nome"), "tarifa_categoria_nome", "Tarifa " + texto(categoria, "nome")));
	}

	// ---- taxistas ----

	/** TaxisProximosJson dos taxistas a até raio_taxistas_km da posição, do mais próximo ao mais distante. */
	private JsonObject taxistasProximos(Map<String, String> p) {
		final Double lat = numero(p.containsKey("lat") ? p.get("lat") : p.get("latitude"));
		final Double lng = numero(p.containsKey("lng") ? p.get("lng") : p.get("longitude"));
		exigir(lat != null && lng != null, "Posição inválida.");
		List<JsonObject> perto = new ArrayList<>();
		for (JsonObject t : taxistas) {
			if (distanciaKm(t, lat, lng) <= numero(dados, "raio_taxistas_km")) {
				perto.add(obj("id", Integer.valueOf(texto(t, "id")), "lat", numero(t, "lat"), "lng", numero(t, "lng"), "status_taxi", texto(t, "status_taxi")));
			}
		}
		perto.sort(Comparator.comparingDouble(t -> distanciaKm(t, lat, lng)));
		return ok(arr(perto));
	}

	/** Favorito (F), bloqueado (B) ou remove a marcação (R). */
	private JsonObject marcarTaxista(Map<String, String> p) {
		String clienteId = texto(passageiro(p), "cliente_id");
		JsonObject t = taxista(p.get("taxista_id"));
		String tipo = p.get("tipo_relacionamento");
		exigir(tipo != null && tipo.matches("F|B|R"), "Tipo de relacionamento inválido.");
		marcacoes.removeIf(m -> clienteId.equals(texto(m, "cliente_id")) && texto(t, "id").equals(texto(m, "taxista_id")));
		if (!"R".equals(tipo)) {
			marcacoes.add(obj("cliente_id", clienteId, "taxista_id", texto(t, "id"), "tipo_relacionamento", tipo));
		}
		return ok(null);
	}

	private String marcacao(String clienteId, JsonObject taxista) {
		JsonObject m = buscar(filtrar(marcacoes, "cliente_id", clienteId), "taxista_id", texto(taxista, "id"));
		return texto(m, "tipo_relacionamento");
	}

	/** Foto do rosto (foto_rosto_id) em Base64: um PNG 1x1. */
	private JsonObject foto(Map<String, String> p) {
		exigir(buscar(taxistas, "foto_rosto_id", p.get("id")) != null, "Foto não encontrada.");
		return ok(obj("id", p.get("id"), "foto", PNG_1X1));
	}

	private JsonObject taxista(String id) {
		JsonObject t = buscar(taxistas, "id", id);
		exigir(t != null, "Taxista não encontrado.");
		return t;
	}

	/** DetalhesTaxistaObj.Taxista. */
	private static JsonObject taxistaJson(JsonObject t) {
		return obj("id", texto(t, "id"), "nome", texto(t, "nome"), "mensagem", texto(t, "mensagem"), "telefone", texto(t, "telefone"),
				"foto_rosto_id", texto(t, "foto_rosto_id"), "avaliacao_media", Apoio.decimal(numero(t, "avaliacao_media"), 1),
				"veiculo", t.get("veiculo").deepCopy());
	}

	// ---- lado do taxista (chamado pelos testes e pelo start); age sobre a última corrida solicitada ----

	/** O taxista (livre) aceita a corrida atual, que deve estar aguardando taxista: status A. */
	public synchronized void aceitarCorrida(String taxistaId) {
		Corrida c = corridaAtual();
		atualizar(c);
		exigir(c.isAguardando(), "A corrida " + c.id + " não está aguardando taxista (status " + c.status + ").");
		JsonObject t = buscar(taxistas, "id", taxistaId);
		exigir(t != null && "L".equals(texto(t, "status_taxi")), "O taxista " + taxistaId + " não existe ou não está livre.");
		c.status = "A";
		c.taxistaId = taxistaId;
		c.kmAceite = distanciaKm(t, c.latPartida(), c.lngPartida());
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
		c.valor = Apoio.arredondar(valor, 2);
		if (c.latDestino() != null && c.lngDestino() != null) {
			moverTaxista(c.taxistaId, c.latDestino(), c.lngDestino());
		}
		encerrar(c, "F");
	}

	/** O taxista (ou a central) cancela a corrida atual (C) com um motivo. */
	public synchronized void motoristaCancela(String motivo) {
		Corrida c = corridaAtual();
		atualizar(c);
		exigir(c.isAtiva(), "A corrida " + c.id + " não está ativa (status " + c.status + ").");
		c.motivoCancelamento = obj("motivo", motivo);
		encerrar(c, "C");
	}

	/** Mensagem do taxista no chat da corrida atual (aceita ou em andamento); conta em conversa_nao_lidas. */
	public synchronized void enviarMensagem(String texto) {
		corridaNoStatus("A", "E").mensagens.add(texto);
	}

	public synchronized void moverTaxista(String taxistaId, double lat, double lng) {
		JsonObject t = buscar(taxistas, "id", taxistaId);
		exigir(t != null, "Taxista " + taxistaId + " não existe.");
		t.addProperty("lat", lat);
		t.addProperty("lng", lng);
	}

	private Corrida corridaAtual() {
		exigir(corridaAtual != null, "Nenhuma corrida foi solicitada.");
		return corridaAtual;
	}

	private Corrida corridaNoStatus(String... status) {
		Corrida c = corridaAtual();
		exigir(java.util.Arrays.asList(status).contains(c.status), "A corrida " + c.id + " está no status " + c.status + ".");
		return c;
	}

	/** Estado final (F, C, N): libera o taxista. */
	private void encerrar(Corrida c, String status) {
		c.status = status;
		c.fimMillis = System.currentTimeMillis();
		JsonObject t = buscar(taxistas, "id", c.taxistaId);
		if (t != null) {
			t.addProperty("status_taxi", "L");
		}
	}

	// ---- consulta pelos testes ----

	/** Parâmetros da última requisição a um caminho (ex.: "solicitacao20/nova"), ou null se não houve. */
	public synchronized Map<String, String> getUltimaRequisicao(String caminho) {
		Map<String, String> p = ultimasRequisicoes.get(caminho.replaceAll("^/+|/+$", ""));
		return p == null ? null : new LinkedHashMap<>(p);
	}

	/** A última corrida solicitada pelo app (null se nenhuma). */
	public synchronized Corrida getCorridaAtual() {
		return corridaAtual;
	}

	/** Cópia dos endereços gravados (EnderecoJson + cliente_id). */
	public synchronized JsonArray getEnderecos() {
		return arr(enderecos).deepCopy();
	}

	/** Cópia dos cartões gravados (CartaoObj + cliente_id). */
	public synchronized JsonArray getCartoes() {
		return arr(cartoes).deepCopy();
	}

	/** Cópia de um taxista (id, nome, lat, lng, status_taxi, avaliacao_media...), ou null. */
	public synchronized JsonObject getTaxista(String id) {
		JsonObject t = buscar(taxistas, "id", id);
		return t == null ? null : t.deepCopy();
	}

	// ---- auxiliares ----

	private static JsonObject statusJson(String status) {
		return obj("status", status, "mensagem_cliente", MENSAGENS_STATUS.get(status));
	}

	private static JsonObject evento(String dataHora, List<JsonObject> taxistasChamados) {
		List<JsonObject> chamados = new ArrayList<>();
		for (JsonObject t : taxistasChamados) {
			chamados.add(obj("taxista_id", texto(t, "id"), "lat", numero(t, "lat"), "lng", numero(t, "lng")));
		}
		return obj("data_hora", dataHora, "taxistaEventoSolicitacaos", arr(chamados));
	}

	/** O passageiro do cliente_id enviado ou, sem ele, o da sessão do user_id. */
	private JsonObject passageiro(Map<String, String> p) {
		String clienteId = p.get("cliente_id");
		JsonObject conta = !vazio(clienteId) ? buscar(passageiros, "cliente_id", clienteId) : vazio(p.get("user_id")) ? null : sessoes.get(p.get("user_id"));
		exigir(conta != null, SEM_PASSAGEIRO);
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

	private List<JsonObject> lista(String campo) {
		return Apoio.lista(dados.getAsJsonArray(campo));
	}

	private String novoId() {
		return String.valueOf(++ultimoId);
	}

	private static String agora() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JsonObject ok(JsonElement resposta) {
		return obj("success", true, "response", resposta);
	}

	private static JsonObject erro(String mensagem) {
		return obj("success", false, "error", mensagem);
	}

	/** Um parâmetro JSON (solicitacao, endereco, cliente) como objeto (vazio se ausente). */
	private static JsonObject objeto(String json) {
		try {
			JsonElement e = vazio(json) ? null : JsonParser.parseString(json);
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			throw new Apoio.Falha("Dados enviados em formato inválido.");
		}
	}
}
