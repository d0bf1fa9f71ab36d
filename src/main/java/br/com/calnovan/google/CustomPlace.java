/*
 * Holds a place built from an id, a name and a latitude/longitude pair, so it can be passed
 * wherever a Place is expected. Only the id, name and coordinates come from the constructor; every
 * other Place accessor returns a fixed null, zero or false.
 */
package br.com.calnovan.google;

import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;
import java.util.Locale;

public class CustomPlace implements Place {

	String id;
	CharSequence name;
	LatLng latLng;

	public CustomPlace(String id, CharSequence name, double lat, double lng) {

		this.id = id;
		this.name = name;
		// The coordinates are wrapped into a LatLng once here, and getLatLng returns this object
		// rather than building a new one.
		this.latLng = new LatLng(lat, lng);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public CharSequence getName() {
		return name;
	}

	@Override
	public LatLng getLatLng() {
		return latLng;
	}

	@Override
	public Place freeze() {
		return null;
	}

	@Override
	public CharSequence getAddress() {
		return null;
	}

	@Override
	public CharSequence getAttributions() {
		return null;
	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public CharSequence getPhoneNumber() {
		return null;
	}

	@Override
	public List<Integer> getPlaceTypes() {
		return null;
	}

	@Override
	public int getPriceLevel() {
		return 0;
	}

	@Override
	public float getRating() {
		return 0;
	}

	@Override
	public LatLngBounds getViewport() {
		return null;
	}

	@Override
	public Uri getWebsiteUri() {
		return null;
	}

	@Override
	public boolean isDataValid() {
		// Reports false whatever the stored fields hold, even when the id, name and coordinates
		// were all supplied.
		return false;
	}
}
