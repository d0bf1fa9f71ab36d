/*
 * Base of the request services: each subclass supplies the relative path, the GET/POST choice, the
 * parameters (prepareToSend) and the parser (prepareToReceive). enviar() checks connectivity,
 * builds the URL and parameters on the calling thread and shows the optional progress dialog. It
 * then runs the HTTP call on a new thread with a fresh client. The parsed result or an error
 * message is posted to the main looper, where the dialog is closed and despachar picks the
 * callback method by the callback's type. Subclasses must have their request object in place
 * before enviar() runs, because prepareToSend is called inside it.
 */
package br.com.dorteto.passenger.drivermachine.servico.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.util.ManagerUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base dos serviços de comunicação com o servidor do passageiro.
 *
 * O endereço do servidor é o recurso R.string.url_servidor; cada serviço informa apenas o caminho
 * relativo (ex.: "solicitacao20/nova"). GET envia os parâmetros na query string e POST como
 * formulário (UTF-8). A requisição roda numa thread própria e o retorno é entregue na thread
 * principal.
 */
public abstract class CoreCommJ {

    /**
     * Used for the connect, socket-read and connection-request timeouts alike, so each stalled
     * phase can take up to 15 s on its own.
     */
    private static final int TIMEOUT = 15000; // 15 segundos
    private static final String CHARSET = "UTF-8";

    protected Context ctx;

    /**
     * May be null; despachar then shows a failed exchange itself instead of delivering it.
     */
    private final BaseCallback callback;
    private final String url;
    /**
     * true sends the parameters in the query string. false posts a form and allows an IO failure
     * that happens after sending to be reported as an incomplete post.
     */
    private final boolean get;
    /**
     * Bound to the main looper, so posted deliveries, dialogs and messages run on the UI thread
     * whatever thread called enviar().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * By default no progress dialog is shown and error messages are; subclasses change this in
     * their constructors.
     */
    private boolean showProgress = false;
    private boolean showError = true;
    /**
     * Created lazily and reused by later calls on the same instance.
     */
    private ProgressDialog progressDialog;

    public CoreCommJ(Context ctx, BaseCallback callback, String url, boolean get) {
        this.ctx = ctx;
        this.callback = callback;
        this.url = url;
        this.get = get;
    }

    /**
     * Converte o texto recebido do servidor no objeto de resposta.
     */
    protected abstract Serializable prepareToReceive(String response);

    /**
     * Parâmetros a enviar (pode retornar null quando não há parâmetros).
     */
    protected abstract Map<String, Object> prepareToSend();

    public abstract boolean enviar(DefaultObj objeto);

    /**
     * Envia a requisição em segundo plano.
     *
     * @return true se a requisição foi disparada; false se o aparelho está sem conexão
     * (neste caso nada é enviado).
     */
    public boolean enviar() {
        // When the device is offline, nothing is built or sent and prepareToSend is never called.
        // tratarSemInternet reports the failure later through the handler.
        if (!ManagerUtil.isDeviceOnline(ctx)) {
            tratarSemInternet();
            return false;
        }

        final String endereco = montarUrl();
        // Both run on the caller's thread before the worker starts, so any subclass fields they
        // read must already be set.
        final Map<String, Object> params = prepareToSend();

        // Shown before the thread starts. The close is always posted later to the same main-thread
        // queue, so it cannot overtake the show.
        mostrarProgresso();

        new Thread(new Runnable() {
            @Override
            public void run() {
                executar(endereco, params);
            }
        }).start();

        // true only means the request was started; the outcome arrives later through the callback.
        return true;
    }

