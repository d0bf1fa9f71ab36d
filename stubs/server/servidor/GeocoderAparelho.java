// Stand-in do geocodificador do aparelho (android.location.Geocoder): no celular é o serviço de geocodificação do
// sistema; no hospedeiro (Robolectric) não há nenhum. Esta sombra, registrada em robolectric.properties (shadows=),
// responde getFromLocation e getFromLocationName com os lugares do servidor substituto, pela sua API de geocode
// (url_google_api), lendo o JSON do Google num android.location.Address.
package servidor;

import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import br.com.dorteto.passenger.drivermachine.R;

@Implements(Geocoder.class)
public class GeocoderAparelho {

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		return geocode("latlng=" + latitude + "," + longitude, maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		return geocode("address=" + Uri.encode(locationName), maxResults);
	}

	private static List<Address> geocode(String consulta, int maxResults) throws IOException {
		String url = RuntimeEnvironment.getApplication().getString(R.string.url_google_api) + "maps/api/geocode/json?" + consulta;
		JsonObject json;
		try (InputStreamReader leitor = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(leitor).getAsJsonObject();
		}
		List<Address> enderecos = new ArrayList<>();
		for (JsonElement item : json.getAsJsonArray("results")) {
			if (enderecos.size() < maxResults) {
				enderecos.add(endereco(item.getAsJsonObject()));
			}
		}
		return enderecos;
	}

	/** Um resultado do geocode: componentes (o estado pela sigla, como o app guarda a UF), endereço formatado e posição. */
	private static Address endereco(JsonObject resultado) {
		Address a = new Address(new Locale("pt", "BR"));
		for (JsonElement e : resultado.getAsJsonArray("address_components")) {
			JsonObject c = e.getAsJsonObject();
			String nome = c.get("long_name").getAsString();
			switch (c.getAsJsonArray("types").get(0).getAsString()) {
				case "street_number": a.setSubThoroughfare(nome); break;
				case "route": a.setThoroughfare(nome); break;
				case "sublocality_level_1": a.setSubLocality(nome); break;
				case "locality": a.setLocality(nome); break;
				case "administrative_area_level_2": a.setSubAdminArea(nome); break;
				case "administrative_area_level_1": a.setAdminArea(c.get("short_name").getAsString()); break;
				case "country": a.setCountryName(nome); break;
				case "postal_code": a.setPostalCode(nome); break;
				default: break;
			}
		}
		a.setAddressLine(0, resultado.get("formatted_address").getAsString());
		JsonObject posicao = resultado.getAsJsonObject("geometry").getAsJsonObject("location");
		a.setLatitude(posicao.get("lat").getAsDouble());
		a.setLongitude(posicao.get("lng").getAsDouble());
		return a;
	}
}
