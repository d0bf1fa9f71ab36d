package br.com.dorteto.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.MotivoCancelamentoObj.MotivoCancelamentoJson;
import br.com.dorteto.passenger.drivermachine.util.Util;

/**
 * Lista dos motivos de cancelamento do diálogo de cancelamento. Uma linha por motivo (texto = getMotivo());
 * o motivo escolhido (setSelectedItemPosition) aparece marcado. getItemId(posição) devolve a própria posição,
 * que as telas usam como índice do array de motivos.
 */
public class CancelamentoAdapter extends BaseAdapter {

    public static final int NENHUM_SELECIONADO = -1;

    private final MotivoCancelamentoJson[] motivos;
    private final LayoutInflater mInflater;
    private int selectedItemPosition = NENHUM_SELECIONADO;

    public CancelamentoAdapter(Context context, MotivoCancelamentoJson[] motivos) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.motivos = motivos != null ? motivos : new MotivoCancelamentoJson[0];
    }

    @Override
    public int getCount() {
        return motivos.length;
    }

    @Override
    public MotivoCancelamentoJson getItem(int position) {
        return motivos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Marca o motivo da posição (NENHUM_SELECIONADO ou posição inválida desmarca); chame notifyDataSetChanged depois.
     */
    public void setSelectedItemPosition(int position) {
        this.selectedItemPosition = position >= 0 && position < motivos.length ? position : NENHUM_SELECIONADO;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_motivo_cancelamento, parent, false);
            ((CheckedTextView) convertView.findViewById(R.id.txtMotivoCancelamento))
                    .setTypeface(Util.getCustomFontMedium(convertView.getContext()));
        }

        MotivoCancelamentoJson item = motivos[position];
        CheckedTextView txtMotivo = (CheckedTextView) convertView.findViewById(R.id.txtMotivoCancelamento);
        txtMotivo.setText(item == null ? "" : Util.getSafeString(item.getMotivo()));
        txtMotivo.setChecked(position == selectedItemPosition);
        return convertView;
    }
}
