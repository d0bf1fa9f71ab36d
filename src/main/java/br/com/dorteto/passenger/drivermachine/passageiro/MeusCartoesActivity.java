/*
 * Lists the customer's saved cards from the shared ClienteCartoesObj instance and lets the user
 * either pick one for payment or manage them. The EXTRA_SELECIONAR_CARTAO flag read in onCreate
 * picks the mode. In pick mode, each row that preencherCartoes builds gets the selection listener.
 * In manage mode, each row gets the set-main-card listener and a trash area that deactivates the
 * card. Setting a main card and removing one both ask for confirmation, send a request through a
 * service, update the shared card object from the server reply and rebuild the rows. onResume
 * reloads the configuration and cards and redraws the list each time the screen comes back.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.FooterControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.json.DefinirCartaoPrincipalObj;
import br.com.dorteto.passenger.drivermachine.obj.json.DesativarCartaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteCartoesObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.FormaPagamentoSetupObj;
import br.com.dorteto.passenger.drivermachine.servico.DefinirCartaoPrincipalService;
import br.com.dorteto.passenger.drivermachine.servico.DesativarCartaoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback2;
import br.com.dorteto.passenger.drivermachine.util.CheckApp;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.io.Serializable;

public class MeusCartoesActivity extends FooterControllerActivity {
    /**
     * These are Intent extra keys. Only EXTRA_SELECIONAR_CARTAO is read here, as a boolean that
     * defaults to false, which means manage mode.
     */
    public static String EXTRA_GERENCIAR_CARTAO = "meus_cartoes_gerenciar";
    public static String EXTRA_SELECIONAR_CARTAO = "meus_cartoes_selecionar";
    /**
     * Shared card list, taken again from ClienteCartoesObj.getInstance() on every resume. The
     * service callbacks fetch it again if it is null.
     */
    ClienteCartoesObj cartoesObj;
    ConfiguracaoObj configObj;
    /**
     * True when the screen was opened to pick a card. It chooses each row's click listener and
     * hides the trash area.
     */
    boolean isSelecionar;
    private LayoutInflater mInflater;
    private TextView txtHeader;
    private Button btnAdicionarCartao;
    private TextView txtMensagem;
    private Handler handler;
    /**
     * Cards currently on screen. Each row's tag is its index into this array, so it must be the
     * same array the rows were built from.
     */
    private ClienteCartoesObj.CartaoObj[] lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives false, which means manage mode.
        this.isSelecionar = getIntent().getBooleanExtra(EXTRA_SELECIONAR_CARTAO, false);
    }

    @Override
    public void setContentView() {
        handler = new Handler();
        // preencherCartoes uses this inflater to build each row, so rows can only be built after
        // this has run.
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.meus_cartoes);
    }

    @Override
    protected void doMainButtonPressed() {
        // CLEAR_TOP brings back an existing MainPassageiroActivity in the task and closes the
        // screens above it, instead of stacking a new copy.
        Intent it = new Intent(this, MainPassageiroActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    protected void doHistoricoPressed() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the running flag in CheckApp while this screen is paused. onResume sets it again.
        CheckApp.setRunning(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        CheckApp.setRunning(true);

        // Both are reloaded on every resume, so cards added in CartaoActivity, which the add
        // button opens, appear when the user comes back.
        configObj = ConfiguracaoObj.carregar(this);
        cartoesObj = ClienteCartoesObj.getInstance();
        preencherCartoes();
    }


    /**
     * Manage-mode row click. After the confirmation message, it sends the chosen card's id and the
     * registration id as a set-main request.
     */
    private View.OnClickListener principalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in preencherCartoes holds the row index into lista.
            final int selecionado = ((Integer) v.getTag());

            Util.showMessageAviso(MeusCartoesActivity.this, getString(R.string.definirCartaoPrincipalMessage), true,
                    new ICallback() {
                        @Override
                        public void callback(String msgErro, Serializable resposta) {
                            DefinirCartaoPrincipalService definirCartaoSrv = new DefinirCartaoPrincipalService(MeusCartoesActivity.this, new ICallback2() {
                                @Override
                                public void callback(String msgErro, Serializable resposta, boolean semInternet) {


                                    // A null reply and a reply whose isSuccess is false are both
                                    // treated as failure.
                                    DefinirCartaoPrincipalObj respObj = resposta != null ? (DefinirCartaoPrincipalObj) resposta : null;

                                    boolean respOK = respObj != null && respObj.isSuccess();

                                    if (!respOK) {
                                        // With no internet a fixed message is shown. Otherwise the
                                        // server's message is shown, and nothing at all when that
                                        // message is empty.
                                        if (semInternet) {
                                            Util.showMessageAviso(MeusCartoesActivity.this, getResources().getString(R.string.internetNOK));
                                        } else if (!Util.ehVazio(msgErro)) {
                                            Util.showMessageAviso(MeusCartoesActivity.this, msgErro);
                                        }

                                    } else {
                                        if (cartoesObj == null) {
                                            cartoesObj = ClienteCartoesObj.getInstance();
                                        }

                                        // Marks the card id returned by the server as the main
                                        // card and redraws, so the main label moves to that row.
                                        cartoesObj.setCartaoPrincipal(respObj.getCartao_cliente_id());
                                        preencherCartoes();
                                    }

                                }
                            });
                            // The service is built first with its reply handler. lista is read
                            // only when the confirmation callback runs, so it uses the array shown
                            // at that moment.
                            String id = lista[selecionado].getId();

                            DefinirCartaoPrincipalObj reqObj = new DefinirCartaoPrincipalObj();
                            reqObj.setCartao_cliente_id(id);
                            reqObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

                            definirCartaoSrv.enviar(reqObj);
                        }
                    }, null);
        }
    };

    /**
     * Selection-mode row click. It stores the chosen card on the loaded FormaPagamentoSetupObj and
     * returns RESULT_OK with no result Intent, so the choice reaches the caller only through that
     * object.
     */
    private View.OnClickListener selecionarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int selecionado = ((Integer) v.getTag());

            final FormaPagamentoSetupObj obj = FormaPagamentoSetupObj.carregar(MeusCartoesActivity.this);

            obj.setCartaoObj(lista[selecionado]);

            MeusCartoesActivity.this.setResult(RESULT_OK);
            MeusCartoesActivity.this.finish();
        }
    };

    private void preencherCartoes() {
        // Rows are rebuilt from scratch and all old rows are removed first, so calling this again
        // after a change does not duplicate rows.
        lista = cartoesObj.getCartoes();
        ViewGroup layCartoes = (ViewGroup) findViewById(R.id.layCartoes);
        layCartoes.removeAllViews();

        // A null or empty list shows the empty message and leaves the container empty.
        if (lista == null || lista.length < 1) {
            txtMensagem.setVisibility(View.VISIBLE);
            return;
        }

        txtMensagem.setVisibility(View.GONE);

        int i = 0;
        for (ClienteCartoesObj.CartaoObj cartaoObj : lista) {
            View view = mInflater.inflate(R.layout.meus_cartoes_row, layCartoes, false);
            // index is the row's position. For example, the third card gets tag 2, which matches
            // lista[2] in the listeners.
            final int index = i++;
            view.setTag(index);

            if (isSelecionar) {
                view.setOnClickListener(selecionarClickListener);
            } else {
                view.setOnClickListener(principalClickListener);
            }

            // Rows are inflated with attachToRoot false and are added here only after
            // alimentarView has filled them.
            layCartoes.addView(alimentarView(cartaoObj, view));
        }
    }

    @Override
    public void inicializarView() {
        super.inicializarView();

        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.meusCartoes);

        // txtMensagem must be looked up here before preencherCartoes changes its visibility.
        txtMensagem = (TextView) findViewById(R.id.txtMensagem);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back arrow only finishes this screen. The hardware back key instead
                // goes through back().
                MeusCartoesActivity.this.finish();
                MeusCartoesActivity.this.overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });
        btnAdicionarCartao = (Button) findViewById(R.id.btnAdicionarCartao);
        btnAdicionarCartao.setTypeface(Util.getCustomFontMedium(this), Util.getCustomFontHeavy(this).getStyle());
        btnAdicionarCartao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent it = new Intent(MeusCartoesActivity.this, CartaoActivity.class);

                MeusCartoesActivity.this.startActivity(it);
                MeusCartoesActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
            }
        });
        // Puts the footer's main button in the MAPA state. Pressing it is handled by
        // doMainButtonPressed.
        this.setMainButton(StatusMainButtonEnum.MAPA);

        txtMensagem.setTypeface(Util.getCustomFontNext(this));
    }

    /**
     * Fills one freshly inflated row: the masked card text, the main-card label with the holder
     * name, and the trash area only in manage mode.
     */
    private View alimentarView(ClienteCartoesObj.CartaoObj cartaoObj, View view) {

        TextView lblBandeiraCartao = (TextView) view.findViewById(R.id.txtBandeiraCartao);
        lblBandeiraCartao.setTypeface(Util.getCustomFontMedium(this));
        TextView lblCartaoPrincipal = (TextView) view.findViewById(R.id.txtCartaoPrincipal);
        lblCartaoPrincipal.setTypeface(Util.getCustomFontMedium(this));
        RelativeLayout layLixeiraCartao = (RelativeLayout) view.findViewById(R.id.layLixeiraCartao);

        if (isSelecionar) {
            layLixeiraCartao.setVisibility(View.GONE);
        } else {
            // removerClickListener finds the row as this area's parent, so the trash area must
            // stay a direct child of the row view.
            layLixeiraCartao.setOnClickListener(removerClickListener);
            layLixeiraCartao.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    ImageView imgLixeira = (ImageView) v.findViewById(R.id.imgLixeiraCartao);

                    // Tints the trash icon gray on press and clears the tint on release, cancel or
                    // a second finger. Returning false lets the click still reach
                    // removerClickListener.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            imgLixeira.setColorFilter(Color.rgb(150, 150, 150));
                            return false;

                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            imgLixeira.clearColorFilter();
                            return false;
                    }
                    return false;
                }
            });
        }


        String bandeira = cartaoObj.getOperadora();

        // Shows the card brand, twelve masked digits and then the last digits. For example, brand
        // X with last digits 1234 gives "X **** **** **** 1234".
        lblBandeiraCartao.setText(bandeira + " **** **** **** " + cartaoObj.getUltimos_digitos());

        if (cartaoObj.isPrincipal()) {
            lblCartaoPrincipal.setVisibility(View.VISIBLE);
            // The row was just inflated, so getText returns the label's layout text, and the
            // holder name is appended once, giving "label / name".
            lblCartaoPrincipal.setText(lblCartaoPrincipal.getText().toString() + " / " + cartaoObj.getNome_portador());
        } else {
            // For cards that are not the main one, the label shows only the holder name, and its
            // visibility stays as the layout sets it.
            lblCartaoPrincipal.setText(cartaoObj.getNome_portador());
        }

        return view;
    }

    View.OnClickListener removerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag sits on the row, which is the trash area's parent, not on the clicked view
            // itself.
            final ViewGroup linha = (ViewGroup) v.getParent();
            final int selecionado = ((Integer) linha.getTag());

            Util.showMessageAviso(MeusCartoesActivity.this, getString(R.string.removerCartaoMessage), true,
                    new ICallback() {
                        @Override
                        public void callback(String msgErro, Serializable resposta) {

                            DesativarCartaoService desativarCartaoSrv = new DesativarCartaoService(MeusCartoesActivity.this, new ICallback2() {
                                @Override
                                public void callback(String msgErro, Serializable resposta, boolean semInternet) {

                                    DesativarCartaoObj respObj = resposta != null ? (DesativarCartaoObj) resposta : null;

                                    boolean respOK = respObj != null && respObj.isSuccess();

                                    if (!respOK) {
                                        if (semInternet) {
                                            Util.showMessageAviso(MeusCartoesActivity.this, getResources().getString(R.string.internetNOK));
                                        } else if (!Util.ehVazio(msgErro)) {
                                            Util.showMessageAviso(MeusCartoesActivity.this, msgErro);
                                        }

                                    } else {
                                        if (cartoesObj == null) {
                                            cartoesObj = ClienteCartoesObj.getInstance();
                                        }

                                        // Removes the card whose id the server returned, not
                                        // necessarily the one that was sent.
                                        cartoesObj.removeCartao(respObj.getCartao_cliente_id());

                                        // When the reply carries a nested object, its id is marked
                                        // as the new main card before the rows are redrawn.
                                        if (respObj.getResponse() != null) {
                                            cartoesObj.setCartaoPrincipal(respObj.getResponse().getId());
                                        }

                                        Util.showMessage(MeusCartoesActivity.this, R.string.cartaoCriadoTitlulo, 0, R.string.removerCartaoOk);


                                        preencherCartoes();
                                    }

                                }
                            });
                            String id = lista[selecionado].getId();

                            DesativarCartaoObj reqObj = new DesativarCartaoObj();
                            reqObj.setCartao_cliente_id(id);
                            reqObj.setUser_id(configObj.getRegistroServidor().getRegistrationID());

                            desativarCartaoSrv.enviar(reqObj);
                        }
                    }, null);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of the back key is tracked and consumed, so repeats while the
        // key is held do nothing.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {
            event.startTracking();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Acts only when a tracked back key is released and the event was not canceled.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.isTracking() && !event.isCanceled()) {
            back();

        }
        return super.onKeyUp(keyCode, event);
    }

    private void back() {

        // The hardware back key leads to ConfiguracaoActivity rather than just finishing this
        // activity.
        final Intent it = new Intent(this, ConfiguracaoActivity.class);
        //adiciona no intent pra limpar a stack
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }
}
