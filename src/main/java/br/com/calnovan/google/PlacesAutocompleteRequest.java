package br.com.calnovan.google;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.CustomApplication;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;
import br.com.calnovan.google.PlaceAutocompleteAdapter.PlaceAutocomplete;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>Utilitário para consultar a Google Place API para pegar o autocomplete<br>
 * <br>
 * Singleton, para uso dinâmico em métodos</b>
 * */
public class PlacesAutocompleteRequest {

	private static PlacesAutocompleteRequest instance;

	/**
	 * Construtor privado, utilizar getInstance().
	 */
	private PlacesAutocompleteRequest() {

	}

	/**
	 * <b>Tempo (em ms) de ESPERA antes de cada consulta de autocomplete<br>
	 * <br>
	 * Uma nova chamada cancela a anterior, de modo que apenas a ultima chamada é efetuada</b>
	 * */
	public static int AUTOCOMPLETE_REQUEST_DELAY = 300;

	/**
	 * Distância (em metros) de raio de preferência do usuário para as requisições. Os resultados, no entanto, podem estar além dessa
	 * distância.
	 */
	private static int AUTOCOMPLETE_PREFERENCE_DISTANCE = 5000;

	/**
	 * @param context
	 *            Instância do contexto para inicialização modular.
	 * @return Instância para utilização de PlacesAutocomplete como um método estático.
	 */
	public static PlacesAutocompleteRequest getInstance(Context context) {

		if (instance == null) {
			instance = new PlacesAutocompleteRequest();
		}
		// Replaced with the application context on every call, so the shared instance never holds
		// an Activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	private Context context;

	/**
	 * Filled in order: key, encoded input, latitude, longitude, radius; the location only biases
	 * results toward the user.
	 */
	private final static String URL_LOCATION = "https://maps.googleapis.com/maps/api/place/autocomplete/json?key=%s&input=%s&location=%s,%s&radius=%s&language=pt-BR";
	/**
	 * Used without a GPS fix: key, encoded input and radius, with no location to centre it.
	 */
	private final static String URL_NO_LOCATION = "https://maps.googleapis.com/maps/api/place/autocomplete/json?key=%s&input=%s&radius=%s&language=pt-BR";

	/**
	 * Utiliza a URL da Google Places API para fazer o request.
	 *
	 * @param url
	 *            URL.
	 * @return Lista com o resultado da pesquisa.
	 */
	private ArrayList<PlaceAutocomplete> requestAutocomplete(String url) {

		// A non-OK status or a missing predictions array is logged and yields an empty list.
		JSONObject jsonAPI = LocationGooglePlayRetriever.ParserJson.getJSONfromURL(url);
		ArrayList<PlaceAutocomplete> listaAutocomplete = new ArrayList<PlaceAutocomplete>();
		// An exception, e.g. a prediction lacking place_id, description, types,
		// structured_formatting or main_text, ends the loop; predictions parsed before it are
		// still returned.
		try {
			// verifica se possui a lista de sugestões
			if (jsonAPI != null && jsonAPI.has("status") && "ok".equalsIgnoreCase(jsonAPI.getString("status"))
					&& jsonAPI.has("predictions")) {
				JSONArray jsonArray = jsonAPI.getJSONArray("predictions");
				int length = jsonArray.length();
				JSONObject local = null;
				JSONArray jsonArrTypes;
				CharSequence[] types = null;
				CharSequence placeID;
				CharSequence description;

				// para cada local da lista...
				for (int i = 0; i < length; i++) {
					local = (JSONObject) jsonArray.get(i);
					placeID = local.getString("place_id");
					description = local.getString("description");

					if (local.getJSONArray("types") != null) {
						jsonArrTypes = local.getJSONArray("types");
						types = new CharSequence[local.getJSONArray("types").length()];
						for (int k = 0, max = jsonArrTypes.length(); k < max; k++) {
							types[k] = (CharSequence) jsonArrTypes.get(k);
						}
					}
					else {
						types = null;
					}
					String main_text = null;
					String secondary_text = null;
					if (local.getJSONObject("structured_formatting") != null) {
						JSONObject struct = local.getJSONObject("structured_formatting");
						main_text = struct.getString("main_text");
						// secondary_text is optional and stays null when absent; the adapter then
						// splits the description.
						secondary_text = struct.optString("secondary_text", null);
					}
					listaAutocomplete.add(new PlaceAutocomplete(placeID, description, types, main_text,
							secondary_text));
				}
			}
			else {
				// JSON diferente do esperado
				if (jsonAPI != null && jsonAPI.has("status")) {
					Util.log("PlaceAutocomplete, erro ao contactar API: " + jsonAPI.getString("status"));
				}
				else {
					Util.log("PlaceAutocomplete, erro ao contactar API");
				}
			}
		}
		catch (Exception ex) {
		}
		return listaAutocomplete;
	}

	/**
	 * Execução <b>assíncrona</b> do AutocompleteAsyncTask e seu callback através de um ICallback.
	 */
	private class AutocompleteAsyncTask extends AsyncTask<Object, Void, ArrayList<PlaceAutocomplete>> {

		private Context contexto;
		private ICallbackPlaces cb = null;

		@Override
		protected ArrayList<PlaceAutocomplete> doInBackground(Object... param) {

			// Stored here for onPostExecute, which AsyncTask runs on the main thread after this
			// method.
			this.contexto = (Context) param[0];
			CharSequence constraint = (CharSequence) param[1];
			this.cb = (ICallbackPlaces) param[2];

			try {
				// Debounce: a newer getAutocomplete call cancels this task with interruption, so
				// the sleep throws and no request is made. E.g. typing "pa" then "par" within 300
				// ms sends only "par".
				Thread.sleep(AUTOCOMPLETE_REQUEST_DELAY);
			}
			catch (InterruptedException e) {
				// Null marks an abandoned search; onPostExecute skips it.
				return null;
			}
			System.out.println("TXMDBG - " + constraint);
			return getAutocomplete(constraint);
		}

		@Override
		protected void onPostExecute(ArrayList<PlaceAutocomplete> result) {

			// An empty list still reaches the callback, which then clears the shown suggestions.
			if (result != null) {
				// Instância foi preenchida e chama o callback
				this.cb.callback(result);
			}
		}
	}

	/**
	 * Holds the latest task so the next call can cancel it.
	 */
	public AutocompleteAsyncTask autocompleteTask;

	/**
	 * <b>Interface de callback para obter a lista de locais.</b>
	 * */
	public interface ICallbackPlaces {
		public void callback(ArrayList<PlaceAutocomplete> listaEnderecos);
	}

	/**
	 * Inicializa um AutocompleteAsyncTask que realiza a consulta para autocompletar, retornando a lista em um<br>
	 * ICallbackPlaces obrigatório. AUTOCOMPLETE_REQUEST_DELAY define o tempo de espera entre chamadas, e interrompe<br>
	 * se um novo parâmetro de busca for solicitado antes do término desse tempo.
	 * 
	 * @param context
	 *            Contexto.
	 * @param constraint
	 *            CharSequence a ser pesquisada (parte do nome do local).
	 * @param icb
	 *            <b>Obrigatório</b> ICallbackPlaces para o recebimento da lista-resultado. Com a lista vazia, os items não serão mostrados.
	 */
	public void getAutocomplete(Context context, CharSequence constraint, ICallbackPlaces icb) {

		// Without a callback nothing starts, and a pending task is not cancelled.
		if (icb == null) {
			return;
		}
		if (autocompleteTask != null) {
			// Passing true interrupts a task still sleeping. A task already past the sleep
			// finishes its request but, being cancelled, never calls back.
			autocompleteTask.cancel(true);
		}
		autocompleteTask = new AutocompleteAsyncTask();
		autocompleteTask.execute(context, constraint, icb);
	}

	/**
	 * Retorna o autocomplete como uma ArrayList de PlaceAutocomplete. A melhor forma de chamar esse método é através de uma AsyncTask.
	 * 
	 * @param constraint
	 *            CharSequence para ser pesquisada (nome do local).
	 * @return ArrayList de PlaceAutocomplete.
	 */
	public ArrayList<PlaceAutocomplete> getAutocomplete(CharSequence constraint) {

		// Each request is counted before it is sent, even if it then fails.
		if (context != null) {
			// contabiliza a consulta ao google
			CustomApplication application = null;
			if (BaseFragmentActivity.class.isAssignableFrom(context.getClass())) {
				application = (CustomApplication) ((BaseFragmentActivity) context).getApplication();
			}
			else if (CustomApplication.class.isAssignableFrom(context.getClass())) {
				application = (CustomApplication) context;
			}
			if (application != null) {
				Util.logGAEvent(application.getDefaultTracker(), context.getString(R.string.ga_consumo_google),
						context.getString(R.string.ga_consumo_google_places), "Autocomplete", null);
			}
		}

		LocationGooglePlayRetriever gpsLocation = LocationGooglePlayRetriever.getInstance(context);
		// Encoded for the query string, e.g. "Av Paulista" becomes "Av%20Paulista".
		String input = Uri.encode(String.valueOf(constraint));

		// With a GPS fix the search is biased around it; otherwise it is sent without a location.
		if (gpsLocation.getGPSData() != null) {
			LatLng latLng = gpsLocation.getGPSData().getLatLng();
			String chaveApi = ClienteSetupObj.carregar(context).getChave_google_api();

			String urlFormat = String.format(URL_LOCATION, chaveApi, input, latLng.latitude, latLng.longitude,
					AUTOCOMPLETE_PREFERENCE_DISTANCE);
			return requestAutocomplete(urlFormat);
		}
		else {
			String chaveApi = ClienteSetupObj.carregar(context).getChave_google_api();

			String urlFormat = String.format(URL_NO_LOCATION, chaveApi, input, AUTOCOMPLETE_PREFERENCE_DISTANCE);
			return requestAutocomplete(urlFormat);
		}
	}
}
