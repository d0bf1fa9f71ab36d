/*
 * Runs the passenger's main map screen. With no ride request it tracks the user's position, turns
 * it into the shared origin address and shows nearby drivers. With a request it follows the
 * request through the pending, awaiting-acceptance, accepted and in-progress statuses until it
 * ends. On each resume the stored client, configuration and request objects are reloaded;
 * contextualizacaoInicial then asks the server for the active ride, and contextualizarAmbiente
 * sets the header, main button, relocation and rating flow from the stored status. Later updates
 * reach notificationCallback, which hands ride details to tratarNotificacao; that clears the map
 * with limparMapa, redraws the markers for the new status and contextualizes again, while
 * refreshLocalizacao owns the location flow and, with obtendoEndereco and obtendoConfiguracao,
 * decides when the main button is enabled.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.LoginActivity;
import br.com.dorteto.passenger.drivermachine.MapControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.mapa.LatLngInterpolator;
import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.GCM.IChatReceiver;
import br.com.dorteto.passenger.drivermachine.obj.GCM.IMessageReceiver;
import br.com.dorteto.passenger.drivermachine.obj.GCM.MessageController;
import br.com.dorteto.passenger.drivermachine.obj.GCM.PushPayloadObj;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.ErrConnStatusEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.RegistroCorridaEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusTaxiEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.CancelarCorridaPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesCorridaClienteObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DetalhesTaxistaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ExcluirEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.LoginObj;
import br.com.dorteto.passenger.drivermachine.obj.json.MotivoCancelamentoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.RegistrarEventoCorridaPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.json.SolicitarTaxiObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TaxiProximoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarPassageiroObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.SolicitacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.FotoClienteBufferObj;
import br.com.dorteto.passenger.drivermachine.passageiro.adapter.CancelamentoAdapter;
import br.com.dorteto.passenger.drivermachine.servico.CancelarCorridaPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.DetalhesTaxistaService;
import br.com.dorteto.passenger.drivermachine.servico.ExcluirEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.LoginPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.MotivoCancelamentoClienteService;
import br.com.dorteto.passenger.drivermachine.servico.ObterCorridaAtivaClienteService;
import br.com.dorteto.passenger.drivermachine.servico.RegistrarEventoCorridaPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.TaxiProximoService;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.TratarPassageiroService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallbackIncompletePost;
import br.com.dorteto.passenger.drivermachine.servico.rota.DesenharRota;
import br.com.dorteto.passenger.drivermachine.util.CheckApp;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.RefreshDataUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;
import br.com.calnovan.mapa.MapWrapperLayout;
import br.com.calnovan.mapa.NoButtonBalloon;
import br.com.calnovan.mapa.TaxiEmAndamentoBalloon;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Screen class that is also a message and chat receiver, so notificationCallback is where pushed
 * ride details and chat payloads come in. Most methods read clienteObj, configObj, solObj and
 * objEnderecoOrigem without null checks, and these are assigned in onResume, so those methods are
 * only usable after the first resume. Many boolean fields and marker collections below are shared
 * by the location flow, the status flow and the posted map tasks, so changing one of them usually
 * affects several methods.
 */
