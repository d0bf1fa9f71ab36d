// Stand-in for the Facebook Account Kit AccountKitError: an error message holder.
package com.facebook.accountkit;

public final class AccountKitError {

    private final String mensagem;

    public AccountKitError(String mensagem) {
        this.mensagem = mensagem;
    }

    @Override
    public String toString() {
        return "AccountKitError{" + mensagem + "}";
    }
}
