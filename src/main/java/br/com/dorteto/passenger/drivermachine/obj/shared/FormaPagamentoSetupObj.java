/*
 * Keeps the passenger's chosen payment setup (payment type, category, card, voucher fields,
 * discount and coupon) in one process-wide instance backed by the "SHARED_PREFS" preferences file.
 * carregar builds the instance once, reading the stored strings and resolving the stored type and
 * category identifiers through ClienteSetupObj. Callers then change fields with the setters and
 * call salvar to persist them, while apagar resets everything to the client defaults and saves.
 * Only the type, category and voucher strings are written; card, discount and coupon stay in
 * memory alone.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.dorteto.passenger.drivermachine.obj.json.CategoriaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ResgatarCupomObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TipoPagamentoObj;

public class FormaPagamentoSetupObj {

    /**
     * Created lazily by the first carregar and kept for the life of the process, so later carregar
     * calls ignore both the stored values and the context passed in.
     */
    private static FormaPagamentoSetupObj instance = null;
    private TipoPagamentoObj tipoPagamento;
    private CategoriaObj categoria;
    private String bandeira_voucher_id;
    private String serie;
    private String numero;
    private String bandeira_name;

    private ClienteCartoesObj.CartaoObj cartaoObj;
    private TipoPagamentoObj.DescontoObj desconto;
    private ResgatarCupomObj.ResgatarCupomJson cupom;

    private FormaPagamentoSetupObj(){

    }

    /**
     * Writes synchronously through commit, so the values are stored when the method returns. The
     * type is stored as its tipo code, so reloading depends on ClienteSetupObj mapping that code
     * back to an object.
     */
    public void salvar(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("SHARED_PREFS", context.MODE_PRIVATE).edit();

        // A null type stores null under the key, and carregar later reads that back as null and
        // passes it to ClienteSetupObj.getTipoPagamento.
        if(tipoPagamento != null) { editor.putString("FormaPagamentoSetupObj_tipoPagamento", tipoPagamento.getTipo());}
        else { editor.putString("FormaPagamentoSetupObj_tipoPagamento", null); }

        editor.putString("FormaPagamentoSetupObj_bandeira_voucher_id", bandeira_voucher_id);
        editor.putString("FormaPagamentoSetupObj_serie", serie);
        editor.putString("FormaPagamentoSetupObj_numero", numero);
        editor.putString("FormaPagamentoSetupObj_bandeira_name", bandeira_name);

        // A missing category leaves the previously stored value untouched
        if(categoria != null){ editor.putString("FormaPagamentoSetupObj_categoria", categoria.getId());}

        editor.commit();

    }

    /**
     * Only the first call reads preferences; missing voucher, serie, numero and brand keys become
     * empty strings.
     */
    public static FormaPagamentoSetupObj carregar(Context context){
        if(instance == null){
            instance = new FormaPagamentoSetupObj();

            SharedPreferences prefs = context.getSharedPreferences("SHARED_PREFS", context.MODE_PRIVATE);
            instance.bandeira_voucher_id = prefs.getString("FormaPagamentoSetupObj_bandeira_voucher_id", "");
            instance.serie = prefs.getString("FormaPagamentoSetupObj_serie", "");
            instance.numero = prefs.getString("FormaPagamentoSetupObj_numero", "");
            instance.bandeira_name = prefs.getString("FormaPagamentoSetupObj_bandeira_name", "");

            // Type and category are stored as identifiers, so the objects come from the current
            // ClienteSetupObj data and not from the preferences.
            ClienteSetupObj clienteSetupObj = ClienteSetupObj.carregar(context);

            String tipo = prefs.getString("FormaPagamentoSetupObj_tipoPagamento", null);
            // Going through the setter also leaves desconto null.
            instance.setTipoPagamento(clienteSetupObj.getTipoPagamento(tipo));

            String categoria = prefs.getString("FormaPagamentoSetupObj_categoria", null);
            instance.setCategoria(clienteSetupObj.getCategoria(categoria));

        }

        return instance;
    }


    /**
     * Takes the card from the main card of ClienteCartoesObj, clears the coupon and empties the
     * voucher strings before saving the defaults.
     */
    public void apagar(Context context) {
        ClienteSetupObj clienteSetupObj = ClienteSetupObj.carregar(context);
        ClienteCartoesObj clienteCartoesObj = ClienteCartoesObj.getInstance();
        setTipoPagamento(clienteSetupObj.getTipoPagamentoDefault());
        setCategoria(clienteSetupObj.getCategoriaDefault());
        setCartaoObj(clienteCartoesObj.getCartaoPrincipal());
        setBandeira_voucher_id("");
        setSerie("");
        setNumero("");
        setBandeira_name("");
        setCupom(null);

        // If the default category is null, salvar skips that key, so the previously stored
        // category remains.
        salvar(context);

    }

    public TipoPagamentoObj getTipoPagamento() {
        return tipoPagamento;
    }

    public String getBandeira_voucher_id() {
        return bandeira_voucher_id;
    }

    public void setBandeira_voucher_id(String bandeira_voucher_id) {
        this.bandeira_voucher_id = bandeira_voucher_id;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getBandeira_name() {
        return bandeira_name;
    }

    public void setBandeira_name(String bandeira_name) {
        this.bandeira_name = bandeira_name;
    }

    /**
     * Each of these checks dereferences tipoPagamento, so the type must be non-null before any of
     * them is called.
     */
    public boolean isDinheiro(){ return tipoPagamento.isTipo(TipoPagamentoObj.DINHEIRO);}

    public boolean isCredito(){
        return tipoPagamento.isTipo(TipoPagamentoObj.CREDITO);
    }

    public boolean isDebito(){
        return tipoPagamento.isTipo(TipoPagamentoObj.DEBITO);
    }

    public boolean isETicket(){
        return tipoPagamento.isTipo(TipoPagamentoObj.E_TICKET);
    }

    public boolean isVoucher(){
        return tipoPagamento.isTipo(TipoPagamentoObj.VOUCHER);
    }

    public boolean isCartaoApp(){
        return tipoPagamento.isTipo(TipoPagamentoObj.CARTAO_APP);
    }

    /**
     * Changing the type drops any discount, so a discount set for the earlier type is not carried
     * over; setDesconto has to be called after setTipoPagamento.
     */
    public void setTipoPagamento(TipoPagamentoObj tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
        desconto = null;
    }

    public ClienteCartoesObj.CartaoObj getCartao() {
        return cartaoObj;
    }

    public void setCartaoObj(ClienteCartoesObj.CartaoObj cartaoObj) {
        this.cartaoObj = cartaoObj;
    }

    public TipoPagamentoObj.DescontoObj getDesconto() {
        return desconto;
    }

    public void setDesconto(TipoPagamentoObj.DescontoObj desconto) {
        this.desconto = desconto;
    }

    public ResgatarCupomObj.ResgatarCupomJson getCupom() {
        return cupom;
    }

    public void setCupom(ResgatarCupomObj.ResgatarCupomJson cupom) {
        this.cupom = cupom;
    }

    public CategoriaObj getCategoria() {
        return categoria;
    }

    public void setCategoria(CategoriaObj categoria) {
        this.categoria = categoria;
    }

}
