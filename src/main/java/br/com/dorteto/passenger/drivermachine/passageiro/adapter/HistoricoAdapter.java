/*
 * Shows a list of ride history records in a RecyclerView, one row each with origin, an optional
 * destination, request date, a status label and a currency value. Rows are bound in list order,
 * and each row compares its request date with the record before it, so a month and year header
 * appears only on the first row and wherever the year or month changes. The client setup loaded at
 * construction supplies the currency code for every row. Row clicks go through the ViewHolder to
 * an optional listener, which receives the adapter position.
 */
package br.com.dorteto.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.util.List;

import static br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum.CANCELADO;
import static br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum.FINALIZADO;
import static br.com.dorteto.passenger.drivermachine.obj.enumerator.StatusSolicitacaoEnum.NAO_ATENDIDO;

public class HistoricoAdapter extends RecyclerView.Adapter<HistoricoAdapter.ViewHolder> {

    private Context mContext;
    private List<CorridaFinalizadaJson> mItems;
    private OnItemClickListener mListener;
    /**
     * Loaded once in the constructor, so a currency change made later is not seen by this adapter
     * instance.
     */
    private final ClienteSetupObj mClient;

    public HistoricoAdapter(Context context, List<CorridaFinalizadaJson> items) {
        this.mContext = context;
        // The caller's list is stored by reference, so addItems clears and refills that same list
        // object.
        this.mItems = items;
        mClient = ClienteSetupObj.carregar(mContext);
    }

