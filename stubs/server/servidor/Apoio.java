// Stand-in do servidor do app do passageiro: apoio comum (distâncias, textos, montagem e leitura de JSON).
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Apoio {

	/** Velocidade média usada para estimar tempos (km/h). */
	static final double VELOCIDADE_KMH = 30.0;
	private static final Gson GSON = new Gson();

	private Apoio() {
	}

	/** Erro de regra: o servidor responde {"success":false,"error":mensagem} (e os métodos do taxista a lançam). */
	static class Falha extends IllegalStateException {
		private static final long serialVersionUID = 1L;

		Falha(String mensagem) {
			super(mensagem);
		}
	}

	static void exigir(boolean condicao, String mensagem) {
		if (!condicao) {
			throw new Falha(mensagem);
		}
	}

	/** Distância em linha reta (haversine), em km. */
	static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Distância de um objeto com lat/lng (taxista, lugar) até a posição. */
	static double distanciaKm(JsonObject objeto, double lat, double lng) {
		return distanciaKm(numero(objeto, "lat"), numero(objeto, "lng"), lat, lng);
	}

	/** Tempo de percurso, em segundos, na velocidade média. */
	static long segundos(double km) {
		// Fixed 30 km/h for every trip, so 1 km gives 120 s. Google's directions durations come
		// from roads and traffic.
		return Math.round(km / VELOCIDADE_KMH * 3600);
	}

	static double arredondar(double valor, int casas) {
		double fator = Math.pow(10, casas);
		return Math.round(valor * fator) / fator;
	}

	/** Número com ponto decimal (ex.: "1.2"), como o app lê com Double.parseDouble. */
	static String decimal(double valor, int casas) {
		return String.format(Locale.US, "%." + casas + "f", valor);
	}

	/** Texto para busca: minúsculo, sem acentos e sem pontuação. */
	static String normalizar(String texto) {
		String semAcento = Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return semAcento.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
	}

	/** Cada palavra da busca aparece (como trecho) no texto. */
	static boolean contemPalavras(String texto, String busca) {
		String alvo = normalizar(texto);
		String termos = normalizar(busca);
		for (String termo : termos.split(" ")) {
			if (!alvo.contains(termo)) {
				return false;
			}
		}
		return !termos.isEmpty();
	}

	/** Objeto JSON a partir de pares nome, valor (valores null viram JSON null, que o Gson omite na saída). */
	static JsonObject obj(Object... pares) {
		JsonObject objeto = new JsonObject();
		for (int i = 0; i < pares.length; i += 2) {
			Object valor = pares[i + 1];
			objeto.add((String) pares[i], valor instanceof JsonElement ? (JsonElement) valor : GSON.toJsonTree(valor));
		}
		return objeto;
	}

	static JsonArray arr(List<JsonObject> itens) {
		JsonArray array = new JsonArray();
		for (JsonObject item : itens) {
			array.add(item);
		}
		return array;
	}

	static List<JsonObject> lista(JsonArray array) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonElement e : array) {
			lista.add(e.getAsJsonObject());
		}
		return lista;
	}

	/** Texto de um campo (null se ausente, não primitivo ou vazio). */
	static String texto(JsonObject objeto, String campo) {
		JsonElement e = objeto == null ? null : objeto.get(campo);
		return e == null || !e.isJsonPrimitive() || e.getAsString().trim().isEmpty() ? null : e.getAsString().trim();
	}

	static Double numero(JsonObject objeto, String campo) {
		return numero(texto(objeto, campo));
	}

	static Double numero(String texto) {
		try {
			return texto == null ? null : Double.valueOf(texto.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static boolean vazio(String texto) {
		return texto == null || texto.trim().isEmpty();
	}

	/** O primeiro objeto cujo campo tem o valor (null se nenhum). */
	static JsonObject buscar(List<JsonObject> objetos, String campo, String valor) {
		List<JsonObject> achados = filtrar(objetos, campo, valor);
		return achados.isEmpty() ? null : achados.get(0);
	}

	static List<JsonObject> filtrar(List<JsonObject> objetos, String campo, String valor) {
		List<JsonObject> lista = new ArrayList<>();
		for (JsonObject objeto : objetos) {
			if (valor != null && valor.equals(texto(objeto, campo))) {
				lista.add(objeto);
			}
		}
		return lista;
	}
}
