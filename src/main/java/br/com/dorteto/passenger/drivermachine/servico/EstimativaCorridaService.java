/*
 * Asks the server for a ride estimate. enviar stores an EstimativaCorridaObj, prepareToSend turns
 * it into form parameters, and prepareToReceive parses the reply into the same class and stores
 * it. Besides the request fields, it reads saved state through ctx: the client id always comes
 * from ClienteSetupObj, and the user id falls back to the saved configuration when the request has
 * none. The start and destination coordinates, date, time, payment type, discount percentage,
 * coupon code and category all come from the request object.
 */
package br.com.dorteto.passenger.drivermachine.servico;

import android.content.Context;

import br.com.dorteto.passenger.drivermachine.obj.DefaultObj;
import br.com.dorteto.passenger.drivermachine.obj.json.EstimativaCorridaObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.servico.core.CoreCommJ;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class EstimativaCorridaService extends CoreCommJ {

    private static final String URL = "solicitacao/estimativa";
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String LAT_PARTIDA = "lat_partida";
    private static final String LNG_PARTIDA = "lng_partida";
    private static final String LAT_DESEJADO = "lat_desejado";
    private static final String LNG_DESEJADO = "lng_desejado";
    private static final String DATA = "data";
    private static final String HORA = "hora";
    private static final String TIPO_PAGAMENTO = "tipo_pagamento";
    private static final String PERC_DESCONTO = "perc_desconto";
    private static final String CODIGO_CUPOM = "codigo_cupom";
    private static final String CATEGORIA_ID = "categoria_id";

    private EstimativaCorridaObj objeto;

    public EstimativaCorridaService(Context context, ICallback callback) {
        super(context, callback, URL, true);
        setShowProgress(true);
    }

    @Override
    protected java.io.Serializable prepareToReceive(String response) {
        objeto = new Gson().fromJson(response, EstimativaCorridaObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        // a tela não informa o usuário: vem da configuração salva
        String userId = objeto.getUser_id();
        if (userId == null) {
            userId = ConfiguracaoObj.carregar(ctx).getRegistroServidor().getRegistrationID();
        }
        addParam(params, USER_ID, userId);
        // The client id is never taken from the request object; ClienteSetupObj.carregar is called
        // on every send.
        addParam(params, CLIENTE_ID, ClienteSetupObj.carregar(ctx).getClienteID());
        addParam(params, LAT_PARTIDA, objeto.getLat_partida());
        addParam(params, LNG_PARTIDA, objeto.getLng_partida());
        addParam(params, LAT_DESEJADO, objeto.getLat_desejado());
        addParam(params, LNG_DESEJADO, objeto.getLng_desejado());
        addParam(params, DATA, objeto.getData());
        addParam(params, HORA, objeto.getHora());
        // Payment type and discount come from camel-case getters but go out under the keys
        // tipo_pagamento and perc_desconto.
        addParam(params, TIPO_PAGAMENTO, objeto.getTipoPagamento());
        addParam(params, PERC_DESCONTO, objeto.getPercDesconto());
        addParam(params, CODIGO_CUPOM, objeto.getCodigo_cupom());
        addParam(params, CATEGORIA_ID, objeto.getCategoria_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (EstimativaCorridaObj) objeto;
        return super.enviar();
    }

}
