// Stand-in for Google Play services PendingResult: here the result is known when the object is
// made; setResultCallback hands it to the callback on the main looper (as the real one does).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R resultado;

    public PendingResult(R resultado) {
        this.resultado = resultado;
    }

    public R await() {
        return resultado;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(resultado);
            }
        });
    }
}
