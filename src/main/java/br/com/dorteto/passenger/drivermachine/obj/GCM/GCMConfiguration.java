/*
 * Records a push registration ID in the saved configuration and reports registration or
 * unregistration to a server by HTTP GET on a background thread. onRegistered and onUnregistered
 * first update the loaded ConfiguracaoObj in memory. The thread then calls comunicacaoServidor,
 * stores its success flag and saves. The static conf field is shared by both paths and is replaced
 * on each call.
 */
package br.com.dorteto.passenger.drivermachine.obj.GCM;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;

import java.net.URI;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GCMConfiguration
{
    private static final String URL_GCM_REGISTRATION = "http://10.0.2.2:8080/webTest/GCM?regId=";
    private static final String URL_GCM_UNREGISTRATION = "http://10.0.2.2:8080/webTest/GCM?regId=";

    private static ConfiguracaoObj conf;

    public static void onRegistered(final Context ctx, final String regId)
    {
        conf = ConfiguracaoObj.carregar(ctx);
        conf.getRegistroServidor().setGCMRegistroServidorOk(true);
        conf.getRegistroServidor().setRegistrationID(regId);
        // These in-memory changes reach storage only through the salvar call in the background
        // thread.
        conf.getRegistroServidor().setUltimaTentativa(new Date());

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The ID is appended to the URL as is, so a value that is not a valid URI makes
                // comunicacaoServidor return false.
                boolean ok = comunicacaoServidor(URL_GCM_REGISTRATION + regId);
                conf.getRegistroServidor().setRegistroServidorOk(ok);
                conf.salvar(ctx);
            }
        }).start();
    }

    public static void onUnregistered(final Context ctx, final String regId)
    {
        conf = ConfiguracaoObj.carregar(ctx);
        conf.getRegistroServidor().setGCMRegistroServidorOk(false);
        conf.getRegistroServidor().setRegistrationID("");

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean ok = comunicacaoServidor(URL_GCM_UNREGISTRATION + regId);
                conf.getRegistroServidor().setRegistroServidorOk(ok);
                conf.getRegistroServidor().setUltimaTentativa(new Date());
                conf.salvar(ctx);
            }
        }).start();
    }

    /**
     * Tries up to five GETs and stops at the first 200. For example, statuses 500, 500, 200 mean
     * three requests and a result of true.
     */
    private static boolean comunicacaoServidor(String url)
    {
        boolean ok = false;
        HttpClient client = new DefaultHttpClient();

        // Any exception thrown here, from the URI constructor or from a request, skips the
        // remaining attempts and leaves ok false.
        try
        {
            URI website = new URI(url);
            HttpGet request = new HttpGet(website);
            HttpResponse response = null;
            int tentativas = 0;
            int statusCode = 0;

            while( tentativas < 5  && statusCode != HttpStatus.SC_OK)
            {
                response = client.execute(request);
                statusCode = response.getStatusLine().getStatusCode();
                tentativas++;
            }

            if (statusCode == HttpStatus.SC_OK)
            {
                ok = true;
            }
        }
        catch(Exception ignored) {}
        finally
        {
            // Runs in every case so the client's connections are released.
            client.getConnectionManager().shutdown();
        }

        return ok;
    }
}
