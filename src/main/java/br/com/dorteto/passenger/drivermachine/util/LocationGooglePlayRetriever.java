/*
 * Keeps one shared Google API client that streams fused location fixes to one registered callback
 * and resolves addresses for the app. Each fix is stored as the current location, but it is
 * forwarded only when not paused, not during an address lookup, and in background mode only every
 * 15 seconds. Address lookups run off the main thread: coordinates or a street name go to either
 * the platform Geocoder or an HTTP geocode request, with up to three tries, and the result goes
 * back to an ICallbackAddress. Call getInstance with a non-null context first. Then call
 * startRetrieval before the connection completes, because the connection callbacks use the stored
 * callback.
 */
package br.com.dorteto.passenger.drivermachine.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.CustomApplication;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.gps.ICallbackLocalization;
import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.rota.json.LatLongObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteHistoricoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.DadosEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.calnovan.google.CustomPlace;
import br.com.calnovan.google.PlacesAround;
import br.com.calnovan.google.PlacesDetails;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The class is its own connection and location listener, so the client built in the constructor
 * and the update request made in onConnected both report back to this same object.
 */
public class LocationGooglePlayRetriever implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    // Location updates intervals in ms
    private long FASTEST_UPDATE_INTERVAL = 3000; // 3 secs
    /**
     * Interval requested from the fused provider, while the fastest interval above lets fixes
     * arrive as often as every 3 s.
     */
    private long UPDATE_INTERVAL = 5000; // 5 secs
    /**
     * In background mode a fix is forwarded only if at least this many ms have passed since the
     * last forwarded one. It is also how long after that forward the lookup skip flag may stay set
     * before onLocationChanged clears it.
     */
    private long SLOW_UPDATE_INTERVAL = 15000; // 15 secs

    // Accuracy distance interval
    private float MIN_ACCURACY_DISTANCE = 50.0f; // 50 meters
    /**
     * Bounds for the history search radius in getBestGPSData, which is twice the fix accuracy
     * clamped to 50..500. Accuracy 10 m gives 20, raised to 50. Accuracy 300 m gives 600, lowered
     * to 500.
     */
    private float MAX_ACCURACY_DISTANCE = 500.0f; // 500 meters

    /**
     * Created lazily by getInstance. It keeps the context passed on that first creation for its
     * whole life.
     */
    private static LocationGooglePlayRetriever instance;

    /**
     * A null context never creates anything: it returns the existing instance, which is null
     * before the first real call. A non-null context creates the instance only on the first call,
     * and later contexts are ignored.
     */
    public static LocationGooglePlayRetriever getInstance(Context context){
        if(context == null) {
            return instance;
        }
        if(instance == null){
            instance = new LocationGooglePlayRetriever(context);
        }
        return instance;
    }

    /**
     * Last fix forwarded to the callback. checkGeoLocalization tests it with Util.invalidPosition.
     */
    private GPSDataObj gpsDataObj = null;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set by startRetrieval and used without a null check by onConnected, onLocationChanged and
     * onConnectionFailed.
     */
    private ICallbackLocalization callback;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private boolean pauseGeoLocation = false;
    /**
     * Set when an address lookup starts and cleared by the task's onPostExecute or by the timeout
     * in onLocationChanged. While it is set, fixes are stored but not forwarded.
     */
    private boolean skipGeoLocation = false;
    private boolean backgroundInterval = false;
    /**
     * Wall-clock time in ms of the last forwarded fix. Starting at 0 lets the first background fix
     * pass the 15 s check.
     */
    private long timeCounter = 0;
    private Context context = null;
    /**
     * Builds the client and the request but does not connect. Connection starts only in
     * startRetrieval.
     */
    private LocationGooglePlayRetriever(Context context){
        this.context = context;
        buildGoogleApiClient();
        createLocationRequest();
    }

    /**
     * Registers both the location services API and the Places geo data API on one client. Both
     * connection listeners point at this object.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    public boolean isPlacesAPIConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.hasConnectedApi(Places.GEO_DATA_API);
    }

    /**
     * High accuracy at a 5 s interval with a 3 s floor. showDialog reuses this same request when
     * checking device settings.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only its single button closes it.
     */
    private void createGpsDisabledAlert(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.gps_desligado)
                .setTitle(R.string.aviso)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Checa se o GPS ou a rede de localização está ligado
     */
    public boolean checkGPSActive(boolean abrirConfig, Context context) {

        // Obtendo um instancia do gerenciador de localização
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Verifica se existe algum provedor de localização habilitado
        boolean isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either the GPS or the network provider being enabled counts as active.
        if (isProviderEnabled) {
            return true;
        } else {

            // Se não houver provedor de localização habilitado entao vai
            // abrir um alert de GPS desligado
            if (abrirConfig)
                createGpsDisabledAlert(context);
            // The alert is shown only when abrirConfig is true; the result is false either way.
            return false;
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Only changes how often onLocationChanged forwards fixes. onConnected switches back to online
     * mode on every connection.
     */
    public void setBackgroundInterval() {
        backgroundInterval = true;
        Util.log("BACKGROUND MAP INTERVAL--------");
    }

    public void setOnlineInterval() {
        backgroundInterval = false;
        Util.log("ONLINE MAP INTERVAL--------");
    }

    /**
     * Stops forwarding only; onLocationChanged still stores each new fix in mCurrentLocation.
     */
    public void pauseGeoLocation(){
        pauseGeoLocation = true;
    }

    public void resumeGeoLocation(){
        pauseGeoLocation = false;
    }

    /**
     * Replaces the callback, then connects only if not yet connected. On a client that is already
     * connected, onConnected does not run again, so the new callback gets no immediate last-known
     * fix.
     */
    public void startRetrieval(Context context, ICallbackLocalization callback) {
        this.callback = callback;
        if(!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before any filtering, so getters see the newest fix even when it is not
        // forwarded.
        mCurrentLocation = location;

        // Forward unless paused, skipping, or in background mode with under 15000 ms since the
        // last forward. In background mode with the last forward at t=100000, a fix at t=110000
        // (10000 ms later) is dropped, and one at t=116000 is forwarded.
        if(!(pauseGeoLocation || skipGeoLocation || (backgroundInterval && System.currentTimeMillis() - timeCounter < SLOW_UPDATE_INTERVAL))) {
            gpsDataObj = new GPSDataObj(mCurrentLocation.getLongitude(),
                    mCurrentLocation.getLatitude());

            gpsDataObj.setAcuracia((int)location.getAccuracy());
            gpsDataObj.setQuando(new Date(location.getTime()));

            // The true flag marks a live update, unlike the cached last-known fix sent with false
            // from onConnected. Only this path sets accuracy and time.
            callback.measurementTaken(gpsDataObj, true);
            // Reset only when a fix is actually forwarded, so dropped fixes do not push the next
            // allowed time forward.
            timeCounter = System.currentTimeMillis();
        }

        // Clears the skip flag once more than 15000 ms have passed since the last forward. This
        // runs after the forwarding test, so the fix that clears the flag is not forwarded itself.
        if(skipGeoLocation){
            if((System.currentTimeMillis() - timeCounter) > SLOW_UPDATE_INTERVAL){
                skipGeoLocation = false;
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Util.log("GEO LOCALIZAÇÃO CONECTADA");

        // Can be null when the provider has no fix yet; then no initial measurement is sent.
        mCurrentLocation= LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if(mCurrentLocation != null){
            gpsDataObj = new GPSDataObj(mCurrentLocation.getLongitude(),
                    mCurrentLocation.getLatitude());

            // A cached fix carries only the position, without accuracy or time.
            callback.measurementTaken(gpsDataObj, false);
        }

        // Each connection, including a reconnect after suspension, clears pause and background
        // mode before updates are requested.
        resumeGeoLocation();
        setOnlineInterval();

        // From here on, fixes arrive in onLocationChanged until stopRetrieval removes them.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads to onConnected again, which requests updates anew.
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The failure goes to the callback unchanged. Nothing retries here.
        callback.measurementError(connectionResult);
    }

    public void stopRetrieval() {
        // Updates are removed before disconnecting, and the whole step is skipped when not
        // connected. startRetrieval can reconnect afterwards.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns false when neither fine nor coarse permission is granted. Otherwise it is true only
     * with a connected client, a stored location, a valid forwarded fix, and the fused provider
     * reporting location as available.
     */
    public boolean checkGeoLocalization() {

        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }else{
            if(mGoogleApiClient.isConnected() && mCurrentLocation != null && !Util.invalidPosition(gpsDataObj)){
                LocationAvailability locationAvailability = LocationServices.FusedLocationApi
                        .getLocationAvailability(mGoogleApiClient);

                if(locationAvailability != null){
                    return locationAvailability.isLocationAvailable();
                }
            }
        }

        return false;
    }

    public GPSDataObj getGPSData() {
        return getBestGPSData(false);
    }

    public GPSDataObj getGPSData(boolean onlyPosition) {
        return getBestGPSData(onlyPosition);
    }

    /**
     * Returns null before any fix. With onlyPosition it returns the raw fix; otherwise it may
     * substitute a stored client history position near the fix.
     */
    public GPSDataObj getBestGPSData(boolean onlyPosition) {
        if (mCurrentLocation != null) {
            GPSDataObj current = new GPSDataObj(mCurrentLocation.getLongitude(),
                    mCurrentLocation.getLatitude());

            if (onlyPosition)
                return current;
            else {
                ClienteHistoricoObj clienteHistoricoObj = ClienteHistoricoObj.getInstance();
                // Example: accuracy 120 m gives a 240 m radius, which is within bounds and used as
                // is.
                float distance = mCurrentLocation.getAccuracy() * 2;
                if(distance < MIN_ACCURACY_DISTANCE){
                    distance = MIN_ACCURACY_DISTANCE;
                }else if(distance > MAX_ACCURACY_DISTANCE){
                    distance = MAX_ACCURACY_DISTANCE;
                }
                LatLongObj latLongObj = clienteHistoricoObj.getBestLimitedPositionFrom(new LatLongObj(mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude()), distance);
                // Falls back to the raw fix when the history has no position within the radius.
                if(latLongObj == null)
                    return current;
                else{
                    // GPSDataObj takes longitude first, so the arguments are in (lng, lat) order
                    // here as at every construction in this class.
                    return new GPSDataObj(latLongObj.getLng(), latLongObj.getLat());
                }
            }
        }else{
            return null;
        }
    }

    public GoogleApiClient getGoogleApiClient(){
        return mGoogleApiClient;
    }

    /**
     * Search Location API
     */
    public static class ParserJson {
        @SuppressLint("NewApi")
        public static JSONObject getJSONfromURL(String url) {
            JSONObject jObject = null;
            DefaultHttpClient httpClient = null;
            // Download JSON data from URL
            try {

                // aponta as chamadas do Google para o endereço configurado (R.string.url_google_api)
                url = aplicarUrlGoogleApi(url);

                // Url já codificada: quem chama codifica os valores da query (Uri.encode)
                URL url_format = new URL(url);
                // toURI rejects characters that are not legal in a URI, which is why callers
                // encode query values first.
                URI uri = url_format.toURI();

                // Requisição GET
                HttpGet requisicao = new HttpGet(uri);

                // Enviando URL
                httpClient = new DefaultHttpClient();
                HttpResponse resposta = httpClient.execute(requisicao);

                // Coletando Json listado
                HttpEntity entity = resposta.getEntity();

                // Extraindo a string do conteudo do JSON
                String conteudo = EntityUtils.toString(entity, "UTF-8");

                // Transformando em JSON editável
                jObject = new JSONObject(conteudo);

            } catch (Exception e) {
                Util.log("JSONPARSER - Error in http connection " + e.toString());
            } finally {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            return jObject;

        }

        private static final String PREFIXO_GOOGLE_API = "https://maps.googleapis.com/";

        private static String aplicarUrlGoogleApi(String url) {
            Context ctx = CustomApplication.getInstancia();
            if (ctx == null && instance != null) {
                ctx = instance.context;
            }
            if (ctx == null || url == null || !url.startsWith(PREFIXO_GOOGLE_API)) {
                return url;
            }
            return ctx.getString(R.string.url_google_api) + url.substring(PREFIXO_GOOGLE_API.length());
        }
    }

    /**
     * Returns the first match of up to locais results, or null when there is no match or the
     * Geocoder throws.
     */
    private static Address searchLocationGeocoder(String endereco, int locais, Context context){
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String errorMessage = "";
        List<Address> addresses = null;

        try {
            // getFromLocationName() returns an array of Addresses matching the given name.
            // The results are a best guess and are not guaranteed to be accurate.
            addresses = geocoder.getFromLocationName(endereco,locais);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Serviço indisponível";
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid input values.
            errorMessage = "Lat/Lng inválida";
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            return null;
        } else {
            return addresses.get(0);

        }
    }

    /**
     * Reverse lookup with the same contract: first of up to locais addresses near the point, or
     * null on none or on an exception.
     */
    private static Address searchLocationGeocoder(double lat, double lng, int locais, Context context){
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        String errorMessage = "";
        List<Address> addresses = null;

        try {
            // Using getFromLocation() returns an array of Addresses for the area immediately
            // surrounding the given latitude and longitude. The results are a best guess and are
            // not guaranteed to be accurate.
            addresses = geocoder.getFromLocation(lat, lng, locais);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Serviço indisponível";
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = "Lat/Lng inválida";
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size() == 0) {
            return null;
        } else {
            return addresses.get(0);
        }
    }

    private static JSONObject searchLocationJson(double lat, double lng, int locais, Context context) throws Exception {
        Crashlytics.log("searchLocationJson: "+lat+", "+lng);

        // An analytics event is logged only when the context is a BaseFragmentActivity or the
        // CustomApplication itself; other context types skip it.
        if(context != null){
            CustomApplication app = null;
            if(BaseFragmentActivity.class.isAssignableFrom(context.getClass())){
                BaseFragmentActivity activity = (BaseFragmentActivity) context;
                app = (CustomApplication) activity.getApplication();
            }else if(CustomApplication.class.isAssignableFrom(context.getClass())){
                app = (CustomApplication) context;
            }

            if(app != null){
                Util.logGAEvent(app.getDefaultTracker(),
                        context.getString(R.string.ga_consumo_google),
                        context.getString(R.string.ga_consumo_google_geocode),
                        "Lat/Lng",null);
            }
        }

        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so
        // -23.5 becomes "-23.500000".
        String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&key=%3$s&language="+Util.getBrasilLocale(),
                lat, lng, context.getString(R.string.map_key_gaudium_get)) ;
        return ParserJson.getJSONfromURL(url);
    }

    private static JSONObject searchLocationJson(String localName, int locais, Context context) throws Exception {
        Crashlytics.log("searchLocationJson: "+localName);
        if(context != null){
            CustomApplication app = null;
            if(BaseFragmentActivity.class.isAssignableFrom(context.getClass())){
                BaseFragmentActivity activity = (BaseFragmentActivity) context;
                app = (CustomApplication) activity.getApplication();
            }else if(CustomApplication.class.isAssignableFrom(context.getClass())){
                app = (CustomApplication) context;
            }

            if(app != null){
                Util.logGAEvent(app.getDefaultTracker(),
                        context.getString(R.string.ga_consumo_google),
                        context.getString(R.string.ga_consumo_google_geocode),
                        "Endereço",null);
            }
        }

        // The name is Uri.encode'd here because getJSONfromURL expects an already encoded URL.
        String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?address=%1$s&sensor=true&key=%2$s&language="+Util.getBrasilLocale(),
                Uri.encode(localName), context.getString(R.string.map_key_gaudium_get)) ;
        return ParserJson.getJSONfromURL(url);
    }

    /**
     * Search Address API
     */
    private class EnderecoAsyncTask extends AsyncTask<Object, Void, EnderecoObj> {
        private ICallbackAddress cb = null;
        private Context contexto;
        /**
         * Params are [0] context, [1] a GPSDataObj for a reverse lookup or a String for a name
         * search, [2] the ICallbackAddress, and [3] a Boolean choosing the Geocoder over the HTTP
         * request. This order matches every execute call below.
         */
        @Override
        protected EnderecoObj doInBackground(Object... params) {
            Boolean ehGps = false;
            GPSDataObj gpsDataObj = null;
            JSONObject jsonObject = null;
            String streetName = null;
            EnderecoObj enderecoObjRetorno = null;

            contexto = (Context)params[0];

            if(params[1] instanceof GPSDataObj){
                ehGps = true;
                gpsDataObj = (GPSDataObj) params[1];
            }else{
                streetName = (String) params[1];
            }

            cb = (ICallbackAddress) params[2];

            boolean tentarGeoCoder = false;
            if(params.length >= 3){
                tentarGeoCoder = (Boolean) params[3];
            }

            boolean retornoOk = false;
            // Three attempts in all; the sleep below runs only before the second and third.
            int tentativas = 3;
            // Up to 3 attempts, waiting 1 second between retries
            while(!retornoOk && tentativas > 0){
                try{
                    if(tentativas < 3){
                        SystemClock.sleep(1000);
                    }

                    if(ehGps){
                        if(tentarGeoCoder){
                            Address address = searchLocationGeocoder(gpsDataObj.getLatitude(), gpsDataObj.getLongitude(), 1, contexto);
                            enderecoObjRetorno = translateAddress(address, true);
                        }else{
                            jsonObject = searchLocationJson(gpsDataObj.getLatitude(), gpsDataObj.getLongitude(), 1, contexto);
                            enderecoObjRetorno = translateJsonAddress(jsonObject, true);
                        }

                        // A reverse lookup counts as found only with both a city and a street
                        // line. A null lookup result makes the translate helpers throw, which is
                        // caught and counted as a failed try.
                        if(!Util.ehVazio(enderecoObjRetorno.getCidade()) && !Util.ehVazio(enderecoObjRetorno.getEndereco())){
                            retornoOk = true;
                        }else{
                            retornoOk = false;
                        }
                    }else{
                        if(tentarGeoCoder){
                            Address address = searchLocationGeocoder(streetName, 1, contexto);
                            enderecoObjRetorno = translateAddress(address, false);
                        }else{
                            jsonObject = searchLocationJson(streetName, 1, contexto);
                            enderecoObjRetorno = translateJsonAddress(jsonObject, false);
                        }

                        // A name search counts as found only when it produced coordinates.
                        if(enderecoObjRetorno.getLatLng() != null){
                            retornoOk = true;
                        }else{
                            retornoOk = false;
                        }
                    }
                }catch(Exception e){

                }finally{
                    // Decremented in finally, so attempts that throw also use up a try and the
                    // loop always ends.
                    tentativas--;
                }
            }

            // Null after three failed attempts; the callback then receives null.
            if(retornoOk)
                return enderecoObjRetorno;
            else
                return null;
        }

        private EnderecoObj translateJsonAddress(JSONObject json, boolean ehGps){
            Crashlytics.log("JSONObject: "+json.toString());
            // Fills and returns the shared search instance from EnderecoObj.getInstanceSearch.
            return EnderecoObj.getInstanceSearch().carregarJsonFromGeocode(json,ehGps);
        }

        private EnderecoObj translateAddress(Address address, boolean ehGps){
            Crashlytics.log("Address: "+address.toString());
            return EnderecoObj.getInstanceSearch().carregarFromGeocodeAddress(address,ehGps);
        }

        @Override
        protected void onPostExecute(EnderecoObj enderecoObjRetorno) {
            // AsyncTask runs this on the main thread. Clearing the skip flag lets live fixes flow
            // to the location callback again.
            cb.callback(enderecoObjRetorno);
            skipGeoLocation = false;
        }
    }

    /**
     * A null callback returns before the skip flag is set, so no lookup starts and fixes keep
     * flowing.
     */
    public void getEndereco(Context context, double lat, double longi, boolean tentarGeoCoder, ICallbackAddress callback) {
        if(callback == null){
            return;
        }

        skipGeoLocation = true;
        GPSDataObj gpsDataObj = new GPSDataObj(longi, lat);
        // Starts the HTTP or Geocoder path depending on tentarGeoCoder, with the point in (lng,
        // lat) order.
        new EnderecoAsyncTask().execute(context, gpsDataObj, callback, tentarGeoCoder);
    }

    public void getEndereco(Context context, String street, boolean tentarGeoCoder, ICallbackAddress callback) {
        if(callback == null){
            return;
        }

        skipGeoLocation = true;
        new EnderecoAsyncTask().execute(context, street, callback, tentarGeoCoder);
    }

    /**
     * Runs on a new plain thread, so the callback is invoked on that thread rather than on the
     * main thread. It receives the filled shared search instance, or null when no place details
     * came back.
     */
    public void getEnderecoByPlaceId(final Context ctx, final String placeId, final ICallbackAddress callback) {
        if(callback == null){
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                CustomPlace customPlace = PlacesDetails.getInstance(ctx).getPlaceDetails(placeId);
                if(customPlace != null){
                    EnderecoObj.getInstanceSearch().carregarFromPlace(customPlace, true);
                }
                callback.callback(customPlace != null ? EnderecoObj.getInstanceSearch() : null);
            }
        });
        thread.start();
    }

    /**
     * Uses getGPSData, so the lookup point may be a nearby history position rather than the raw
     * fix. The HTTP path is always used. With no fix, the callback gets null at once and the skip
     * flag stays clear.
     */
    public void getEndereco(Context context, ICallbackAddress callback) {
        if(callback == null){
            return;
        }

        if(getGPSData() == null){
            callback.callback(null);
        }else{
            skipGeoLocation = true;
            new EnderecoAsyncTask().execute(context, getGPSData(), callback, false);
        }
    }


    /**
     * Encodes providers as a sum: GPS adds 2 and network adds 1. Both give 3, GPS only 2, network
     * only 1, none 0.
     */
    public int getActiveProviders(){
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        int provedores = 0;

        provedores += 2 * ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? 1 : 0);
        provedores += ((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ? 1 : 0);

        return provedores;
    }

    public void buscarPontosInteresse(final EnderecoObj enderecoObj, final ICallback callback){
        LatLng latLng = enderecoObj != null ? enderecoObj.getLatLng() : null;
        // A null enderecoObj passes a null center to the nearby search, with a radius argument of
        // 200.
        PlacesAround.getInstance(context).getNearbyPlaces(latLng, 200, new ICallback() {
            @Override
            public void callback(String msgErro, final Serializable resposta) {
                final ArrayList<DadosEnderecoObj> locais = new ArrayList<>();
                // Any response that is not a list leaves locais empty, and the callback still runs
                // with that empty list.
                if(resposta != null && resposta instanceof ArrayList<?>){
                    ArrayList<ListaEnderecosObj.EnderecoJson> locaisRetorno = (ArrayList<ListaEnderecosObj.EnderecoJson>)resposta;

                    for(ListaEnderecosObj.EnderecoJson itemRetorno : locaisRetorno){
                        DadosEnderecoObj dadosEnderecoObj = new DadosEnderecoObj();

                        // Normalized before the address line is read for the second line.
                        itemRetorno.normalizarEnderecoPlaces(itemRetorno.getEndereco());

                        dadosEnderecoObj.setPrimeiraLinha(itemRetorno.getApelido());
                        dadosEnderecoObj.setSegundaLinha(itemRetorno.getEndereco());

                        // A result whose city has no UF takes the UF of the given address, when
                        // that address has one.
                        if(itemRetorno.getCidade() != null && itemRetorno.getCidade().getUf() == null && enderecoObj != null){
                            if(!Util.ehVazio(enderecoObj.getUf())){
                                ListaEnderecosObj.UF uf = new ListaEnderecosObj.UF();
                                uf.setSigla(enderecoObj.getUf());
                                itemRetorno.getCidade().setUf(uf);
                            }
                        }

                        dadosEnderecoObj.setEnderecoCompleto(itemRetorno);

                        locais.add(dadosEnderecoObj);
                    }
                }

                // The nearby search may answer on another thread, so delivery is posted to the
                // main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(null, locais);
                    }
                });
            }
        });
    }

    /**
     * Checks device location settings against the 5 s high-accuracy request. Only
     * RESOLUTION_REQUIRED does anything: it opens the system resolution dialog, and the outcome
     * comes back to the activity under requestCode. SUCCESS and SETTINGS_CHANGE_UNAVAILABLE do
     * nothing.
     */
    public void showDialog(final Context ctx, final int requestCode){

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .setAlwaysShow(true)
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // ctx must be an Activity for this cast to succeed.
                            status.startResolutionForResult((Activity)ctx, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }
}
