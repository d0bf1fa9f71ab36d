/*
 * Lets the passenger write a free-text note. onCreate loads the shared AvaliacaoSetupObj before
 * building the views, and inicializarView fills the text field from it. The save button writes the
 * field back into that object and persists it, then closes. The back button closes without
 * touching the object, so anything typed is dropped.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.shared.AvaliacaoSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

/**
 * Anotações do passageiro sobre a corrida em andamento.
 * O texto fica em AvaliacaoSetupObj e segue como observacao_avaliacao na avaliação (DetalhesTaxistaActivity).
 */
public class AnotacoesActivity extends BaseFragmentActivity {

    private EditText edtAnotacao;
    private AvaliacaoSetupObj avaliacaoObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.anotacoes);

        // Has to run before inicializarView, which reads avaliacaoObj to fill the field; reversing
        // the two calls would make that read hit a null field.
        avaliacaoObj = AvaliacaoSetupObj.carregar(this);

        inicializarView();
    }

    private void inicializarView() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        txtHeader.setText(R.string.anotacoes);

        edtAnotacao = findViewById(R.id.edtAnotacao);
        // Whatever note is stored goes through Util.getSafeString before it reaches the field, so
        // the editor opens with the earlier text when there is some.
        edtAnotacao.setText(Util.getSafeString(avaliacaoObj.getAnotacao()));

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
            }
        });

        Button btnSalvar = findViewById(R.id.btnContinueHeader);
        btnSalvar.setTypeface(Util.getCustomFontHeavy(this));
        btnSalvar.setText(R.string.salvar);
        btnSalvar.setVisibility(View.VISIBLE);
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvarAnotacao();
            }
        });
    }

    private void salvarAnotacao() {
        // Takes the text exactly as typed, untrimmed and possibly empty, and replaces any earlier
        // note. salvar then persists it before finish, so the note survives after this screen is
        // gone.
        avaliacaoObj.setAnotacao(edtAnotacao.getText().toString());
        avaliacaoObj.salvar(this);

        finish();
        overridePendingTransition(R.anim.anim_slide_left, R.anim.anim_slide_exit_left);
    }
}