    /**
     * Optional; while it is null, ViewHolder.onClick returns without doing anything.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.minhas_corridas_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CorridaFinalizadaJson item = getItem(position);
        // Null at position 0, which the header logic below handles by always showing the header
        // there.
        CorridaFinalizadaJson previousItem = getPreviousItem(position);
        Typeface typeface = Util.getCustomFontMedium(mContext);
        // Only the style flags of the heavy font are kept; they are applied with the medium
        // typeface to the date, status and value fields.
        int style = Util.getCustomFontHeavy(mContext).getStyle();
        holder.mTxtLabelMesAno.setTypeface(Util.getCustomFontNext(mContext));
        holder.mTxtLabelOrigem.setTypeface(Util.getCustomFontCondensed(mContext));
        holder.mTxtLabelDestino.setTypeface(Util.getCustomFontCondensed(mContext));
        holder.mTxtEnderecoOrigem.setTypeface(typeface);
        holder.mTxtEnderecoDestino.setTypeface(typeface);
        holder.mTxtLabelData.setTypeface(typeface);
        holder.mTxtData.setTypeface(typeface, style);
        holder.mTxtLabelStatus.setTypeface(typeface);
        holder.mTxtStatus.setTypeface(typeface, style);
        holder.mTxtLabelValor.setTypeface(typeface);
        holder.mTxtValor.setTypeface(typeface, style);
        holder.mTxtEnderecoOrigem.setText(item.getEndereco_partida());
        // Rows are recycled, so both branches set visibility; otherwise a row with no destination
        // could keep the destination block shown for an earlier record.
        if (item.getEndereco_destino() != null) {
            holder.mTxtEnderecoDestino.setText(item.getEndereco_destino());
            setVisibility(true, holder.mDivider, holder.mLayDestino);
        }
        else
            setVisibility(false, holder.mDivider, holder.mLayDestino);

        // The timestamp is later sliced by index, so it must start with a four-digit year, a
        // separator and a two-digit month.
        String date = item.getData_hora_solicitacao();
        holder.mTxtData.setText(Util.formataDiaMesAnoHoraMinuto(date));
        String status = item.getStatus_solicitacao();
        // The status is compared as the argument of equals, so a null status raises no exception
        // and falls through to the in-progress label, as any unknown code does.
        if (FINALIZADO.getData().equals(status))
            holder.mTxtStatus.setText(R.string.status_corrida_finalizada);
        else if (NAO_ATENDIDO.getData().equals(status))
            holder.mTxtStatus.setText(R.string.status_corrida_nao_atendida);
        else if (CANCELADO.getData().equals(status))
            holder.mTxtStatus.setText(R.string.status_corrida_cancelada);
        else
            holder.mTxtStatus.setText(R.string.status_corrida_em_andamento);

        final String code = mClient.getSiglaMoeda();
        if (item.getValor_corrida() != null) {
            String valor = Util.getCurrencyValue(String.valueOf(item.getValor_corrida()), code, true);
            // Cancelled or unanswered rides always show a formatted zero, even when a fare is
            // stored.
            if (CANCELADO.getData().equals(status) || NAO_ATENDIDO.getData().equals(status))
                valor = Util.getCurrencyValue("0", code, true);
            holder.mTxtValor.setText(valor);
            setVisibility(true, holder.mDividerFour, holder.mTxtLabelValor, holder.mTxtValor);
        }
        else {
            // Without a stored fare, the value field still gets a formatted zero in the client's
            // currency.
            String valor = Util.getCurrencyValue("0", code, true);
            holder.mTxtValor.setText(valor);
        }

        // Example: if the previous record has month 03 and this one has month 04, the header is
        // shown; if both have 04 in the same year, it is hidden (GONE).
        if (position == 0)
            setupMonth(holder.mTxtLabelMesAno, date);
        else if (previousItem != null) {
            if (isDifferentMonth(previousItem.getData_hora_solicitacao(), date))
                setupMonth(holder.mTxtLabelMesAno, date);
            else
                holder.mTxtLabelMesAno.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void addItems(List<CorridaFinalizadaJson> items) {
        mItems.clear();
        mItems.addAll(items);
        // A full refresh is needed because every header depends on the neighbouring record, not
        // only on its own row.
        notifyDataSetChanged();
    }

    public CorridaFinalizadaJson getItem(int position) {
        return mItems.get(position);
    }

    private CorridaFinalizadaJson getPreviousItem(int currentPosition) {
        if (currentPosition > 0)
            return mItems.get(currentPosition - 1);
        else
            return null;
    }

    private void setupMonth(TextView txtLabel, String date) {
        // The first seven characters are the year, separator and month part, which formataMesAno
        // turns into the header text.
        String mes_ano = date.substring(0, 7);
        txtLabel.setText(Util.formataMesAno(mes_ano));
        txtLabel.setVisibility(View.VISIBLE);
    }

    private boolean isDifferentMonth(String date1, String date2) {
        // Integer.valueOf throws NumberFormatException if characters 5 and 6 are not digits, and
        // substring throws if the string is shorter than seven characters.
        int month1 = Integer.valueOf(date1.substring(5, 7));
        int month2 = Integer.valueOf(date2.substring(5, 7));
        // Months are compared as numbers and years as four-character text, so the same month in
        // different years still counts as different.
        return month1 != month2 || !date1.substring(0, 4).equals(date2.substring(0, 4));
    }

    private void setVisibility(boolean visible, View... views) {
        for (View view : views) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTxtLabelMesAno;
        private TextView mTxtLabelOrigem, mTxtLabelDestino;
        private TextView mTxtEnderecoOrigem, mTxtEnderecoDestino;
        private TextView mTxtLabelData, mTxtData;
        private TextView mTxtLabelStatus, mTxtStatus;
        private TextView mTxtLabelValor, mTxtValor;
        private View mDivider, mDividerFour, mLayDestino;

        public ViewHolder(View itemView) {
            super(itemView);
            mTxtLabelMesAno = (TextView) itemView.findViewById(R.id.txtLabelMesAno);
            mTxtLabelOrigem = (TextView) itemView.findViewById(R.id.txtLabelOrigem);
            mTxtLabelDestino = (TextView) itemView.findViewById(R.id.txtLabelDestino);
            mTxtEnderecoOrigem = (TextView) itemView.findViewById(R.id.txtEnderecoOrigem);
            mTxtEnderecoDestino = (TextView) itemView.findViewById(R.id.txtEnderecoDestino);
            mTxtLabelData = (TextView) itemView.findViewById(R.id.txtLabelData);
            mTxtData = (TextView) itemView.findViewById(R.id.txtData);
            mTxtLabelStatus = (TextView) itemView.findViewById(R.id.txtLabelStatus);
            mTxtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
            mTxtLabelValor = (TextView) itemView.findViewById(R.id.txtLabelValorFinal);
            mTxtValor = (TextView) itemView.findViewById(R.id.txtValorFinal);
            mDivider = itemView.findViewById(R.id.divider_one);
            mDividerFour = itemView.findViewById(R.id.divider_four);
            mLayDestino = itemView.findViewById(R.id.layDestino);
            // The whole row is the click target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(mListener == null)
                return;
            // getAdapterPosition can be RecyclerView.NO_POSITION while the item is being removed,
            // and it is passed on unchanged.
            mListener.onItemClick(view, getAdapterPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
