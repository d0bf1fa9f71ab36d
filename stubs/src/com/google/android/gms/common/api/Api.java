// Stand-in for Google Play services Api: a named token for an API that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String nome;

    public Api(String nome) {
        this.nome = nome;
    }

    public String getName() {
        return nome;
    }

    @Override
    public String toString() {
        return "Api{" + nome + "}";
    }
}
