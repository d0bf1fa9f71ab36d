/*
 * Keeps the customer's saved cards in one shared, lazily created instance reached through
 * getInstance. Adding or removing a card replaces the card array instead of editing it in place.
 * Each card's principal flag, stored as 1 or 0, decides which card getCartaoPrincipal returns and
 * is rewritten by setCartaoPrincipal.
 */
package br.com.dorteto.passenger.drivermachine.obj.shared;

import java.util.ArrayList;

public class ClienteCartoesObj {

    private static ClienteCartoesObj me;

    private CartaoObj[] cartoes;

    /**
     * Creates the instance on the first call and returns that same one afterwards, so all callers
     * share one card list.
     */
    public static ClienteCartoesObj getInstance(){

        if(me == null){
            me = new ClienteCartoesObj();
        }

        return me;

    }

    public CartaoObj[] getCartoes() {
        return cartoes;
    }

    public void setCartoes(CartaoObj[] cartoes) {
        this.cartoes = cartoes;
    }

    /**
     * A null array counts as empty. With two cards, a new array of three is built and the new card
     * goes at index 2.
     */
    public void addCartao(CartaoObj novo){

        if(cartoes == null){
            cartoes = new CartaoObj[0];
        }

        CartaoObj[] temp = new CartaoObj[cartoes.length + 1];

        for(int i = 0; i < cartoes.length; i++){

            temp[i] = cartoes[i];

        }

        temp[cartoes.length] = novo;
        cartoes = temp;

    }

    /**
     * Returns the first card flagged principal, or null when none is flagged or the array is null
     * or empty.
     */
    public CartaoObj getCartaoPrincipal(){

        if(cartoes != null && cartoes.length != 0){

            for(CartaoObj cartao: cartoes){

                if(cartao.isPrincipal()){
                    return cartao;
                }

            }

        }

        return null;

    }

    /**
     * Clears the flag on every card and sets it on each card whose id matches, so an unknown id
     * leaves no principal card. The array must already be set.
     */
    public void setCartaoPrincipal(String id){

        for(CartaoObj cartao: cartoes){

            if(cartao.isPrincipal()){
                cartao.setPrincipal(false);
            }

            if(cartao.getId().equals(id)){
                cartao.setPrincipal(true);
            }

        }

    }

    /**
     * Keeps every card whose id differs, in their original order, so all cards with the given id
     * are removed; with no match, the array is rebuilt with the same contents.
     */
    public void removeCartao(String id){

        if(cartoes.length == 0)
            return;

        ArrayList<CartaoObj> lista = new ArrayList<>();

        for(CartaoObj cartao: cartoes){

            if(!cartao.getId().equals(id)){
                lista.add(cartao);
            }

        }

        CartaoObj[] temp = new CartaoObj[lista.size()];
        cartoes = lista.toArray(temp);

    }

    public static class CartaoObj {

        private String ultimos_digitos;
        private String nome_portador;
        private String operadora;
        private Integer principal;
        private String id;

        public String getUltimos_digitos() {
            return ultimos_digitos;
        }

        public void setUltimos_digitos(String ultimos_digitos) {
            this.ultimos_digitos = ultimos_digitos;
        }

        public String getNome_portador() {
            return nome_portador;
        }

        public void setNome_portador(String nome_portador) {
            this.nome_portador = nome_portador;
        }

        public String getOperadora() {
            return operadora;
        }

        public void setOperadora(String operadora) {
            this.operadora = operadora;
        }

        /**
         * Unboxes principal and compares it with 1, so any other value means the card is not
         * principal.
         */
        public Boolean isPrincipal() {

            return principal == 1;

        }

        public void setPrincipal(Boolean isPrincipal) {
            this.principal = isPrincipal ? 1 : 0;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

    }

}
