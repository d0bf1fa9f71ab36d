/*
 * Settings menu that overrides FooterControllerActivity hooks for the layout, the main button and
 * the config button. It wires each row to its screen, the spoken-message toggle and logout. The
 * toggle keeps its current state as a Boolean in the ImageView tag and saves it to
 * MessageVoiceSetupObj on every click.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.FooterControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusMainButtonEnum;
import br.com.dorteto.passenger.drivermachine.obj.shared.MessageVoiceSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

/**
 * Menu de configurações: dados pessoais, cartões, endereços, leitura das mensagens em voz e sair.
 */
public class ConfiguracaoActivity extends FooterControllerActivity {

    private ImageView imgCheckVoz;
    private MessageVoiceSetupObj voiceObj;

    @Override
    protected void setContentView() {
        setContentView(R.layout.configuracao);
    }

    @Override
    protected void doMainButtonPressed() {
        // CLEAR_TOP goes back to an existing MainPassageiroActivity in the task by closing the
        // screens above it, instead of stacking a new map on top.
        Intent it = new Intent(this, MainPassageiroActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    @Override
    protected void doConfigPressed() {
        // já está na configuração
    }

    @Override
    protected void inicializarView() {
        super.inicializarView();

        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.configuracoes);

        Button btnBack = (Button) findViewById(R.id.btnBackHeader);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        findViewById(R.id.txtDadosPessoais).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfiguracaoActivity.this, DadosPessoaisActivity.class));
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        findViewById(R.id.txtMeusCartoes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfiguracaoActivity.this, MeusCartoesActivity.class));
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        findViewById(R.id.txtMeusEnderecos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ConfiguracaoActivity.this, MeusEnderecosActivity.class);
                // String não nula: MeusEnderecosActivity abre no modo configuração (edição)
                it.putExtra(Intent.EXTRA_INTENT, "configuracao");
                startActivity(it);
                overridePendingTransition(R.anim.anim_slide_right, R.anim.anim_slide_exit_right);
            }
        });

        voiceObj = MessageVoiceSetupObj.carregar(this);

        View.OnClickListener vozListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // atualizarCheckbox flips the tag, so the tag read on the next line is already the
                // new state, and that is what gets saved.
                Util.atualizarCheckbox(ConfiguracaoActivity.this, imgCheckVoz);

                voiceObj.setAtivo((Boolean) imgCheckVoz.getTag());
                voiceObj.salvar(ConfiguracaoActivity.this);
            }
        };

        imgCheckVoz = (ImageView) findViewById(R.id.imgCheckVoz);
        imgCheckVoz.setOnClickListener(vozListener);
        // The image and its label share one listener, so a tap on either toggles and saves the
        // same setting.
        findViewById(R.id.txtMensagemVoz).setOnClickListener(vozListener);

        // estado inicial do checkbox (atualizarCheckbox inverte a tag)
        imgCheckVoz.setTag(!voiceObj.isAtivo());
        // Setting the opposite value first means the flip lands on the saved value. For example,
        // saved true sets the tag to false, the flip makes it true, and the box shows as checked.
        Util.atualizarCheckbox(this, imgCheckVoz);

        findViewById(R.id.txtSair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                // finish runs right after logout, so the settings screen does not stay open behind
                // whatever logout leads to.
                finish();
            }
        });

        // The footer's main button is put in the map state, which matches doMainButtonPressed
        // opening MainPassageiroActivity.
        this.setMainButton(StatusMainButtonEnum.MAPA);
    }
}
