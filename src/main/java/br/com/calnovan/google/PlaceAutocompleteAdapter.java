package br.com.calnovan.google;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * <b>Adaptador para ser usado em AutoCompleteTextView, realizando chamadas<br>
 * utilizando PlacesAutocompleteRequest</b>
 * */
public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceAutocompleteAdapter.PlaceAutocomplete> {

	private LayoutInflater inflater;

	private ArrayList<PlaceAutocomplete> mResultList;
	private LatLngBounds mBounds;
	private AutocompleteFilter mPlaceFilter;

	private Context mContext;

	/**
	 * Starts hidden: until showData(true) the adapter reports no rows and
	 * updateAutocompleteResults sends no request.
	 */
	private boolean visible = false;

	/**
	 * @param context
	 *            Context.
	 * @param resource
	 *            Resource ID for the Layout.
	 * @param textViewResourceId
	 *            Resource ID for the TextView within the Layout.
	 * @param bounds
	 *            Used to specify the search bounds.
	 * @param filter
	 *            Used to specify place types.
	 */

	public PlaceAutocompleteAdapter(Context context, int resource, int textViewResourceId, LatLngBounds bounds,
			AutocompleteFilter filter) {

		super(context, resource, textViewResourceId);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBounds = bounds;
		mContext = context;
		mPlaceFilter = filter;
	}

	/**
	 * Define o bounds para a busca.
	 * 
	 * @param bounds
	 *            Bounds.
	 * */
	public void setBounds(LatLngBounds bounds) {

		mBounds = bounds;
	}

	/**
	 * Retorna o numero de items a serem exibidos, zero caso não definido para
	 * showData(); false
	 */
	@Override
	public int getCount() {

		// The list is kept while hidden, so showData(true) shows the last results again without a
		// new request.
		return (mResultList == null || !visible) ? 0 : mResultList.size();
	}

	/**
	 * @param position
	 *            Posição do item na lista.
	 * @return PlaceAutocomplete.
	 */
	@Override
	public PlaceAutocomplete getItem(int position) {

		return mResultList.get(position);
	}

	/**
	 * @param position
	 *            Posição.
	 * @return ID do item em uma forma numerica, útil na hora de pegar os itens clicados/selecionados.
	 */
	@Override
	public long getItemId(int position) {

		// Derived from the placeId text, so the same place keeps the same ID when the list is
		// replaced.
		return mResultList.get(position).placeId.toString().hashCode();
	}

	/**
	 * Atualiza o autocomplete de acordo com a string pesquisada (constraint).
	 * 
	 * @param constraint
	 */
	public void updateAutocompleteResults(CharSequence constraint) {

		// Skipping while hidden avoids a request, and its usage event, whose result nobody would
		// see.
		if (!visible) {
			return;
		}

		// atualiza a lista de acordo com o resultado da pesquisa
		PlacesAutocompleteRequest.ICallbackPlaces icb = new PlacesAutocompleteRequest.ICallbackPlaces() {

			@Override
			public void callback(final ArrayList<PlaceAutocomplete> listaEnderecos) {

				// Created inside the callback, which the request delivers from onPostExecute on
				// the main thread. The handler therefore binds to the main looper, and the list is
				// swapped there, where getCount and getView read it.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {

						// lista chamada apenas de dentro da main UI thread
						mResultList = listaEnderecos;

						// Notify the adapter of the changes
						notifyDataSetChanged();
					}
				});
			}
		};
		// A new call cancels the previous pending one, so only the last text typed within the
		// delay reaches the callback.
		PlacesAutocompleteRequest.getInstance(mContext).getAutocomplete(mContext, constraint, icb);
	}

	/**
	 * Define se os resultados da pesquisa serão visíveis ou não
	 * 
	 * @param visible
	 */
	public void showData(boolean visible) {

		this.visible = visible;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		super.getView(position, convertView, parent);

		// infla a View caso null, senão reaproveita o ViewHolder
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.endereco_autocomplete_row, parent, false);
			holder = new ViewHolder();
			holder.txtLogradouro = (TextView) convertView.findViewById(R.id.txtAutocompleteLogradouro);
			holder.txtComplemento = (TextView) convertView.findViewById(R.id.txtComplementoEndereco);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// modifica os text
		PlaceAutocomplete item = mResultList.get(position);

		// Both structured parts must be non-empty; otherwise the row falls back to splitting the
		// full description.
		if (!Util.ehVazio(item.main_text) && !Util.ehVazio(item.secondary_text)) {
			holder.txtLogradouro.setText(item.main_text);
			holder.txtComplemento.setText(item.secondary_text);
		}
		else {
			try {
				// divide a description, procurando por "-" ou ","
				String[] split = item.description.toString().split("(,|-){1}");
				// Splits at every comma or hyphen: "Rua A, 100 - Centro" gives "Rua A", " 100 ", "
				// Centro", so the row shows "Rua A" and "100" and the rest is dropped.
				holder.txtLogradouro.setText(split[0].trim());
				// With no comma or hyphen the array has one element, this index throws and the
				// catch shows the whole description alone.
				holder.txtComplemento.setText(split[1].trim());
			}
			catch (Exception ex) {
				// não foi possivel realizar o split, atualiza o logradouro e mantem o complemento vazio
				holder.txtLogradouro.setText(item.description.toString());
				holder.txtComplemento.setText("");
			}
		}
		return convertView;
	}

	/**
	 * <b>Sub-classe auxiliar para encapsular o JSON sobre cada local.<b>
	 */
	public static class PlaceAutocomplete {

		public CharSequence placeId;
		public CharSequence description;
		public CharSequence[] types;

		private String main_text;
		public String secondary_text;

		PlaceAutocomplete(CharSequence placeId, CharSequence description, CharSequence[] types, String main_text,
				String secondary_text) {

			this.placeId = placeId;
			this.description = description;
			this.types = types;

			this.main_text = main_text;
			this.secondary_text = secondary_text;
		}

		/**
		 * Types treated as plain address parts; getApelido gives no nickname when any of the
		 * place's types is in this list.
		 */
		public static String[] PLACES_STREET_LEVEL_TYPES = { "administrative_area_level_1",
				"administrative_area_level_2", "administrative_area_level_3", "administrative_area_level_4",
				"administrative_area_level_5", "colloquial_area", "country", "route", "street_address", "street_number",
				"sublocality", "sublocality_level_4", "sublocality_level_5", "sublocality_level_3",
				"sublocality_level_2", "sublocality_level_1" };

		public String getMainText() {

			// When main_text is empty, falls back to the description up to its first comma or
			// hyphen.
			if (!Util.ehVazio(this.main_text.toString())) {
				return this.main_text.toString();
			}
			return description.toString().split(",|-")[0];
		}

		public String getApelido() {

			// Returns null as soon as one type is an address-level type, e.g. a result typed
			// "route"; otherwise the main text serves as the nickname.
			for (CharSequence tipo : types) {
				if (ArrayUtils.contains(PLACES_STREET_LEVEL_TYPES, tipo.toString())) {
					return null;
				}
			}
			return getMainText();
		}

		@Override
		public String toString() {

			// AutoCompleteTextView fills the field with toString() of the chosen item, so
			// selecting a row inserts the full description.
			return description.toString();
		}
	}

	static class ViewHolder {

		TextView txtLogradouro;
		TextView txtComplemento;
	}
}