    protected void addParam(Map<String, Object> params, String key, Object value) {
        // Null maps, keys and values are ignored, so optional fields are simply left out of the
        // request.
        if (params != null && key != null && value != null) {
            params.put(key, value);
        }
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    protected String getProgressMessage() {
        return ctx.getResources().getString(R.string.mensagemAguarde);
    }

    public void hideProgress() {
        // Closes the dialog at once when already on the main thread; otherwise the close is posted
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fecharProgresso();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fecharProgresso();
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    // comunicação
    //----------------------------------------------------------------------------------------------

    private String montarUrl() {
        String base = ctx.getResources().getString(R.string.url_servidor);
        String caminho = url == null ? "" : url;

        // Joins base and path with exactly one slash. A base ending in "/" plus "/foto/obter"
        // drops the path's slash, and a base without one plus "foto/obter" gains one.
        if (base.endsWith("/") && caminho.startsWith("/")) {
            caminho = caminho.substring(1);
        } else if (!base.endsWith("/") && !caminho.startsWith("/")) {
            caminho = "/" + caminho;
        }

        return base + caminho;
    }

    /**
     * Runs on the worker thread, including the subclass's prepareToReceive. Only the final
     * delivery is posted to the main thread.
     */
    private void executar(String endereco, Map<String, Object> params) {
        Serializable resposta = null;
        String msgErro = null;
        Throwable postIncompleto = null;

        try {
            String texto = requisitar(endereco, params);

            resposta = prepareToReceive(texto);

            // A null parse, for example from a reply with no body, is treated like a connection
            // failure.
            if (resposta == null) {
                msgErro = getMensagemErroConexao();
            } else if (resposta instanceof DefaultObj && !((DefaultObj) resposta).isSuccess()) {
                msgErro = ((DefaultObj) resposta).getError();
            }
        } catch (IOException e) {
            resposta = null;
            msgErro = getMensagemErroConexao();

            // Flagged only for POST, and only when the failure may have happened after the request
            // left the device. A GET failure is never flagged as incomplete.
            if (!get && podeTerChegadoAoServidor(e)) {
                postIncompleto = e;
            }
        } catch (Throwable e) {
            // resposta fora do formato esperado ou falha inesperada
            resposta = null;
            msgErro = getMensagemErroConexao();
        }

        final Serializable respostaFinal = resposta;
        final String msgErroFinal = msgErro;
        final Throwable postIncompletoFinal = postIncompleto;

        // Closing the dialog first means the wait dialog is already gone by the time the callback
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fecharProgresso();
                despachar(msgErroFinal, respostaFinal, postIncompletoFinal);
            }
        });
    }

    private String requisitar(String endereco, Map<String, Object> params) throws IOException {
        List<NameValuePair> pares = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Values are turned into text with String.valueOf, so numbers and booleans are
                // sent in their Java text form.
                if (param.getValue() != null) {
                    pares.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
                }
            }
        }

        HttpRequestBase requisicao;
        if (get) {
            try {
                URIBuilder builder = new URIBuilder(endereco);
                builder.setCharset(Charset.forName(CHARSET));
                builder.addParameters(pares);
                // A malformed URL is rethrown as an IOException so it takes the same error path as
                // other failures; for GET it is never marked as an incomplete post.
                requisicao = new HttpGet(builder.build());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        } else {
            HttpPost post = new HttpPost(endereco);
            post.setEntity(new UrlEncodedFormEntity(pares, CHARSET));
            requisicao = post;
        }
        requisicao.setHeader("Accept", "application/json");

        // A new client is built for each request, with https sockets registered only for https
        // URLs. Lowercasing the address makes the scheme test case-insensitive.
        CloseableHttpClient cliente = criarCliente(endereco.toLowerCase().startsWith("https"));
        try {
            CloseableHttpResponse response = cliente.execute(requisicao);
            try {
                HttpEntity entity = response.getEntity();
                // A reply without a body yields null, which is passed to prepareToReceive as it
                // is.
                return entity == null ? null : EntityUtils.toString(entity, CHARSET);
            } finally {
                // The response is closed before the client, and both are closed even when reading
                // the body throws.
                response.close();
            }
        } finally {
            cliente.close();
        }
    }

    private static CloseableHttpClient criarCliente(boolean https) {
        RegistryBuilder<ConnectionSocketFactory> registro = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (https) {
            // registrado apenas quando necessário
            registro.register("https", SSLConnectionSocketFactory.getSocketFactory());
        }
        Registry<ConnectionSocketFactory> sockets = registro.build();

        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT)
                .setConnectionRequestTimeout(TIMEOUT)
                .build();

        // Automatic retries are disabled, so the client never resends a POST after a failure that
        // may already have reached the server.
        return HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(sockets))
                .setDefaultRequestConfig(config)
                .disableAutomaticRetries()
                .build();
    }

    /**
     * Falhas de conexão (o pedido não saiu do aparelho) não contam como POST incompleto;
     * as demais (tempo de leitura esgotado, sem resposta, conexão perdida) podem ter chegado ao servidor.
     */
    private static boolean podeTerChegadoAoServidor(IOException e) {
        // Example: a read timeout (SocketTimeoutException) returns true, while
        // ConnectTimeoutException or UnknownHostException return false because no request was
        // sent.
        return !(e instanceof ConnectException
                || e instanceof ConnectTimeoutException
                || e instanceof UnknownHostException
                || e instanceof NoRouteToHostException);
    }

    //----------------------------------------------------------------------------------------------
    // retorno
    //----------------------------------------------------------------------------------------------

    private void despachar(String msgErro, Serializable resposta, Throwable postIncompleto) {
        // With no callback, an error is shown only when there is no response object; a server
        // reply with success false and its error text is not displayed.
        if (callback == null) {
            // ninguém receberá a mensagem: exibe aqui a falha de comunicação
            if (resposta == null && msgErro != null) {
                mostrarErro(msgErro);
            }
            return;
        }

        // An incomplete POST goes only to onIncompletePost and never to callback. Otherwise
        // ICallback2 gets semInternet false and ICallback gets the plain pair.
        // ICallbackIncompletePost extends ICallback, so a complete post reaches it through the
        // last branch. Any other BaseCallback receives nothing.
        if (postIncompleto != null && callback instanceof ICallbackIncompletePost) {
            ((ICallbackIncompletePost) callback).onIncompletePost(postIncompleto);
        } else if (callback instanceof ICallback2) {
            ((ICallback2) callback).callback(msgErro, resposta, false);
        } else if (callback instanceof ICallback) {
            ((ICallback) callback).callback(msgErro, resposta);
        }
    }

    /**
     * Aparelho sem conexão: nada é enviado. ICallback2 recebe semInternet = true; para os demais,
     * que não recebem retorno, a mensagem é exibida aqui (se showError).
     */
    private void tratarSemInternet() {
        final String msg = ctx.getResources().getString(R.string.internetNOK);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This runs after enviar() has already returned false. A null callback or any
                // callback that is not an ICallback2 falls to mostrarErro, which still obeys
                // showError.
                if (callback instanceof ICallback2) {
                    ((ICallback2) callback).callback(msg, null, true);
                } else {
                    mostrarErro(msg);
                }
            }
        });
    }

    private String getMensagemErroConexao() {
        try {
            return ctx.getResources().getString(R.string.erroConexao);
        } catch (Exception e) {
            // Fallback text for when the resource lookup throws, so the worker still has a message
            // to deliver.
            return "Não foi possível conectar ao servidor.";
        }
    }

    private void mostrarErro(String msg) {
        // Messages need an Activity that is not finishing; with any other context, or with
        // showError off, nothing is shown and display errors are swallowed.
        if (!showError || !(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
            return;
        }

        try {
            Util.showMessageAviso(ctx, msg);
        } catch (Exception ignored) {
        }
    }

    private void mostrarProgresso() {
        // Only an Activity context can host the dialog. The finishing check is repeated inside the
        // runnable because a posted run may happen later.
        if (!showProgress || !(ctx instanceof Activity)) {
            return;
        }

        Runnable mostrar = new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) ctx;
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    // Reused if it already exists, so repeated enviar() calls on the same instance
                    // share one dialog.
                    if (progressDialog == null) {
                        progressDialog = Util.getProgressDialog(ctx);
                    }
                    progressDialog.setMessage(getProgressMessage());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception ignored) {
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            mostrar.run();
        } else {
            handler.post(mostrar);
        }
    }

    private void fecharProgresso() {
        try {
            // Does nothing when no dialog was created or it is already closed; exceptions from
            // dismiss are swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }
}