@SuppressWarnings("ConstantConditions")
public class MainPassageiroActivity extends MapControllerActivity implements IMessageReceiver, IChatReceiver {
    //----------------------------------------------------------------------------------------------
    // propriedades privadas
    //----------------------------------------------------------------------------------------------
    // constantes
    private static final int TEMPO_ESPERA_GPS = 5000;
    // helper
    private static final String TRACKING_PREF_KEY = "trackingPreference";
    private static final int GA_DISPATCH_PERIOD = 30;
    private static final boolean GA_IS_DRY_RUN = false;
    private static final int GA_LOG_VERBOSITY = 1;
    /**
     * Static, so it outlives this activity instance. It holds the ids of requests whose finished,
     * not-attended or cancelled state contextualizarAmbiente has already handled. Because of it,
     * the north reorientation and the forced relocation after a request ends happen once per
     * request, not on every later contextualization that sees the same ended status.
     */
    private static HashSet<String> setIdSolicitacaoInativa = new HashSet<>();
    /**
     * Static set of request ids whose driver-side cancellation reason has already been shown. The
     * warning in contextualizarAmbiente therefore appears once per request, even though the
     * cancelled status is read again on later resumes and notifications.
     */
    private static HashSet<String> setIdSolicitacaoCancelada = new HashSet<>();
    // utilitários
    private ClienteSetupObj clienteObj;
    /**
     * clienteObj, configObj and solObj are reloaded from storage in onResume. The handlers below
     * dereference them freely, for example configObj.getRegistroServidor() when building any
     * request, so they must not run before that first load.
     */
    private ConfiguracaoObj configObj;
    private SolicitacaoSetupObj solObj;
    // controle de componentes
    private ImageButton btnLocal;
    private View mLocationContent;
    private View mLayConteudoVeiculo;
    private TextView mTitle, mSnippet;
    private MapWrapperLayout mapWrapperLayout;
    private View viewDetail, viewDetailLocation;
    private ProgressBar customProgressBar;
    // dados de posicionamento
    private EnderecoObj objEnderecoOrigem;
    private TaxiProximoObj taxiProximoObj;
    /**
     * Position this screen treats as the user's own. It can be a GPS fix, the coordinates of a
     * typed origin, or, during an active request, the pickup address or the moving taxi. It stays
     * null until a refresh assigns it, and several callers check for null before using it.
     */
    private GPSDataObj gpsUsuario;
    /**
     * Last position that was turned into an address. Comparing against it lets refreshLocalizacao
     * and buscarEndereco skip repeated lookups for the same point. Replacing it with a new
     * GPSDataObj, as onResume and contextualizarAmbiente do, forces the next refresh to look the
     * address up again.
     */
    private GPSDataObj ultimoGPS = new GPSDataObj();
    private String enderecoUsuario;
    /**
     * Set in onPause and cleared in onResume. While true, refreshLocalizacao stops before any
     * camera, marker or address work.
     */
    private boolean isPaused = false;
    /**
     * True when the user explicitly asked to relocate, through the button, an alert option or an
     * accepted settings dialog. It makes the camera animate instead of jump and forces a new
     * address lookup even over a typed address. It also keeps the location alert coming back, and
     * it is cleared once the delayed lookup in refreshLocalizacao has run.
     */
    private boolean localRequisitado = true;
    /**
     * Passed to getGPSData each time refreshLocalizacao reads a fix; the relocation button sets
     * it.
     */
    private boolean localSomenteGPS = false;
    /**
     * True while the activity is being created or restarted through the boolean EXTRA_INTENT
     * extra. It raises the delay before contextualizacaoInicial to 1300 ms and is passed on as
     * reiniciar. It also makes setupDefaultCamera skip the accepted-ride bounds. It is cleared
     * only after the first successful server contextualization.
     */
    private boolean criandoActivity = true;
    /**
     * Recomputed on each nearby-driver response. It is false during an active request, when the
     * client is logged out, or after a failure while building markers. When false,
     * refreshLocalizacao no longer requests drivers; camera moves still do.
     */
    private boolean continueVerificandoTaxiEmVolta = true;
    /**
     * One-shot bypass of the 10 second throttle in chamarServicoPosicionamentoTaxi. The
     * camera-change runnable sets it and the next call clears it.
     */
    private boolean atualizaTaxisRedor = false;
    private boolean carregandoEndereco = false;
    /**
     * Whether the user's marker sits more than 10 percent of the map height away from the map
     * centre. When true, an unrequested refresh leaves the camera where the user moved it.
     */
    private boolean hasMovedMap = false;
    // controle adicional
    private NoButtonBalloon noButtonBalloon = new NoButtonBalloon(this, null, mapWrapperLayout);
    private boolean isMotoTaxi = false;
    private boolean isTaxiExec = false;
    /**
     * Lets the first refresh that happens while the app is in the background keep the current
     * location interval. From the second background refresh on, the slower background interval is
     * set and a north reorientation is queued. Any foreground refresh without an active request
     * resets it to true.
     */
    private boolean firstTimeBeforeRelocationInBackground = true;
    /**
     * obtendoConfiguracao and obtendoEndereco together gate the main button. Each marks a pending
     * configuration or address request, and updateMainButton enables the button only when both are
     * false.
     */
    private boolean obtendoConfiguracao = false;
    private boolean obtendoEndereco = false;
    /**
     * Pending request to reset the camera bearing. orientarNorte(LatLng) acts on it once and then
     * clears it; the lookup-skip path in refreshLocalizacao also clears it.
     */
    private boolean orientarNorte = false;
    /**
     * Set when the user picks "later" in the CPF dialog, so contextualizarAmbiente stops prompting
     * automatically for this activity instance. A press of the main button still prompts when a
     * CPF is required.
     */
    private boolean inserirCpfDepois = false;
    /**
     * Time of the last camera change that triggered a driver reload. Changes less than 1000 ms
     * after it are ignored.
     */
    private long lastCallCarregarTaxisAoRedorRunnable = 0l;
    /**
     * Posted on camera changes. Setting atualizaTaxisRedor first makes the request go out even
     * inside the 10 second throttle, and the point searched is the camera target, not the user's
     * fix, so drivers follow what the user is looking at.
     */
    private Runnable carregarTaxisAoRedorRunnable = new Runnable() {
        @Override
        public void run() {
            // libera para realmente chamar o serviço
            atualizaTaxisRedor = true;

            // carrega taxistas ao redor do mapa
            chamarServicoPosicionamentoTaxi(getGoogleMapController().getCameraPosition().target.latitude, getGoogleMapController().getCameraPosition().target.longitude);
        }
    };
    /**
     * Calls the no-argument variant, which falls back to the user's last fix when there is no map.
     * chamarServicoPosicionamentoTaxi removes any pending copy of this runnable before each
     * request it sends.
     */
    private Runnable chamarServicoPosicionamentoTaxiRunnable = new Runnable() {
        @Override
        public void run() {
            chamarServicoPosicionamentoTaxi();
        }
    };
    private ArrayList<Integer> todosIds; // lista de identificadores dos taxistas próximos
    /**
     * Marker options per driver id from the latest response. It is cleared and rebuilt on every
     * response, so drivers that left the area disappear at the next redraw.
     */
    private HashMap<Integer, MarkerOptions> todosTaxistasMarkerOptions; // dados de mapa dos taxistas próximos
    private HashMap<Integer, Marker> todosTaxistasMarker; // markers do mapa referente aos taxistas
    /**
     * Markers of drivers called while the request awaits acceptance, keyed by their position in
     * the event's driver list. limparMapa removes them as soon as the status is anything other
     * than AGUARDANDO_ACEITE.
     */
    private HashMap<Integer, Marker> aguardandoAceiteMarkers;
    /**
     * enderecoMarker marks the pickup address during a request; passageiroMarker marks the user's
     * own position while idle or pending.
     */
    private Marker enderecoMarker, passageiroMarker; // marker do mapa referente ao endereço
    /**
     * Marker of the assigned taxi. It is kept only while the status is ACEITO or EM_ANDAMENTO and
     * is animated rather than recreated when it moves.
     */
    private Marker taxiConfirmadoMarker; // marker do mapa referente ao taxi chamado
    private MarkerOptions enderecoMarkerOption, passageiroMarkerOption; // dados do mapa referente ao endereço
    private MarkerOptions taxiConfirmadoMarkerOption; // dados do mapa referente ao taxi chamado
    /**
     * Time of the last nearby-driver request. Calls within 10000 ms of it are dropped unless
     * atualizaTaxisRedor is set.
     */
    private long lastCallPosicionamentoTaxi = 0l; // anti-flood
    private ICallback callbackReposicionamento = new ICallback() {
        @Override
        public void callback(String mensagem, Serializable objeto) {
            SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao = solObj.getSolicitacao().getStatusSolicitacao();
            if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this) && !StatusSolicitacaoEnum.AGUARDANDO_ACEITE.getData().equals(statusSolicitacao.getStatus()) && !StatusSolicitacaoEnum.PENDENTE_OLD.getData().equals(statusSolicitacao.getStatus()) && !StatusSolicitacaoEnum.PENDENTE.getData().equals(statusSolicitacao.getStatus())) {
                if ((Boolean) objeto) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mostrarLocalizando(true);
                            refreshLocalizacao(true);
                        }
                    });
                } else {
                    Intent it = new Intent(MainPassageiroActivity.this, BuscarEnderecoActivity.class);
                    it.putExtra(Intent.EXTRA_INTENT, objEnderecoOrigem);
                    startActivity(it);
                }
            }
        }
    };
    /**
     * The open location alert, if any. It is kept so the alert runnable does not stack a second
     * dialog, and so a completed address lookup can dismiss it.
     */
    Dialog alertaLocalizacaoDialog = null;
    /**
     * Builds and shows the location-unavailable dialog, whose message and options depend on the
     * permission state and on the active provider count. When the user picks none of the listed
     * options it schedules or reruns itself.
     */
    private Runnable alertaLocalizacaoNaoDisponivel = new Runnable() {
        @Override
        public void run() {
            // && binds tighter than ||. The runnable returns when there is a fix, a valid origin,
            // the first refresh is done and no relocation is pending; independently, it also
            // returns when the dialog is already showing.
            if (gpsUsuario != null && !Util.invalidPosition(objEnderecoOrigem.getLng(), objEnderecoOrigem.getLat()) && firstRefreshLocationDone && !localRequisitado
                    || alertaLocalizacaoDialog != null && alertaLocalizacaoDialog.isShowing()) {
                return;
            }
            // atualiza as opções de acordo com o status atual
            final ArrayList<String> opcoes = new ArrayList<>();
            // opcoes and runnables are parallel lists: the index chosen in the dialog runs the
            // runnable at the same position. Every label must be added together with its runnable
            // and in the same order, or a tap would run another option's action.
            final ArrayList<Runnable> runnables = new ArrayList<>();
            String mensagem = getString(R.string.mensagemDemoraGPS);
            if (permissaoGPS) {
                // adiciona a opção de ativar o GPS (se não estiver ativo)
                int activeProviders = LocationGooglePlayRetriever.getInstance(MainPassageiroActivity.this).getActiveProviders();
                // With fewer than 3 active providers, an option opens the retriever's dialog under
                // request code 1000, which onActivityResult answers. Its label depends on whether
                // the count is below 2 or exactly 2, so a label is added in every case where this
                // runnable is.
                if (activeProviders < 3) {
                    runnables.add(new Runnable() {
                        @Override
                        public void run() {
                            LocationGooglePlayRetriever.getInstance(MainPassageiroActivity.this).showDialog(MainPassageiroActivity.this, 1000);
                        }
                    });
                    if (activeProviders < 2) {
                        opcoes.add(getString(R.string.habilitarGps));
                    } else if (activeProviders == 2) {
                        opcoes.add(getString(R.string.habilitarGpsPorRede));
                    }
                }
            } else {
                // Without location permission the message changes, and the only extra option
                // requests permission again.
                mensagem = getString(R.string.mensagemSemAcessoLocalizacao);
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        Util.hasLocationPermission(MainPassageiroActivity.this, true);
                    }
                });
                opcoes.add(getString(R.string.habilitarAcessoGps));
            }
            // Always offered. Opening the address search marks the first refresh as done and
            // clears localRequisitado, so the alert is not shown again right away and a later
            // refresh does not overwrite the typed address with a GPS lookup.
            opcoes.add(getString(R.string.digitarEndereco));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    localRequisitado = false;
                    firstRefreshLocationDone = true;
                    Intent it = new Intent(MainPassageiroActivity.this, BuscarEnderecoActivity.class);
                    it.putExtra(Intent.EXTRA_INTENT, objEnderecoOrigem);
                    startActivity(it);
                }
            });

            // verifica se tem endereço de origem e caso possua, adiciona a opção de selecioná-lo
            if (!Util.invalidPosition(objEnderecoOrigem)) {
                // Offered only when the origin already has a valid position. The map-pick screen
                // runs under request code 1, and onActivityResult copies its result into the
                // origin singleton.
                opcoes.add(getString(R.string.posicionarEndereco));
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        localRequisitado = false;
                        Intent it = new Intent(MainPassageiroActivity.this, LocalizacaoAtualActivity.class);
                        EnderecoObj.getInstanceSearch().setIsEnderecoOrigem(objEnderecoOrigem.isEnderecoOrigem());
                        startActivityForResult(it, 1);
                    }
                });
            }

            // exibe o dialogo
            ICallback callbackOpcao = new ICallback() {
                @Override
                public void callback(String msg, Serializable obj) {
                    // executar a rotina escolhida
                    int index = (Integer) obj;
                    // An index outside the option list means no option was taken. The alert then
                    // comes back only while there is still no address or a relocation is pending:
                    // after TEMPO_ESPERA_GPS ms when permission is held, and at once when it is
                    // not.
                    if (index >= 0 && index < runnables.size()) {
                        runnables.get(index).run();
                    } else {
                        // se ainda não há endereço ou o local foi requisitado, volta a exibir o alerta
                        if (Util.ehVazio(objEnderecoOrigem.getEndereco()) || localRequisitado) {
                            if (permissaoGPS) {
                                // se não foi nenhuma opção válida, exibe o alerta novamente daqui alguns segundos
                                handler.postDelayed(alertaLocalizacaoNaoDisponivel, TEMPO_ESPERA_GPS);
                            } else {
                                alertaLocalizacaoNaoDisponivel.run();
                            }
                        }
                    }
                }
            };
            // exibe o dialog
            alertaLocalizacaoDialog = Util.showMultipleOptionsDialogWithMessage(
                    MainPassageiroActivity.this,
                    getString(R.string.aviso),
                    mensagem,
                    opcoes.toArray(),
                    callbackOpcao
            );
        }
    };
    // controle de dados
    private DetalhesTaxistaService detalhesTaxistaService;
    /**
     * The cancellation, reason and event services are created on first use and kept, so onPause
     * can hide the progress indicator of whichever one is running.
     */
    private CancelarCorridaPassageiroService cancelarService;
    /**
     * Cancellation reasons cached after the first successful fetch. Later cancellations reuse them
     * without another request.
     */
    private MotivoCancelamentoObj.MotivoCancelamentoJson[] listaMotivos;
    private RegistrarEventoCorridaPassageiroService registrarEvento;
    private MotivoCancelamentoClienteService motivoCancelamentoService;
    /**
     * Reason picked in the cancellation dialog. It is reset to null each time the dialog opens,
     * and the OK button does nothing while it is null.
     */
    private MotivoCancelamentoObj.MotivoCancelamentoJson motivoEscolhido;
    /**
     * Route line drawn while the driver is on the way. limparMapa removes it once the status
     * leaves ACEITO or the arrival record is set.
     */
    private Polyline polyline;
    /**
     * Time of the last accepted press of the relocation button, used for a 2000 ms debounce.
     * contextualizarAmbiente sets it to zero when a request ends, so the forced relocation is
     * never debounced.
     */
    private long lastRelocationCall = 0l;
    /**
     * Ride record parsed in tratarNotificacao. limparMapa reads it to drop the route once
     * CHEGADA_AO_LOCAL is reached.
     */
    private RegistroCorridaEnum registroEnum = null;
    // balões personalizados
    private TaxiEmAndamentoBalloon taxiEmAndamentoBalloon = new TaxiEmAndamentoBalloon(this, null, mapWrapperLayout);
    private GoogleMap.OnInfoWindowClickListener infoClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            doMainButtonPressed(true);
        }
    };
    // estilos de texto
    private TextView txtRegistro;
    /**
     * Header bar whose visibility setVisible manages. txtRegistro inside it shows the client
     * message, the ride-record name or the retry text.
     */
    private View layRegistro;
    /**
     * True until the first address callback of an in-progress ride. While true, corridaEmAndamento
     * draws the taxi and recentres the camera at once, and buscarEndereco looks up the address
     * even for an unchanged position.
     */
    private boolean primeiraVezEmAndamento = true;
    /**
     * Prevents a second route request while one is still running; the route callback clears it.
     */
    private boolean calculandoRota = false;
    /**
     * Last computed route points. setupDefaultCamera folds them into the accepted-ride camera
     * bounds.
     */
    private LatLng[] pontosRota = null;
    /**
     * Makes the first route after each resume zoom the camera to the whole route; cleared after
     * that zoom.
     */
    private boolean refreshPontosRota = true;
    /**
     * Created in setContentView and reused for every nearby-driver request, so there is one
     * callback for all responses.
     */
    private TaxiProximoService taxiProximoService;
    /**
     * Status of the last ride notification for the stored request, or null when there is none.
     * limparMapa decides what to remove based on it.
     */
    private StatusSolicitacaoEnum currentStatus;
    /**
     * Driver details from the last successful detail response. prepararDadosBalaoEstimativaChegada
     * dereferences it without a check, so it must be set before that method runs.
     * contextualizarAmbiente sets it to null when the request is no longer running.
     */
    protected DetalhesTaxistaObj.DetalhesTaxistaJson detalhesTaxistaJson;
    private ImageButton btnFavoritar;
    /**
     * Number of called drivers at the last zoom. mostrarTaxistasChamados zooms again only when
     * this count changes.
     */
    private int qtdTaxisChamados;
    private ExcluirEnderecoService excluirMeuEnderecoService;
    private TratarEnderecoService tratarMeuEnderecoService;
    /**
     * Driver of the last detail request. A different driver in a later notification sends a new
     * detail request.
     */
    private DetalhesCorridaClienteObj.Taxista currentTaxista;
    /**
     * Toggles the current origin between favourite and not favourite. The star icon changes only
     * when the service callback gets a non-null result, so a failed call leaves the icon as it
     * was.
     */
    private View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (isFavorite(objEnderecoOrigem)) {
                excluirEnderecoFavorito(new ICallback() {
                    @Override
                    public void callback(String msg, Serializable obj) {
                        if (obj != null) {
                            ((ImageView) view).setImageResource(R.drawable.ic_favorite);
                        }
                    }
                });
            } else {
                favoritarEndereco(new ICallback() {
                    @Override
                    public void callback(String msg, Serializable obj) {
                        if (obj != null) {
                            ((ImageView) view).setImageResource(Util.getAttributeDrawable(MainPassageiroActivity.this, R.attr.icFavoriteFull));
                        }
                    }
                });
            }
        }
    };
    //----------------------------------------------------------------------------------------------
    // eventos de ciclo de vida
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loads the UF list before any address work. When the intent carries the login flag, it
        // also starts a silent re-login with the stored credentials.
        super.onCreate(savedInstanceState);
        // inicializa a lista de UFs
        EnderecoUtil.setListaUFs(MainPassageiroActivity.this);
        criandoActivity = true;

        // verifica se deve iniciar a tela de login
        if (getIntent().getBooleanExtra(MessageController.CHAMAR_LOGIN, false)) {
            doLogin();
        }
    }

    /**
     * The nearby-driver service is built right after the layout is set, so it exists before any
     * map or location callback can request drivers.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.mainmap);
        // referência à imagem indicadora da posição
        imgGps = (ImageView) findViewById(R.id.imgLocalizandoGps);
        inicializarServicoPosicaoTaxi();
    }

    /**
     * Adds a camera-change listener that reloads nearby drivers around the new camera target, and
     * applies the condensed font to the title.
     */
    @Override
    protected void inicializarMapa() {
        super.inicializarMapa();

        // configura o evento da mudança de camera do mapa
        getGoogleMapController().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Throttles camera changes to one reload per second. For example, changes at 0,
                // 400 and 1100 ms post the runnable at 0 and 1100 ms only.
                if (System.currentTimeMillis() - lastCallCarregarTaxisAoRedorRunnable > 1000l) {
                    // chama o posicionamento para atualizar os taxi
                    handler.post(carregarTaxisAoRedorRunnable);
                    lastCallCarregarTaxisAoRedorRunnable = System.currentTimeMillis();
                }
            }
        });
        // aplica a fonte
        ((TextView) findViewById(R.id.txtNavBarNomeCentral)).setTypeface(Util.getCustomFontCondensed(this));
    }

    /**
     * Signs in again with the stored e-mail and password, sending the push registration id and the
     * app version. Progress and errors are hidden. A null or unsuccessful response forces logout
     * and opens the login screen; success refreshes the stored client data from the response.
     */
    private void doLogin() {
        // obtém os dados do usuário
        final ClienteSetupObj cliObj = ClienteSetupObj.carregar(this);

        // monta a requisição
        LoginPassageiroService service = new LoginPassageiroService(this, new ICallback2() {
            @Override
            public void callback(String msg, final Serializable objResponse, boolean statusOK) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean forcarVoltarParaLogin;
                        LoginObj obj;

                        // verifica se a resposta não foi satisfatória
                        if (objResponse == null || !(obj = (LoginObj) objResponse).isSuccess()) {
                            forcarVoltarParaLogin = true;
                        } else {
                            forcarVoltarParaLogin = false;
                            cliObj.carregarFromLoginObj(MainPassageiroActivity.this, obj, cliObj.getEmail(), cliObj.getSenha());
                        }

                        // se deve voltar para login, realiza-o
                        if (forcarVoltarParaLogin) {
                            ClienteSetupObj.forcarLogout(MainPassageiroActivity.this);
                            startActivity(new Intent(MainPassageiroActivity.this, LoginActivity.class));
                        }
                    }
                });
            }
        });

        // carrega a configuração
        ConfiguracaoObj configuracao = ConfiguracaoObj.carregar(this);

        // monta a estrutura de dados
        LoginObj loginObj = new LoginObj();
        loginObj.setUser_id(configuracao.getRegistroServidor().getRegistrationID());
        loginObj.setLogin(cliObj.getEmail());
        loginObj.setSenha(cliObj.getSenha());
        loginObj.setVersao(ManagerUtil.getAppVersion(this));

        // envia mensagem
        service.setShowProgress(false);
        service.setShowError(false);
        service.enviar(loginObj);
    }

    /**
     * The callback first decides whether to keep watching drivers, then posts the drawing. A
     * missing response or list leaves the current markers untouched.
     */
    private void inicializarServicoPosicaoTaxi() {
        taxiProximoService = new TaxiProximoService(this, new ICallback() {
            public void callback(String msg, final Serializable objResponse) {
                // verifica se deve continuar monitorando os taxistas em volta
                try {
                    // Any exception here, for example from a clienteObj that is not loaded yet,
                    // keeps watching enabled.
                    continueVerificandoTaxiEmVolta = !StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this) && clienteObj.getLogado();
                } catch (Exception e) {
                    continueVerificandoTaxiEmVolta = true;
                }
                if (continueVerificandoTaxiEmVolta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (objResponse == null) {
                                return;
                            }
                            TaxiProximoObj.TaxisProximosJson[] list = ((TaxiProximoObj) objResponse).getResponse();
                            if (list == null) {
                                return;
                            }
                            try {
                                BitmapDescriptor ocupado, livre;

                                // Icons follow the service type (motorcycle, executive car or
                                // regular cab), each with a busy variant and a free variant.
                                if (isMotoTaxi) {
                                    ocupado = BitmapDescriptorFactory.fromResource(R.drawable.pin_moto_busy);
                                    livre = BitmapDescriptorFactory.fromResource(R.drawable.pin_moto_free);
                                } else if (isTaxiExec) {
                                    ocupado = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_car_busy);
                                    livre = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_car_free);
                                } else {
                                    ocupado = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_cab_busy);
                                    livre = BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_cab_free);
                                }

                                // a lista recebida substitui a anterior: taxistas que saíram somem do mapa
                                todosIds.clear();
                                todosTaxistasMarkerOptions.clear();

                                // gera os markers para os novos items
                                for (TaxiProximoObj.TaxisProximosJson obj : list) {
                                    // cria dados do mapa
                                    GPSDataObj transientGps = new GPSDataObj(obj.getLng(), obj.getLat());
                                    // Only the OCUPADO status gets the busy icon; any other or
                                    // missing status is drawn as free.
                                    MarkerOptions markerOpcao;
                                    // verifica o status do taxi (se está livre ou não)
                                    if (StatusTaxiEnum.OCUPADO.getData().equals(obj.getStatus_taxi())) {
                                        markerOpcao = new MarkerOptions()
                                                .position(transientGps.getLatLng())
                                                .icon(ocupado);
                                    } else {
                                        markerOpcao = new MarkerOptions()
                                                .position(transientGps.getLatLng())
                                                .icon(livre);
                                    }

                                    // adiciona a lista de taxistas e o marker referente a ele
                                    if (!todosIds.contains(obj.getId())) {
                                        // A duplicate id in the response is listed once, and the
                                        // later entry's options replace the earlier ones.
                                        todosIds.add(obj.getId());
                                    }

                                    // adiciona de qualquer forma os dados do mapa para que seja sobrescrita
                                    // a opção antiga do marker
                                    todosTaxistasMarkerOptions.put(obj.getId(), markerOpcao);
                                }

                                redesenhaMarkers(true);
                            } catch (Exception e) {
                                // A failure while building markers turns driver watching off until
                                // a later response turns it on again.
                                continueVerificandoTaxiEmVolta = false;
                            }
                        }
                    });
                }

                // libera a flag
                carregandoEndereco = false;
            }
        });
    }

    /**
     * Searches around the camera target when there is a map, otherwise around the user's last fix,
     * and does nothing when neither exists.
     */
    private void chamarServicoPosicionamentoTaxi() {
        if (getGoogleMapController() == null) {
            // verifique a última localização conhecida
            if (gpsUsuario == null) {
                return;
            } else {
                // chame pela última posição conhecida
                chamarServicoPosicionamentoTaxi(gpsUsuario.getLatitude(), gpsUsuario.getLongitude());
            }
        } else {
            chamarServicoPosicionamentoTaxi(getGoogleMapController().getCameraPosition().target.latitude, getGoogleMapController().getCameraPosition().target.longitude);
        }
    }


    /**
     * Sends at most one request per 10000 ms unless atualizaTaxisRedor is set. For example, after
     * a request at 0 s, a refresh at 4 s is dropped and one at 11 s goes out; a camera move at 6 s
     * goes out at once and restarts the window.
     */
    private void chamarServicoPosicionamentoTaxi(Double latitude, Double longitude) {
        if (System.currentTimeMillis() - lastCallPosicionamentoTaxi > 10000l || atualizaTaxisRedor) {
            atualizaTaxisRedor = false;
            lastCallPosicionamentoTaxi = System.currentTimeMillis();

            // remove o callback anterior e configura um novo
            handler.removeCallbacks(chamarServicoPosicionamentoTaxiRunnable);

            // cria dados de posição
            taxiProximoObj = new TaxiProximoObj();
            // The device id, not the client id, identifies the caller in this request.
            taxiProximoObj.setUser_id(ManagerUtil.getDeviceId(this));
            taxiProximoObj.setLatitude(latitude);
            taxiProximoObj.setLongitude(longitude);
            // envia posição
            taxiProximoService.enviar(taxiProximoObj);
        }
    }


    /**
     * Shows the location alert only when the origin has no valid position and no request is
     * active, so a typed address or a running ride suppresses it.
     */
    @Override
    protected void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();

        // se não há GPS e não é uma solicitação ativa, inicia o alerta
        if (Util.invalidPosition(objEnderecoOrigem) && !StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            alertaLocalizacaoNaoDisponivel.run();
        }
    }

    /**
     * Has three branches, for an active request, the app in the background and the foreground, and
     * each one settles gpsUsuario. Only the foreground path continues: it checks the area
     * configuration, moves the camera, redraws the user's marker and, 100 ms later, turns the
     * position into an address for the origin. newLocation true forces the marker update and the
     * address lookup even when the point has not changed.
     */
    @Override
    public void refreshLocalizacao(boolean newLocation) {
        Util.log("REFRESHLOCALIZACAO --- " + newLocation);
        // se tem uma solicitação ativa, o refresh dela contém no callback de detalhes
        if (StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            // During an active request no address or configuration is awaited, so both flags are
            // cleared and the button is re-enabled before returning.
            obtendoEndereco = false;
            obtendoConfiguracao = false;
            mostrarLocalizando(false);
            updateMainButton();

            try {
                // The ride camera is reset only on the first refresh or after a user request, and
                // it is animated only for the request.
                if (localRequisitado || !firstRefreshLocationDone) {
                    setupDefaultCamera(localRequisitado);
                    localRequisitado = false;
                    firstRefreshLocationDone = true;
                }

                // atualiza visualização de GPS
                gpsUsuario = new GPSDataObj();
                // Before the ride starts, the pickup address stands in for the user; once the
                // status is EM_ANDAMENTO, the taxi's position does.
                if (!StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
                    gpsUsuario.setLatitude(solObj.getEndereco().getLat());
                    gpsUsuario.setLongitude(solObj.getEndereco().getLng());
                } else {
                    gpsUsuario.setLatitude(solObj.getLat_taxi());
                    gpsUsuario.setLongitude(solObj.getLng_taxi());
                }
            } catch (Exception e) {
                return;
            }
            return;
        } else if (!CheckApp.isRunning()) {
            // The first background refresh keeps the current interval; later ones switch to the
            // background interval and queue a north reorientation. Only gpsUsuario is updated
            // here; the map and markers are left untouched.
            if (!firstTimeBeforeRelocationInBackground) {
                locRet.setBackgroundInterval();
                orientarNorte = true;
            } else {
                firstTimeBeforeRelocationInBackground = false;
            }

            if (locRet != null && locRet.checkGeoLocalization()) {
                // atualiza visualização de GPS
                gpsUsuario = locRet.getGPSData(localSomenteGPS);
            }
            return;
        } else {
            // Back in the foreground, the background counter resets and the online interval is
            // restored.
            firstTimeBeforeRelocationInBackground = true;
            locRet.setOnlineInterval();
            if (localRequisitado) {
                Util.log("LOCAL REQUISITADO --- ");
                orientarNorte = true;
                locRet.setOnlineInterval();
            }

            // The position comes from GPS when the origin is empty, came from GPS, has an invalid
            // position, or a relocation was requested. Otherwise a typed address wins and its
            // coordinates become gpsUsuario.
            if (Util.ehVazio(objEnderecoOrigem.getEndereco()) || objEnderecoOrigem.isFromGPS() || localRequisitado || Util.invalidPosition(objEnderecoOrigem)) {
                // se houver GPS visível, continua o procedimento
                // se não houver GPS visível, mas tiver endereço digitado, mantém a localização original
                if (Util.ehVazio(objEnderecoOrigem.getEndereco()) && !isPaused || localRequisitado) {
                    // Read as (empty address and not paused) or requested. The alert fires after
                    // TEMPO_ESPERA_GPS ms unless the delayed lookup further down removes it first.
                    handler.postDelayed(alertaLocalizacaoNaoDisponivel, TEMPO_ESPERA_GPS);
                }
                // With no fix, no address and an origin that is not new, the spinner stays on and
                // the method waits for the next location callback.
                if (!locRet.checkGeoLocalization() && Util.ehVazio(objEnderecoOrigem.getEndereco()) && !objEnderecoOrigem.isNovo()) {
                    orientarNorte = true;
                    mostrarLocalizando(true);
                    return;
                } else if (locRet.checkGeoLocalization()) {
                    // atualiza visualização de GPS
                    gpsUsuario = locRet.getGPSData(localSomenteGPS);
                }
            } else {
                gpsUsuario = new GPSDataObj();
                gpsUsuario.setLatitude(objEnderecoOrigem.getLat());
                gpsUsuario.setLongitude(objEnderecoOrigem.getLng());

                mostrarLocalizando(false);
            }
            if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
                // monitora os taxistas em volta se deve continuar fazendo isso
                if (continueVerificandoTaxiEmVolta) {
                    chamarServicoPosicionamentoTaxi();
                }
            }
        }

        // verifica se a configuração está desatualizada
        if (clienteObj.getConfiguracao_por_area() == null || clienteObj.isConfigBeforeLogin() ||
                (clienteObj.getConfiguracao_por_area() &&
                        (clienteObj.getConfigPosition() == null || Util.calcularDistanciaMetrosByLongLat(clienteObj.getConfigPosition(), gpsUsuario) > RefreshDataUtil.MIN_DISTANCE_CONFIG))) {
            // atualiza configuração por área de acordo com o gps atual
            obtendoConfiguracao = true;
            // The area configuration is refreshed when the per-area flag is unknown, was loaded
            // before login, or is per-area with no stored position or one more than
            // RefreshDataUtil.MIN_DISTANCE_CONFIG metres from gpsUsuario. The main button stays
            // disabled until the callback clears obtendoConfiguracao.
            updateMainButton();

            // atualiza a configuração por área
            RefreshDataUtil.refreshConfigData(this, gpsUsuario, true, new ICallback() {
                @Override
                public void callback(String msg, Serializable objConfig) {
                    obtendoConfiguracao = false;
                    updateMainButton();
                }
            });
        }

        // para evitar modificações no mapa quando o usuário já saiu dele
        if (isPaused) {
            // While paused, no camera, marker or address work is done.
            mostrarLocalizando(false);
            return;
        }

        // atualiza lista de UFs de acordo com a localização
        EnderecoUtil.setListaUFs(MainPassageiroActivity.this);

        // somente se for a primeira vez então seta a posicao default da camera
        if (gpsUsuario != null && (!firstRefreshLocationDone ||
                (objEnderecoOrigem.isFromGPS() || localRequisitado) && !StatusSolicitacaoEnum.isSolicitacaoAtiva(this))) {
            // The camera follows the fix only on the first refresh, or when the origin came from
            // GPS or a relocation was requested while no request is active.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GoogleMap googleMapController = getGoogleMapController();
                    if (googleMapController != null) {
                        try {
                            // calcula o zoom ideal
                            float zoom = DEFAULT_INITIAL_ZOOM;
                            // On the first refresh the current map zoom is kept; later follows use
                            // DEFAULT_INITIAL_ZOOM.
                            if (!firstRefreshLocationDone) {
                                zoom = mapWrapperLayout.getMap().getCameraPosition().zoom;
                            }

                            Projection projection = googleMapController.getProjection();

                            // verifica a validade do deslocamento caso haja passageiro marker
                            if (passageiroMarker != null) {
                                // The marker's screen distance from the map centre is compared
                                // with the map height. For example, 120 px off-centre on a 1000 px
                                // map gives 0.12, which is above 0.10, so an unrequested refresh
                                // leaves the camera where the user put it.
                                Point pointLocal = projection.toScreenLocation(passageiroMarker.getPosition());
                                Point pointCentro = new Point(mapWrapperLayout.getWidth() / 2, mapWrapperLayout.getHeight() / 2);
                                double hypotenusa = Math.hypot(Math.abs(pointLocal.x - pointCentro.x), Math.abs(pointLocal.y - pointCentro.y));
                                double altura = mapWrapperLayout.getHeight();
                                hasMovedMap = hypotenusa / altura > 0.10;
                            }

                            if (!hasMovedMap || localRequisitado) {
                                // monta a nova posição da câmera
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(gpsUsuario.getLatLng()).zoom(zoom)
                                        .bearing(0).tilt(0).build());

                                // animate a câmera se o usuário tiver requisitado
                                if (localRequisitado) {
                                    googleMapController.animateCamera(cameraUpdate);
                                } else {
                                    googleMapController.moveCamera(cameraUpdate);
                                }
                            }
                        } catch (Exception e) {
                            // faz a recuperação da falha
                            googleMapController.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsUsuario.getLatLng(), 16));
                        }
                    }
                }
            });
        }

        // verifica se a solicitação já não estava ativa para fazer o reposicionamento dos pontos no mapa
        if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            // With a typed address already in place and no relocation, new fix or new origin, only
            // the marker is redrawn and no address lookup is made.
            if (!Util.ehVazio(objEnderecoOrigem.getEndereco()) && !localRequisitado && !newLocation && !objEnderecoOrigem.isNovo()) {
                mostrarPassageiroMarker();
                return;
            }
            // se a última localização registrada está a mais de 30 metros ou o local foi requisitado, atualiza o marker
            else if (gpsUsuario != null && ultimoGPS != null && (Util.calcularDistanciaMetrosByLongLat(gpsUsuario.getLongitude(), ultimoGPS.getLongitude(), gpsUsuario.getLatitude(), ultimoGPS.getLatitude()).intValue() > 30 || localRequisitado)) {
                // atualiza o marker do usuário
                mostrarLocalizando(true);
                // When the fix moved more than 30 m from the last looked-up point, or a relocation
                // was requested, a placeholder marker with a wait message is shown. For example,
                // 45.8 m truncates to 45, which passes. zIndex 1000 keeps the marker above the
                // driver markers.
                enderecoUsuario = getString(R.string.mensagemAguarde);
                passageiroMarkerOption = new MarkerOptions()
                        .position(gpsUsuario.getLatLng())
                        .anchor(0.5f, 0.5f)
                        .title(getResources().getString(R.string.localizacaoAtual))
                        .snippet(enderecoUsuario)
                        .zIndex(1000f)
                        .icon(BitmapDescriptorFactory.fromResource(Util.getAttributeDrawable(this, R.attr.icUserPin)));

                // Without a new location or a new origin, the placeholder is drawn and no address
                // is requested.
                if (!newLocation && !objEnderecoOrigem.isNovo()) {
                    // redesenha os markers
                    redesenhaMarkers();
                    return;
                }
            }
        }

        // exibe o endereço do lado de GPS
        firstRefreshLocationDone = true;
        // The lookup runs 100 ms later as a posted task, reading gpsUsuario as it is at that
        // moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // There is nothing to look up without a valid fix, or when the fix equals the last
                // looked-up point and newLocation is false; the queued north reorientation is
                // dropped in that case too.
                if (gpsUsuario == null || Util.invalidPosition(gpsUsuario.getLongitude(), gpsUsuario.getLatitude()) || ultimoGPS != null && ultimoGPS.equalsLatLng(gpsUsuario.getLatLng()) && !newLocation) {
                    StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this);
                    orientarNorte = false;
                    return;
                }

                // atualiza os dados da última localização
                ultimoGPS.setLatitude(gpsUsuario.getLatitude());
                ultimoGPS.setLongitude(gpsUsuario.getLongitude());

                // avisa que está obtendo o endereço
                enderecoUsuario = "";

                // Looks the address up when the origin is empty, when a GPS-derived origin differs
                // from the fix, or when a relocation was requested; otherwise the existing address
                // is only redrawn.
                if (Util.ehVazio(objEnderecoOrigem.getEndereco()) || (objEnderecoOrigem.isFromGPS() && !gpsUsuario.equalsLatLng(objEnderecoOrigem.getLatLng())) || localRequisitado) {
                    try {
                        // Any known request status is passed to getEndereco as the in-progress
                        // flag.
                        boolean isEmAndamento = currentStatus != null;

                        locRet.getEndereco(MainPassageiroActivity.this, gpsUsuario.getLatitude(), gpsUsuario.getLongitude(),
                                isEmAndamento, new ICallbackAddress() {
                                    @Override
                                    public void callback(final EnderecoObj endereco) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                obtendoEndereco = false;
                                                updateMainButton();
                                                // The looked-up data replaces the origin, but its
                                                // coordinates are pinned to gpsUsuario and it is
                                                // marked as coming from GPS, so later refreshes may
                                                // replace it again.
                                                objEnderecoOrigem.copyDataFrom(endereco);
                                                objEnderecoOrigem.setLat(gpsUsuario.getLatitude());
                                                objEnderecoOrigem.setLng(gpsUsuario.getLongitude());
                                                objEnderecoOrigem.setFromGPS(true);
                                                mostrarPassageiroMarker();
                                                verificarEnderecoFavorito(objEnderecoOrigem, btnFavoritar);
                                            }
                                        });
                                    }
                                });
                    } catch (Exception e) {
                        // desenha o marker com endereço indisponível
                        enderecoUsuario = getString(R.string.enderecoindisponivel);
                        mostrarPassageiroMarker();
                        obtendoEndereco = false;
                    }
                } else {
                    obtendoEndereco = false;
                    mostrarPassageiroMarker();
                }

                // Once the lookup is started or skipped, the relocation request is used up, the
                // pending alert is cancelled and any open alert is dismissed.
                updateMainButton();
                localRequisitado = false;
                handler.removeCallbacks(alertaLocalizacaoNaoDisponivel);

                if (alertaLocalizacaoDialog != null && alertaLocalizacaoDialog.isShowing()) {
                    firstRefreshLocationDone = true;
                    alertaLocalizacaoDialog.dismiss();
                    alertaLocalizacaoDialog = null;
                }
            }
        }, 100l);
    }

    /**
     * Builds the marker text as the nickname, a newline, then the best address, or the unavailable
     * text on failure. It places the marker at gpsUsuario, falling back to the origin. It fills
     * the bottom panel unless the ride is ACEITO, and it redraws everything through
     * redesenhaMarkers.
     */
    private void mostrarPassageiroMarker() {
        mostrarLocalizando(false);
        try {
            enderecoUsuario = objEnderecoOrigem.recuperarMelhorEnderecoParaVisualizar();
            if (!Util.ehVazio(objEnderecoOrigem.getApelido())) {
                enderecoUsuario = objEnderecoOrigem.getApelido() + "\n" + enderecoUsuario;
            }
        } catch (Exception e) {
            enderecoUsuario = getString(R.string.enderecoindisponivel);
        }
        // define a posição do marker
        LatLng posicao;
        if (gpsUsuario != null) {
            posicao = gpsUsuario.getLatLng();
        } else if (objEnderecoOrigem == null) {
            return;
        } else {
            posicao = objEnderecoOrigem.getLatLng();
        }

        // redesenha o marker
        passageiroMarkerOption = new MarkerOptions()
                .position(posicao)
                .title(getResources().getString(R.string.localizacaoAtual))
                .snippet(enderecoUsuario)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(Util.getAttributeDrawable(this, R.attr.icUserPin)));

        // atualiza os rótulos
        SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao = solObj.getSolicitacao().getStatusSolicitacao();
        // se o taxi já aceitou não exibe a tela de localizando
        if (!StatusSolicitacaoEnum.ACEITO.getData().equals(statusSolicitacao.getStatus())) {
            // Accepted rides keep the vehicle panel filled by prepararDadosBalaoEstimativaChegada,
            // so the address labels and the favourite star are set only in other states.
            mTitle.setText(passageiroMarkerOption.getTitle());
            mSnippet.setText(passageiroMarkerOption.getSnippet());
            mSnippet.setVisibility(View.VISIBLE);
            mLayConteudoVeiculo.setVisibility(View.GONE);
            btnFavoritar.setVisibility(View.VISIBLE);
            verificarEnderecoFavorito(objEnderecoOrigem, btnFavoritar);
        }

        redesenhaMarkers();
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Acts once: if a reorientation is pending and a map exists, it jumps to the given point with
     * bearing 0 and tilt 0 at the current zoom, then clears the flag.
     */
    private void orientarNorte(final LatLng posicao) {
        if (orientarNorte && hasGoogleMapController()) {
            Util.log("BEARING = " + getGoogleMapController().getCameraPosition().bearing);
            CameraPosition cameraPosition = new CameraPosition(posicao, mapWrapperLayout.getMap().getCameraPosition().zoom, 0, 0);
            GoogleMap googleMapController = getGoogleMapController();
            if (googleMapController != null) {
                googleMapController.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            orientarNorte = false;
        }
    }

    /**
     * Redraws without forcing an update.
     */
    public synchronized void redesenhaMarkers() {
        redesenhaMarkers(false);
    }

    /**
     * The work runs later, inside limparMapa's posted task, after the driver markers are removed.
     * Nearby drivers are drawn only without an active request. The user's marker is moved and
     * relabelled, or added, when there is no active request or the request is pending.
     */
    public synchronized void redesenhaMarkers(boolean atualizar) {
        final GoogleMap googleMapController = getGoogleMapController();
        limparMapa(true, new Runnable() {
            @Override
            public void run() {
                // desenha os taxistas ao redor
                if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this)) {
                    try {
                        if (todosTaxistasMarkerOptions != null) {
                            // atualiza todos os taxistas que podem aparecer no mapa conforme o mapa se movimente
                            for (int i = 0; i < todosIds.size(); i++) {
                                MarkerOptions markerOptions = todosTaxistasMarkerOptions.get(todosIds.get(i));
                                // se não tiver ainda o marker, cria-o para o id
                                if (!todosTaxistasMarker.containsKey(i)) {
                                    Marker markerTaxista = googleMapController.addMarker(markerOptions);
                                    todosTaxistasMarker.put(i, markerTaxista);
                                } else {
                                    // atualiza a posição do marker
                                    todosTaxistasMarker.get(i).setPosition(markerOptions.getPosition());
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while drawing drivers ends the task, so the user's marker is
                        // not drawn in this pass.
                        return;
                    }
                }

                // desenha o passageiro se for para desenhar
                if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this) ||
                        StatusSolicitacaoEnum.PENDENTE_OLD.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus()) ||
                        StatusSolicitacaoEnum.PENDENTE.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
                    try {
                        if (passageiroMarkerOption != null) {
                            if (passageiroMarker != null) {
                                passageiroMarker.setPosition(passageiroMarkerOption.getPosition());
                                passageiroMarker.setTitle(passageiroMarkerOption.getTitle());
                                passageiroMarker.setSnippet(passageiroMarkerOption.getSnippet());
                            } else {
                                passageiroMarker = googleMapController.addMarker(passageiroMarkerOption);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * In one posted task it removes the map objects the current status no longer needs, then runs
     * doAfter, so drawing always starts from the cleaned map. Driver markers go when asked or with
     * any status. The route stays only while ACEITO before arrival, and called-driver markers only
     * while AGUARDANDO_ACEITE. The address marker goes with no status or EM_ANDAMENTO, the user's
     * marker goes with any status, and the taxi marker stays only for ACEITO and EM_ANDAMENTO.
     */
    private void limparMapa(final boolean limparTaxistas, final Runnable doAfter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (limparTaxistas || currentStatus != null) {
                    removerTaxistasDoMapa();
                }
                if (polyline != null && (currentStatus != StatusSolicitacaoEnum.ACEITO || registroEnum == RegistroCorridaEnum.CHEGADA_AO_LOCAL)) {
                    polyline.remove();
                    polyline = null;
                }
                if (aguardandoAceiteMarkers != null && currentStatus != StatusSolicitacaoEnum.AGUARDANDO_ACEITE) {
                    if (aguardandoAceiteMarkers.size() > 0) {
                        removerTaxistasAguardandoAceite();
                    }
                }
                if (enderecoMarker != null && (currentStatus == null || currentStatus == StatusSolicitacaoEnum.EM_ANDAMENTO)) {
                    enderecoMarker.remove();
                    enderecoMarker = null;
                }
                if (passageiroMarker != null && currentStatus != null) {
                    passageiroMarker.remove();
                    passageiroMarker = null;
                }
                if (taxiConfirmadoMarker != null && currentStatus != StatusSolicitacaoEnum.ACEITO && currentStatus != StatusSolicitacaoEnum.EM_ANDAMENTO) {
                    taxiConfirmadoMarker.remove();
                    taxiConfirmadoMarker = null;
                }

                if (doAfter != null) {
                    doAfter.run();
                }
            }
        });
    }

    private void removerTaxistasDoMapa() {
        // Iterates over a copy of the keys because entries are removed inside the loop; each
        // removed Marker is also taken off the map.
        for (Integer i : new ArrayList<>(todosTaxistasMarker.keySet())) {
            todosTaxistasMarker.remove(i).remove();
        }
    }

    private void removerTaxistasAguardandoAceite() {
        // Same copy-then-remove pattern for the called-driver markers, leaving the map empty for
        // the next set.
        for (Integer i : new ArrayList<>(aguardandoAceiteMarkers.keySet())) {
            aguardandoAceiteMarkers.remove(i).remove();
        }
    }

    /**
     * Shows or hides a header view and rebalances the location panels. For txtRegistro it also
     * passes its height, or 0, to updateMapPadding. When the view is already visible, awaiting
     * acceptance with a client message hides the location panel and the detail view; any other
     * case shows them, with viewDetailLocation shown only while layRegistro is gone.
     */
    private void setVisible(final boolean visible, final View view) {
        // Getting value of the short animation time from resources
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        String msgCliente = solObj.getSolicitacao().getStatusSolicitacao().getMensagem_clienteCorreta();
        SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao = solObj.getSolicitacao().getStatusSolicitacao();
        if (visible) {
            if (txtRegistro != null && txtRegistro.equals(view)) {
                // atualiza padding da visualização registro
                updateMapPadding(txtRegistro.getHeight());
            }

            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                viewDetailLocation.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(msgCliente) && !TextUtils.isEmpty(statusSolicitacao.getStatus()) && StatusSolicitacaoEnum.AGUARDANDO_ACEITE.getData().equals(statusSolicitacao.getStatus())) {
                mLocationContent.setVisibility(View.GONE);
                viewDetail.setVisibility(View.GONE);
            } else {
                mLocationContent.setVisibility(View.VISIBLE);
                viewDetail.setVisibility(View.VISIBLE);
                if (layRegistro.getVisibility() == View.GONE) {
                    viewDetailLocation.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (txtRegistro != null && txtRegistro.equals(view)) {
                // atualiza padding da visualização registro
                updateMapPadding(0);
            }

            view.setVisibility(View.GONE);
            // After hiding, viewDetailLocation comes back after the short animation time, and only
            // if the header is still gone by then.
            mLocationContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (layRegistro.getVisibility() == View.GONE) {
                        viewDetailLocation.setVisibility(View.VISIBLE);
                    }
                }
            }, shortAnimTime);
        }

    }

    /**
     * Binds the views and listeners. The header starts hidden, and contextualizarAmbiente shows it
     * when a status exists.
     */
    @Override
    protected void inicializarView() {
        super.inicializarView();

        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
        layRegistro = findViewById(R.id.layRegistroCorridaHeader);
        txtRegistro = (TextView) findViewById(R.id.txtRegistroCorridaHeader);
        viewDetail = findViewById(R.id.viewDetail);
        viewDetailLocation = findViewById(R.id.viewDetailLocation);
        customProgressBar = (ProgressBar) findViewById(R.id.customProgressBar);

        // configura os estilos
        txtRegistro.setTypeface(Util.getCustomFontCondensed(this));
        // esconde a visualização do endereço
        layRegistro.setVisibility(View.GONE);

        btnLocal = (ImageButton) findViewById(R.id.imgBtnLocal);
        btnLocal.setVisibility(View.VISIBLE);

        // configura o evento do texto endereço
        mLocationContent = findViewById(R.id.locationContent);

        btnFavoritar = (ImageButton) findViewById(R.id.imgFavoritar);

        // configura eventos
        btnLocal.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                // Goes ahead during an active request or when location permission is held;
                // otherwise hasLocationPermission is called with true and nothing else happens.
                if (StatusSolicitacaoEnum.isSolicitacaoAtiva(MainPassageiroActivity.this) || Util.hasLocationPermission(MainPassageiroActivity.this, true)) {
                    // Presses less than 2000 ms after the last accepted one are ignored. For
                    // example, presses at 0, 1500 and 2100 ms relocate at 0 and 2100 ms only.
                    if (System.currentTimeMillis() - lastRelocationCall < 2000l) {
                        return;
                    }
                    lastRelocationCall = System.currentTimeMillis();
                    localRequisitado = true;
                    localSomenteGPS = true;

                    // indica que está localizando se não há solicitação ativa
                    if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(view.getContext())) {
                        // With no active request the main button is disabled until the new address
                        // arrives.
                        mostrarLocalizando(true);
                        obtendoEndereco = true;
                        updateMainButton();
                    } else {
                        // With an active request, clearing firstRefreshLocationDone makes
                        // refreshLocalizacao reset the ride camera.
                        firstRefreshLocationDone = false;
                    }

                    // newLocation is whether geolocation is available right now.
                    refreshLocalizacao(locRet.checkGeoLocalization());
                    verificarEnderecoFavorito(objEnderecoOrigem, btnFavoritar);
                }
            }
        });

        mLocationContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it;
                // The tag is null for a plain address. Once prepararDadosBalaoEstimativaChegada
                // has run it holds the ride details, and a tap opens driver details instead of the
                // address search.
                if (view.getTag() == null) {
                    it = new Intent(MainPassageiroActivity.this, BuscarEnderecoActivity.class);
                    it.putExtra(Intent.EXTRA_INTENT, objEnderecoOrigem);
                } else {
                    it = new Intent(MainPassageiroActivity.this, DetalhesTaxistaActivity.class);
                    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
                }
                startActivity(it);
            }
        });

        btnFavoritar.setOnClickListener(favoriteListener);
        // configura o texto do botão principal
        ((TextView) findViewById(R.id.txtMainButton)).setTypeface(Util.getCustomFontCondensed(this));
        mLayConteudoVeiculo = findViewById(R.id.conteudoVeiculo);
        mTitle = (TextView) findViewById(R.id.txtTitle);
        mSnippet = (TextView) findViewById(R.id.txtSnippet);
        mTitle.setTypeface(Util.getCustomFontCondensed(this));
        mSnippet.setTypeface(Util.getCustomFontMedium(this));
    }

    /**
     * The boolean EXTRA_INTENT extra, set when the screen restarts itself, makes the next resume
     * run a full server contextualization, as on creation.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getIntent().getBooleanExtra(Intent.EXTRA_INTENT, false)) {
            criandoActivity = true;
        }
    }

    /**
     * Sets isPaused so refreshLocalizacao stops touching the map. It also hides any service
     * progress indicator and cancels the pending location alert. Detail polling stops when the
     * stored status is empty, finished, not attended or cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;

        if (cancelarService != null) {
            cancelarService.hideProgress();
        }

        if (motivoCancelamentoService != null) {
            motivoCancelamentoService.hideProgress();
        }

        if (registrarEvento != null) {
            registrarEvento.hideProgress();
        }

        // remove retorno de exibição quando demorar o GPS
        handler.removeCallbacks(alertaLocalizacaoNaoDisponivel);

        //  remove o chat receiver do socket
        if (mc != null) {
            mc.removeClientReceiver(this);

            SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao = solObj.getSolicitacao().getStatusSolicitacao();
            // para o polling de detalhe se não for uma solicitação ativa
            if (statusSolicitacao == null || Util.ehVazio(statusSolicitacao.getStatus()) ||
                    StatusSolicitacaoEnum.FINALIZADO.getData().equals(statusSolicitacao.getStatus()) ||
                    StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(statusSolicitacao.getStatus()) ||
                    StatusSolicitacaoEnum.CANCELADO.getData().equals(statusSolicitacao.getStatus())
                    ) {
                mc.stopDetalhePolling(MainPassageiroActivity.this);
            }
        }
    }

    /**
     * Order matters here. limparMapa only posts its work, so the collections created below exist
     * before it runs. The stored objects are reloaded before super.onResume and before any
     * contextualization reads them.
     */
    @Override
    public void onResume() {
        CheckApp.setRunning(true);

        // limpa o mapa antes de qualquer coisa
        limparMapa(true, null);

        refreshPontosRota = true;
        isPaused = false;

        // verifica se as instâncias ainda não foram recriadas
        if (todosIds == null) {
            todosIds = new ArrayList<Integer>();
        }
        if (todosTaxistasMarkerOptions == null) {
            todosTaxistasMarkerOptions = new HashMap<Integer, MarkerOptions>();
        }
        if (todosTaxistasMarker == null) {
            todosTaxistasMarker = new HashMap<Integer, Marker>();
        }
        if (aguardandoAceiteMarkers == null) {
            aguardandoAceiteMarkers = new HashMap<>();
        }

        // carrega objetos do usuário
        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
        solObj = SolicitacaoSetupObj.carregar(this);
        // Shared origin address singleton. refreshLocalizacao and buscarEndereco copy looked-up
        // data into it, and onActivityResult copies the search result into the same instance, so
        // all of them change one object.
        objEnderecoOrigem = EnderecoObj.getInstanceOrigem();
        isMotoTaxi = Util.isMotoTaxi(this);
        isTaxiExec = Util.isTaxiExecutivo(this);

        // atualiza mensagens não lidas
        atualizarNovaMensagemAlert();

        // para se não for uma solicitação ativa
        if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            // apaga a imagem do taxista em memória para não reusar nas conversas
            FotoClienteBufferObj.getInstance().apagar();
            // apaga em memória o status da solicitação e registro de corrida
            currentStatus = null;
            // Outside a request, the cached driver photo, the last status and the ride record are
            // dropped, so a new request starts clean.
            registroEnum = null;
        } else {
            // informa que é a primeira vez ao entrar em corrida para agilizar a interface
            primeiraVezEmAndamento = true;
        }

        // caso seja cancelado ou finalizado, qualquer mensagem anterior é irrelevante
        if (StatusSolicitacaoEnum.CANCELADO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus()) ||
                StatusSolicitacaoEnum.FINALIZADO.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
            // apaga mensagens anteriores, uma vez que não são mais necessárias
            solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente(null);
            // The client messages of a cancelled or finished request are cleared in memory only;
            // solObj is not saved here.
            solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_es(null);
            solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_en(null);
        }

        // zera a última localização
        if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(this) && Util.ehVazio(objEnderecoOrigem.getEndereco())) {
            // With no request and no address, resetting ultimoGPS forces the next refresh to look
            // the address up.
            ultimoGPS = new GPSDataObj();
        }

        super.onResume();

        // verifica se o cliente está cadastrado
        if (Util.ehVazio(clienteObj.getClienteID())) {
            // No client id means the personal data screen opens, with "#" as its extra, and
            // nothing below runs on this resume.
            Intent it = new Intent(this, DadosPessoaisActivity.class);
            it.putExtra(Intent.EXTRA_INTENT, "#");
            it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(it);
        } else {
            //  - registra chat receiver no socket io
            mc.addClientReceiver(this);
            // verifica o status de trabalho (começou ou encerrou)
            boolean semStatus = solObj.getSolicitacao() == null || solObj.getSolicitacao().getStatusSolicitacao() == null || Util.ehVazio(solObj.getSolicitacao().getStatusSolicitacao().getStatus());

            // carrega configurações
            if (!criandoActivity && !semStatus) {
                // A resumed screen with a stored status contextualizes locally with reiniciar
                // true. Otherwise the server is asked after 1300 ms during creation or after 400
                // ms on a later resume.
                contextualizarAmbiente(true);
            } else {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        contextualizacaoInicial();
                    }
                }, criandoActivity ? 1300l : 400l);
            }
        }
    }


    /**
     * Gives the wrapper the map and a 10 dp offset, then contextualizes with criandoActivity as
     * reiniciar.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        mapWrapperLayout.init(getGoogleMapController(), MapWrapperLayout.getPixelsFromDp(this, 10));
        contextualizarAmbiente(criandoActivity);
    }

    /**
     * During an active request, EM_ANDAMENTO centres on the taxi. ACEITO outside creation fits the
     * address, the taxi, the route and a mirrored point. Other statuses centre on the pickup
     * address. With no request, or when no update could be built, the parent's default camera is
     * used.
     */
    @Override
    public void setupDefaultCamera(boolean animate) {
        CameraUpdate cu;
        if (StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            String status = solObj.getSolicitacao().getStatusSolicitacao().getStatus();
            cu = null;

            if (StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(status)) {
                cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(solObj.getLat_taxi(), solObj.getLng_taxi())).zoom(DEFAULT_INITIAL_ZOOM)
                        .bearing(0).tilt(0).build());
            } else if (StatusSolicitacaoEnum.ACEITO.getData().equals(status) && !criandoActivity) {
                LatLngBounds.Builder b = new LatLngBounds.Builder();

                // posição do GPS Endereço
                LatLng latLngEndereco = new LatLng(solObj.getEndereco().getLat(), solObj.getEndereco().getLng());
                // posição do GPS do Taxista
                LatLng latLngTaxi = new LatLng(solObj.getLat_taxi(), solObj.getLng_taxi());

                b.include(latLngEndereco);
                b.include(latLngTaxi);

                // aplica rota caso tenha de acordo com
                if (pontosRota != null && (solObj.getRegistroCorrida() == null || Util.ehVazio(solObj.getRegistroCorrida().getRegistro()))) {
                    // Route points count only before any ride record exists.
                    for (LatLng point : pontosRota) {
                        b.include(point);
                    }
                }

                // verifica se o taxista está pra direita ou pra esquerda do endereço de partida
                // caso esteja pra direita, desenha um ponto simétrico do outro lado, tentando igualar ao que a câmera vê
                Projection projection = getGoogleMapController().getProjection();
                Point pointEndereco = projection.toScreenLocation(latLngEndereco);
                Point pointTaxi = projection.toScreenLocation(latLngTaxi);

                // The extra point mirrors the address around the taxi horizontally. For example,
                // address x=500 and taxi x=300 give deslocamentoX=200 and a point at x=100 on the
                // address row, so the taxi sits between the two.
                int deslocamentoX = pointEndereco.x - pointTaxi.x;
                b.include(projection.fromScreenLocation(new Point(pointTaxi.x - deslocamentoX, pointEndereco.y)));
                // verifica se os pontos estão na tela
                LatLngBounds bounds = b.build();
                // Padding is 45 dp converted to pixels with the display density, for example 135
                // px at density 3.
                DisplayMetrics display = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(display);
                // constrói a atualizaçao da câmera
                cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (45 * display.density));

                // When both points are already on screen the change is always animated, whatever
                // the argument said.
                if (projection.getVisibleRegion().latLngBounds.contains(latLngEndereco) && projection.getVisibleRegion().latLngBounds.contains(latLngTaxi)) {
                    animate = true;
                }
            } else if (solObj.getEndereco() != null) {
                cu = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(solObj.getEndereco().getLat(), solObj.getEndereco().getLng())).zoom(DEFAULT_INITIAL_ZOOM)
                        .bearing(0).tilt(0).build());
            }

            if (cu != null) {
                if (animate) {
                    getGoogleMapController().animateCamera(cu);
                } else {
                    getGoogleMapController().moveCamera(cu);
                }
            } else {
                super.setupDefaultCamera(animate);
            }
        } else {
            super.setupDefaultCamera(animate);
        }
    }

    //----------------------------------------------------------------------------------------------
    // eventos customizados
    //----------------------------------------------------------------------------------------------

    /**
     * Método utilizado para obter o conteúdo de detalhes da corrida do cliente para efetuar a
     * contextualização ao entrar no aplicativo. Perfeito para recuperar o trabalho perdido quando
     * o aplicativo não contém todos os dados necessários ou incoerentes.
     */
    private void contextualizacaoInicial() {
        // exibe o indicador de carregamento
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingProgress);
        // Repeats until the server answers successfully. A failed send or an unsuccessful reply
        // retries after 10000 ms, and a 15000 ms watchdog retries if the header still shows the
        // updating text. The loading bar stays up until success and then hides after the medium
        // animation time.
        progressBar.setVisibility(View.VISIBLE);

        // monta o objeto de serviço de obtenção de corrida ativa
        ObterCorridaAtivaClienteService service = new ObterCorridaAtivaClienteService(MainPassageiroActivity.this, new ICallback() {
            @Override
            public void callback(String ignoredMsg, final Serializable obj) {
                handler.post(new Runnable() {
                    // Ended means empty, cancelled, finished or not attended; any exception also
                    // counts as ended.
                    private boolean isSolicitacaoInativa(String status) {
                        try {
                            return Util.ehVazio(status) || StatusSolicitacaoEnum.CANCELADO.getData().equals(status)
                                    || StatusSolicitacaoEnum.FINALIZADO.getData().equals(status)
                                    || StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(status);
                        } catch (Exception e) {
                            return true;
                        }
                    }

                    public void run() {
                        boolean tentarNovamente = true;
                        if (obj != null) {
                            DetalhesCorridaClienteObj json = (DetalhesCorridaClienteObj) obj;
                            if (json.isSuccess()) {
                                // recebeu com sucesso a mensagem
                                int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
                                // esconde o indicador de carregamento
                                progressBar.postDelayed(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }, mediumAnimTime);

                                Util.log("CONTEXTUALIZACAO RECEBIDA COM SUCESSO");
                                tentarNovamente = false;

                                // força atualizar os dados pelo servidor
                                try {
                                    // Local request and address data are wiped before the server's
                                    // data is applied, so stale local state never survives a
                                    // successful reply.
                                    solObj.getEndereco().apagar(MainPassageiroActivity.this);
                                } catch (Exception e) {
                                }
                                // limpa os dados antigos da solicitação
                                solObj.apagar(MainPassageiroActivity.this);

                                // verifica a atualidade dos dados conforme respondeu o servidor
                                if (json.getResponse() != null) {
                                    // descarta solicitações inativas com mais de uma hora
                                    boolean descartarDados = true;
                                    try {
                                        // Data are kept when the request has no events, when the
                                        // interval since its first event is at most 3600, or when
                                        // it is still active. For example, a finished ride whose
                                        // first event is 7200 old is discarded. An exception also
                                        // leaves it discarded.
                                        if (json.getResponse().getEventoSolicitacaos().length <= 0 || Util.calcularIntervaloTempo(json.getResponse().getEventoSolicitacaos()[0].getData_hora()) <= 3600 || !isSolicitacaoInativa(json.getResponse().getStatusSolicitacao().getStatus())) {
                                            descartarDados = false;
                                        }
                                    } catch (Exception e) {
                                    }

                                    if (!descartarDados) {
                                        // atualiza os dados a partir da resposta
                                        solObj.updateFromDetalhesCorrida(MainPassageiroActivity.this, obj);

                                        // verifica se precisa copiar a latlng do solObj
                                        if (Util.invalidPosition(objEnderecoOrigem)) {
                                            // An origin without valid coordinates takes the
                                            // request's pickup coordinates.
                                            objEnderecoOrigem.setLat(solObj.getEndereco().getLat());
                                            objEnderecoOrigem.setLng(solObj.getEndereco().getLng());
                                        }

                                        FormaPagamentoSetupObj formaPagamentoSetup = FormaPagamentoSetupObj.carregar(MainPassageiroActivity.this);

                                        // The loaded payment setup takes the request's payment
                                        // type when the server sent one.
                                        if (!Util.ehVazio(solObj.getTipo_pagamento()))
                                            formaPagamentoSetup.getTipoPagamento().setTipo(solObj.getTipo_pagamento());
                                    }

                                    Util.log("CONTEXTUALIZACAO PROCESSADA");
                                }
                            } else {
                                Util.log("CONTEXTUALIZACAO RECEBIDA COM ERRO");
                            }
                        }

                        if (tentarNovamente) {
                            // adiciona o retorno de tentativa
                            txtRegistro.setText(getResources().getString(R.string.novaTentativa) + " " + String.valueOf(10) + "s");
                            // The retry text always shows a fixed 10 s; nothing counts it down.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    contextualizacaoInicial();
                                }
                            }, 10000);
                        } else {
                            // criandoActivity is cleared first, but its previous value is passed
                            // as reiniciar, so only the first contextualization after creation
                            // restarts the header.
                            boolean isCriandoActivity = criandoActivity;
                            criandoActivity = false;
                            // ajusta o ambiente de acordo com os dados conservados
                            contextualizarAmbiente(isCriandoActivity);
                        }
                    }
                });
            }
        });
        // serviço está ocupado
        obtendoEndereco = true;
        // The main button stays disabled while the request runs; a later refreshLocalizacao clears
        // obtendoEndereco.
        updateMainButton();
        // monta o objeto de dados do usuário
        DetalhesCorridaClienteObj dados = new DetalhesCorridaClienteObj();
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setUser_id(configObj.getRegistroServidor().getRegistrationID());

        // envia requisição para o servidor
        if (service.enviar(dados)) {
            // após 15s, faz a requisição novamente da contextualização
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // verifica se ainda não houve algum retorno
                    String atualizar = getResources().getString(R.string.atualizando);
                    // Retries only while the screen is visible and the header still shows exactly
                    // the updating text.
                    if (!isPaused && !Util.ehVazio(txtRegistro.getText().toString()) && atualizar.equals(txtRegistro.getText().toString())) {
                        Util.log("ATUALIZANDO NOVAMENTE---------");
                        // adiciona o retorno de tentativa
                        txtRegistro.setText(getResources().getString(R.string.novaTentativa) + " " + String.valueOf(10) + "s");
                        // atualiza os dados
                        contextualizacaoInicial();
                    }
                }
            }, 15000l);
        } else {
            // adiciona o retorno de tentativa
            txtRegistro.setText(getResources().getString(R.string.novaTentativa) + " " + String.valueOf(10) + "s");
            // A request that could not be sent is retried after 10000 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // atualiza os dados
                    contextualizacaoInicial();
                }
            }, 10000);
        }
    }

    /**
     * Contextualiza o ambiente do usuário com base no status atual da solicitação.
     * Chame esta função quando houver dúvida sobre o estado dos marcadores e do ambiente.
     */
    private void contextualizarAmbiente() {
        // Contextualizes without a restart.
        contextualizarAmbiente(false);
    }

    /**
     * Reads the stored request status and sets everything that depends on it: header visibility
     * and text, progress bar, main button mode, one-time handling of an ended request, the CPF
     * prompt, relocation and, for a finished ride, the rating screen one second later. reiniciar
     * hides the header and forces a new location lookup.
     */
    private void contextualizarAmbiente(boolean reiniciar) {
        SolicitarTaxiObj.StatusSolicitacaoObj solicitacao = solObj.getSolicitacao().getStatusSolicitacao();
        // verifica se está trabalhando
        boolean semStatus = solicitacao == null || Util.ehVazio(solicitacao.getStatus());
        // mensagem em caso de trabalhando
        String msgCliente = "";

        // decide se mostra ou não a barra de registro de corrida
        if (semStatus) {
            // esconde a tela inteira
            setVisible(false, layRegistro);
        } else {
            msgCliente = solObj.getSolicitacao().getStatusSolicitacao().getMensagem_clienteCorreta();
            // The progress bar appears only while awaiting acceptance with a client message to
            // show.
            if (!TextUtils.isEmpty(msgCliente) && StatusSolicitacaoEnum.AGUARDANDO_ACEITE.getData().equals(solObj.getSolicitacao().getStatusSolicitacao().getStatus())) {
                // se está aguardando aceite, exibe o indicador de progresso
                customProgressBar.setVisibility(View.VISIBLE);
            } else {
                customProgressBar.setVisibility(View.GONE);
            }
            // mostra o cabeçalho
            setVisible(true, layRegistro);
        }

        // A restart hides the header even if it was just shown; a later contextualization shows it
        // again.
        if (reiniciar) {
            // desaparece até o final da operação
            setVisible(false, layRegistro);
        }

        // verifica se deve solicitar avaliação
        boolean solicitarAvaliacao = false;
        String taxistaID = "", solicitacaoID = "";

        // atualiza interface
        if (!semStatus && StatusSolicitacaoEnum.FINALIZADO.getData().equals(solicitacao.getStatus())) {
            // não está esperando pelo aceite
            currentStatus = null;
            // precisa redirecionar o passageiro para avaliar o taxista
            solicitarAvaliacao = true;
            // The ids are read now because solObj is wiped further down, before the rating screen
            // opens.
            solicitacaoID = solObj.getSolicitacaoID();
            taxistaID = solObj.getTaxistaID();

            // Clearing the destination singleton makes the next request start without the old
            // destination.
            EnderecoObj.getInstanceDestino().apagar(); // força a recuperar o endereço referente ao último passageiro
            viewDetail.setBackgroundResource(Util.getAttributeDrawable(this, R.attr.backgroundLocationDetail));
            mLocationContent.setTag(null);
            mLocationContent.setClickable(true);
        }

        // verifica se está trabalhando
        boolean recalcular = false;
        // Any status other than empty, finished, not attended or cancelled counts as a running
        // request.
        if (!(semStatus ||
                StatusSolicitacaoEnum.FINALIZADO.getData().equals(solicitacao.getStatus())
                        || StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(solicitacao.getStatus())
                        || StatusSolicitacaoEnum.CANCELADO.getData().equals(solicitacao.getStatus()))) {
            // exibe conteúdo como trabalhando ou algo que o valha
            if (enderecoMarker != null) {
                enderecoMarker.hideInfoWindow();
            }
            if (passageiroMarker != null) {
                passageiroMarker.hideInfoWindow();
            }

            // atualiza o rótulo
            if (StatusSolicitacaoEnum.ACEITO.getData().equals(solicitacao.getStatus())) {
                // Accepted and in-progress rides make the main button open driver details.
                // Accepted rides show the ride record's name instead of the client message when
                // one exists.
                setMainButton(StatusMainButtonEnum.INFO);
                if (solObj.getRegistroCorrida() != null && !Util.ehVazio(solObj.getRegistroCorrida().getNomeCorreto())) {
                    //noinspection ConstantConditions
                    msgCliente = solObj.getRegistroCorrida().getNomeCorreto();
                }
            } else if (StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(solicitacao.getStatus())) {
                setMainButton(StatusMainButtonEnum.INFO);
            } else {
                // Uma vez que a opção desabilita o botão principal, não faz sentido deixar o endereço visível no mapa.
                // Decido então esconder o painel e não necessitar recalcular a posição da câmera.
                setMainButton(StatusMainButtonEnum.CANCELAR);
                mLocationContent.setVisibility(View.GONE);
                viewDetail.setBackgroundResource(Util.getAttributeDrawable(this, R.attr.backgroundLocationDetail));
            }
            mc.startDetalhePolling(this);
        } else {
            detalhesTaxistaJson = null;
            // forçar a tela toda desaparecer, para evitar acumular conteúdo
            if (Util.ehVazio(msgCliente)) {
                // Without a message the header is forced closed, so earlier content does not
                // linger.
                setVisible(false, layRegistro);
            }

            // esconde o marker
            if (taxiConfirmadoMarker != null) {
                taxiConfirmadoMarker.hideInfoWindow();
            }

            // exibe a mensagem de cancelamento se houver alguma
            if (StatusSolicitacaoEnum.CANCELADO.getData().equals(solicitacao.getStatus()) && !Util.ehVazio(solObj.getMotivoCancelamento().getMotivo()) && !solObj.getCanceladaPeloCliente()) {
                if (setIdSolicitacaoCancelada == null) {
                    setIdSolicitacaoCancelada = new HashSet<>();
                }
                // Warns once per request when a driver-side cancellation carries a reason and the
                // client did not cancel.
                if (!setIdSolicitacaoCancelada.contains(solObj.getSolicitacaoID())) {
                    setIdSolicitacaoCancelada.add(solObj.getSolicitacaoID());
                    Util.showMessageAviso(this, String.format(getResources().getString(R.string.msgCancelamentoTaxista), solObj.getMotivoCancelamento().getMotivo()));
                }
            }

            // período em que não está trabalhando, podendo ser cancelado ou solicitado uma viagem
            boolean mudouStatus = false;
            // The static sets are recreated if either was ever set to null.
            if (setIdSolicitacaoInativa == null) {
                setIdSolicitacaoInativa = new HashSet<>();
            }
            // mudouStatus is true only the first time an ended request id passes through here.
            if (!semStatus) {
                if ((StatusSolicitacaoEnum.FINALIZADO.getData().equals(solicitacao.getStatus())
                        || StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(solicitacao.getStatus())
                        || StatusSolicitacaoEnum.CANCELADO.getData().equals(solicitacao.getStatus())) && !setIdSolicitacaoInativa.contains(solObj.getSolicitacaoID())) {
                    // somente executa esse bloco se não tiver executado anteriormente no contexto atual para evitar redundância
                    mudouStatus = true;
                }
            }
            // The north reorientation is applied at once when the map exists; otherwise the flag
            // waits for a later call.
            if (mudouStatus) {
                setIdSolicitacaoInativa.add(solObj.getSolicitacaoID());
                orientarNorte = true;
                if (hasGoogleMapController()) {
                    orientarNorte(mapWrapperLayout.getMap().getCameraPosition().target);
                }
            }

            setMainButton(StatusMainButtonEnum.CHAMAR);

            // para o polling de detalhe
            mc.stopDetalhePolling(MainPassageiroActivity.this);
            // apaga a sessão anterior
            solObj.setEntradaPeloPassageiro(false);
            // Stored request and address are erased once the request is no longer running, and
            // ultimoGPS is reset so the next refresh looks the address up.
            solObj.apagar(this);
            solObj.getEndereco().apagar(this);
            ultimoGPS = new GPSDataObj();
            // atualiza a posição dos taxistas em volta
            chamarServicoPosicionamentoTaxi();

            if (mudouStatus) {
                // For a request that just ended, the debounce is reset and, with no active
                // request, a full relocation runs with the spinner on and the button disabled.
                lastRelocationCall = 0l;
                if (!StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
                    localRequisitado = true;
                    obtendoEndereco = true;
                    updateMainButton();
                    mostrarLocalizando(true);
                }
                refreshLocalizacao(locRet.checkGeoLocalization());
            }

            // verifica se o CPF está obrigatório antes da chamada
            if (!solicitarAvaliacao && clienteObj.getExigirCpfPassageiroExistente() && Util.ehVazio(clienteObj.getCpf()) && !inserirCpfDepois) {
                // exibe o diálogo perguntando se deve inserir o CPF agora
                mostrarDialogoCpf(null, false);
            }
            viewDetail.setBackgroundResource(Util.getAttributeDrawable(this, R.attr.backgroundLocationDetail));
            // The idle or ended branch always triggers a location refresh below.
            recalcular = true;
        }
        // atualiza o texto
        txtRegistro.setText(msgCliente);

        // A new origin or a restart also forces a refresh and a new lookup.
        if (objEnderecoOrigem.isNovo() || reiniciar) {
            ultimoGPS = new GPSDataObj();
            recalcular = true;
        }
        if (recalcular) {
            // atualiza a posição agora
            refreshLocalizacao(true);
            // The new-origin flag is cleared only after the refresh has read it.
            objEnderecoOrigem.setNovo(false);
        }

        // redireciona para a avaliação do taxista
        if (solicitarAvaliacao) {
            // The rating screen opens 1000 ms later, with the request id as EXTRA_INITIAL_INTENTS
            // and the driver id as EXTRA_INTENT.
            final String sID = solicitacaoID;
            final String tID = taxistaID;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent it = new Intent(MainPassageiroActivity.this, AvaliarTaxistaActivity.class);
                    it.putExtra(Intent.EXTRA_INITIAL_INTENTS, sID);
                    it.putExtra(Intent.EXTRA_INTENT, tID);
                    startActivity(it);
                }
            }, 1000l);
        }
    }

    @Override
    protected void doMainButtonPressed() {
        doMainButtonPressed(false); // por padrão o botão verdadeiro é pressionado
    }

    /**
     * The action depends on the stored status. Pending, awaiting release or awaiting acceptance
     * start cancellation; accepted or in progress open driver details. With no status and an
     * origin address, a taxi is called after the CPF check; any other status, such as finished,
     * does nothing.
     */
    protected void doMainButtonPressed(boolean calledByInfoWindow) {
        SolicitarTaxiObj.StatusSolicitacaoObj statusSolicitacao = solObj.getSolicitacao().getStatusSolicitacao();
        // está aguardando alguma resposta, portanto inicia o cancelamento
        if (StatusSolicitacaoEnum.PENDENTE.getData().equals(statusSolicitacao.getStatus()) || StatusSolicitacaoEnum.PENDENTE_OLD.getData().equals(statusSolicitacao.getStatus()) || StatusSolicitacaoEnum.AGUARDANDO_LIBERACAO.getData().equals(statusSolicitacao.getStatus()) || StatusSolicitacaoEnum.AGUARDANDO_ACEITE.getData().equals(statusSolicitacao.getStatus())) {
            iniciarCancelamento();
        } else if (StatusSolicitacaoEnum.ACEITO.getData().equals(statusSolicitacao.getStatus()) || StatusSolicitacaoEnum.EM_ANDAMENTO.getData().equals(statusSolicitacao.getStatus())) {
            // abre a tela de detalhes
            startActivity(new Intent(MainPassageiroActivity.this, DetalhesTaxistaActivity.class));
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
        } else // não há solicitação, portanto, pode chamar um táxi
            if ((statusSolicitacao == null || Util.ehVazio(statusSolicitacao.getStatus())) && !Util.ehVazio(objEnderecoOrigem.getEndereco())) {
                // verifica se a configuração exige CPF

                if (clienteObj.getExigirCpfPassageiroExistente() && Util.ehVazio(clienteObj.getCpf())) {
                    // exibe o diálogo solicitando o CPF
                    mostrarDialogoCpf(null, true);
                } else {
                    Intent it = new Intent(MainPassageiroActivity.this, ChamarTaxiActivity.class);
                    startActivity(it);
                    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
                }
            }
    }

    /**
     * Uses isShown, so the rotation starts once instead of restarting on every call, and stops
     * only when it is showing.
     */
    private void mostrarLocalizando(boolean visivel) {
        if (visivel && !imgGps.isShown()) {
            imgGps.setVisibility(View.VISIBLE);
            imgGps.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_rot_clock));
        }
        if (!visivel & imgGps.isShown()) {
            imgGps.clearAnimation();
            imgGps.setVisibility(View.GONE);
        }
    }

    private void entrarNoTaxi() {
        // instancia o serviço de entrar no táxi
        registrarEvento = new RegistrarEventoCorridaPassageiroService(this, new ICallbackIncompletePost() {
            @Override
            public void onIncompletePost(Throwable e) {
                ObterCorridaAtivaClienteService.checkStatusRegistroCorrida(MainPassageiroActivity.this, new ICallback() {
                    public void callback(String msg, Serializable obj) {
                        try {
                            if (obj == ErrConnStatusEnum.DIFF_STATUS) {
                                Intent it = new Intent(MainPassageiroActivity.this, MainPassageiroActivity.class);
                                it.putExtra(Intent.EXTRA_INTENT, Boolean.TRUE);
                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(it);
                                finish();
                            } else {
                                entrarNoTaxi();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void callback(final String msgErro, Serializable objSolicitacao) {
                handler.post(new Runnable() {
                    public void run() {
                        // verifica se houve sucesso no envio ou se houve uma falha no post
                        boolean falhaPost = objSolicitacao == null || !((RegistrarEventoCorridaPassageiroObj) objSolicitacao).isSuccess();

                        if (!falhaPost) {
                            // como conseguiu registrar a entrada, atualiza o singleton sobre a solicitação
                            //noinspection ConstantConditions
                            solObj.setEntradaPeloPassageiro(true);
                            solObj.salvar(MainPassageiroActivity.this);

                            // atualiza o ambiente
                            contextualizarAmbiente();
                        }

                        // verifica se houve algum erro mostrar pra ele
                        if (falhaPost && !Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(MainPassageiroActivity.this, msgErro);
                        }
                    }
                });
            }
        });

        // preenche os dados
        RegistrarEventoCorridaPassageiroObj obj = new RegistrarEventoCorridaPassageiroObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setId(solObj.getSolicitacaoID());
        obj.setRegistro(RegistroCorridaEnum.PASSAGEIRO_MARCA_QUE_ENTROU.getData());
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        // formaliza a solicitação
        registrarEvento.enviar(obj);
    }

    /**
     * Cancels in two steps: fetch the reasons, only once before they are cached, then show the
     * picker. Both services are built once and kept. A successful cancellation is written locally
     * as CANCELADO with the messages cleared, saved, and applied through contextualizarAmbiente.
     */
    private void iniciarCancelamento() {
        // instancia os serviços se for necessário
        if (cancelarService == null) {
            cancelarService = new CancelarCorridaPassageiroService(MainPassageiroActivity.this, new ICallback() {
                public void callback(final String msgErro, Serializable objSolicitacao) {
                    handler.post(new Runnable() {
                        public void run() {
                            // verifica se houve uma mensagem de erro
                            boolean sucesso = !(msgErro != null || objSolicitacao == null || !((DefaultObj) objSolicitacao).isSuccess());

                            // Success needs no error text plus a non-null successful response. A
                            // failure without text shows nothing and leaves the status unchanged.
                            if (!sucesso) {
                                // verifica se houve algum erro mostrar pra ele
                                if (msgErro != null) {
                                    Util.showMessageAviso(MainPassageiroActivity.this, msgErro);
                                }
                            } else {
                                // atualiza o estado como cancelado
                                solObj.getSolicitacao().getStatusSolicitacao().setStatus(StatusSolicitacaoEnum.CANCELADO.getData());
                                // limpa mensagens anteriores
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente(null);
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_es(null);
                                solObj.getSolicitacao().getStatusSolicitacao().setMensagem_cliente_en(null);
                                // atualiza a base de dados
                                solObj.salvar(MainPassageiroActivity.this);
                                // atualiza tudo com os novos dados
                                contextualizarAmbiente();
                            }
                        }
                    });
                }
            });
        }
        if (motivoCancelamentoService == null) {
            motivoCancelamentoService = new MotivoCancelamentoClienteService(MainPassageiroActivity.this, new ICallback() {
                public void callback(final String msgErro, Serializable objSolicitacao) {
                    handler.post(new Runnable() {
                        public void run() {
                            // verifica se houve uma mensagem de erro
                            boolean sucesso = !(msgErro != null || objSolicitacao == null);
                            // The reasons are stored and the picker opens only on a successful
                            // response; otherwise any error text is shown.
                            if (sucesso && ((MotivoCancelamentoObj) objSolicitacao).isSuccess()) {
                                // pega a lista de motivos para exibir
                                listaMotivos = ((MotivoCancelamentoObj) objSolicitacao).getResponse();
                                mostrarDialogoCancelamento();
                            } else {
                                // verifica se houve algum erro mostrar pra ele
                                if (msgErro != null) {
                                    Util.showMessageAviso(MainPassageiroActivity.this, msgErro);
                                }
                            }
                        }
                    });
                }
            });
        }

        // The reasons are fetched only on the first cancellation; after that the cached list opens
        // the picker directly.
        if (listaMotivos == null) {
            // monta o objeto de retorno
            MotivoCancelamentoObj obj = new MotivoCancelamentoObj();
            // envia o request para recuperar a lista de motivos
            motivoCancelamentoService.enviar(obj);
        } else {
            // exibe o dialogo de motivos
            mostrarDialogoCancelamento();
        }
    }

    /**
     * Builds the reason picker. OK and cancel act after the short animation time. OK does nothing
     * until a reason is chosen, leaving the dialog open.
     */
    private void mostrarDialogoCancelamento() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater customInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = customInflater.inflate(R.layout.cancelamento_dialog, null);
        ((TextView) dialogLayout.findViewById(R.id.title)).setTypeface(Util.getCustomFontNext(this));
        ((TextView) dialogLayout.findViewById(R.id.subtitle)).setTypeface(Util.getCustomFontMedium(this));
        builder.setView(dialogLayout);
        // cria o diálogo builder
        final AlertDialog alertDialog = builder.create();
        // define o adaptador para os motivos de cancelamento
        final CancelamentoAdapter listAdapter = new CancelamentoAdapter(this, listaMotivos);

        ListView lista = (ListView) dialogLayout.findViewById(R.id.list);
        lista.setAdapter(listAdapter);
        lista.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        motivoEscolhido = null;
        // adiciona um listener para os itens
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id reported for the click is used directly as the index into
                // listaMotivos, and the position drives the highlight.
                motivoEscolhido = listaMotivos[(int) id];
                listAdapter.setSelectedItemPosition(position);
                listAdapter.notifyDataSetChanged();
            }
        });

        // configura o botão de OK para cancelar a corrida com o motivo
        Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
        btnOK.setTypeface(Util.getCustomFontHeavy(this));
        // configura o botão para cancelar o cancelamento
        Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontHeavy(this));

        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // adiciona ação aos botões
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (motivoEscolhido == null) {
                            // usuário ainda não escolheu o motivo
                            return;
                        }
                        CancelarCorridaPassageiroObj obj = new CancelarCorridaPassageiroObj();
                        obj.setId(solObj.getSolicitacaoID());
                        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
                        obj.setCliente_id(clienteObj.getClienteID());
                        obj.setMotivo_cancelamento_id(motivoEscolhido.getId());
                        // The dialog closes right after the request is sent, not when it is
                        // answered; the service callback applies the result.
                        cancelarService.enviar(obj);
                        // fecha o diálogo após concluída a ação
                        alertDialog.dismiss();
                    }
                }, duration);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // fecha a janela
                        alertDialog.dismiss();
                    }
                }, duration);
            }
        });

        alertDialog.show();
    }

    /**
     * Asks for the CPF. It reopens itself with the typed value after an invalid CPF or whenever
     * the server reply carries a message. A successful update saves the CPF locally and, when
     * opened from the main button, presses the button again.
     */
    public void mostrarDialogoCpf(final String cpfInicial, final boolean chamarTaxiButton) {
        ICallback callbackDepois = new ICallback() {
            @Override
            public void callback(String mensagem, Serializable resposta) {
                inserirCpfDepois = true;
            }
        };

        ICallback callbackPrimario = new ICallback() {
            @Override
            public void callback(final String mensagem, final Serializable serializable) {
                if (serializable == null) {
                    return;
                }
                final String cpf = (String) serializable;
                // Only a valid CPF is sent, as an "update" operation carrying the client's current
                // name, e-mail and phone.
                if (Util.validarCpf(MainPassageiroActivity.this, cpf)) {
                    // esconde o teclado (transfere o foco)
                    Util.hideKeyboard(txtRegistro);

                    TratarPassageiroService service = new TratarPassageiroService(MainPassageiroActivity.this, new ICallback() {
                        @Override
                        public void callback(final String msg, Serializable resposta) {
                            // verifica se houve retorno satisfatório
                            if (resposta != null && ((TratarPassageiroObj) resposta).isSuccess()) {
                                // se acertou, salva a configuração
                                clienteObj.setCpf(cpf);
                                clienteObj.salvar(MainPassageiroActivity.this);
                                // chama o doMainButtonPressed
                                if (chamarTaxiButton) {
                                    doMainButtonPressed();
                                }
                            }


                            if (!Util.ehVazio(msg)) {
                                Util.showMessageAviso(MainPassageiroActivity.this, msg, new ICallback() {
                                    @Override
                                    public void callback(String mensagem, Serializable objeto) {
                                        mostrarDialogoCpf(cpf, chamarTaxiButton);
                                    }
                                });
                            }
                        }
                    });

                    TratarPassageiroObj obj = new TratarPassageiroObj();
                    obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
                    obj.setNome_razao(clienteObj.getNome());
                    obj.setEmail(clienteObj.getEmail());
                    obj.setTelefone(clienteObj.getTelefone());
                    obj.setCpf(cpf);
                    obj.setOp("update");

                    // envia o request
                    service.enviar(obj);
                } else {
                    // informa que o CPF é inválido e volta a exibir o dialogo de CPF
                    Util.showMessageAviso(MainPassageiroActivity.this, R.string.cpfinvalido, new ICallback() {
                        @Override
                        public void callback(String mensagem, Serializable resposta) {
                            mostrarDialogoCpf(cpf, chamarTaxiButton);
                        }
                    });
                }
            }
        };
        final EditText input = (EditText) Util.showEditTextDialog(this, R.string.exigir_cpf_passageiro_title, R.string.exigir_cpf_passageiro_message, cpfInicial, R.string.salvar, callbackPrimario, R.string.depois, callbackDepois).findViewById(R.id.editText);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Formats the digits as groups of 3.3.3-2 and keeps at most 11 of them. For
                // example, "12345678901" becomes "123.456.789-01", "1234" becomes "123.4", and a
                // 12th digit is dropped.
                String original = input.getText().toString();
                String numbers = original.trim().replaceAll("[^0-9]", "");
                String formatted = "";
                for (int i = 0; i < 4; i++) {
                    if (numbers.length() <= i * 3) {
                        break;
                    }
                    if (i < 3) {
                        if (i > 0) {
                            formatted += ".";
                        }
                        formatted += numbers.substring(i * 3, Math.min(3 * (i + 1), numbers.length()));
                    } else {
                        formatted += "-" + numbers.substring(i * 3, Math.min(11, numbers.length()));
                    }
                }
                // setText calls this watcher again, but that pass finds the text already formatted
                // and stops, so this comparison prevents an endless loop.
                if (!original.equals(formatted)) {
                    input.setText(formatted.trim());
                    // The cursor moves by the inserted characters, plus 1 when a separator's
                    // position changed, clamped to the text length.
                    int deltaCursor = original.indexOf('.') != formatted.lastIndexOf('.') || original.indexOf('-') != formatted.lastIndexOf('-') ? 1 : 0;
                    // ajusta a posição do cursor considerando os separadores inseridos
                    input.setSelection(Math.min(start + -before + count + deltaCursor, formatted.length()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void doConfigPressed() {
        startActivity(new Intent(this, ConfiguracaoActivity.class));
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    @Override
    protected void doHistoricoPressed() {
        startActivity(new Intent(this, MinhasCorridasActivity.class));
        overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_slide);
    }

    @Override
    protected void doFavoritosPressed() {
        startActivity(new Intent(this, MeusTaxistasFavoritosActivity.class));
        overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_slide);
    }

    @Override
    protected void doConversasPressed() {
        Intent intent = new Intent(this, MensagensActivity.class);
        // CLEAR_TOP brings an existing conversations screen forward instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    @Override
    protected void doCalculadoraPressed() {
    }

    /**
     * Successful ride details go to tratarNotificacao, and unsuccessful ones trigger a server
     * contextualization. A push payload offers to open the conversations. Any other payload also
     * triggers a contextualization, so a state mismatch is resolved by the server.
     */
    @Override
    public void notificationCallback(final Object payload) {
        if (payload instanceof DetalhesCorridaClienteObj) {
            // Após reconectar em uma solicitação ativa, verifica se o status atual dela é o mesmo que a lista de notificação
            handler.post(new Runnable() {
                public void run() {
                    DetalhesCorridaClienteObj obj = (DetalhesCorridaClienteObj) payload;
                    if (obj.isSuccess()) {
                        tratarNotificacao(obj.getResponse());
                    } else {
                        contextualizacaoInicial();
                    }
                }
            });
        } else if (payload instanceof PushPayloadObj) {
            // trata a mensagem em push
            handler.post(new Runnable() {
                public void run() {
                    // The dialog offers to open the conversations now or later, and the unread
                    // badge is refreshed either way.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainPassageiroActivity.this, R.style.CustomDialog);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.conversaNovaMensagem);
                    builder.setPositiveButton(R.string.ver_agora, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            doConversasPressed();
                        }
                    });
                    builder.setNegativeButton(R.string.depois, null);
                    builder.create().show();
                    atualizarNovaMensagemAlert();
                }
            });
        }
        // para qualquer outro conteúdo, executa uma atualização inicial para ver se houve alguma
        // divergência de estado
        else {
            contextualizacaoInicial();
        }
    }

    /**
     * Applies a ride update only when it refers to the stored request and carries a status;
     * anything else triggers a full server check. The map is cleared for the new status, the
     * drawing routine for that status runs, and contextualizarAmbiente runs last.
     */
    protected void tratarNotificacao(final DetalhesCorridaClienteObj.DetalhesCorridaJson obj) {
        // verifica se o registro atual é chegada ao local
        registroEnum = null;
        // An unknown ride record leaves registroEnum null, which keeps the route drawn while the
        // ride is accepted.
        if (obj.getRegistroCorrida() != null) {
            if (RegistroCorridaEnum.CHEGADA_AO_LOCAL.getData().equals(obj.getRegistroCorrida().getRegistro())) {
                registroEnum = RegistroCorridaEnum.CHEGADA_AO_LOCAL;
            } else if (RegistroCorridaEnum.PASSAGEIRO_MARCA_QUE_ENTROU.getData().equals(obj.getRegistroCorrida().getRegistro())) {
                registroEnum = RegistroCorridaEnum.PASSAGEIRO_MARCA_QUE_ENTROU;
            } else if (RegistroCorridaEnum.TAXI_MARCA_PASSAGEIRO_ENTROU.getData().equals(obj.getRegistroCorrida().getRegistro())) {
                registroEnum = RegistroCorridaEnum.TAXI_MARCA_PASSAGEIRO_ENTROU;
            }
        }

        // verifica se o id é o mesmo analisado
        if (obj.getId().equals(solObj.getSolicitacaoID()) && obj.getStatusSolicitacao() != null && !Util.ehVazio(obj.getStatusSolicitacao().getStatus())) {
            currentStatus = null;
            if (!Util.ehVazio(obj.getStatusSolicitacao().getStatus())) {
                currentStatus = StatusSolicitacaoEnum.getEnumData(obj.getStatusSolicitacao().getStatus());
            }

            limparMapa(false, new Runnable() {
                @Override
                public void run() {
                    // não recriar nada se não há mapa
                    if (!hasGoogleMapController()) {
                        // Without a map nothing is drawn, and contextualizarAmbiente is also
                        // skipped for this update.
                        return;
                    }

                    if (StatusSolicitacaoEnum.ACEITO == currentStatus) {
                        taxiAcaminho(obj);
                        primeiraVezEmAndamento = true;
                    } else if (StatusSolicitacaoEnum.EM_ANDAMENTO == currentStatus) {
                        corridaEmAndamento(obj);
                    } else if (StatusSolicitacaoEnum.AGUARDANDO_ACEITE == currentStatus) {
                        mostrarTaxistasChamados(obj);
                        primeiraVezEmAndamento = true;
                    } else if (StatusSolicitacaoEnum.PENDENTE == currentStatus || StatusSolicitacaoEnum.PENDENTE_OLD == currentStatus) {
                        mostrarEnderecoPartida();
                    } else {
                        // esconde o taxi confirmado
                        if (taxiConfirmadoMarker != null) {
                            taxiConfirmadoMarker.hideInfoWindow();
                        }
                        // Ended or unknown statuses reset the called-driver count, so the next
                        // awaiting phase zooms again.
                        qtdTaxisChamados = 0;
                        primeiraVezEmAndamento = true;
                    }

                    // atualiza dados
                    contextualizarAmbiente();
                }
            });
        } else {
            // caso os identificadores sejam diferentes, faz uma verificação inicial
            handler.post(new Runnable() {
                @Override
                public void run() {
                    contextualizacaoInicial();
                }
            });
        }
    }

    /**
     * Draws one marker per driver in the first event and fits the camera to them plus the pickup
     * address. The array has one slot more than there are drivers; for example, 3 drivers give 4
     * slots with the address last. Without an address, the last slot repeats the last driver.
     */
    private void mostrarTaxistasChamados(DetalhesCorridaClienteObj.DetalhesCorridaJson obj) {
        DetalhesCorridaClienteObj.EventoSolicitacao evento = obj.getEventoSolicitacaos()[0];
        LatLng[] latlngTaxistas = new LatLng[evento.getTaxistaEventoSolicitacaos().length + 1];

        final GoogleMap googleMapController = getGoogleMapController();
        // redesenha o ícone do taxi
        final BitmapDescriptor icon = Util.isMotoTaxi(this) ? BitmapDescriptorFactory.fromResource(R.drawable.pin_moto_free) : Util.isTaxiExecutivo(this) ? BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_car_free) : BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_cab_free);

        // remove os ícones anteriores dos taxistas aguardando aceite
        removerTaxistasAguardandoAceite();

        int index = 0, i = 0;
        // adiciona os taxistas chamados no mapa
        DetalhesCorridaClienteObj.EventoSolicitacao.TaxistaEventoSolicitacao[] taxistaEventoSolicitacaos = evento.getTaxistaEventoSolicitacaos();
        for (DetalhesCorridaClienteObj.EventoSolicitacao.TaxistaEventoSolicitacao taxistaEventoSolicitacao : taxistaEventoSolicitacaos) {
            // cria um dado temporário
            GPSDataObj transientGps = new GPSDataObj(taxistaEventoSolicitacao.getLng(), taxistaEventoSolicitacao.getLat());

            // adiciona o marker no mapa
            Marker markerTaxista = googleMapController.addMarker(new MarkerOptions()
                    .position(transientGps.getLatLng())
                    .icon(icon));
            // Keys are positions in the event's list, replacing the markers removed just above.
            aguardandoAceiteMarkers.put(i, markerTaxista);

            latlngTaxistas[index++] = new LatLng(taxistaEventoSolicitacao.getLat(), taxistaEventoSolicitacao.getLng());
            i++;
        }

        enderecoMarkerOption = null;
        if (solObj.getEndereco().getLat() != null) {
            GPSDataObj gpsEndereco = new GPSDataObj(solObj.getEndereco().getLng(), solObj.getEndereco().getLat());
            mostrarEnderecoPartida();

            // adiciona o endereço na lista
            latlngTaxistas[index] = gpsEndereco.getLatLng();
        } else if (index > 0) {
            // caso não seja possível recuperar o endereço, repete a última posição
            latlngTaxistas[index] = latlngTaxistas[index - 1];
        }

        // Zooms only when the number of called drivers changes, so repeated updates with the same
        // set keep the user's camera.
        if (qtdTaxisChamados != evento.getTaxistaEventoSolicitacaos().length) {
            // ajusta o zoom quando a quantidade de taxistas chamados muda
            qtdTaxisChamados = evento.getTaxistaEventoSolicitacaos().length;
            zoomSpan(0, latlngTaxistas);
        }
    }

    /**
     * Moves the existing pickup marker or adds a new one. enderecoMarkerOption is left set only
     * when a new marker was created.
     */
    private void mostrarEnderecoPartida() {
        enderecoMarkerOption = null;
        if (solObj.getEndereco().getLat() != null) {
            GPSDataObj gpsEndereco = new GPSDataObj(solObj.getEndereco().getLng(), solObj.getEndereco().getLat());
            String title = getResources().getString(R.string.endereco);
            String snippet = solObj.getEndereco().getEndereco();
            if (enderecoMarker != null) {
                enderecoMarker.setPosition(gpsEndereco.getLatLng());
                enderecoMarker.setTitle(title);
                enderecoMarker.setSnippet(snippet);
            } else {
                enderecoMarkerOption = new MarkerOptions()
                        .position(gpsEndereco.getLatLng())
                        .title(title)
                        .snippet(snippet)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(Util.getAttributeDrawable(this, R.attr.icUserPin)));

                enderecoMarker = getGoogleMapController().addMarker(enderecoMarkerOption);
            }
        }
    }

    /**
     * Fits the camera to the points after a delay. On failure it retries with delays of 300, 330,
     * 363 and 399 ms; the next delay, 438, exceeds 400, so it stops after five attempts.
     */
    private synchronized void zoomSpan(final int delay, final LatLng[] points, final boolean incluirPrimeiro) {
        // finaliza em caso de atrito
        if (delay > 400) {
            return;
        }

        // realiza o zoom span
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    GPSDataObj.zoomSpan(points, getGoogleMapController(), 70, 200, true, incluirPrimeiro);
                } catch (Exception e) {
                    // tenta novamente dando um intervalo bacana
                    int timeDelay;
                    if (delay == 0) {
                        timeDelay = 300;
                    } else {
                        timeDelay = (int) (delay * 1.1);
                    }
                    zoomSpan(timeDelay, points, incluirPrimeiro);
                }
            }
        }, delay);
    }

    /**
     * Overload that gives the first point no special treatment.
     */
    private void zoomSpan(int delay, LatLng[] points)
    {
        zoomSpan(delay, points, false);
    }

    /**
     * Handles an accepted ride. It updates the taxi marker options and hides the favourite star.
     * It then either requests driver details, on the first call or for a new driver, and draws
     * from the callback, or draws at once with the details already held.
     */
    private void taxiAcaminho(final DetalhesCorridaClienteObj.DetalhesCorridaJson obj) {
        if (enderecoMarker != null) {
            enderecoMarker.hideInfoWindow();
        }

        Double lat = obj.getLat_taxi();
        Double lng = obj.getLng_taxi();
        if (lat == null || lng == null) {
            return;
        }

        final GPSDataObj gps = new GPSDataObj(lng, lat);
        String titulo, descricao;

        // atualiza posição do carro do taxi
        if (Util.ehVazio(solObj.getDadosTaxi())) {
            titulo = getResources().getString(R.string.loading);
            descricao = "";
        } else {
            // dadosTaxi holds the title and the description separated by "#", as built by
            // prepararDadosBalaoEstimativaChegada.
            String[] split = solObj.getDadosTaxi().split("#");
            titulo = split[0];
            descricao = split[1];
        }

        if (taxiConfirmadoMarkerOption == null) {
            taxiConfirmadoMarkerOption = new MarkerOptions();
        }
        taxiConfirmadoMarkerOption.position(gps.getLatLng()).title(titulo).snippet(descricao);
        // atualiza o ícone
        if (Util.isMotoTaxi(MainPassageiroActivity.this)) {
            // atualiza o ícone
            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.pin_moto_in_progress));
        } else if (Util.isTaxiExecutivo(MainPassageiroActivity.this)) {
            // atualiza o ícone
            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_pin_car_in_progress));
        } else {
            // atualiza o ícone
            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_pin_cab_in_progress));
        }


        mTitle.setText(titulo);
        btnFavoritar.setVisibility(View.GONE);
        mLocationContent.setClickable(false);
        // cria um serviço
        if (detalhesTaxistaService == null) {
            detalhesTaxistaService = new DetalhesTaxistaService(this, new ICallback() {
                @Override
                public void callback(String msg, Serializable resposta) {
                    // The callback draws with getStaticResponse, the latest ride details, and only
                    // while that ride still has a driver, with recalcular true so the camera
                    // animates quickly.
                    if (resposta != null) {
                        DetalhesTaxistaObj detalhesTaxista = (DetalhesTaxistaObj) resposta;
                        // desenha com a corrida mais recente, se ela ainda tem taxista (uma resposta posterior pode não ter)
                        if (detalhesTaxista.isSuccess() && DetalhesCorridaClienteObj.getStaticResponse().getTaxista() != null) {
                            // atualiza o json encapsulado pelo serviço
                            detalhesTaxistaJson = detalhesTaxista.getResponse();
                            // guarda o número de mensagens não lidas para exibir no alert
                            solObj.setNaoLidas(detalhesTaxistaJson.getConversa_nao_lidas());

                            // redesenha o endereço de acordo com o estado do taxi
                            desenharTaxiChegando(DetalhesCorridaClienteObj.getStaticResponse(), true);

                            // atualiza informação de nova mensagem
                            atualizarNovaMensagemAlert();
                        }
                    }
                }
            });
        }
        // obtém o modelo e placa do taxi chamado
        // se está vazio, solicita, sendo que, não deve solicitar toda vez que refrescar
        if (detalhesTaxistaJson == null || !obj.getTaxista().equals(currentTaxista)) {
            // currentTaxista is recorded when the request is sent. Once details exist, only a
            // change of driver sends another request.
            currentTaxista = obj.getTaxista();
            // adiciona os dados e envia, se o serviço está preparado
            DetalhesTaxistaObj dados = new DetalhesTaxistaObj();
            dados.setCliente_id(clienteObj.getClienteID());
            dados.setId(solObj.getSolicitacaoID());
            dados.setUser_id(configObj.getRegistroServidor().getRegistrationID());
            // envia para obter os detalhes do taxista
            detalhesTaxistaService.enviar(dados);
        } else {
            desenharTaxiChegando(obj, false);
        }
    }

    /**
     * A visible taxi marker glides to its new position over 10000 ms; a missing or hidden one is
     * replaced by a new marker. The pickup marker is moved or created from enderecoMarkerOption.
     */
    private void desenharMarcadoresTaxiChegando() {
        if (taxiConfirmadoMarkerOption != null) {
            if (taxiConfirmadoMarker != null && taxiConfirmadoMarker.isVisible()) {
                // somente faz a animação se o marker estiver visível
                animateMarkerToGB(taxiConfirmadoMarker, taxiConfirmadoMarkerOption.getPosition(), new LatLngInterpolator.LinearFixed(), 10000f);
                taxiConfirmadoMarker.setTitle(taxiConfirmadoMarkerOption.getTitle());
                taxiConfirmadoMarker.setSnippet(taxiConfirmadoMarkerOption.getSnippet());
            } else {
                taxiConfirmadoMarker = getGoogleMapController().addMarker(taxiConfirmadoMarkerOption);
            }
        }

        if (enderecoMarkerOption != null) {
            if (enderecoMarker != null) {
                enderecoMarker.setPosition(enderecoMarkerOption.getPosition());
                enderecoMarker.setTitle(enderecoMarkerOption.getTitle());
                enderecoMarker.setSnippet(enderecoMarkerOption.getSnippet());
            } else {
                enderecoMarker = getGoogleMapController().addMarker(enderecoMarkerOption);
            }
        }
    }

    /**
     * Slot 0 holds the taxi and slot 1 the pickup address. The route is requested only before any
     * ride record exists, and never twice at once. recalcular is true after a fresh detail
     * response and makes the camera animate quickly to the new bounds.
     */
    private void desenharTaxiChegando(DetalhesCorridaClienteObj.DetalhesCorridaJson obj, final boolean recalcular) {
        LatLng[] latlngTaxistas = new LatLng[2];

        // recalcula as informações com base no taxistaJson
        prepararDadosBalaoEstimativaChegada(obj);

        if (taxiConfirmadoMarkerOption != null) {
            // preenche conteúdo
            try {
                String[] split = solObj.getDadosTaxi().split("#");
                String titulo = split[0];
                String descricao = split[1];

                taxiConfirmadoMarkerOption.title(titulo);
                taxiConfirmadoMarkerOption.snippet(descricao);
            } catch (Exception e) {
                // If dadosTaxi cannot be split, the whole drawing is skipped.
                return;
            }
        }

        // contabiliza apenas o taxi tão logo está indo em direção ao destino
        latlngTaxistas[0] = new LatLng(obj.getLat_taxi(), obj.getLng_taxi());

        enderecoMarkerOption = null;
        if (solObj.getEndereco().getLat() != null) {
            GPSDataObj gpsEndereco = new GPSDataObj(solObj.getEndereco().getLng(), solObj.getEndereco().getLat());
            // atualiza o endereco no mapa
            latlngTaxistas[1] = new LatLng(solObj.getEndereco().getLat(), solObj.getEndereco().getLng());
            String title = getResources().getString(R.string.endereco);
            String snippet = solObj.getEndereco().getEndereco();
            // cria os dados do marker do endereço
            enderecoMarkerOption = new MarkerOptions()
                    .position(gpsEndereco.getLatLng())
                    .anchor(0.5f, 0.5f)
                    .title(title)
                    .snippet(snippet)
                    .icon(BitmapDescriptorFactory.fromResource(Util.getAttributeDrawable(this, R.attr.icUserPin)));
        }

        // desenha os marcadores
        desenharMarcadoresTaxiChegando();
        prepararDadosBalaoEstimativaChegada(obj);

        // obtém os pontos de rota para mostrar na ordem em que o taxista deve passar para ir até o passageiro
        if ((solObj.getRegistroCorrida() == null || Util.ehVazio(solObj.getRegistroCorrida().getRegistro())) && !calculandoRota) {
            // somente calcula a rota enquanto não há registro de corrida
            calculandoRota = true;

            // faz a rota e atualiza os dados quando recalcular a posição da câmera
            DesenharRota.getInstance().rotearPassageiroTaxista(latlngTaxistas, getGoogleMapController(), this, new ICallback() {
                @Override
                public void callback(String msg, Serializable objRetorno) {
                    // rota calculada
                    calculandoRota = false;
                    // reseta os pontos da rota
                    pontosRota = null;

                    try {
                        if (objRetorno != null) {
                            // redesenha os marcadores
                            desenharMarcadoresTaxiChegando();

                            // recebe a lista de pontos para facilmente centralizar o mapa
                            Serializable[] objRetornoArray = (Serializable[]) objRetorno;
                            pontosRota = (LatLng[]) objRetornoArray[0];

                            // obtém os pontos em ordem inversa
                            LinkedList<LatLng> listaFormatada = new LinkedList<LatLng>();
                            // Drops the first and last points and reverses the rest. push adds at
                            // the head, so p0 to p4 become p3, p2, p1.
                            for (int i = 1; i < pontosRota.length - 1; i++) {
                                listaFormatada.push(pontosRota[i]);
                            }

                            // desenha a polyline com os pontos da rota
                            if (polyline != null) {
                                polyline.setPoints(listaFormatada);
                            } else {
                                final PolylineOptions options = new PolylineOptions();
                                // A 16 px geodesic line; when a polyline already exists, only its
                                // points are replaced.
                                options.width(16);
                                options.color(Color.parseColor("#263238"));
                                options.geodesic(true);
                                options.addAll(listaFormatada);

                                // desenha o deslocamento na rota
                                polyline = getGoogleMapController().addPolyline(options);
                            }

                            // se estiver pra atualizar os pontos da rota, atualizará todos os pontos
                            if (refreshPontosRota) {
                                // The first route after each resume zooms to fit all its points,
                                // including the first one.
                                zoomSpan(0, pontosRota, true);
                                refreshPontosRota = false;
                            }
                        } else {
                            // centraliza o taxista e o passageiro na tela
                            LatLngBounds.Builder b = new LatLngBounds.Builder();
                            // Without a route, the camera fits the pickup address, the taxi and
                            // the mirrored point used in setupDefaultCamera. The taxi is taken at
                            // its animated marker position after a detail response, otherwise at
                            // the new option position.
                            b.include(enderecoMarkerOption.getPosition());

                            boolean bothInScreen = false;
                            if (taxiConfirmadoMarker != null) {
                                LatLng latlngTaxi;
                                if (recalcular) {
                                    latlngTaxi = taxiConfirmadoMarker.getPosition();
                                } else {
                                    latlngTaxi = taxiConfirmadoMarkerOption.getPosition();
                                }

                                // verifica se o taxista está pra direita ou pra esquerda do endereço de partida
                                // caso esteja pra direita, desenha um ponto simétrico do outro lado, tentando igualar ao que a câmera vê
                                Projection projection = getGoogleMapController().getProjection();
                                Point pointEndereco = projection.toScreenLocation(enderecoMarker.getPosition());
                                Point pointTaxi = projection.toScreenLocation(latlngTaxi);

                                int deslocamentoX = pointEndereco.x - pointTaxi.x;
                                b.include(projection.fromScreenLocation(new Point(pointTaxi.x - deslocamentoX, pointEndereco.y)));

                                b.include(latlngTaxi);
                                if (projection.getVisibleRegion().latLngBounds.contains(enderecoMarkerOption.getPosition()) &&
                                        projection.getVisibleRegion().latLngBounds.contains(taxiConfirmadoMarker.getPosition())) {
                                    bothInScreen = true;
                                }
                            }

                            // verifica se os pontos estão na tela
                            LatLngBounds bounds = b.build();
                            DisplayMetrics display = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(display);
                            // constrói a atualizaçao da câmera
                            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) (45 * display.density));

                            // seta a atualização da câmera
                            if (hasGoogleMapController() && (recalcular || bothInScreen)) {
                                // A fresh detail response animates quickly. Otherwise the camera
                                // follows over 10000 ms, and only when both points are already
                                // visible.
                                if (recalcular) {
                                    getGoogleMapController().animateCamera(cu);
                                } else {
                                    // faz uma animação mais lenta
                                    getGoogleMapController().animateCamera(cu, 10000, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Needs detalhesTaxistaJson to be set. Fills the driver name, plate, distance and ETA labels,
     * and tags the location panel with the ride so a tap opens driver details. It also rebuilds
     * dadosTaxi as the vehicle line, "#", then the plate line, and saves solObj.
     */
    private void prepararDadosBalaoEstimativaChegada(DetalhesCorridaClienteObj.DetalhesCorridaJson obj) {
        // atualiza dados do Taxi Confirmado Marker Options
        DetalhesTaxistaObj.Veiculo taxiVeiculo = detalhesTaxistaJson.getTaxista().getVeiculo();
        mSnippet.setVisibility(View.GONE);
        mLayConteudoVeiculo.setVisibility(View.VISIBLE);
        mLocationContent.setTag(obj);
        mLocationContent.setClickable(true);
        // recupera os itens do layout
        TextView txtPlaca = (TextView) findViewById(R.id.txtPlaca);
        TextView txtNomeMotorista = (TextView) findViewById(R.id.txtNomeMotorista);
        TextView txtDistancia = (TextView) findViewById(R.id.txtDistancia);
        TextView txtPrevisao = (TextView) findViewById(R.id.txtPrevisao);
        // define a mesma fonte usada no título
        Typeface fonte = Util.getCustomFontMedium(this);
        txtNomeMotorista.setTypeface(fonte);
        txtPlaca.setTypeface(fonte);
        txtDistancia.setTypeface(fonte);
        txtPrevisao.setTypeface(fonte);

        // seta os dados
        txtNomeMotorista.setText(getString(R.string.nome) + ": " + obj.getTaxista().getNome());
        txtPlaca.setText(getString(R.string.placa) + ": " + taxiVeiculo.getPlaca());
        // The estimate arrives as text in kilometres; for example, "2.5" becomes 2500 m for
        // getDistanciaFormatada.
        txtDistancia.setText(getString(R.string.distancia) + ": " + Util.getDistanciaFormatada(Double.parseDouble(DetalhesCorridaClienteObj.getStaticResponse().getEstimativa_km_passageiro()) * 1000d));
        txtPrevisao.setText(getResources().getString(R.string.previsao) + ": " + Util.formataTempo(this, String.valueOf(DetalhesCorridaClienteObj.getStaticResponse().getEstimativa_segundos_passageiro())));

        //  mostra o tipo de taxista baseando-se nele mesmo
        String taxiInfo;
        if (Util.isMotoTaxi(this)) {
            taxiInfo = getResources().getString(R.string.moto_seucarro) + " " + taxiVeiculo.getModelo() + (!Util.ehVazio(taxiVeiculo.getNome_cor()) ? (" (" + taxiVeiculo.getNome_cor() + ")") : "") + "#";
        } else if (Util.isTaxiExecutivo(MainPassageiroActivity.this)) {
            taxiInfo = getResources().getString(R.string.carro_seucarro) + " " + taxiVeiculo.getModelo() + (!Util.ehVazio(taxiVeiculo.getNome_cor()) ? (" (" + taxiVeiculo.getNome_cor() + ")") : "") + "#";
        } else {
            taxiInfo = getResources().getString(R.string.seucarro) + " " + taxiVeiculo.getModelo() + (!Util.ehVazio(taxiVeiculo.getNome_cor()) ? (" (" + taxiVeiculo.getNome_cor() + ")") : "") + "#";
        }

        if (taxiVeiculo.getVtr_bandeira() != null) {
            taxiInfo += getResources().getString(R.string.vtr) + " " + taxiVeiculo.getVtr_bandeira() + " ";
        }

        taxiInfo += getResources().getString(R.string.placa) + ": " + taxiVeiculo.getPlaca();
        // complementa informando a bandeira
        if (!Util.ehVazio(detalhesTaxistaJson.getNome_bandeira())) {
            taxiInfo += " (" + detalhesTaxistaJson.getNome_bandeira() + ")";
        }

        // não adiciona os dados de tempo de chegada se já chegou
        if (!RegistroCorridaEnum.CHEGADA_AO_LOCAL.getData().equals(solObj.getRegistroCorrida().getRegistro())) {
            // Distance and ETA are appended only until the arrival record is set.
            taxiInfo += "\n" + getString(R.string.distancia) + ": " + Util.getDistanciaFormatada(Double.parseDouble(DetalhesCorridaClienteObj.getStaticResponse().getEstimativa_km_passageiro()) * 1000d);
            taxiInfo += " " + getResources().getString(R.string.previsao) + ": " + Util.formataTempo(this, String.valueOf(DetalhesCorridaClienteObj.getStaticResponse().getEstimativa_segundos_passageiro()));
        }
        // atualiza as informações do taxi confirmado
        solObj.setDadosTaxi(taxiInfo);
        // salva as informações atualizadas do taxi
        solObj.salvar(this);
    }

    /**
     * Handles an in-progress ride by following the taxi. The first update draws or moves the
     * marker and recentres at once. Each update requests driver details when needed and looks up
     * the address at the taxi's position; the callback then sets the snippet and pans the camera
     * over 10000 ms, unless the user asked to relocate.
     */
    private void corridaEmAndamento(final DetalhesCorridaClienteObj.DetalhesCorridaJson obj) {
        Double lat = obj.getLat_taxi();
        Double lng = obj.getLng_taxi();
        if (lat == null || lng == null) {
            return;
        }
        final GPSDataObj gps = new GPSDataObj(lng, lat);

        // atualiza os dados iniciais
        if (primeiraVezEmAndamento) {
            String title = getResources().getString(R.string.localizacaoAtual);
            String snippet = getResources().getString(R.string.atualizando);
            if (taxiConfirmadoMarkerOption == null) {
                taxiConfirmadoMarkerOption = new MarkerOptions();
            }
            taxiConfirmadoMarkerOption.position(gps.getLatLng()).title(title).snippet(snippet);

            // atualiza o ícone
            if (Util.isMotoTaxi(MainPassageiroActivity.this)) {
                // atualiza o ícone
                taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.pin_moto_in_progress));
            } else if (Util.isTaxiExecutivo(MainPassageiroActivity.this)) {
                // atualiza o ícone
                taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_pin_car_in_progress));
            } else {
                // atualiza o ícone
                taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_pin_cab_in_progress));
            }

            // verifica se o taxi em andamento já foi desenhado anteriormente
            if (taxiConfirmadoMarker != null) {
                // atualiza rótulos e posição do marker
                animateMarkerToGB(taxiConfirmadoMarker, gps.getLatLng(), new LatLngInterpolator.Linear(), 10000f);
                taxiConfirmadoMarker.setTitle(title);
                taxiConfirmadoMarker.setSnippet(snippet);
            } else {
                // mostra em memória o marker
                taxiConfirmadoMarker = getGoogleMapController().addMarker(taxiConfirmadoMarkerOption);
            }

            // atualiza a camera animate
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(gps.getLatLng()).zoom(mapWrapperLayout.getMap().getCameraPosition().zoom)
                    .bearing(0).tilt(0).build();

            getGoogleMapController().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        //
        // exibe dados do taxi
        //
        // cria um serviço
        if (detalhesTaxistaService == null) {
            detalhesTaxistaService = new DetalhesTaxistaService(this, new ICallback() {
                @Override
                public void callback(String msg, Serializable resposta) {
                    if (resposta != null) {
                        DetalhesTaxistaObj detalhesTaxista = (DetalhesTaxistaObj) resposta;
                        // desenha com a corrida mais recente, se ela ainda tem taxista (uma resposta posterior pode não ter)
                        if (detalhesTaxista.isSuccess() && DetalhesCorridaClienteObj.getStaticResponse().getTaxista() != null) {
                            // atualiza o json encapsulado pelo serviço
                            detalhesTaxistaJson = detalhesTaxista.getResponse();
                            // guarda o número de mensagens não lidas para exibir no alert
                            solObj.setNaoLidas(detalhesTaxistaJson.getConversa_nao_lidas());

                            // exibe os dados do taxi na tela
                            prepararDadosBalaoEstimativaChegada(DetalhesCorridaClienteObj.getStaticResponse());
                            // The title is the part of dadosTaxi before "#".
                            String titulo = solObj.getDadosTaxi().split("#")[0];
                            mTitle.setText(titulo);
                            btnFavoritar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // obtém o modelo e placa do taxi chamado
        // se está vazio, solicita, sendo que, não deve solicitar toda vez que refrescar
        if (detalhesTaxistaJson == null || !obj.getTaxista().equals(currentTaxista)) {
            currentTaxista = obj.getTaxista();
            // adiciona os dados e envia, se o serviço está preparado
            DetalhesTaxistaObj dados = new DetalhesTaxistaObj();
            dados.setCliente_id(clienteObj.getClienteID());
            dados.setId(solObj.getSolicitacaoID());
            dados.setUser_id(configObj.getRegistroServidor().getRegistrationID());
            // envia para obter os detalhes do taxista
            detalhesTaxistaService.enviar(dados);
        } else {
            prepararDadosBalaoEstimativaChegada(obj);
        }

        // atualiza o endereço com base na localização
        buscarEndereco(gps, new ICallback() {
            @Override
            public void callback(String msg, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // atualiza rótulo
                        String title = getResources().getString(R.string.localizacaoAtual);
                        String snippet = (String) resposta;
                        if (taxiConfirmadoMarkerOption == null) {
                            taxiConfirmadoMarkerOption = new MarkerOptions();
                        }
                        taxiConfirmadoMarkerOption.position(gps.getLatLng()).title(title).snippet(snippet);

                        // atualiza o ícone
                        if (Util.isMotoTaxi(MainPassageiroActivity.this)) {
                            // atualiza o ícone
                            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.pin_moto_in_progress));
                        } else if (Util.isTaxiExecutivo(MainPassageiroActivity.this)) {
                            // atualiza o ícone
                            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_pin_car_in_progress));
                        } else {
                            // atualiza o ícone
                            taxiConfirmadoMarkerOption.icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_pin_cab_in_progress));
                        }

                        if (taxiConfirmadoMarker != null) {
                            // atualiza rótulos e posição do marker
                            animateMarkerToGB(taxiConfirmadoMarker, gps.getLatLng(), new LatLngInterpolator.Linear(), 10000f);
                            taxiConfirmadoMarker.setTitle(title);
                            taxiConfirmadoMarker.setSnippet(snippet);
                        } else {
                            // adiciona o marker
                            taxiConfirmadoMarker = getGoogleMapController().addMarker(taxiConfirmadoMarkerOption);
                        }

                        // After the first address, later updates follow the taxi slowly instead of
                        // jumping.
                        primeiraVezEmAndamento = false;
                        // atualiza a camera
                        if (localRequisitado) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(taxiConfirmadoMarker.getPosition()).zoom(mapWrapperLayout.getMap().getCameraPosition().zoom)
                                    .bearing(0).tilt(0).build();

                            getGoogleMapController().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        } else {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(taxiConfirmadoMarkerOption.getPosition()).zoom(mapWrapperLayout.getMap().getCameraPosition().zoom)
                                    .bearing(0).tilt(0).build();

                            getGoogleMapController().animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 10000, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Skips the lookup for an unchanged position after the first in-progress update. Otherwise it
     * records the position in ultimoGPS and copies the looked-up data into the origin singleton.
     * It always calls back with a String snippet, which is the unavailable text on failure.
     */
    private void buscarEndereco(final GPSDataObj gps, final ICallback callback) {
        if (ultimoGPS.getLatLng().equals(gps.getLatLng()) && !primeiraVezEmAndamento) {
            return;
        }

        ultimoGPS.setLatitude(gps.getLatitude());
        ultimoGPS.setLongitude(gps.getLongitude());
        try {
            // obtém endereço EM ANDAMENTO simplificado
            locRet.getEndereco(this, gps.getLatitude(), gps.getLongitude(), StatusSolicitacaoEnum.EM_ANDAMENTO == currentStatus, new ICallbackAddress() {
                @Override
                public void callback(final EnderecoObj endereco) {
                    //noinspection ConstantConditions
                    objEnderecoOrigem.copyDataFrom(endereco);
                    String snippet;
                    try {
                        snippet = endereco.recuperarMelhorEnderecoParaVisualizar();
                    } catch (Exception erro) {
                        // desenha o marker com endereço indisponível
                        snippet = getString(R.string.enderecoindisponivel);
                    }

                    callback.callback(null, snippet);
                }
            });
        } catch (Exception e) {
            callback.callback(null, getString(R.string.enderecoindisponivel));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key-down is tracked, so onKeyUp can tell a real press from repeats
        // or cancelled events.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // track the event
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goBack() {
        // A new-task HOME intent moves the app to the background while this screen stays alive.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //----------------------------------------------------------------------------------------------
    // outros eventos
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 copies the map-pick result into the origin, whatever the resultCode.
        // Codes 1000 and 1001 handle the location settings dialog: refusal brings the alert back
        // and acceptance forces a zoomed relocation. Only code 1001 is also passed to super.
        switch (requestCode) {
            // pega a intenção devolvida da pesquisa de endereços
            case 1:
                // copia o retorno da busca de endereços
                EnderecoObj enderecoObj = EnderecoObj.getInstanceSearch();
                // Clearing the new flag stops contextualizarAmbiente from forcing another lookup
                // for this address.
                enderecoObj.setNovo(false);
                EnderecoObj.getInstanceOrigem().copyDataFrom(enderecoObj);
                break;

            // permissao nao garantida, portanto o GPS deve decidir se pode redirecionar
            // o usuario para a tela de configuração de localizacao ou ignorar o dialog
            case 1000:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        //Nao permitiu a abertura da tela de configuracao de localizacao
                        handler.postDelayed(alertaLocalizacaoNaoDisponivel, TEMPO_ESPERA_GPS);
                        break;

                    case Activity.RESULT_OK:
                        /** Opcao de permissao de localizacao permitida
                         * O servico de localizacao sera refeito
                         */
                        firstRefreshLocationDone = false; // permite o zoom
                        localRequisitado = true;
                        refreshLocalizacao(false);
                        break;
                }
                break;

            // permissao nao garantida, portanto o GPS deve decidir se pode redirecionar
            // o usuario para a tela de configuração de localizacao ou ignorar o dialog
            case 1001:
                switch (resultCode) {
                    case Activity.RESULT_CANCELED:
                        // quando está tentando habilitar GPS ao digitar endereço, se ele NÃO ativou GPS, redireciona para digitação do endereço
                        if (objEnderecoOrigem == null || objEnderecoOrigem.isFromGPS()) {
                            // For code 1001 the alert comes back only when the origin is missing
                            // or came from GPS, so a typed address is kept.
                            alertaLocalizacaoNaoDisponivel.run();
                        }
                        break;

                    case Activity.RESULT_OK:
                        /** Opcao de permissao de localizacao permitida
                         * O servico de localizacao sera refeito
                         */
                        firstRefreshLocationDone = false; // permite o zoom
                        localRequisitado = true;
                        refreshLocalizacao(false);
                        break;
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void updateMainButton() {
        // Enabled only when no configuration and no address request is pending.
        if (!obtendoConfiguracao && !obtendoEndereco) {
            enableMainButton();
        } else {
            disableMainButton();
        }
    }


    private void enableMainButton() {
        // Fades from the current alpha to full over 300 ms; fillAfter keeps the end state after
        // the animation, and clickability is set together with it.
        AlphaAnimation animation = new AlphaAnimation(imgMainButton.getAlpha(), 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        imgMainButton.startAnimation(animation);
        imgMainButton.setClickable(true);
    }

    private void disableMainButton() {
        // Half opacity and no clicks mark the pending state.
        AlphaAnimation animation = new AlphaAnimation(imgMainButton.getAlpha(), 0.5f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        imgMainButton.startAnimation(animation);
        imgMainButton.setClickable(false);
    }

    private void atualizarNovaMensagemAlert() {
        // The badge appears only when solObj reports unread messages; a null solObj hides it.
        if (solObj != null && solObj.temConversaNaoLida()) {
            layNovaMensagem.setVisibility(View.VISIBLE);
            txtQtdNovaMensagem.setText(solObj.getNaoLidas());
        } else {
            layNovaMensagem.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    // métodos privados
    //----------------------------------------------------------------------------------------------
    private void excluirEnderecoFavorito(final ICallback callback) {
        // verifica se está cadastrado como favorito
        String favorito = EnderecoUtil.isMeuEndereco(this, objEnderecoOrigem);
        // A non-favourite address returns without calling back, leaving the icon unchanged. The
        // address id is the part before "#" of the value found.
        if (Util.ehVazio(favorito)) {
            return;
        }

        // The callback receives TRUE on success, and null on failure after any error text has been
        // shown.
        excluirMeuEnderecoService = new ExcluirEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String msg, final Serializable obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // interpreta a mensagem resultante do serviço
                        boolean temErro = obj == null || !((ExcluirEnderecoObj) obj).isSuccess();
                        if (!temErro) {
                            callback.callback(null, Boolean.TRUE);
                        } else {
                            if (!Util.ehVazio(msg)) {
                                Util.showMessageAviso(MainPassageiroActivity.this, msg);
                            }
                            callback.callback(null, null);
                        }
                    }
                });
            }
        });

        // recupera o ID do endereço
        String idEndereco = favorito.split("#")[0];
        // cria os dados de requisição
        final ExcluirEnderecoObj obj = new ExcluirEnderecoObj(configObj.getRegistroServidor().getRegistrationID(),
                clienteObj.getClienteID(),
                idEndereco);

        handler.post(new Runnable() {
            @Override
            public void run() {
                excluirMeuEnderecoService.enviar(obj);
            }
        });
    }

    /**
     * Builds the favourite on a background thread, where the city id lookup runs, then posts the
     * send through handler. A failure without message text never calls back.
     */
    private void favoritarEndereco(final ICallback callback) {
        final TratarEnderecoObj.MeuEnderecoObj meuEndereco = (new TratarEnderecoObj()).new MeuEnderecoObj();
        tratarMeuEnderecoService = new TratarEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String msg, final Serializable obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // verifica se o endereço foi favoritado via serviço
                        boolean sucesso = obj != null && ((TratarEnderecoObj) obj).isSuccess();
                        if (sucesso) {
                            callback.callback(null, Boolean.TRUE);
                        } else if (!Util.ehVazio(msg)) {
                            Util.showMessageAviso(MainPassageiroActivity.this, msg);
                            callback.callback(null, null);
                        }
                    }
                });
            }
        });

        // prepara objetos para envio async
        new Thread(new Runnable() {
            @Override
            public void run() {
                // monta os dados do endereço
                final TratarEnderecoObj obj = new TratarEnderecoObj();
                obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

                // preenchendo dados do endereço
                meuEndereco.setApelido(null);
                meuEndereco.setId(null);
                meuEndereco.setBairro(objEnderecoOrigem.getBairro());
                meuEndereco.setCep(objEnderecoOrigem.getCep());
                meuEndereco.setCliente_id(clienteObj.getClienteID());
                meuEndereco.setComplemento(objEnderecoOrigem.getComplemento());
                // The street with its number is compressed to 60 characters for the request.
                meuEndereco.setEndereco(Util.addressCompressor(objEnderecoOrigem.recuperarLogradouroComNumero(), 60));
                meuEndereco.setLat(objEnderecoOrigem.getLat());
                meuEndereco.setLng(objEnderecoOrigem.getLng());
                final TratarEnderecoObj.Cidade cidade = (new TratarEnderecoObj()).new Cidade();
                cidade.setNome_cidade(objEnderecoOrigem.getCidade());
                //noinspection EmptyCatchBlock
                try {
                    // A missing or zero city id is looked up from the city name and UF and cached
                    // on the origin. Any parse failure leaves the city id or the UF id unset.
                    if (objEnderecoOrigem.getCidadeID() == null || objEnderecoOrigem.getCidadeID() == 0) {
                        cidade.setId(EnderecoUtil.getCidadeIDFromTextos(MainPassageiroActivity.this, objEnderecoOrigem.getCidade(), objEnderecoOrigem.getUf()));
                        objEnderecoOrigem.setCidadeID(Integer.parseInt(cidade.getId()));
                    } else {
                        cidade.setId(String.valueOf(objEnderecoOrigem.getCidadeID()));
                    }

                    cidade.setUf_id(Integer.parseInt(EnderecoUtil.getIdFromUF(objEnderecoOrigem.getUf())));
                } catch (Exception e) {
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        meuEndereco.setCidade(cidade);
                        obj.setEndereco(meuEndereco);

                        tratarMeuEnderecoService.enviar(obj);
                    }
                });
            }
        }).start();
    }

    private boolean isFavorite(EnderecoObj endereco) {
        // verifica se o endereço está cadastrado como favorito
        String favorito = EnderecoUtil.isMeuEndereco(this, endereco);
        // Any non-empty result from isMeuEndereco counts as a favourite.
        return !Util.ehVazio(favorito);
    }

    /**
     * Sets the filled icon from the theme attribute for a favourite and the plain drawable
     * otherwise.
     */
    private void verificarEnderecoFavorito(EnderecoObj endereco, ImageButton imgFavoritar) {
        // verifica se está cadastrado como favorito
        if (isFavorite(endereco)) {
            imgFavoritar.setImageResource(Util.getAttributeDrawable(this, R.attr.icFavoriteFull));
        } else {
            imgFavoritar.setImageResource(R.drawable.ic_favorite);
        }
    }
}
