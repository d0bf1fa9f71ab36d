/*
 * Base screen that hosts a Google map and the device location, leaving its button actions and
 * location refresh as empty hooks for subclasses. onCreate lets the subclass inflate its layout
 * through setContentView, then wires any toolbar buttons present in it to the do*Pressed hooks.
 * Each onResume asks for the map asynchronously, and onMapReady configures gestures and zoom;
 * onResume then starts the location retriever. Measurements arrive through measurementTaken and
 * are posted to the handler before reaching refreshLocalizacao. Permission answers and the GPS
 * settings dialog result are stored in fields and shared preferences, which decide on later
 * resumes whether to prompt again or call onLocationPermissionDenied.
 */
package br.com.dorteto.passenger.drivermachine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.gps.ICallbackLocalization;
import br.com.dorteto.passenger.drivermachine.mapa.LatLngInterpolator;
import br.com.dorteto.passenger.drivermachine.obj.GCM.MessageController;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.AppTypeEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.util.CheckApp;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Activity com o Mapa
 *
 */
public class MapControllerActivity extends BaseFragmentActivity implements
		ViewTreeObserver.OnGlobalLayoutListener, ICallbackLocalization, OnMapReadyCallback {

	public static final long REPEAT_WAIT_LOCATION = 25000;

	/**
	 * Set once onGlobalLayout has applied the map padding, so later layout passes leave it alone.
	 */
	protected boolean hitted = false;
	/**
	 * Reset to false at the start of every onResume.
	 */
	protected boolean firstRefreshLocationDone = false;

	protected boolean needGPS = true;
	/**
	 * Set when the user cancels the GPS settings dialog; from then on this instance stops showing
	 * that dialog on resume.
	 */
	protected boolean ignoreOnResumeGPSDialog = false;
	protected boolean permissaoGPS = false;

	protected Handler handler;
	protected boolean hasMovedMap = false;

	protected MessageController mc;
	private GoogleMap mapController;
	private SupportMapFragment mapViewFragment;

	/**
	 * Previous measurement, compared with each new one to spot repeated coordinates.
	 */
	private GPSDataObj ultimoGPSObj;

	private UiSettings ui;
	private TextView txtMainButton;

	protected LocationGooglePlayRetriever locRet;

	//layout
	protected ViewGroup mapRelativeLayout;

	//botoes
	protected ImageView imgConfig;
	protected ImageView imgHistorico;
	protected ImageView imgFavoritos;
	protected ImageView imgCalculadora;
	protected ImageView imgMensagem;
	protected ImageView imgTabbar;
	protected ImageView imgGps;
	protected ImageView imgMainButton;
	protected StatusMainButtonEnum statusMainButton;

	//alerta de nova mensagem
	protected RelativeLayout layNovaMensagem;
	protected TextView txtQtdNovaMensagem;

	protected ToggleButton tbStatusTaxi;

	/**
	 * Zoom level applied by setupDefaultCamera when the map becomes ready.
	 */
	public int DEFAULT_INITIAL_ZOOM = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hook for subclasses to inflate their layout; it must run before inicializarView, because
		// findViewById only finds views that have been inflated.
		setContentView();
		// Bound to the thread running onCreate, so posted work such as location callbacks runs on
		// the UI thread.
		handler = new Handler();
		inicializarView();
	}

	protected void setContentView() {
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// mapController has to be assigned before inicializarMapa, which reads its UiSettings.
		this.mapController = googleMap;
		inicializarMapa();
		setupDefaultCamera(false);
	}

	public void setupDefaultCamera(boolean acessarLocalizacao) {
		// If the first camera move throws, the maps library is initialized and the move is tried
		// once more; a second failure propagates.
		try {
			mapController.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_INITIAL_ZOOM));
		} catch (Exception e) {
			MapsInitializer.initialize(this);
			mapController.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_INITIAL_ZOOM));
		}
		mapController.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return true; //Para nao mostrar a janela quando clicar em algum marcador
			}
		});
	}


	protected void inicializarMapa() {
		Util.log("INICIALIZANDO MAPA ------------ ");
		ui = mapController.getUiSettings();
		enabledGesture();
	}

	protected void disabledGesture() {
		ui.setAllGesturesEnabled(false);
	}

	/**
	 * Leaves zoom, scroll and rotate gestures on, and turns off tilt, the zoom buttons and the
	 * my-location button.
	 */
	protected void enabledGesture() {
		ui.setZoomControlsEnabled(false);
		ui.setZoomGesturesEnabled(true);

		ui.setTiltGesturesEnabled(false);
		ui.setScrollGesturesEnabled(true);
		ui.setRotateGesturesEnabled(true);

		ui.setMyLocationButtonEnabled(false);
	}

	/**
	 * Every view is looked up and wired only if the layout has it, so a subclass layout may leave
	 * any of them out.
	 */
	protected void inicializarView() {
		txtMainButton = (TextView) findViewById(R.id.txtMainButton);
		if (txtMainButton != null) {
			txtMainButton.setText("");
		}

		imgConfig = (ImageView) findViewById(R.id.imgConfig);
		if (imgConfig != null) {
			imgConfig.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doConfigPressed();
				}
			});
		}

		imgHistorico = (ImageView) findViewById(R.id.imgHistorico);
		if (imgHistorico != null) {
			imgHistorico.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doHistoricoPressed();
				}
			});
		}

		imgFavoritos = (ImageView) findViewById(R.id.imgFavoritos);
		if (imgFavoritos != null) {
			imgFavoritos.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doFavoritosPressed();
				}
			});
		}

		imgCalculadora = (ImageView) findViewById(R.id.imgCalculadora);
		if (imgCalculadora != null) {
			imgCalculadora.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doCalculadoraPressed();
				}
			});
		}

		imgMainButton = (ImageView) findViewById(R.id.imgMainBotao);
		if (imgMainButton != null) {
			imgMainButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doMainButtonPressed();
				}
			});
		}

		imgTabbar = (ImageView) findViewById(R.id.imgTabbar);
		if (imgTabbar != null) {
			// The activity listens for layout passes so padding can be computed once the tab bar
			// has a measured height.
			imgTabbar.getViewTreeObserver().addOnGlobalLayoutListener(this);
		}

		imgMensagem = (ImageView) findViewById(R.id.imgMensagem);
		if (imgMensagem != null) {
			imgMensagem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doConversasPressed();
				}
			});
		}

		layNovaMensagem = (RelativeLayout) findViewById(R.id.layNovaMensagem);
		txtQtdNovaMensagem = (TextView) findViewById(R.id.txtQtdNovaMensagem);
		mapRelativeLayout = (ViewGroup) findViewById(R.id.map_relative_layout);
	}

	protected void doMainButtonPressed() {
	}

	/**
	 * The status is recorded even when the layout has no main button. txtMainButton is used
	 * without a null check, so any layout with imgMainBotao must also have txtMainButton.
	 */
	protected void setMainButton(StatusMainButtonEnum status) {
		statusMainButton = status;
		if (imgMainButton != null) {
			//parte do botao
			imgMainButton.setImageResource(status.getDrawable(this));
			//parte do texto
			txtMainButton.setText(status.getText(this));
			// getTextColor returns a color resource id, which is resolved to a color value by
			// ContextCompat.
			int corDaFonte = status.getTextColor(this);
			txtMainButton.setTextColor(ContextCompat.getColor(this, corDaFonte));
			imgMainButton.setBackgroundResource(status.getRippleDrawable(this));
		}
	}

	protected void doConversasPressed() {
	}

	protected void doConfigPressed() {
	}

	protected void doHistoricoPressed() {
	}

	protected void doFavoritosPressed() {
	}

	protected void doCalculadoraPressed() {
	}

	protected void createGpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.gps_desligado).setTitle(R.string.aviso).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert);

		// Dismissing this alert also closes the activity.
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onResume() {
		firstRefreshLocationDone = false;
		super.onResume();

		CheckApp.setRunning(true);
		// MessageController is fetched only on the first resume and reused after that.
		if (mc == null) {
			mc = MessageController.getInstance(this, AppTypeEnum.APP_PASSAGEIRO);
		}

		// The map is requested only while mapController is null; location retrieval starts only
		// when needGPS is true.
		setUpMapIfNeeded();
		setUpLocationRetriever(needGPS);
	}

	@Override
	public void onPause() {
		super.onPause();
		CheckApp.setRunning(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	protected void refreshLocalizacao(boolean refresh) {
	}

	@Override
	public void measurementTaken(final GPSDataObj dataObj, final boolean novaLocalizacao) {
		// The callback may arrive off the UI thread, so the work is posted to the handler. If the
		// new LatLng equals the previous one, refreshLocalizacao gets false even when the provider
		// reported a new location.
		handler.post(new Runnable() {
			public void run() {
				boolean novaLoc = novaLocalizacao;
				if (ultimoGPSObj != null) {
					if (ultimoGPSObj.getLatLng().equals(dataObj.getLatLng())) {
						novaLoc = false;
					}
				}
				refreshLocalizacao(novaLoc);

				// Stored after the refresh, so during refreshLocalizacao this field still holds
				// the previous measurement.
				ultimoGPSObj = dataObj;
			}
		});
	}

	@Override
	public void measurementError(ConnectionResult errorConnect) {
	}

	@Override
	public void onGlobalLayout() {
		// Runs on every layout pass, but applies the 380 px top padding only on the first pass
		// that comes after the map is ready.
		if (!hitted && mapController != null) {
			updateMapPadding(380);
			hitted = true;
		}
	}

	private void setUpLocationRetriever(boolean necessitaGPS) {
		if (locRet == null) {
			locRet = LocationGooglePlayRetriever.getInstance(this);
		}
		if (necessitaGPS) {
			// With permission granted, retrieval starts. A disabled GPS triggers the settings
			// dialog with request code 1001, which is answered in onActivityResult, unless the
			// user cancelled it before; otherwise an immediate refresh with false follows.
			if (Util.hasLocationPermission(this, false)) {
				this.permissaoGPS = true;

				locRet.startRetrieval(this, this);
				boolean isGpsDesligado = !locRet.checkGPSActive(false, this);
				if (isGpsDesligado && !ignoreOnResumeGPSDialog) {
					locRet.showDialog(this, 1001);
				} else {
					refreshLocalizacao(false);
				}
			} else {
				// Without permission, the hook runs only if a stored answer records a denial; with
				// no stored answer nothing happens here.
				SharedPreferences prefs = getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
				boolean recusado = prefs.getBoolean("PERMISSION_DENIED_BY_USER", false);
				if (recusado) {
					//-- Permissao do GPS negada pelo usuario
					onLocationPermissionDenied();
				}
			}
		}
	}

	private void setUpMapIfNeeded() {
		if (mapController == null) {
			FragmentManager fm = getSupportFragmentManager();
			// getMapAsync calls onMapReady later. If the layout has no fragment with id map,
			// mapController stays null and no map features work.
			mapViewFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
			if (mapViewFragment != null) {
				mapViewFragment.getMapAsync(this);
			}
		}
	}

	protected void onLocationPermissionDenied() {
		this.permissaoGPS = false;
	}

	protected boolean hasGoogleMapController() {
		return (mapController != null);
	}

	protected GoogleMap getGoogleMapController() {
		return mapController;
	}

	public void updateMapPadding(int px) {
		// The bottom padding is the tab bar height minus 35% of the main button height; for
		// example, tab bar 200 px and button 100 px give 200 - 35 = 165. Both views must exist
		// here.
		updateMapPadding(px, imgTabbar.getHeight() - (int)(imgMainButton.getHeight() * 0.35f));
	}

	public void updateMapPadding(int top, int bot) {
		if (mapController != null) {
			mapController.setPadding(0, top, 0, bot);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code passed to showDialog in setUpLocationRetriever; only a cancel
		// changes state.
		if (requestCode == 1001) {
			switch (resultCode) {
				case RESULT_OK:
					break;
				case RESULT_CANCELED:
					ignoreOnResumeGPSDialog = true;
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != Util.REQUEST_CODE_PERMISSAO_LOCALIZACAO) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		if (grantResults.length > 0) {
			// Access counts as granted only when at least two results come back and both are
			// granted; a single granted entry is still treated as a denial.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				this.permissaoGPS = false;
				editor.putBoolean("PERMISSION_DENIED_BY_USER", true);
			} else {
				this.permissaoGPS = true;
				editor.putBoolean("PERMISSION_DENIED_BY_USER", false);
			}
		} else {
			//-- Permissao do GPS NEGADA
			editor.putBoolean("PERMISSION_DENIED_BY_USER", true);
		}
		// The write is synchronous, so the next onResume reads the updated flag.
		editor.commit();
	}

	/**
	 * Moves the marker from its current position to finalPosition, one frame every 10 ms. For
	 * example, with 1000 ms duration and 500 ms elapsed, t is 0.5, which the accelerate-decelerate
	 * curve maps to 0.5, halfway along latLngInterpolator's path. Frames stop once t reaches 1.
	 */
	public void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final float durationInMs) {
		final LatLng startPosition = marker.getPosition();
		// A local handler on the calling thread, separate from the field of the same name; the
		// calling thread needs a Looper.
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();

		// The runnable is kept as the marker's tag. Starting another animation on the same marker
		// replaces the tag, so the old runnable sees it is no longer the tag and stops.
		marker.setTag(new Runnable() {
			long elapsed;
			float t;
			float v;

			public void run() {
				if (marker.getTag() == this) {
					elapsed = SystemClock.uptimeMillis() - start;
					t = elapsed / durationInMs;
					v = interpolator.getInterpolation(t);

					marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));

					// Repeat till progress is complete.
					if (t < 1) {
						handler.postDelayed(this, 10);
					}
				}
			}
		});

		// Runs the first frame; each later frame is scheduled by the runnable itself.
		handler.post((Runnable) marker.getTag());
	}
}
