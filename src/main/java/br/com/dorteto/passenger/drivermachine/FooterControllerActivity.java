/*
 * Base activity for screens with the bottom tab bar and an optional map. onCreate lets
 * BaseFragmentActivity set the theme and handler, then calls the setContentView hook, which
 * subclasses override to inflate their layout, before setUpMapIfNeeded and inicializarView look up
 * views by id. Tab handlers store the target intent in a field and run addressRunnable on a new
 * thread. That runnable makes sure the origin address is filled, loading it from GPS when empty,
 * before it starts the intent and finishes this screen. The main button is debounced before
 * reaching doMainButtonPressed, and the unread-message badge is refreshed on resume and on chat
 * push notifications.
 */
package br.com.dorteto.passenger.drivermachine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.obj.GCM.IChatReceiver;
import br.com.dorteto.passenger.drivermachine.obj.GCM.PushPayloadObj;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.passageiro.ConfiguracaoActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MensagensActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MeusTaxistasFavoritosActivity;
import br.com.dorteto.passenger.drivermachine.passageiro.MinhasCorridasActivity;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class FooterControllerActivity extends BaseFragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener, IChatReceiver {

    protected TextView txtQtdNovaMensagem;
    protected RelativeLayout layNovaMensagem;

    protected ImageView imgMensagem;

    private Intent intent;
    /**
     * Set on the first global layout of the tab bar image; later layout passes return early.
     */
    private boolean hitted = false;

    protected ImageView imgConfig, imgCalculadora, imgMainButton;
    protected ImageView imgTabbar;

    /**
     * Reloaded on each resume and null until the first onResume.
     */
    SolicitacaoSetupObj solObj;
    
    /**
     * Last status passed to setMainButton; null until a subclass sets one.
     */
    protected StatusMainButtonEnum statusMainButton;

    private TextView txtMainButton;
    protected SupportMapFragment mapView;
    /**
     * Filled asynchronously by getMapAsync; it stays null until the map is ready, and always when
     * the layout has no map fragment.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-argument hook, distinct from Activity.setContentView(int). The default does
        // nothing, so a subclass that does not inflate a layout here leaves the views unset, and
        // inicializarView throws when it attaches the first listener.
        setContentView();
        setUpMapIfNeeded();

        inicializarView();

    }

    protected void setContentView() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request setup is reloaded before the badge is drawn, so the badge reflects the
        // latest saved state.
        solObj = SolicitacaoSetupObj.carregar(this);
        atualizarNovaMensagemAlert();

        // Tried again on resume in case the map fragment was not found at creation.
        setUpMapIfNeeded();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * método responsavel por inicializar a view e seus componentes
     */
    protected void inicializarView() {

        // Every id looked up here must exist in the subclass layout; a missing one gives a null
        // view, and the call made on it right after throws.
        txtMainButton = (TextView) findViewById(R.id.txtMainButton);

        imgConfig = (ImageView) findViewById(R.id.imgConfig);
        imgConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doConfigPressed();
            }
        });

        imgCalculadora = (ImageView) findViewById(R.id.imgCalculadora);
        imgCalculadora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCalculadoraPressed();
            }
        });

        imgMainButton = (ImageView) findViewById(R.id.imgMainBotao);
        imgMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainButtonPressed();
            }
        });

                imgMensagem = (ImageView) findViewById(R.id.imgMensagem);
                imgMensagem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doConversasPressed();
                    }
                });
                layNovaMensagem = (RelativeLayout) findViewById(R.id.layNovaMensagem);
                txtQtdNovaMensagem = (TextView) findViewById(R.id.txtQtdNovaMensagem);

                imgTabbar = (ImageView) findViewById(R.id.imgTabbar);

                // The listener is never removed, so onGlobalLayout runs on each layout pass and
                // relies on the hitted flag.
                imgTabbar.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }

            /**
             * Método responsável por trocar o botão principal
             */
            protected void setMainButton(StatusMainButtonEnum newStatus) {
                // The enum supplies the image, the text, a text color resource and a ripple
                // background; the color resource is resolved through ContextCompat so it works on
                // older API levels.
                statusMainButton = newStatus;

                imgMainButton.setImageResource(newStatus.getDrawable(this));
                txtMainButton.setText(newStatus.getText(this));

                txtMainButton.setTextColor(ContextCompat.getColor(this, newStatus.getTextColor(this)));

                imgMainButton.setBackgroundResource(newStatus.getRippleDrawable(this));
            }

            /**
             * método responsável por tratar o click no elemento de Config na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doConfigPressed() {
                // Shared pattern of the tab handlers: store the destination in the intent field,
                // then let addressRunnable start it from a worker thread once the origin address
                // is known. CLEAR_TOP reuses an existing instance in the task.
                intent = new Intent(this, ConfiguracaoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new Thread(addressRunnable).start();
            }

            /**
             * método responsável por tratar o click no elemento de Historico na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doHistoricoPressed() {
                intent = new Intent(this, MinhasCorridasActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new Thread(addressRunnable).start();

            }

            /**
             * método responsável por tratar o click no elemento de Favoritos na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doFavoritosPressed() {
                intent = new Intent(this, MeusTaxistasFavoritosActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new Thread(addressRunnable).start();

            }

            /**
             * método responsável por tratar o click no elemento Mensagens na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doConversasPressed() {
                intent = new Intent(this, MensagensActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new Thread(addressRunnable).start();

            }

            /**
             * método responsável por tratar o click no elemento Calculadora na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doCalculadoraPressed() {
            }

            /**
             * método interno responsável por checar o recall do thread do doMainButtonPressed
             */
            private boolean buttonDelay = false;
            /**
             * Synchronized, with an 800 ms lock flag that the handler clears on the main thread.
             * Example: taps at 0 ms and 500 ms call doMainButtonPressed once, and a tap at 900 ms
             * gets through again.
             */
            private synchronized void onMainButtonPressed() {
                if(buttonDelay) return;
                buttonDelay = true;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonDelay = false;
                    }
                }, 800);

                doMainButtonPressed();
            }
            /**
             * método responsável por tratar o click no elemento Main na tabbar (deve ser sobreescrito nao Activity filha)
             */
            protected void doMainButtonPressed() {
            }

            /**
             * Reads the intent field when it runs, so it starts whatever destination was set last.
             * When the origin address is empty it waits for the GPS lookup callback; otherwise it
             * starts the intent and finishes this screen at once.
             */
            private Runnable addressRunnable = new Runnable() {

                @Override
                public void run() {
                    final EnderecoObj enderecoObj = EnderecoObj.getInstanceOrigem();
                    if (Util.ehVazio(enderecoObj.getEndereco())) {
                        enderecoObj.carregarFromGPS(FooterControllerActivity.this, new ICallbackAddress() {

                            @Override
                            public void callback(EnderecoObj end) {
                                startActivity(intent);
                                finish();
                            }
                        });
                    } else {
                        startActivity(intent);
                        finish();
                    }
                }
            };

            /**
             * método responsável por marcar a primeira definição de layout da TabBar
             */
            @Override
            public void onGlobalLayout() {
                // Only the first call sets the flag; nothing else happens on layout.
                if (hitted) return;
                hitted = true;

            }


            private void setUpMapIfNeeded() {
                // Do a null check to confirm that we have not already instantiated the map.
                if (mMap == null) {
                    // Try to obtain the map from the SupportMapFragment.
                    mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
                    if (mapView != null) {
                        mapView.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                mMap = googleMap;

                            }
                        });

                    }
                }
            }

            protected GoogleMap getGoogleMapController() {
                return mMap;
            }

            @Override
            public void notificationCallback(final Object obj) {

                // Only PushPayloadObj notifications update the badge; other objects are ignored,
                // and the count comes from the solObj loaded on the last resume.
                if (obj instanceof PushPayloadObj) {
                    //se chegou uma nova mensagem atualiza para mesma refletir imediatamente nas chamadas futuras
                    atualizarNovaMensagemAlert();
                }
            }

            private void atualizarNovaMensagemAlert() {
                // Shows the badge with the unread count when the loaded request setup has an
                // unread conversation, and hides it otherwise, including when solObj is still null
                // before the first resume.
                if (solObj != null && solObj.temConversaNaoLida()) {
                    layNovaMensagem.setVisibility(View.VISIBLE);
                    txtQtdNovaMensagem.setText(solObj.getNaoLidas());

                } else {
                    layNovaMensagem.setVisibility(View.GONE);
                }

            }


        }
