/*
 * Shows the passenger's finished rides as a vertical list that is fetched again from the server
 * every time the screen resumes. onResume marks the app as running and calls buscarCorridas. That
 * method builds a request from the stored client id and registration id and sends it through
 * HistoricoCorridasFinalizadasService. The service callback posts its work to the Handler, which
 * fills the adapter, shows the empty-list message or shows an error. Tapping a row opens the
 * detail screen, except for cancelled or unattended rides, which show a toast instead. Both the
 * back key and the header back button finish the screen with a right-slide animation.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.dorteto.passenger.drivermachine.FooterControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.passageiro.adapter.HistoricoAdapter;
import br.com.dorteto.passenger.drivermachine.servico.ExcluirEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.HistoricoCorridasFinalizadasService;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.CheckApp;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;
import java.util.ArrayList;

public class MinhasCorridasActivity extends FooterControllerActivity implements HistoricoAdapter.OnItemClickListener {

    /**
     * Replaced on each fetch and kept as a field so that onPause can hide the progress of the
     * latest request.
     */
    private HistoricoCorridasFinalizadasService service;
    private TratarEnderecoService tratarEnderecoService;
    private ExcluirEnderecoService excluirMeuEnderecoService;

    /**
     * The service callback's UI updates are posted here, so they run on the thread that created
     * this Handler instead of the thread the callback arrives on.
     */
    private Handler handler;
    /**
     * Rebuilt on every fetch and filled from the latest response before it is handed to the
     * adapter.
     */
    private ArrayList<CorridaFinalizadaJson> lista;

    private TextView txtMensagem;

    private HistoricoAdapter mAdapter;

    private ConfiguracaoObj configObj;
    private ClienteSetupObj clienteObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView() {
        // Created before the layout is set, so it already exists when the first fetch in onResume
        // can deliver a callback.
        handler = new Handler();
        setContentView(R.layout.minhas_corridas);
    }

    @Override
    protected void doMainButtonPressed() {
        Intent intent = new Intent(MinhasCorridasActivity.this, MainPassageiroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
        CheckApp.setRunning(false);

        // Guards the case where the screen pauses before any fetch has created a service.
        if (service != null) {
            service.hideProgress();
        }
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        CheckApp.setRunning(true);

        // The fetch runs on every resume, so coming back from the detail screen queries the server
        // again.
        buscarCorridas();
        configObj = ConfiguracaoObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);
    }

    public void inicializarView() {

        super.inicializarView();

        RecyclerView mRecycler = (RecyclerView)findViewById(R.id.recyclerViewHistorico);
        mRecycler.setHasFixedSize(true);

        // The adapter starts empty and receives rows only through addItems once a successful
        // response arrives.
        mAdapter = new HistoricoAdapter(this, new ArrayList<CorridaFinalizadaJson>());
        mRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter.setOnItemClickListener(this);

        mRecycler.setAdapter(mAdapter);

        TextView titulo = (TextView)findViewById(R.id.txtHeader);
        titulo.setText(R.string.historicoCorridas);

        txtMensagem = (TextView)findViewById(R.id.txtMensagem);

        Button btnVoltar = (Button)findViewById(R.id.btnBackHeader);
        btnVoltar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);

            }
        });

        this.setMainButton(StatusMainButtonEnum.MAPA);
        titulo.setTypeface(Util.getCustomFontCondensed(this));

    }

    /**
     * Left empty, so this footer action does nothing on this screen.
     */
    @Override
    protected void doHistoricoPressed() {

    }

    private void buscarCorridas() {

        lista = new ArrayList<>();

        service = new HistoricoCorridasFinalizadasService(this, new ICallback() {
            @Override
            public void callback(String msgErro, Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as true and is cleared only when a response is present and
                        // reports success, so a null response or a failed one both reach the error
                        // branch below.
                        boolean temErro = true;
                        if (resposta != null) {
                            HistoricoCorridasFinalizadasObj obj = (HistoricoCorridasFinalizadasObj)resposta;

                            lista.clear();
                            if (obj.isSuccess()) {
                                CorridaFinalizadaJson[] corridas = obj.getResponse();
                                temErro = false;

                                // For each ride with a non-empty request date, mes_ano is updated
                                // to the first seven characters of that date whenever they differ
                                // from the previous value; a non-empty date shorter than seven
                                // characters would throw from substring.
                                String mes_ano = "";
                                for (CorridaFinalizadaJson corrida : corridas) {
                                    lista.add(corrida);
                                    if (!Util.ehVazio(corrida.getData_hora_solicitacao())) {
                                        if (mes_ano.equals(corrida.getData_hora_solicitacao().substring(0,7)))
                                        {
                                        }
                                        else
                                        {
                                            mes_ano = corrida.getData_hora_solicitacao().substring(0,7);
                                        }
                                    }
                                }

                                // A successful response with zero rides leaves the list empty, so
                                // only the message view is shown; otherwise all rides are appended
                                // to the adapter.
                                if (lista == null || lista.size() < 1) {
                                    txtMensagem.setVisibility(View.VISIBLE);
                                } else {
                                    mAdapter.addItems(lista);
                                }

                            }
                        }

                        if (temErro) {
                            // An error with an empty message is silent, so the user sees nothing
                            // for it.
                            if (!Util.ehVazio(msgErro)) {
                                Util.showMessageAviso(MinhasCorridasActivity.this, msgErro);
                            }
                        }
                    }
                });

            }
        });

        // These local copies are read at request time and are separate from the fields loaded in
        // onResume.
        ConfiguracaoObj configObj = ConfiguracaoObj.carregar(this);
        ClienteSetupObj clienteObj = ClienteSetupObj.carregar(this);
        HistoricoCorridasFinalizadasObj obj = new HistoricoCorridasFinalizadasObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

        service.enviar(obj);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the first down press of back and starting tracking lets onKeyUp act only on a
        // tracked release; repeated down events from a held key fall through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A cancelled or untracked release does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            back();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void back() {
        finish();
        overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
    }

    @Override
    public void onItemClick(View view, int position) {
        // A position that yields no item is ignored.
        CorridaFinalizadaJson item = mAdapter.getItem(position);
        if (item == null) {
            return;
        }

        // Cancelled and unattended rides have no detail screen, so each one shows its own long
        // toast and stops here.
        if (item.getStatus_solicitacao().equals(StatusSolicitacaoEnum.CANCELADO.getData())) {
            Util.showToast(MinhasCorridasActivity.this, R.string.solicitacao_nao_aceita_taxista, Toast.LENGTH_LONG);
            return;
        }

        if (item.getStatus_solicitacao().equals(StatusSolicitacaoEnum.NAO_ATENDIDO.getData())) {
            Util.showToast(MinhasCorridasActivity.this, R.string.solicitacao_nao_atendida, Toast.LENGTH_LONG);
            return;
        }

        Intent intent = new Intent(MinhasCorridasActivity.this, MinhasCorridasDetalhesActivity.class);
        // The whole ride object travels to the detail screen under the Intent.EXTRA_INTENT key.
        intent.putExtra(Intent.EXTRA_INTENT, item);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
    }

}
