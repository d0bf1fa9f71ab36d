/*
 * Shows the customer's saved addresses fetched from the server. Depending on how it was opened, it
 * either opens an address's details or returns the chosen address to the caller. onResume sends a
 * list request each time, and the reply is posted to the main thread through handler. mostrarLista
 * then fills the ListView, or closes the screen when there are no addresses. A one-time layout
 * pass sizes the content area to the screen height minus the nav bar.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.passageiro.adapter.MeusEnderecosAdapter;
import br.com.dorteto.passenger.drivermachine.servico.ListarEnderecosService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

public class MeusEnderecosActivity extends BaseFragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    private ListView listaEnderecos;
    private ListaEnderecosObj.EnderecoJson[] listaEnderecosJson;
    private MeusEnderecosAdapter adapter;
    private ListarEnderecosService listaEnderecosService;
    private View imgNavBar;
    private RelativeLayout relativeLayout;
    private Handler handler;
    /**
     * True when the opening Intent has a string in Intent.EXTRA_INTENT. It selects details mode
     * instead of pick mode.
     */
    protected boolean ehConfiguracao;
    /**
     * Set after the first layout pass, so onGlobalLayout resizes only once.
     */
    private boolean hitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meusenderecos);

        // Only whether the extra is present matters, not its value.
        ehConfiguracao = this.getIntent().getStringExtra(Intent.EXTRA_INTENT) != null;

        inicializarView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listaEnderecosService != null) {
            // Hides the progress display of a request that may still be running when the screen
            // pauses.
            listaEnderecosService.hideProgress();
        }
    }

    private void inicializarView() {
        listaEnderecos = (ListView) findViewById(R.id.listaEnderecos);
        listaEnderecos.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Null items are ignored.
                if (parent.getItemAtPosition(position) == null) {
                    return;
                }

                ListaEnderecosObj.EnderecoJson enderecoSelecionado = (ListaEnderecosObj.EnderecoJson) parent.getItemAtPosition(position);

                // Details mode opens MeusEnderecosDetalhesActivity and keeps this list open. Pick
                // mode returns the address as RESULT_OK data under Intent.EXTRA_INTENT and
                // finishes.
                if (ehConfiguracao) {
                    final Intent it = new Intent(MeusEnderecosActivity.this, MeusEnderecosDetalhesActivity.class);
                    it.putExtra(Intent.EXTRA_INTENT, enderecoSelecionado);

                    startActivity(it);
                    MeusEnderecosActivity.this.overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
                } else {
                    Intent it = new Intent();
                    it.putExtra(Intent.EXTRA_INTENT, enderecoSelecionado);
                    MeusEnderecosActivity.this.setResult(RESULT_OK, it);
                    MeusEnderecosActivity.this.finish();
                    MeusEnderecosActivity.this.overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
                }
            }
        });

        TextView textView = (TextView) findViewById(R.id.txtHeader);
        textView.setText(R.string.meusenderecos);

        Button backButton = (Button) findViewById(R.id.btnBackHeader);
        backButton.setText(R.string.voltar);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In pick mode an explicit RESULT_CANCELED tells the caller nothing was chosen.
                // Details mode sets no result.
                if (!ehConfiguracao) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                }

                MeusEnderecosActivity.this.finish();
                MeusEnderecosActivity.this.overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        imgNavBar = findViewById(R.id.imgNavbar);

        Button btnNovo = (Button) findViewById(R.id.btnContinueHeader);
        btnNovo.setVisibility(View.GONE);

        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // handler is created in this same method, which onCreate calls, so it exists before
        // onResume's callback uses it.
        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        handler = new Handler();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The service is created once and reused, but a new request is sent on every resume, so
        // the list refreshes after returning from the details screen.
        if (listaEnderecosService == null) {
            listaEnderecosService = new ListarEnderecosService(this, new ICallback() {
                @Override
                public void callback(final String msgErro, final Serializable resposta) {
                    // The reply is handled through handler, which was created on the main thread
                    // in onCreate, so the views can be updated here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Se tem erro
                            boolean error = (resposta == null);
                            // A null reply or one whose isSuccess is false counts as an error. The
                            // message appears only when msgErro is not empty.
                            if (!error) {
                                ListaEnderecosObj retorno = (ListaEnderecosObj) resposta;
                                boolean success = retorno.isSuccess();
                                error = !success;
                                if (success) {
                                    // Pega os dados
                                    listaEnderecosJson = retorno.getResponse();

                                    // Mostra a lista
                                    mostrarLista();
                                }
                            }
                            if (error && !Util.ehVazio(msgErro)) {
                                Util.showMessageAviso(MeusEnderecosActivity.this, msgErro);
                            }
                        }
                    });
                }
            });
        }

        ListaEnderecosObj reqObj = new ListaEnderecosObj();

        final ConfiguracaoObj configObj = ConfiguracaoObj.carregar(this);
        final ClienteSetupObj clienteSetupObj = ClienteSetupObj.carregar(this);
        reqObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());
        reqObj.setCliente_id(clienteSetupObj.getClienteID());

        listaEnderecosService.enviar(reqObj);
    }

    private void mostrarLista() {
        // An empty array shows a notice and finishes the screen once the notice's callback runs.
        // Otherwise a new adapter replaces any earlier one.
        if (listaEnderecosJson.length == 0) {
            Util.showMessageAviso(this, R.string.nenhumEnderecoCadastrado, new ICallback() {
                @Override
                public void callback(String msgErro, Serializable resposta) {
                    MeusEnderecosActivity.this.finish();
                }
            });
        } else {
            adapter = new MeusEnderecosAdapter(this, listaEnderecosJson);

            listaEnderecos.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGlobalLayout() {
        // The listener stays registered, so later layout passes return here at once.
        if (hitted) {
            return;
        }

        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int height = d.getHeight();
        int imgNavHeight = imgNavBar.getHeight();

        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        // For example, a display 1920 px tall and a nav bar 150 px tall give 1920 − 150 − 10 =
        // 1760 px.
        relParams.height = height - imgNavHeight - 10;
        relativeLayout.setLayoutParams(relParams);

        hitted = true;
    }
}
