/*
 * Lets the passenger pick the origin or destination address for a ride, starting from an
 * EnderecoObj passed in the launching intent. The screen fills editable street, number,
 * neighbourhood and city fields. Below them, two tabs list candidate addresses: recent history on
 * the left, and on the right nearby saved places plus points of interest for an origin, or saved
 * favourites for a destination. Optional place autocomplete also fills the fields. Each accepted
 * choice (typed and geocoded, tapped in a list, picked by current location, or unchanged) is
 * copied into the shared origin or destination EnderecoObj instance, chosen by isEnderecoOrigem,
 * before back() closes the screen. The star on each row adds or removes a saved address through
 * the address services, and their replies are posted back to the UI thread through the inherited
 * handler.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.obj.json.ExcluirEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteHistoricoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.DadosEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.ExcluirEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;
import br.com.calnovan.google.PlaceAutocompleteAdapter;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Uses the handler and mTracker inherited from BaseFragmentActivity for delayed work, main-thread
 * callbacks and analytics events.
 */
public class BuscarEnderecoActivity extends BaseFragmentActivity {

    /**
     * enderecoObj is the working address that list taps, montarEndereco and autocomplete
     * overwrite. enderecoOriginalObj is the clone taken in onCreate, so alterouAlgumCampo can tell
     * whether anything changed.
     */
    private EnderecoObj enderecoObj, enderecoOriginalObj;
    private ClienteSetupObj clienteObj;
    private ProgressDialog pd = null;
    /**
     * Backing list for the tab currently shown. Tabs replace or clear it, and the
     * points-of-interest callback appends to it, so it must be non-null before any tab runs;
     * onResume ensures that.
     */
    private ArrayList<DadosEnderecoObj> listaEnderecos = null;
    private EditText edtLogradouro, edtNumero, edtBairro, edtCidade;
    private Button btnLocalizacao, btnEscolher, btnBackHeader;
    private TextView txtHeader, tabEsquerda, tabDireita;
    private LayoutInflater mInflater;
    private ConfiguracaoObj configObj;
    /**
     * Name of the active tab ("Recentes", "Favoritos" or "Redondezas"). It is sent as the label of
     * row-click analytics events and checked by the late points-of-interest callback.
     */
    private String tipoEndereco;
    /**
     * Starting layout weights that the two street-field animations interpolate from and back to.
     */
    private float iniLogradouroWeight, iniButtonWeight, iniNumeroWeight;
    private ProgressBar progressBar, pbAutocomplete;
    private TratarEnderecoService tratarMeuEnderecoService;
    private ExcluirEnderecoService excluirMeuEnderecoService;
    private PlaceAutocompleteAdapter placeAutocompleteAdapter;
    private ListView listAutocomplete;
    private LatLngBounds autocompleteBounds;

