/*
 * Registers a payment card for the user and client with a progress indicator. enviar stores the
 * card data, and prepareToSend copies the holder name, number, expiry month and year, verification
 * code and both ids into named parameters. Calling prepareToSend before enviar would dereference a
 * null object. The JSON reply is parsed with Gson back into the same card type.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.CadastroCartaoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.BaseCallback;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CadastrarCartaoService extends CoreCommJ {

    private static final String URL_CADASTRAR_CARTAO = "cartao/cadastrar20";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String NUMERO_CARTAO = "numero_cartao";
    private static final String NOME_PORTADOR = "nome_portador";
    private static final String MES_EXPIRACAO = "mes_expiracao";
    private static final String ANO_EXPIRACAO = "ano_expiracao";
    private static final String CODIGO_VERIFICACAO = "codigo_verificacao";

    private CadastroCartaoObj objeto;

    public CadastrarCartaoService(Context context, BaseCallback callback) {
        // This service takes a BaseCallback rather than the plain ICallback used by the other
        // services.
        super(context, callback, URL_CADASTRAR_CARTAO, false);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        // The parsed reply overwrites the card data that was sent, so that data cannot be read
        // back afterwards.
        objeto = new Gson().fromJson(response, CadastroCartaoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        // A HashMap keeps no insertion order, so the server cannot rely on the order of these
        // parameters.
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, NUMERO_CARTAO, objeto.getNumero_cartao());
        addParam(params, NOME_PORTADOR, objeto.getNome_portador());
        addParam(params, MES_EXPIRACAO, objeto.getMes_expiracao());
        addParam(params, ANO_EXPIRACAO, objeto.getAno_expiracao());
        addParam(params, CODIGO_VERIFICACAO, objeto.getCodigo_verificacao());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Throws ClassCastException if the object passed is not card registration data.
        this.objeto = (CadastroCartaoObj) objeto;
        return super.enviar();
    }

}
