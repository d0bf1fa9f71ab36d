// Stand-in do servidor do app do passageiro: as APIs web do Google que o app chama (servidas em /google/...),
// respondidas a partir dos lugares de dados.json no formato JSON do Google: geocode por posição (lugar mais
// próximo) e por endereço (busca no texto), place autocomplete, place details, nearbysearch e directions (linha reta).
package servidor;

import static servidor.Apoio.distanciaKm;
import static servidor.Apoio.numero;
import static servidor.Apoio.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ApisGoogle {

	/** Distância máxima (km) para o geocode por posição achar um endereço. */
	private static final double RAIO_GEOCODE_KM = 20;
	private static final int MAX_SUGESTOES = 5;

	private final List<JsonObject> lugares;
	private final List<JsonObject> ufs;

	/** dados: o conteúdo de dados.json (usa "lugares" e "ufs"). */
	ApisGoogle(JsonObject dados) {
		this.lugares = Apoio.lista(dados.getAsJsonArray("lugares"));
		this.ufs = Apoio.lista(dados.getAsJsonArray("ufs"));
	}

	/** geocode/json: latlng=lat,lng (lugar mais próximo) ou address=texto. */
	JsonObject geocode(Map<String, String> p) {
		List<JsonObject> achados = new ArrayList<>();
		double[] pos = posicao(p.get("latlng"));
		if (pos != null) {
			JsonObject lugar = maisProximo(pos[0], pos[1]);
			if (lugar != null && distanciaKm(lugar, pos[0], pos[1]) <= RAIO_GEOCODE_KM) {
				achados.add(lugar);
			}
		} else {
			achados = buscar(p.get("address"), null);
			if (achados.isEmpty()) {
				// como o Google: sem o número que os dados não têm, vem o resultado da rua (o primeiro), sem número
				List<JsonObject> ruas = buscar(Apoio.normalizar(p.get("address")).replaceAll("\\b[0-9]+\\b", " "), null);
				if (!ruas.isEmpty()) {
					JsonObject rua = ruas.get(0).deepCopy();
					rua.remove("nome");
					rua.remove("numero");
					achados.add(rua);
				}
			}
		}
		return resposta("results", achados, false);
	}

	/** place/autocomplete/json: input (texto digitado); location, se vier, ordena por proximidade. */
	JsonObject autocomplete(Map<String, String> p) {
		JsonArray sugestoes = new JsonArray();
		for (JsonObject lugar : buscar(p.get("input"), posicao(p.get("location")))) {
			if (sugestoes.size() < MAX_SUGESTOES) {
				String titulo = lugar.has("nome") ? texto(lugar, "nome") : logradouroComNumero(lugar);
				// como o Google, um lugar conhecido só pelo nome (sem rua) vem sem secondary_text
				String subtitulo = !lugar.has("logradouro") ? null : (lugar.has("nome") ? logradouroComNumero(lugar) + " - " : "")
						+ texto(lugar, "bairro") + ", " + texto(lugar, "cidade") + " - " + texto(lugar, "uf");
				sugestoes.add(obj("description", titulo + (subtitulo == null ? "" : ", " + subtitulo), "place_id", texto(lugar, "id"), "types", tipos(lugar),
						"structured_formatting", obj("main_text", titulo, "secondary_text", subtitulo)));
			}
		}
		return obj("status", sugestoes.size() == 0 ? "ZERO_RESULTS" : "OK", "predictions", sugestoes);
	}

	/** place/details/json: placeid. */
	JsonObject detalhes(Map<String, String> p) {
		JsonObject lugar = Apoio.buscar(lugares, "id", p.containsKey("placeid") ? p.get("placeid") : p.get("place_id"));
		return lugar == null ? obj("status", "NOT_FOUND") : obj("status", "OK", "result", resultado(lugar, false));
	}

	/** place/nearbysearch/json: pontos de interesse a até radius metros de location, do mais próximo ao mais distante. */
	JsonObject proximos(Map<String, String> p) {
		double[] pos = posicao(p.get("location"));
		// A missing radius becomes 1 km here. Google rejects a nearbysearch without radius unless
		// rankby=distance is given.
		double raioKm = p.containsKey("radius") ? Double.parseDouble(p.get("radius")) / 1000.0 : 1.0;
		List<JsonObject> perto = new ArrayList<>();
		for (JsonObject lugar : lugares) {
			if (pos != null && lugar.has("nome") && distanciaKm(lugar, pos[0], pos[1]) <= raioKm) {
				perto.add(lugar);
			}
		}
		// Results here always come nearest first. Google ranks by prominence unless told
		// otherwise.
		ordenar(perto, pos);
		return resposta("results", perto, true);
	}

	/** directions/json: origin e destination ("lat,lng" ou endereço); uma rota em linha reta, em passos de ~250 m. */
	JsonObject rota(Map<String, String> p) {
		double[] a = pontoDe(p.get("origin"));
		double[] b = pontoDe(p.get("destination"));
		if (a == null || b == null) {
			return obj("status", "ZERO_RESULTS", "routes", new JsonArray());
		}
		double km = distanciaKm(a[0], a[1], b[0], b[1]);
		// A straight line cut into at most 20 equal steps of about 250 m: 12 km gives 20 steps of
		// 600 m. Google follows the roads and also returns an overview_polyline, which this stub
		// never sets.
		int partes = (int) Math.max(1, Math.min(20, Math.ceil(km / 0.25)));
		JsonArray passos = new JsonArray();
		for (int i = 0; i < partes; i++) {
			JsonObject passo = trecho(km / partes, interpolar(a, b, (double) i / partes), interpolar(a, b, (double) (i + 1) / partes));
			passo.addProperty("html_instructions", "Siga em frente por " + passo.getAsJsonObject("distance").get("text").getAsString());
			passo.addProperty("travel_mode", "DRIVING");
			passos.add(passo);
		}
		JsonObject perna = trecho(km, a, b);
		perna.addProperty("start_address", enderecoEm(a));
		perna.addProperty("end_address", enderecoEm(b));
		perna.add("steps", passos);
		JsonArray pernas = new JsonArray();
		pernas.add(perna);
		JsonObject limites = obj("northeast", latLng(Math.max(a[0], b[0]), Math.max(a[1], b[1])),
				"southwest", latLng(Math.min(a[0], b[0]), Math.min(a[1], b[1])));
		JsonArray rotas = new JsonArray();
		rotas.add(obj("bounds", limites, "legs", pernas, "summary", "Linha reta"));
		return obj("status", "OK", "routes", rotas);
	}


	/** Lugar mais próximo da posição (ou null se não há lugares). */
	JsonObject maisProximo(final double lat, final double lng) {
		List<JsonObject> ordenados = new ArrayList<>(lugares);
		ordenar(ordenados, new double[] {lat, lng});
		return ordenados.isEmpty() ? null : ordenados.get(0);
	}

	/** Lugares cujo nome + endereço contém as palavras do texto. */
	private List<JsonObject> buscar(String texto, double[] perto) {
		List<JsonObject> achados = new ArrayList<>();
		for (JsonObject lugar : lugares) {
			if (Apoio.contemPalavras(texto(lugar, "nome") + " " + formatado(lugar) + " " + nomeUf(texto(lugar, "uf")), texto)) {
				achados.add(lugar);
			}
		}
		ordenar(achados, perto);
		return achados;
	}

	private static void ordenar(List<JsonObject> lista, final double[] pos) {
		if (pos != null) {
			lista.sort(Comparator.comparingDouble(l -> distanciaKm(l, pos[0], pos[1])));
		}
	}

	/** Um item de "results"/"result": endereço formatado e em componentes, posição, tipos (e vicinity no nearbysearch). */
	private JsonObject resultado(JsonObject lugar, boolean comVizinhanca) {
		String bairroTipos = "sublocality_level_1,sublocality,neighborhood,political";
		JsonArray componentes = new JsonArray();
		if (lugar.has("numero")) {
			componentes.add(componente(texto(lugar, "numero"), texto(lugar, "numero"), "street_number"));
		}
		componentes.add(componente(texto(lugar, "logradouro"), texto(lugar, "logradouro"), "route"));
		componentes.add(componente(texto(lugar, "bairro"), texto(lugar, "bairro"), bairroTipos));
		componentes.add(componente(texto(lugar, "cidade"), texto(lugar, "cidade"), "locality,political"));
		componentes.add(componente(texto(lugar, "cidade"), texto(lugar, "cidade"), "administrative_area_level_2,political"));
		componentes.add(componente(nomeUf(texto(lugar, "uf")), texto(lugar, "uf"), "administrative_area_level_1,political"));
		componentes.add(componente("Brasil", "BR", "country,political"));
		componentes.add(componente(texto(lugar, "cep"), texto(lugar, "cep"), "postal_code"));
		JsonObject item = obj("id", texto(lugar, "id"), "place_id", texto(lugar, "id"), "name", lugar.get("nome"),
				"formatted_address", formatado(lugar), "address_components", componentes, "types", tipos(lugar),
				"geometry", obj("location", latLng(numero(lugar, "lat"), numero(lugar, "lng")), "location_type", "ROOFTOP"));
		if (comVizinhanca) {
			item.addProperty("vicinity", logradouroComNumero(lugar) + " - " + texto(lugar, "bairro") + ", " + texto(lugar, "cidade"));
		}
		return item;
	}

	private static JsonObject componente(String nome, String curto, String tipos) {
		return obj("long_name", nome, "short_name", curto, "types", tipos.split(","));
	}

	private static String[] tipos(JsonObject lugar) {
		return (lugar.has("nome") ? "point_of_interest,establishment" : "street_address").split(",");
	}

	/** Trecho da rota: distância e duração ({text, value}), pontos de início e fim. */
	private static JsonObject trecho(double km, double[] de, double[] ate) {
		long metros = Math.round(km * 1000);
		long segundos = Apoio.segundos(km);
		long minutos = Math.max(1, Math.round(segundos / 60.0));
		String textoDistancia = metros < 1000 ? metros + " m" : String.format(new Locale("pt", "BR"), "%.1f km", metros / 1000.0);
		String textoDuracao = minutos < 60 ? minutos + " min" : (minutos / 60) + " h " + (minutos % 60) + " min";
		return obj("distance", obj("text", textoDistancia, "value", metros), "duration", obj("text", textoDuracao, "value", segundos),
				"start_location", latLng(de[0], de[1]), "end_location", latLng(ate[0], ate[1]));
	}

	/** Endereço do lugar a até 300 m do ponto, ou as coordenadas. */
	private String enderecoEm(double[] pos) {
		JsonObject lugar = maisProximo(pos[0], pos[1]);
		return lugar != null && distanciaKm(lugar, pos[0], pos[1]) <= 0.3 ? formatado(lugar) : pos[0] + "," + pos[1];
	}

	private double[] pontoDe(String texto) {
		double[] pos = posicao(texto);
		List<JsonObject> achados = pos == null && texto != null ? buscar(texto, null) : new ArrayList<JsonObject>();
		return achados.isEmpty() ? pos : new double[] {numero(achados.get(0), "lat"), numero(achados.get(0), "lng")};
	}

	/** "lat,lng" -> {lat, lng}; null se não for uma posição. */
	private static double[] posicao(String texto) {
		String[] partes = texto == null ? new String[0] : texto.split(",");
		Double lat = partes.length == 2 ? numero(partes[0]) : null;
		Double lng = partes.length == 2 ? numero(partes[1]) : null;
		return lat == null || lng == null ? null : new double[] {lat, lng};
	}

	private static double[] interpolar(double[] a, double[] b, double fracao) {
		return new double[] {a[0] + (b[0] - a[0]) * fracao, a[1] + (b[1] - a[1]) * fracao};
	}

	private static JsonObject latLng(double lat, double lng) {
		return obj("lat", Apoio.arredondar(lat, 7), "lng", Apoio.arredondar(lng, 7));
	}

	private JsonObject resposta(String campo, List<JsonObject> lugares, boolean comVizinhanca) {
		JsonArray itens = new JsonArray();
		for (JsonObject lugar : lugares) {
			itens.add(resultado(lugar, comVizinhanca));
		}
		return obj("status", itens.size() == 0 ? "ZERO_RESULTS" : "OK", campo, itens);
	}

	/** "Rua X, 123 - Bairro, Cidade - UF, CEP, Brasil", como o formatted_address do Google. */
	static String formatado(JsonObject lugar) {
		return logradouroComNumero(lugar) + " - " + texto(lugar, "bairro") + ", " + texto(lugar, "cidade") + " - "
				+ texto(lugar, "uf") + ", " + texto(lugar, "cep") + ", Brasil";
	}

	private static String logradouroComNumero(JsonObject lugar) {
		return texto(lugar, "logradouro") + (lugar.has("numero") ? ", " + texto(lugar, "numero") : "");
	}

	private String nomeUf(String sigla) {
		JsonObject uf = Apoio.buscar(ufs, "sigla", sigla);
		return uf == null ? sigla : Apoio.texto(uf, "nome");
	}

	private static String texto(JsonObject lugar, String campo) {
		return lugar.has(campo) ? lugar.get(campo).getAsString() : "";
	}
}