    /**
     * Widens the street field to weight 1 while the number field and location button shrink to
     * weight 0. With starting weights 0.6, 0.2 and 0.2, at interpolatedTime 0.5 they become 0.8,
     * 0.1 and 0.1. Width 0 lets the LinearLayout size the views by weight alone.
     */
    private Animation animExpandLogradouro = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            LinearLayout.LayoutParams paramsLogradouro = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniLogradouroWeight + (1.0f - iniLogradouroWeight) * interpolatedTime);
            LinearLayout.LayoutParams paramsBotao = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniButtonWeight - iniButtonWeight * interpolatedTime);
            LinearLayout.LayoutParams paramsNumero = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniNumeroWeight - iniNumeroWeight * interpolatedTime);
            edtLogradouro.setLayoutParams(paramsLogradouro);
            edtNumero.setLayoutParams(paramsNumero);
            btnLocalizacao.setLayoutParams(paramsBotao);
        }
    };

    /**
     * Same formula run with reversed time: at 0 it matches the end of the expand animation (1, 0,
     * 0), and at 1 it restores the starting weights.
     */
    private Animation animCompressLogradouro = new Animation() {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float inverso = 1.0f - interpolatedTime;
            LinearLayout.LayoutParams paramsLogradouro = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniLogradouroWeight + (1.0f - iniLogradouroWeight) * inverso);
            LinearLayout.LayoutParams paramsBotao = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniButtonWeight - iniButtonWeight * inverso);
            LinearLayout.LayoutParams paramsNumero = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    iniNumeroWeight - iniNumeroWeight * inverso);
            edtLogradouro.setLayoutParams(paramsLogradouro);
            edtNumero.setLayoutParams(paramsNumero);
            btnLocalizacao.setLayoutParams(paramsBotao);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buscarendereco);

        configObj = ConfiguracaoObj.carregar(this);
        clienteObj =ClienteSetupObj.carregar(this);

        try{
            // The address to edit arrives as a Serializable under the Intent.EXTRA_INTENT key.
            // Without it there is nothing to show, so the screen closes at once.
            enderecoObj = (EnderecoObj) getIntent().getSerializableExtra(Intent.EXTRA_INTENT);
            if(enderecoObj==null){
                back();
                return;
            }
            // The clone is taken before any view can modify enderecoObj, so it records exactly
            // what the caller passed in.
            enderecoOriginalObj=enderecoObj.clone();
            if (enderecoObj!=null) {
                inicializarView();
            }
        }catch(Exception t){
            back();
        }

    }

    /**
     * Kept in pd so that timeoutRunnable, the geocoding callback and onPause can each dismiss it.
     * Each of them nulls pd after dismissing, so only the first one to run reacts.
     */
    private void mostrarEnderecoProgressDialog(){
        String title = getResources().getString(R.string.tituloEnviando);
        String msg = getResources().getString(R.string.verificandoEndereco);

        pd = Util.getProgressDialog(this);
        pd.setTitle(title);
        pd.setMessage(msg);
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    public void onResume(){
        super.onResume();

        // A fresh list plus a programmatic click on the left tab reloads Recentes every time the
        // screen returns to the foreground, for example after LocalizacaoAtualActivity closes
        // without a result.
        listaEnderecos = new ArrayList<>();
        tabEsquerda.performClick();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of back is consumed and tracked; repeats from a held key fall
        // through to the default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // This prevents reacting to long press
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK
                && event.isTracking() && !event.isCanceled()) {
            // Hardware back goes straight to back(), without the discard warning that doBack shows
            // for the header button.
            back();
        }
        return super.onKeyUp(keyCode, event);
    }

    public void doBack() {
        // When something changed, the screen only closes from the warning dialog's callback;
        // otherwise it closes immediately.
        if(alterouAlgumCampo()){
            Util.showMessageAviso(this, "As altera\u00e7\u00f5es ser\u00e3o descartadas", true, new ICallback() {
                @Override
                public void callback(String erro, Serializable result) {
                    back();
                }
            }, null);
        }else{
            back();
        }
    }

    private void back(){
        // The transition override follows finish() so the screen fades out with no slide.
        finish();

        overridePendingTransition(R.anim.anim_no_slide,
                R.anim.anim_fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from btnLocalizacao. For codes 1 and 2 with RESULT_OK, the called
        // screen is expected to have filled the search instance, which is marked as not new and
        // copied into the origin or destination instance before closing.
        if ((requestCode == 1 || requestCode == 2) && resultCode == Activity.RESULT_OK) {
            EnderecoObj endr = EnderecoObj.getInstanceSearch();
            endr.setNovo(false);

            if (enderecoObj.isEnderecoOrigem()) {
                EnderecoObj.getInstanceOrigem().copyDataFrom(endr);
            }else{
                EnderecoObj.getInstanceDestino().copyDataFrom(endr);
            }

            back();
        }else if(requestCode == 2){
            edtLogradouro.setText("");
            edtNumero.setText("");
            edtBairro.setText("");
            edtCidade.setText("");
            btnBackHeader.requestFocus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the pending timeout stops it from dismissing and showing a message on a screen
        // that is no longer in front.
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }

        // Progress shown by either address service is hidden as well; each service exists only
        // after a star was tapped.
        if(tratarMeuEnderecoService != null)
            tratarMeuEnderecoService.hideProgress();

        if(excluirMeuEnderecoService != null)
            excluirMeuEnderecoService.hideProgress();
    }

    @Override
    protected String getActivityName() {
        // Tags the screen name with the address type, giving, for example, the base name + " -
        // Origem".
        String tipo = enderecoObj.isEnderecoOrigem() ? "Origem" : "Destino";
        return super.getActivityName() + " - " + tipo;
    }

    /*****************************
     * Preenchimento das views *
     ****************************/
    private void inicializarView(){
        // Runs once from onCreate. Listeners are wired before preencherEnderecoTela fills the
        // fields, and configurarAutocomplete runs last because it needs listAutocomplete and
        // enderecoObj.
        txtHeader = (TextView) findViewById(R.id.txtHeader);

        if(enderecoObj.isEnderecoOrigem()){
            txtHeader.setText(R.string.enderecoPartida);
        }else{
            txtHeader.setText(R.string.enderecoChegada);
        }

        //O país do endereço de origem também é usado neste endereço.
        enderecoObj.setPais(EnderecoObj.getInstanceOrigem().getPais());

        tabEsquerda = (TextView)findViewById(R.id.tabEsquerda);
        tabDireita = (TextView)findViewById(R.id.tabDireita);

        // Each tab listener first highlights the pressed tab and then rebuilds the list for it.
        View.OnClickListener clickAbaEsquerda = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressionarAba(view);
                acionarRecentes();
            }
        };
        View.OnClickListener clickAbaFavoritos = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressionarAba(view);
                acionarFavorito();
            }
        };
        View.OnClickListener clickAbaRedondezas = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressionarAba(view);
                acionarRedondezas();
            }
        };

        // The left tab is always Recentes. The right tab depends on the address type: Redondezas
        // for an origin, Favoritos for a destination.
        if(enderecoObj.isEnderecoOrigem()){
            tabEsquerda.setOnClickListener(clickAbaEsquerda);
            tabEsquerda.setText(R.string.recentes);
            tabDireita.setOnClickListener(clickAbaRedondezas);
            tabDireita.setText(R.string.redondezas);
        }else{
            tabEsquerda.setOnClickListener(clickAbaEsquerda);
            tabEsquerda.setText(R.string.recentes);
            tabDireita.setOnClickListener(clickAbaFavoritos);
            tabDireita.setText(R.string.favoritos);
        }
        tabEsquerda.requestFocus();

        edtLogradouro = (EditText) findViewById(R.id.edtLogradouro);
        edtLogradouro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter is null when autocomplete is disabled. Queries start only above
                // three characters, so "Rua" sends nothing while "Rua " does.
                if (placeAutocompleteAdapter != null) {
                    if(s.length()>3)
                        placeAutocompleteAdapter.updateAutocompleteResults(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtLogradouro.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The suggestion list is shown only while the street field has focus.
                if(placeAutocompleteAdapter != null)
                    placeAutocompleteAdapter.showData(hasFocus);
            }
        });
        listAutocomplete = (ListView)findViewById(R.id.listAutocomplete);

        edtNumero = (EditText) findViewById(R.id.edtNumero);
        edtBairro = (EditText) findViewById(R.id.edtBairro);
        edtCidade =(EditText) findViewById(R.id.edtCidade);

        // Needs all four edit texts, so it runs only after they have been looked up.
        preencherEnderecoTela(enderecoObj);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        pbAutocomplete = (ProgressBar)findViewById(R.id.pbAutocomplete);

        btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        btnLocalizacao = (Button) findViewById(R.id.btnLocalizacao);
        btnLocalizacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String endr = enderecoObj.isEnderecoOrigem() ? "origem" : "destino";
                Util.logGAEvent(mTracker, getString(R.string.ga_localizacao), "Reposicionamento de "+endr, null, null);

                Intent it = new Intent(BuscarEnderecoActivity.this, LocalizacaoAtualActivity.class);
                //Passa o tipo de Endereço solicitado para que a tela LocalizacaoAtualActivity saiba qual instance de EnderecoObj será preenchido.
                EnderecoObj.getInstanceSearch().setIsEnderecoOrigem(enderecoObj.isEnderecoOrigem());
                // Request code 1 is handled in onActivityResult, which copies the search instance
                // into origin or destination.
                startActivityForResult(it, 1);
            }
        });
        btnBackHeader.requestFocus();
        btnEscolher = (Button) findViewById(R.id.btnEscolher);
        btnEscolher.setOnClickListener(new View.OnClickListener() {
            // Captured once, when the listener is created. finalizar copies this search instance,
            // not enderecoObj, into the origin or destination.
            private EnderecoObj eAux = EnderecoObj.getInstanceSearch();

            @Override
            public void onClick(View v) {
                String endr;
                // Street and city are required. Number and neighbourhood may stay empty.
                if (validarDigitacaoEndereco()) {
                    endr = enderecoObj.isEnderecoOrigem() ? "origem" : "destino";
                    Util.logGAEvent(mTracker, getString(R.string.ga_localizacao), "Escreveu o endereço de " + endr, null, null);

                    //Se o endereço escrito for o mesmo de enderecoObj, não é preciso verificar se existe/coordenadas.
                    //Isto evita uso desnecessário de recursos quando a ativity é chamada e nennhum campo é alterado.
                    if (enderecoObj != null
                            && edtCidade.getText().toString().trim().equals(enderecoObj.getCidade())
                            && edtBairro.getText().toString().trim().equals(enderecoObj.getBairro())
                            && edtLogradouro.getText().toString().trim().equals(enderecoObj.getDisplayName())
                            && edtNumero.getText().toString().trim().equals(enderecoObj.getNumero())) {
                        if (enderecoObj.isEnderecoOrigem()) {
                            EnderecoObj.getInstanceOrigem().copyDataFrom(enderecoObj);
                        }else{
                            EnderecoObj.getInstanceDestino().copyDataFrom(enderecoObj);
                        }
                        back();
                        return;
                    }

                    // A typed address no longer matches a named place, so the nickname is cleared.
                    // The assembled full address is what the confirmation message below displays.
                    enderecoObj.setApelido("");
                    enderecoObj.setCidade(edtCidade.getText().toString().trim());
                    enderecoObj.setBairro(edtBairro.getText().toString().trim());
                    enderecoObj.setLogradouro(edtLogradouro.getText().toString().trim());

                    final String numero = edtNumero.getText().toString().trim();
                    enderecoObj.setNumero(numero);
                    enderecoObj.montarEnderecoCompleto();
                    final String endrDigitado = enderecoObj.getEndereco();

                    // Posted before the dialog is shown. If no callback arrives within 30000 ms,
                    // timeoutRunnable dismisses the dialog and shows a validation error.
                    handler.postDelayed(timeoutRunnable, 1000 * 30);
                    mostrarEnderecoProgressDialog();

                    //Carregar as coordenadas ao passar pelo botão escolher.
                    enderecoObj.carregarCoordenadasFromEndereco(BuscarEnderecoActivity.this, new ICallback() {
                        private void finalizar(){
                            eAux.setFromGPS(false);
                            eAux.setApelido("");

                            if (enderecoObj.isEnderecoOrigem()) {
                                EnderecoObj.getInstanceOrigem().copyDataFrom(eAux);
                            }else{
                                EnderecoObj.getInstanceDestino().copyDataFrom(eAux);
                            }

                            back();
                        }

                        @Override
                        public void callback(String erro, Serializable result) {
                            // The timeout is cancelled first. If it already fired, pd is null and
                            // the result below is still processed.
                            handler.removeCallbacks(timeoutRunnable);
                            if (pd != null) {
                                pd.dismiss();
                                pd = null;
                            }

                            // A true result means the address was found. It is accepted when no
                            // number was typed or when the found number contains the typed one.
                            // For example, typed "12" with found "120" is accepted; found "15"
                            // asks for confirmation with the typed address and, on confirm, forces
                            // "12" onto the result.
                            if (((Boolean) result)) {
                                if(Util.ehVazio(numero) || Util.getSafeString(eAux.getNumero()).contains(numero)){
                                    finalizar();
                                }else{
                                    String msgAviso = String.format(getString(R.string.confirmarEndereco),endrDigitado);
                                    Util.showMessageAviso(BuscarEnderecoActivity.this, msgAviso, false, new ICallback() {
                                        @Override
                                        public void callback(String erro, Serializable anything) {
                                            eAux.setNumero(numero);
                                            finalizar();
                                        }
                                    }, null);
                                }
                            }else{
                                // A false result keeps the screen open so the user can correct the
                                // fields.
                                Util.showMessageAviso(BuscarEnderecoActivity.this, R.string.enderecoInvalido);
                            }
                        }
                    });
                } else {
                    Util.showMessageAviso(BuscarEnderecoActivity.this, R.string.enderecoInvalido);
                }
            }

            private boolean validarDigitacaoEndereco(){
                // Only street and city are checked, using the raw text without trimming.
                return !(Util.ehVazio(edtLogradouro.getText().toString()) || Util.ehVazio(edtCidade.getText().toString()));
            }
        });

        // Inflater used by preencherTela for each list row.
        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must run after listAutocomplete is assigned, since it sets that view's adapter.
        configurarAutocomplete();

        //FONTES
        int style = Util.getCustomFontNext(this).getStyle();
        // The style of the "next" font is combined with the medium typeface on the four edit
        // texts.
        Typeface font = Util.getCustomFontMedium(this);

        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        edtLogradouro.setTypeface(font, style);
        edtNumero.setTypeface(font, style);
        edtCidade.setTypeface(font, style);
        edtBairro.setTypeface(font, style);
        btnLocalizacao.setTypeface(Util.getCustomFontHeavy(this));
        btnEscolher.setTypeface(Util.getCustomFontHeavy(this));
        tabEsquerda.setTypeface(Util.getCustomFontNext(this));
        tabDireita.setTypeface(Util.getCustomFontNext(this));
    }

    private void preencherEnderecoTela(EnderecoObj dadosEndr){
        String endr = dadosEndr.getDisplayName();
        // The street field receives the display name, not the bare street. Empty number and
        // neighbourhood are written as "".
        edtLogradouro.setText(endr);
        edtNumero.setText((Util.ehVazio(dadosEndr.getNumero())?"":dadosEndr.getNumero()));
        edtBairro.setText((Util.ehVazio(dadosEndr.getBairro())?"":dadosEndr.getBairro()));
        EnderecoObj aux = dadosEndr;

        //Se a cidade não estiver preenchida no objeto passado, será usado o objeto de origem.
        if(Util.ehVazio(dadosEndr.getCidade()))
            aux = EnderecoObj.getInstanceOrigem();

        edtCidade.setText(aux.getCidade());
    }

    /**
     * Verifica se os campos alterados e se o usuário entrou com algum valor, caso, positivo, retorna true.
     */
    private boolean alterouAlgumCampo(){
        // Compares the original full address with the current enderecoObj, which changes when
        // autocomplete copies a result into it. The original street, number and neighbourhood are
        // compared with the untrimmed field text; the city is not compared. Any exception counts
        // as unchanged, so leaving proceeds without a warning.
        try {
            return !Util.getSafeString(enderecoOriginalObj.getEndereco()).equals(Util.getSafeString(enderecoObj.getEndereco())) ||
                    !Util.getSafeString(enderecoOriginalObj.getLogradouro()).equals(edtLogradouro.getText().toString()) ||
                    !Util.getSafeString(enderecoOriginalObj.getNumero()).equals(edtNumero.getText().toString()) ||
                    !Util.getSafeString(enderecoOriginalObj.getBairro()).equals(edtBairro.getText().toString());
        }catch (Throwable t){
            return false;
        }
    }

    /*****************************************
     * Preenchimento das abas *
     ***************************************/
    private void acionarFavorito(){
        // tipoEndereco is set before the list is built, so clicks on the new rows report the right
        // tab.
        tipoEndereco="Favoritos";
        listaEnderecos = buscarFavoritos(Double.MAX_VALUE, true);

        preencherTela(listaEnderecos);
    }

    /**
     * Clears and refills the shared listaEnderecos and returns that same instance. isProximos
     * selects between the near and distant queries around enderecoObj's coordinates. A row without
     * a nickname shows the address, then "neighbourhood - city", taking the city from the name
     * field, then the nested city object, or else showing the neighbourhood alone. For example,
     * "Centro" with city name "Recife" gives "Centro - Recife". A row with a nickname shows the
     * nickname, then the display address.
     */
    private ArrayList<DadosEnderecoObj> buscarFavoritos(double radarKm, boolean isProximos){
        listaEnderecos.clear();

        ListaEnderecosObj.EnderecoJson[] listaEndrJson;
        if(isProximos)
            listaEndrJson = EnderecoUtil.getMeusEnderecosProximos(this, enderecoObj.getLatLng(), radarKm);
        else
            listaEndrJson = EnderecoUtil.getMeusEnderecosDistantes(this, enderecoObj.getLatLng(), radarKm);

        for(ListaEnderecosObj.EnderecoJson endrJson : listaEndrJson){
            DadosEnderecoObj dadosEndr = new DadosEnderecoObj();
            dadosEndr.setFavorito(true);
            dadosEndr.setEnderecoCompleto(endrJson);

            if(Util.ehVazio(endrJson.getApelido())){
                dadosEndr.setPrimeiraLinha(endrJson.getEndereco());
                if(!Util.ehVazio(endrJson.getNomeCidade())){
                    dadosEndr.setSegundaLinha(endrJson.getBairro()+" - "+endrJson.getNomeCidade());
                }else if(endrJson.getCidade()!=null){
                    dadosEndr.setSegundaLinha(endrJson.getBairro()+" - "+endrJson.getCidade().getNome_cidade());
                }else{
                    dadosEndr.setSegundaLinha(endrJson.getBairro());
                }
            }else{
                dadosEndr.setPrimeiraLinha(endrJson.getApelido());
                dadosEndr.setSegundaLinha(endrJson.getEnderecoParaVisualizar());
            }
            listaEnderecos.add(dadosEndr);
        }

        return listaEnderecos;
    }

    private void acionarRecentes(){
        tipoEndereco="Recentes";
        // History comes from the shared ClienteHistoricoObj instance. Departure history is used
        // for origins and desired-destination history for destinations.
        ClienteHistoricoObj clienteHistoricoObj = ClienteHistoricoObj.getInstance();

        ClienteHistoricoObj.HistoricoEndereco[] historicoEnderecos;

        if(enderecoObj.isEnderecoOrigem())
            historicoEnderecos = clienteHistoricoObj.getHistoricoPartida();
        else
            historicoEnderecos = clienteHistoricoObj.getHistoricoDesejado();

        listaEnderecos = new ArrayList<>();
        // A null history leaves an empty list, which clears the rows on screen.
        if(historicoEnderecos != null){
            for (int h = 0; h < historicoEnderecos.length; h++) {
                DadosEnderecoObj dadosEndr = new DadosEnderecoObj(historicoEnderecos[h].getEndereco(),
                                                            historicoEnderecos[h].getBairro(),
                                                            historicoEnderecos[h].getNome_cidade(),
                                                            historicoEnderecos[h].getNome_uf(),
                                                            historicoEnderecos[h].getApelido(),
                                                            historicoEnderecos[h].getLat(),
                                                            historicoEnderecos[h].getLng());
                // Each row is marked recent and looked up among the saved addresses, so its star
                // is drawn filled when it is already a favourite.
                dadosEndr.setRecente(true);
                dadosEndr.setFavorito(EnderecoUtil.isFavoritado(dadosEndr.getEnderecoCompleto(), this));
                listaEnderecos.add(dadosEndr);
            }
        }

        preencherTela(listaEnderecos);
    }

    private void acionarRedondezas(){
        tipoEndereco="Redondezas";

        // Origin: saved addresses within 400 via the near query. Destination: saved addresses via
        // the distant query with 100. Both are shown immediately, before any points of interest
        // arrive.
        if(enderecoObj.isEnderecoOrigem()) {
            listaEnderecos = buscarFavoritos(400d, true);
        }else{
            listaEnderecos = buscarFavoritos(100d, false);
        }

        preencherTela(listaEnderecos);

        // Points of interest are fetched only when the address has coordinates. The spinner is
        // hidden by the callback or by this 15-second fallback, whichever runs first. The
        // finishing check keeps it from touching a closed screen.
        if(enderecoObj!=null && enderecoObj.getLatLng() != null) {
            progressBar.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception ignored) {

                    }
                }
            }, 15 * 1000);
            LocationGooglePlayRetriever.getInstance(this).buscarPontosInteresse(enderecoObj, new ICallback() {
                @Override
                public void callback(String erro, Serializable result) {
                    // The reply can arrive after the screen closed, so it is dropped then.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    try {
                        progressBar.setVisibility(View.GONE);
                        // a aba mudou antes da resposta: os pontos não vão para a lista da outra aba
                        if (!"Redondezas".equals(tipoEndereco)) {
                            return;
                        }

                        // The row count is captured before merging so preencherTela inflates only
                        // the appended rows. A found point is added only if no row already has the
                        // same first line; the list grows as it loops, so repeats inside the
                        // results are dropped too. For example, with ["Padaria"] and results
                        // [Padaria, Farmácia, Farmácia], only one Farmácia is appended and
                        // rendering starts at index 1. An empty list takes every result unchanged.
                        ArrayList<DadosEnderecoObj> listaTemp = (ArrayList<DadosEnderecoObj>) result;
                        int nroLinhasJaPreenchidas= listaEnderecos.size();
                        if(listaEnderecos.size()==0){
                            listaEnderecos.addAll(listaTemp);
                        }else{
                            boolean adicionar;
                            for(DadosEnderecoObj endrEncontrado : listaTemp){
                                adicionar=true;
                                for(DadosEnderecoObj endrExistente : listaEnderecos){
                                    if(endrExistente.getPrimeiraLinha().equals(endrEncontrado.getPrimeiraLinha())){
                                        adicionar=false;
                                        break;
                                    }
                                }
                                if(adicionar){
                                    listaEnderecos.add(endrEncontrado);
                                }
                            }
                        }
                        preencherTela(listaEnderecos, nroLinhasJaPreenchidas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void pressionarAba(View viewAtual){
        // The selected tab gets the theme's selected underline and the button font colour; the
        // other gets the plain underline and the hint colour.
        int baseCorFonte = R.color.yellow_theme_btn_font_color;
        if(viewAtual==tabDireita){
            tabDireita.setCompoundDrawablesWithIntrinsicBounds(0,0,0, Util.getAttributeDrawable(this, R.attr.tabSelectedBackground));
            tabEsquerda.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_background_detail);
            tabDireita.setTextColor(ContextCompat.getColor(this, baseCorFonte));
            tabEsquerda.setTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
        }else{
            tabEsquerda.setCompoundDrawablesWithIntrinsicBounds(0,0,0,Util.getAttributeDrawable(this, R.attr.tabSelectedBackground));
            tabDireita.setCompoundDrawablesWithIntrinsicBounds(0,0,0,R.drawable.tab_background_detail);
            tabEsquerda.setTextColor(ContextCompat.getColor(this, baseCorFonte));
            tabDireita.setTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
        }
    }

    /******************************
     * Preenchimento da lista *
     ******************************/
    private void preencherTela(ArrayList<DadosEnderecoObj> enderecos){
        // 0 rows already filled means a full rebuild.
        preencherTela(enderecos, 0);
    }
    private void preencherTela(ArrayList<DadosEnderecoObj> enderecos, int linhasJaPreenchidas){
        ViewGroup layLista = (ViewGroup) findViewById(R.id.layLista);
        // The container stays hidden while rows are added. On an early return it is left hidden.
        layLista.setVisibility(View.GONE);

        // With a non-zero count, existing rows are kept and only later entries are inflated. For
        // example, 3 shown and a list of 5 inflates entries 3 and 4.
        if(linhasJaPreenchidas==0)
            layLista.removeAllViews();

        // Stops for a null list, for an empty list on a full rebuild, or for a list shorter than
        // what is already shown.
        if(enderecos == null || (enderecos.size() < 1 && linhasJaPreenchidas==0) || enderecos.size() < linhasJaPreenchidas)
            return;

        View row;
        View divider;
        int i=0;
        for (DadosEnderecoObj dadosEndr : enderecos) {
            if(i<linhasJaPreenchidas) {
                i++;
                continue;
            }

            // Inflated with attachToRoot false so layout params come from layLista while addView
            // still controls insertion.
            row = mInflater.inflate(R.layout.enderecos_row, layLista, false);
            divider = row.findViewById(R.id.divider);

            //Para enviar em clickEndrListener
            row.setTag(dadosEndr);
            row.setOnClickListener(clickEndrListener);

            layLista.addView(alimentarView(dadosEndr, row));

            // indexOf returns the first equal element, so the divider is hidden only on the row
            // for the list's first entry. Rows appended later always keep theirs.
            if (enderecos.indexOf(dadosEndr) == 0) {
                divider.setVisibility(View.GONE);
            }
        }

        layLista.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the click with the active tab as label. Then it uses the row's stored address directly
     * when it is complete enough, or reverse-geocodes the row's coordinates first.
     */
    private View.OnClickListener clickEndrListener= new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String endr = enderecoObj.isEnderecoOrigem() ? "origem" : "destino";
            Util.logGAEvent(mTracker, getString(R.string.ga_localizacao), getString(R.string.ga_buscar_endereco_click, endr), tipoEndereco, null);

            try {
                final DadosEnderecoObj dados = (DadosEnderecoObj) v.getTag();

                // Complete means the address text is non-empty, a city exists (object or name),
                // and the state is known: either no city object, a city object with a UF, or a
                // non-empty UF name. A city object without a UF and an empty UF name triggers
                // geocoding.
                if(!Util.ehVazio(dados.getEnderecoCompleto().getEndereco()) && (dados.getEnderecoCompleto().getCidade() != null || !Util.ehVazio(dados.getEnderecoCompleto().getNomeCidade())) && ((dados.getEnderecoCompleto().getCidade() == null ||  dados.getEnderecoCompleto().getCidade().getUf() != null) || !Util.ehVazio(dados.getEnderecoCompleto().getNomeUf()))){
                    continuarEnderecando(v, false);
                }else{
                    LocationGooglePlayRetriever geoLocation = LocationGooglePlayRetriever.getInstance(BuscarEnderecoActivity.this);
                    geoLocation.getEndereco(BuscarEnderecoActivity.this, dados.getEnderecoCompleto().getLat(), dados.getEnderecoCompleto().getLng(), false, new ICallbackAddress() {
                        @Override
                        public void callback(EnderecoObj endr) {
                            // A null geocoder result does nothing, leaving the screen open.
                            if (endr != null) {
                                ListaEnderecosObj.EnderecoJson aux = dados.getEnderecoCompleto();
                                aux.preencherFromEnderecoObj(endr);

                                //Se não for um endereço alternativo de um favorito, além de preencher o endereço completo, preenche o apelido.
                                if(!dados.isFavorito() && !dados.isRecente())
                                    aux.setApelido(dados.getPrimeiraLinha());

                                dados.setEnderecoCompleto(aux);

                                try {
                                    continuarEnderecando(v, true);
                                } catch (Exception e) {
                                    Util.showMessageAviso(BuscarEnderecoActivity.this, R.string.erroinesperado);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Util.showMessageAviso(BuscarEnderecoActivity.this, R.string.erroinesperado);
            }
        }

        // montarEndereco overwrites enderecoObj with the row's data, which is then marked as not
        // new, copied into the origin or destination instance and the screen closes.
        // preservarLogradouro is true only after geocoding.
        private void continuarEnderecando(View v, boolean preservarLogradouro) throws Exception{
            ListaEnderecosObj.EnderecoJson dados = ((DadosEnderecoObj)v.getTag()).getEnderecoCompleto();

            enderecoObj = montarEndereco(dados);
            if(preservarLogradouro) {
                //Quando preserverLogradouro = true, é porque foi usado a geolocation. Preserva o endereço completo.
                enderecoObj.setEndereco(dados.getEndereco());
            }
            enderecoObj.setNovo(false);

            if (enderecoObj.isEnderecoOrigem()) {
                EnderecoObj.getInstanceOrigem().copyDataFrom(enderecoObj);
            }else{
                EnderecoObj.getInstanceDestino().copyDataFrom(enderecoObj);
            }

            back();
        }
    };

    private View alimentarView(DadosEnderecoObj dadosEndr, View row){
        TextView txtEndereco = (TextView)row.findViewById(R.id.txtEndereco);
        txtEndereco.setTypeface(Util.getCustomFontMedium(this));
        txtEndereco.setText(dadosEndr.getPrimeiraLinha());

        TextView txtBairroCidade = (TextView)row.findViewById(R.id.txtBairroCidade);
        txtBairroCidade.setTypeface(Util.getCustomFontMedium(this));
        txtBairroCidade.setText(dadosEndr.getSegundaLinha());

        // The star gets the same row object as its tag, so clickFavoritoListener can read and
        // toggle its favourite flag.
        ImageView imgStar = (ImageView)row.findViewById(R.id.imgStar);
        imgStar.setImageResource(dadosEndr.isFavorito() ? Util.getAttributeDrawable(this, R.attr.icFavoriteFull) : R.drawable.ic_favorite);
        imgStar.setOnClickListener(clickFavoritoListener);
        imgStar.setTag(dadosEndr);

        return row;
    }

    /**
     * The current favourite flag decides between delete and save. The icon and flag change only
     * when the service callback reports success with a non-null result.
     */
    private View.OnClickListener clickFavoritoListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final DadosEnderecoObj dadosEndr = (DadosEnderecoObj) v.getTag();

            if(dadosEndr.isFavorito()){
                excluirEndereco(dadosEndr, new ICallback() {
                    @Override
                    public void callback(String erro, Serializable result) {
                        if(result!=null) {
                            ((ImageView) v).setImageResource(R.drawable.ic_favorite);
                            dadosEndr.setFavorito(false);
                        }
                    }
                });
            }else{
                favoritarEndereco(dadosEndr, new ICallback() {
                    @Override
                    public void callback(String erro, Serializable result) {
                        if(result!=null) {
                            ((ImageView) v).setImageResource(Util.getAttributeDrawable(BuscarEnderecoActivity.this, R.attr.icFavoriteFull));
                            dadosEndr.setFavorito(true);
                        }
                    }
                });
            }
        }
    };

    /**********************************************
     * Métodos auxiliares de montagem de endereços *
     **********************************************/
    private EnderecoObj montarEndereco(ListaEnderecosObj.EnderecoJson endereco) throws Exception {
        // Writes straight into enderecoObj and returns that same instance, so callers needing the
        // screen's address unchanged must restore it afterwards, as excluirEndereco does. The city
        // name plus UF name are preferred; otherwise the nested city and its UF abbreviation are
        // used; otherwise city and UF keep their old values.
        if(!Util.ehVazio(endereco.getNomeCidade())){
            enderecoObj.setCidade(endereco.getNomeCidade());
            enderecoObj.setUf(endereco.getNomeUf());
        }else if(endereco.getCidade()!=null){
            enderecoObj.setCidade(endereco.getCidade().getNome_cidade());
            if(endereco.getCidade().getUf() != null)
                enderecoObj.setUf(endereco.getCidade().getUf().getSigla());
        }

        enderecoObj.setApelido(endereco.getApelido());
        enderecoObj.setBairro(endereco.getBairro());
        enderecoObj.setCep(endereco.getCep());
        enderecoObj.setComplemento(endereco.getComplemento());
        enderecoObj.setEndereco(endereco.getEnderecoMaiorParaVisualizar());
        enderecoObj.setFromGPS(false);
        enderecoObj.setLat(endereco.getLat());
        enderecoObj.setLng(endereco.getLng());
        enderecoObj.setPais(endereco.getPais());

        // getEndereco must be non-null; a null throws, and the callers catch it. "Rua A, 100"
        // gives street "Rua A" and number "100"; "Rua A" gives street "Rua A" and number "". Text
        // after a second comma is dropped. A string of only commas splits into zero parts and
        // reaches the last branch.
        String[] rua = endereco.getEndereco().split(",");
        if(rua !=null && rua.length>0){
            if(rua.length>=2) {
                enderecoObj.setLogradouro(rua[0].trim());
                enderecoObj.setNumero(rua[1].trim());
            }else{
                enderecoObj.setLogradouro(rua[0].trim());
                enderecoObj.setNumero("");
            }
        }else{
            enderecoObj.setLogradouro(endereco.getEndereco());
            enderecoObj.setNumero("");
        }

        return enderecoObj;
    }

    /**
     * Acts only while pd is non-null, meaning the geocoding callback has not arrived. The field is
     * created with the activity so onPause and the callback can remove the same instance.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            if (pd != null) {
                pd.dismiss();
                pd = null;
                Util.showMessageAviso(BuscarEnderecoActivity.this, R.string.erroValidacaoEndereco);
            }
        }
    };

    /**********************************************
     * Favoritar endereços ao clicar no icone de estrela *
     **********************************************/
    private void favoritarEndereco(final DadosEnderecoObj endrObj, final ICallback callback){
        // Saves a row as a new address for this client. Preparation runs on a new thread, and the
        // service is created here so continuarFavoritando can send through it.
        final TratarEnderecoObj.MeuEnderecoObj meuEndr = new TratarEnderecoObj().new MeuEnderecoObj();

        tratarMeuEnderecoService = new TratarEnderecoService(this, new ICallback2() {
            @Override
            public void callback(final String msgErro, final Serializable resposta, final boolean semInternet) {
                // Service replies are posted to the UI thread. Any failure shows the no-internet
                // message or the server's non-empty message and passes a null result; success
                // passes Boolean.TRUE.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resposta == null || !((TratarEnderecoObj)resposta).isSuccess()) {
                            if(semInternet){
                                Util.showMessageAviso(BuscarEnderecoActivity.this, getResources().getString(R.string.internetNOK));
                            }else if(!Util.ehVazio(msgErro)){
                                Util.showMessageAviso(BuscarEnderecoActivity.this, msgErro);
                            }
                            callback.callback(null, null);
                        } else {
                            callback.callback(null, Boolean.TRUE);
                        }
                    }
                });
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null id makes this a new record. A non-empty nickname is compressed to 30
                // characters.
                meuEndr.setId(null);
                meuEndr.setCliente_id(clienteObj.getClienteID());
                meuEndr.setLat(endrObj.getEnderecoCompleto().getLat());
                meuEndr.setLng(endrObj.getEnderecoCompleto().getLng());

                String apelido = endrObj.getEnderecoCompleto().getApelido();
                if(!Util.ehVazio(apelido))
                    apelido = Util.addressCompressor(apelido, 30);

                meuEndr.setApelido(apelido);

                // A missing address or neighbourhood is filled by reverse geocoding first. The
                // request goes out only when the geocoder returns an address.
                if(Util.ehVazio(endrObj.getEnderecoCompleto().getEndereco()) || Util.ehVazio(endrObj.getEnderecoCompleto().getBairro())) {
                    LocationGooglePlayRetriever.getInstance(BuscarEnderecoActivity.this).getEndereco(BuscarEnderecoActivity.this,
                            endrObj.getEnderecoCompleto().getLat(), endrObj.getEnderecoCompleto().getLng(),
                            false, new ICallbackAddress() {
                        @Override
                        public void callback(EnderecoObj endereco) {
                            if(endereco!=null){
                                ListaEnderecosObj.EnderecoJson aux = endrObj.getEnderecoCompleto();
                                aux.preencherFromEnderecoObj(endereco);
                                endrObj.setEnderecoCompleto(aux);

                                continuarFavoritando(meuEndr, endrObj);
                            }
                        }
                    });
                }else{
                    continuarFavoritando(meuEndr, endrObj);
                }
            }
        }).start();
    }

    /**
     * Completes the request from the row's possibly geocoded data, compressing the address text to
     * 60 characters.
     */
    private void continuarFavoritando(TratarEnderecoObj.MeuEnderecoObj meuEndr, final DadosEnderecoObj endrObj){
        final TratarEnderecoObj requisicao = new TratarEnderecoObj();
        requisicao.setUser_id(configObj.getRegistroServidor().getRegistrationID());

        meuEndr.setNome_cidade(endrObj.getEnderecoCompleto().getNomeCidade());
        meuEndr.setNome_uf(endrObj.getEnderecoCompleto().getNomeUf());
        meuEndr.setBairro(endrObj.getEnderecoCompleto().getBairro());
        meuEndr.setCep(endrObj.getEnderecoCompleto().getCep());
        meuEndr.setComplemento(endrObj.getEnderecoCompleto().getComplemento());
        meuEndr.setEndereco(Util.addressCompressor(endrObj.getEnderecoCompleto().getEndereco(), 60));

        requisicao.setEndereco(meuEndr);

        // Sending is posted to the handler so the service always starts on the UI thread, whether
        // called from the worker thread or the geocoder callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tratarMeuEnderecoService.enviar(requisicao);
            }
        });
    }

    /**********************************************
     * Desfavoritar endereços ao clicar no icone de estrela *
     **********************************************/
    private void excluirEndereco(final DadosEnderecoObj endrObj, final ICallback callback) {
        // montarEndereco converts the row into an EnderecoObj, cloned so the copy survives the
        // restore in finally. If conversion throws, nothing is sent and the callback is never
        // called, so the star stays as it was.
        EnderecoObj aux;
        EnderecoObj editado = enderecoObj.clone();
        try {
            aux = montarEndereco(endrObj.getEnderecoCompleto()).clone();
        }catch (Exception e){
            return;
        }finally {
            // montarEndereco preenche o endereço da tela: ele volta ao que estava
            enderecoObj.copyDataFrom(editado);
        }

        // An empty id means the address is not among the saved ones, so nothing is sent.
        String idMeuEndereco = EnderecoUtil.isMeuEndereco(this, aux);
        if (Util.ehVazio(idMeuEndereco))
            return;

        // Only the part before the first "#" is used as the id; for example, "abc#def" deletes
        // "abc".
        String [] idMeuEnderecoArray = idMeuEndereco.split("#");
        String idMeuEnderecoExcluir = idMeuEnderecoArray[0];

        // Same UI-thread handling as saving, without the no-internet case: failures pass null,
        // success passes Boolean.TRUE.
        excluirMeuEnderecoService = new ExcluirEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resposta == null || !((ExcluirEnderecoObj)resposta).isSuccess()) {
                            if(!Util.ehVazio(msgErro)){
                                Util.showMessageAviso(BuscarEnderecoActivity.this, msgErro);
                            }
                            callback.callback(null, null);
                        } else {
                            callback.callback(null, Boolean.TRUE);
                        }
                    }
                });
            }
        });

        final ExcluirEnderecoObj excluir =  new ExcluirEnderecoObj(configObj.getRegistroServidor().getRegistrationID(),
                                                                    clienteObj.getClienteID(),
                                                                    idMeuEnderecoExcluir);
        // Posted to the handler, matching how saving starts its service.
        handler.post(new Runnable() {
            @Override
            public void run() {
                excluirMeuEnderecoService.enviar(excluir);
            }
        });
    }

    private void configurarAutocomplete(){
        // When the client setting disables autocomplete, the adapter stays null and the street
        // field's listeners do nothing.
        if(!clienteObj.getHabilita_auto_complete_app()){
            return;
        }

        GPSDataObj localSudoeste = new GPSDataObj();
        GPSDataObj localNordeste = new GPSDataObj();
        // Centre of the search box: the address's own coordinates, or the current GPS fix. If
        // reading the GPS throws, autocomplete stays off.
        if (enderecoObj!=null && enderecoObj.getLatLng()!=null) {
            localSudoeste.setLatitude(enderecoObj.getLatLng().latitude);
            localSudoeste.setLongitude(enderecoObj.getLatLng().longitude);
            localNordeste.setLatitude(enderecoObj.getLatLng().latitude);
            localNordeste.setLongitude(enderecoObj.getLatLng().longitude);
        }else {
            LocationGooglePlayRetriever geoLocation = LocationGooglePlayRetriever.getInstance(this);
            try {
                localSudoeste.setLatitude(geoLocation.getGPSData().getLatitude());
                localSudoeste.setLongitude(geoLocation.getGPSData().getLongitude());
                localNordeste.setLatitude(geoLocation.getGPSData().getLatitude());
                localNordeste.setLongitude(geoLocation.getGPSData().getLongitude());
            } catch (Exception e) {
                return;
            }
        }

        //Amplia os limites em 1 grau de latitude para cada lado
        localSudoeste.setLatitude(localSudoeste.getLatitude() - 1.0);
        localNordeste.setLatitude(localNordeste.getLatitude() + 1.0);

        //Amplia os limites em 2 graus de longitude para cada lado
        localSudoeste.setLongitude(localSudoeste.getLongitude() - 2.0);
        localNordeste.setLongitude(localNordeste.getLongitude() + 2.0);

        autocompleteBounds = new LatLngBounds(localSudoeste.getLatLng(), localNordeste.getLatLng());
        placeAutocompleteAdapter = new PlaceAutocompleteAdapter(this, R.layout.endereco_autocomplete_row,R.id.txtAutocompleteLogradouro, autocompleteBounds, null);

        listAutocomplete.setAdapter(placeAutocompleteAdapter);
        listAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                enderecoAutocompleteEscolhido(parent, view, position, id);
            }
        });
    }

    private void enderecoAutocompleteEscolhido(AdapterView<?> parent, View view, int position, long id){
        // The suggestion's full description is what gets geocoded. Its main text only goes into
        // the street field.
        PlaceAutocompleteAdapter.PlaceAutocomplete item = placeAutocompleteAdapter.getItem(position);
        final String descricao = String.valueOf(item.description);

        pbAutocomplete.setVisibility(View.VISIBLE);

        // Fallback that hides the spinner after 15 seconds if the geocoder never answers; the
        // callback normally hides it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    pbAutocomplete.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }
            }
        }, 15 * 1000);

        String dado = enderecoObj.isEnderecoOrigem() ? "origem" : "destino";
        Util.logGAEvent(mTracker, getString(R.string.ga_localizacao), getString(R.string.ga_buscar_endereco_click, dado), "Autocomplete", null);

        LocationGooglePlayRetriever geoLocation = LocationGooglePlayRetriever.getInstance(this);

        // Suggestions are hidden before the street text changes. That text change still runs the
        // watcher, which may query again when it is longer than three characters.
        placeAutocompleteAdapter.showData(false);
        edtLogradouro.setText(item.getMainText());
        // The suggestion's nickname is kept to apply to the geocoded result, which has none of its
        // own.
        final String apelido = item.getApelido();

        geoLocation.getEndereco(this, descricao, false, new ICallbackAddress() {
            @Override
            public void callback(EnderecoObj endr) {
                pbAutocomplete.setVisibility(View.GONE);

                // A found address fills all fields and is copied into enderecoObj. A null result
                // leaves only the main text in the street field. Focus moves to the number in both
                // cases.
                if(endr!=null){
                    endr.setApelido(apelido);
                    preencherEnderecoTela(endr);
                    enderecoObj.copyDataFrom(endr);
                }
                edtNumero.requestFocus();
            }
        });
    }

}
