package br.com.calnovan.google;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.CustomApplication;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj.EnderecoJson;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches points of interest around a location from the Places Nearby Search service.
 */
public class PlacesAround {

	private static PlacesAround instance;

	/**
	 * Construtor privado, utilizar getInstance().
	 */
	private PlacesAround() {

	}

	/**
	 * @param context
	 * @return instância de PlacesAround.
	 */
	public static PlacesAround getInstance(Context context) {

		if (instance == null) {
			instance = new PlacesAround();
		}
		// Replaced with the application context on every call, so the shared instance never holds
		// an Activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	private Context context;
	/**
	 * Filled in order: API key, latitude, longitude, radius in metres; e.g. -23.55, -46.63 and 500
	 * give location=-23.55,-46.63&radius=500.
	 */
	private final static String URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?key=%s&location=%s,%s&radius=%s&language=pt-BR";

	/**
	 * Requisita os locais próximos utilizando a URL dada e retorna a lista de EnderecoJson.
	 * 
	 * @param url
	 *            Url para a busca.
	 * @return ArrayList de EnderecoJson
	 */
	private ArrayList<EnderecoJson> searchNearbyPlaces(String url) {

		JSONObject jsonAPI = LocationGooglePlayRetriever.ParserJson.getJSONfromURL(url);
		ArrayList<EnderecoJson> listaNearby = new ArrayList<ListaEnderecosObj.EnderecoJson>();

		// A failed fetch yields an empty list, never null.
		if (jsonAPI == null) {
			return listaNearby;
		}

		// Any exception ends parsing; entries added before it are still returned.
		try {
			// The status is compared ignoring case, so the service's "OK" passes; any other status
			// yields an empty list.
			if (jsonAPI.has("status") && "ok".equalsIgnoreCase(jsonAPI.getString("status"))) {

				// se possui a lista de resultados
				if (jsonAPI.has("results")) {

					JSONArray jsonArray = jsonAPI.getJSONArray("results");
					int length = jsonArray.length();

					JSONObject local = null;
					JSONArray jsonArrTypes;
					String name;
					String vicinity;

					for (int i = 0; i < length; i++) {

						// para cada local da lista...
						local = (JSONObject) jsonArray.get(i);

						// Entries missing any of these four keys are skipped rather than ending
						// the parse.
						if (local != null && local.has("types") && local.has("vicinity") && local.has("name")
								&& local.has("geometry")) {

							// adiciona na lista apenas se o local for em razão de um ponto de interesse (point of interest)
							boolean hasPOI = false;
							jsonArrTypes = local.getJSONArray("types");
							for (int j = 0, max = jsonArrTypes.length(); j < max; j++) {
								// Keeps only entries whose types include point_of_interest; a
								// plain route or locality is dropped.
								if ("point_of_interest".equalsIgnoreCase((String) jsonArrTypes.get(j))) {
									hasPOI = true;
									break;
								}
							}

							if (!hasPOI) {
								continue;
							}

							EnderecoJson enderecoJson = new EnderecoJson();
							JSONObject location = local.getJSONObject("geometry").getJSONObject("location");
							Double lat = new Double(location.getString("lat"));
							Double lng = new Double(location.getString("lng"));
							enderecoJson.setLat(lat);
							enderecoJson.setLng(lng);
							// place_id is optional here, unlike the keys checked above.
							enderecoJson.setPlaceId(local.optString("place_id"));
							name = local.getString("name");
							enderecoJson.setApelido(name);
							vicinity = local.getString("vicinity");
							enderecoJson.setEndereco(vicinity);

							listaNearby.add(enderecoJson);
						}
					}
				}
			}
		}
		catch (Exception ex) {
		}

		return listaNearby;
	}

	/**
	 * Retorna em uma callback a lista de locais próximos com uma localização.<br>
	 * A lista está vazia em caso de exceção.
	 * 
	 * @param loc
	 *            Localizacao. Caso null, tentará utilizar a localização do usuário (sem ela, a lista vem vazia).
	 * @param radius
	 *            Raio de distância em metros.
	 * @param callback
	 *            Callback com a lista encontrada.
	 */
	public void getNearbyPlaces(LatLng loc, int radius, final ICallback callback) {
		// Without an explicit location the last GPS fix is used.
		if (loc == null && LocationGooglePlayRetriever.getInstance(context).getGPSData() != null) {
			loc = LocationGooglePlayRetriever.getInstance(context).getGPSData().getLatLng();
		}
		final ArrayList<EnderecoJson> lista = new ArrayList<ListaEnderecosObj.EnderecoJson>();
		// With no location or a radius below 1 metre, the callback runs at once on the caller's
		// thread with an empty list.
		if (radius < 1 || loc == null) {
			callback.callback(null, lista);
			return;
		}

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
						context.getString(R.string.ga_consumo_google_places), "Nearby Search", null);
			}
		}

		// The URL is built on the calling thread; only the request and parsing run on the new
		// thread.
		final String url = String.format(URL, ClienteSetupObj.carregar(context).getChave_google_api(), loc.latitude,
				loc.longitude, radius);

		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Runs on this background thread, not the main thread, so UI changes in the
				// callback must be posted by the caller. The first argument is always null.
				callback.callback(null, searchNearbyPlaces(url));
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
}
