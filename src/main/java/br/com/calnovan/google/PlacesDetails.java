package br.com.calnovan.google;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.CustomApplication;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;

import org.json.JSONObject;

/**
 * Looks up one place by place_id through the Places Details service and returns its id, name and
 * coordinates.
 */
public class PlacesDetails {

	private static PlacesDetails instance;

	/**
	 * Construtor privado, utilizar getInstance().
	 */
	private PlacesDetails() {

	}

	/**
	 * @param context
	 * @return instância de PlacesDetails.
	 */
	public static PlacesDetails getInstance(Context context) {

		if (instance == null) {
			instance = new PlacesDetails();
		}
		// Replaced with the application context on every call, so the shared instance never holds
		// an Activity.
		instance.context = context.getApplicationContext();
		return instance;
	}

	private Context context;
	/**
	 * Filled with the API key and the place_id as given.
	 */
	private final static String URL = "https://maps.googleapis.com/maps/api/place/details/json?key=%s&placeid=%s";

	/**
	 * Cria um CustomPlace implements Place para ser utilizado nos callbacks dos Adapters.
	 * 
	 * @param url
	 *            String da URL sendo consultada para a Google Places API.
	 * @return CustomPlace com o nome e LatLng do local, ou null em caso de erro.
	 */
	private CustomPlace requestPlaceDetails(String url) {

		// The request is made on the calling thread; no thread is started here.
		JSONObject jsonAPI = LocationGooglePlayRetriever.ParserJson.getJSONfromURL(url);
		try {
			// A non-OK status, a missing result, or any missing field below ends in null; every
			// failure path logs first.
			if (jsonAPI != null && jsonAPI.has("status") && "ok".equalsIgnoreCase(jsonAPI.getString("status"))
					&& jsonAPI.has("result")) {

				JSONObject result = jsonAPI.getJSONObject("result");
				JSONObject geometry = result.getJSONObject("geometry");
				JSONObject location = geometry.getJSONObject("location");
				// The id field of the result is returned, not the place_id that was queried.
				return new CustomPlace(result.getString("id"), result.getString("name"),
						location.getDouble("lat"), location.getDouble("lng"));
			}
			else {
				// JSON diferente do esperado
				if (jsonAPI != null && jsonAPI.has("status")) {
					Util.log("PlaceDetails, erro ao contactar API: " + jsonAPI.getString("status"));
				}
				else {
					Util.log("PlaceDetails, erro ao contactar API");
				}
			}
		}
		catch (Exception ex) {
			Util.log("PlaceDetails, resposta inválida: " + ex);
		}
		return null;
	}

	/**
	 * Retorna o local pelo place_id, ou null em caso de falha.
	 * 
	 * @param placeId
	 *            Id do local.
	 * @return PlaceDetails ou null.
	 */
	public CustomPlace getPlaceDetails(CharSequence placeId) {

		// The URL is built before the usage event is logged; the event is counted even when the
		// lookup then fails.
		String urlFormat = String.format(URL, ClienteSetupObj.carregar(context).getChave_google_api(), placeId);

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
						context.getString(R.string.ga_consumo_google_places), "Place Details", null);
			}
		}

		return requestPlaceDetails(urlFormat);
	}
}
