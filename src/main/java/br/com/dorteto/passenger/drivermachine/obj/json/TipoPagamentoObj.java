/*
 * Holds one payment option read as JSON: a type code compared against the single-letter constants,
 * an id, a display name and an optional array of app discounts. isTipo and equals match the type
 * ignoring case. The discount helpers treat the first array entry as the one to use, and
 * DescontoObj turns its percentage into display text.
 */
package br.com.dorteto.passenger.drivermachine.obj.json;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.util.Util;

import java.text.NumberFormat;

public class TipoPagamentoObj {
	
	/**
	 * Single-letter codes compared with the tipo field through isTipo, which ignores case, so "d"
	 * also matches DINHEIRO.
	 */
	public static String DINHEIRO = "D";
	public static String CREDITO = "C";
	public static String DEBITO = "B";
	public static String VOUCHER = "V";
	public static String WAPPA = "W";
	public static String E_TICKET = "T";
    public static String CARTAO_APP = "A";
	
	private String nome;
	
	private String id;
	
	private String tipo;
	
	private DescontoObj[] desconto_app;

	public String getNome() {
		return this.nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTipo() {
		return this.tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns false for a null argument; tipo itself must already be set, since the comparison is
	 * called on it.
	 */
	public boolean isTipo(String tipoBuscado) {
		return tipoBuscado != null && tipo.equalsIgnoreCase(tipoBuscado);
	}

    @Override
    public boolean equals(Object o) {

        // An exact class match is required, so a subclass instance is never equal. Discount
        // entries themselves are not inspected, so arrays holding 10% and 20% still count as
        // equal. tipo, id and nome must be non-null on this object.
        if (o != null && o.getClass() == this.getClass()) {

            TipoPagamentoObj other = (TipoPagamentoObj) o;

            //Compara tipo, id, quantidade de descontos e nome
            if (this.getTipo().equalsIgnoreCase(other.getTipo()) &&
                    this.getId().equals(other.getId()) &&
                    (this.getDesconto_app() == null && other.getDesconto_app() == null
                    || this.getDesconto_app() != null && other.getDesconto_app() != null
                    && this.getDesconto_app().length == other.getDesconto_app().length)
                    && this.getNome().equals(other.getNome())) {

                return true;

            }
        }

        return false;

    }

    /**
     * True only when the first discount has a percentage above zero; later entries are not
     * checked.
     */
    public boolean hasDesconto() {
        return desconto_app != null && desconto_app.length > 0 && desconto_app[0].perc_desconto > 0;
    }

    public DescontoObj[] getDesconto_app() {
        return desconto_app;
    }

    /**
     * Returns the first entry as it is, or null when no array was set.
     */
    public DescontoObj getMaiorDesconto() {
        return getDesconto_app() != null ? getDesconto_app()[0] : null;
    }

    public void setDesconto_app(DescontoObj[] desconto_app) {
        this.desconto_app = desconto_app;
    }

    public static class DescontoObj {

        private Float perc_desconto;
        private Integer qtd_motoristas;

        public Float getPerc_desconto() {
            return perc_desconto;
        }

        public void setPerc_desconto(Float perc_desconto) {
            this.perc_desconto = perc_desconto;
        }

        public Integer getQtd_motoristas() {
            return qtd_motoristas;
        }

        public void setQtd_motoristas(Integer qtd_motoristas) {
            this.qtd_motoristas = qtd_motoristas;
        }

        /**
         * Formats the percentage with the default locale and at most two fraction digits, so 12.5
         * gives "12.5" and 7.0 gives "7". If formatting throws, it falls back to Float.toString. A
         * result that Util.ehVazio reports as empty becomes an empty string.
         */
        public String getDescontoString(Context context){

            NumberFormat amountFormat = NumberFormat.getNumberInstance();
            amountFormat.setMaximumFractionDigits(2);

            String formatado;

            try {
                formatado = amountFormat.format(getPerc_desconto());
            } catch (Exception e){
                formatado = getPerc_desconto().toString();
            }

            if (Util.ehVazio(formatado))
                return "";

            return formatado;
        }

    }

}
