/*
 * Shows an array of saved addresses in a list, one row per entry with its nickname and its address
 * line. The array is kept by reference and indexed directly by position, so its length sets the
 * row count. Rows are recycled through convertView and inflated only when none is passed in.
 */
package br.com.dorteto.passenger.drivermachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.json.ListaEnderecosObj.EnderecoJson;
import br.com.dorteto.passenger.drivermachine.util.Util;

public class MeusEnderecosAdapter extends BaseAdapter {

    private EnderecoJson[] enderecos;
    private LayoutInflater mInflater;

    public MeusEnderecosAdapter(Context context, EnderecoJson[] enderecos) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.enderecos = enderecos;
    }

    @Override
    public int getCount() {
        return enderecos.length;
    }

    @Override
    public Object getItem(int position) {
        return enderecos[position];
    }

    @Override
    public long getItemId(int position) {
        // The id string must parse as a long; a non-numeric id makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(enderecos[position].getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EnderecoJson item = enderecos[position];
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.meusenderecos_row, parent, false);

        TextView apelido = (TextView) convertView.findViewById(R.id.txtApelido);
        TextView endereco = (TextView) convertView.findViewById(R.id.txtEndereco);
        apelido.setText(Util.getSafeString(item.getApelido()));
        // A comma and the complement are added only when Util.ehVazio finds the complement
        // non-empty. For example, "Rua A 10" with "apto 2" gives "Rua A 10, apto 2", and with an
        // empty complement just "Rua A 10".
        endereco.setText(item.getEndereco() + (Util.ehVazio(item.getComplemento()) ? "" : ", " + item.getComplemento()));
        return convertView;
    }
}
