/*
 * Lets the user pick an address by moving a map under a fixed pin at its centre. onCreate seeds
 * the shared search address from the known origin or destination and keeps a clone of it.
 * onMapReady centres the camera using getPosicaoInicial and listens for camera changes, each of
 * which calls buscarEndereco for the new centre. A lookup's callback drops replies that are stale
 * or that arrive after the screen was abandoned; otherwise it stores enderecoEncontrado and
 * enables Confirm. confirmar copies enderecoEncontrado into the shared search instance, and voltar
 * sets cancelado and restores the clone.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.calnovan.CustomMapFragment;
import br.com.dorteto.passenger.drivermachine.BaseFragmentActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.mapa.ICallbackAddress;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.util.LocationGooglePlayRetriever;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Posiciona um endereço no mapa: o pino fica no centro e, quando o mapa para, o endereço do centro é buscado.
 * Entrada: EnderecoObj.getInstanceSearch() (posição inicial e isEnderecoOrigem).
 * Confirmar: preenche EnderecoObj.getInstanceSearch() e devolve RESULT_OK.
 * Voltar: devolve RESULT_CANCELED e deixa EnderecoObj.getInstanceSearch() como estava.
 */
public class LocalizacaoAtualActivity extends BaseFragmentActivity implements OnMapReadyCallback {

    /**
     * Zoom level used for the first camera placement only; later moves keep whatever zoom the user
     * chose.
     */
    private static final float ZOOM_INICIAL = 16;

    private GoogleMap mapa;
    private TextView txtEndereco;
    private Button btnConfirmar;
    private LocationGooglePlayRetriever locRet;

    private boolean isEnderecoOrigem;
    private EnderecoObj enderecoOriginal;   // cópia de getInstanceSearch() para o voltar
    private EnderecoObj enderecoEncontrado; // endereço do centro do mapa
    private LatLng posicaoBuscada;          // centro da última busca de endereço
    /**
     * Set only by voltar; once true, buscarEndereco starts no new lookups and any pending callback
     * restores the clone instead of touching the views.
     */
    private boolean cancelado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.localizacao_atual);

        EnderecoObj enderecoSearch = EnderecoObj.getInstanceSearch();
        isEnderecoOrigem = enderecoSearch.isEnderecoOrigem();
        // parte do endereço conhecido: a Main copia a busca para a partida mesmo ao voltar
        EnderecoObj conhecido = isEnderecoOrigem ? EnderecoObj.getInstanceOrigem() : EnderecoObj.getInstanceDestino();
        // The known address overrides the search instance only when its position is valid;
        // otherwise the search instance keeps its own data.
        if (!Util.invalidPosition(conhecido)) {
            enderecoSearch.copyDataFrom(conhecido);
        }
        try {
            // If cloning fails, enderecoOriginal stays null and restaurarEnderecoSearch does
            // nothing, so backing out leaves whatever lookups wrote into the search instance.
            enderecoOriginal = enderecoSearch.clone();
        } catch (Exception e) {
            enderecoOriginal = null;
        }

        locRet = LocationGooglePlayRetriever.getInstance(this);

        inicializarView();

        CustomMapFragment mapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The touch listener does nothing.
        mapFragment.setOnTouchListener(new CustomMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                // o endereço é buscado quando o mapa para de se mover (onCameraChange)
            }
        });
        // The map arrives asynchronously; until onMapReady runs no lookup happens, so Confirm
        // stays disabled.
        mapFragment.getMapAsync(this);
    }

    private void inicializarView() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setTypeface(Util.getCustomFontCondensed(this));
        if (isEnderecoOrigem) {
            txtHeader.setText(R.string.enderecoPartida);
        } else {
            txtHeader.setText(R.string.enderecoChegada);
        }

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltar();
            }
        });

        txtEndereco = findViewById(R.id.txtEndereco);
        txtEndereco.setTypeface(Util.getCustomFontMedium(this));

        btnConfirmar = findViewById(R.id.btnConfirmar);
        btnConfirmar.setTypeface(Util.getCustomFontHeavy(this));
        // Starts disabled and is enabled only by a lookup callback that produced an address for
        // the current centre.
        btnConfirmar.setEnabled(false);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmar();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;

        // The listener also fires after the programmatic moveCamera below, so the starting
        // position is looked up without user interaction.
        mapa.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                buscarEndereco(cameraPosition.target);
            }
        });

        LatLng posicaoInicial = getPosicaoInicial();
        if (posicaoInicial != null) {
            // With no usable position the camera is not moved and the text reports the address as
            // unavailable; panning still triggers lookups.
            mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(posicaoInicial, ZOOM_INICIAL));
        } else {
            txtEndereco.setText(R.string.enderecoindisponivel);
        }
    }

    /**
     * Posição do endereço em busca; senão a posição atual (GPS); senão o endereço já conhecido.
     */
    private LatLng getPosicaoInicial() {
        // Order of preference: the search address, then the current GPS fix, then the known origin
        // or destination.
        EnderecoObj enderecoSearch = EnderecoObj.getInstanceSearch();
        if (enderecoSearch.getLatLng() != null && !Util.invalidPosition(enderecoSearch)) {
            return enderecoSearch.getLatLng();
        }

        GPSDataObj gps = locRet.getGPSData();
        if (gps != null && !Util.invalidPosition(gps)) {
            return gps.getLatLng();
        }

        EnderecoObj conhecido = isEnderecoOrigem ? EnderecoObj.getInstanceOrigem() : EnderecoObj.getInstanceDestino();
        // When the known address (for a destination search) has no valid position the origin is
        // tried instead; for an origin search this re-checks the same object.
        if (conhecido.getLatLng() == null || Util.invalidPosition(conhecido)) {
            conhecido = EnderecoObj.getInstanceOrigem();
        }
        if (conhecido.getLatLng() != null && !Util.invalidPosition(conhecido)) {
            return conhecido.getLatLng();
        }

        return null;
    }

    private void buscarEndereco(final LatLng posicao) {
        if (posicao == null || cancelado) {
            return;
        }

        // Records the newest centre; callbacks compare their captured posicao by reference, so if
        // the user pans to A and then B, A's late reply sees posicao != posicaoBuscada and is
        // discarded.
        posicaoBuscada = posicao;
        // Clearing the result and disabling Confirm prevents confirming an address that belongs to
        // the previous centre while the new lookup is pending.
        enderecoEncontrado = null;
        btnConfirmar.setEnabled(false);
        txtEndereco.setText(R.string.atualizando);

        locRet.getEndereco(this, posicao.latitude, posicao.longitude, false, new ICallbackAddress() {
            @Override
            public void callback(EnderecoObj endereco) {
                // a busca escreve em getInstanceSearch(): se a tela já foi abandonada, desfaz
                if (cancelado) {
                    restaurarEnderecoSearch();
                    return;
                }

                // ignora a resposta de um centro antigo
                if (posicao != posicaoBuscada) {
                    return;
                }

                if (endereco == null) {
                    txtEndereco.setText(R.string.enderecoindisponivel);
                    return;
                }

                try {
                    // Cloning keeps the found address independent of later writes to the reply
                    // object; if cloning fails the reply object itself is kept.
                    enderecoEncontrado = endereco.clone();
                } catch (Exception e) {
                    enderecoEncontrado = endereco;
                }
                // The coordinates are overwritten with the map centre, so the confirmed position
                // is exactly where the pin is rather than the coordinates returned with the
                // address.
                enderecoEncontrado.setLat(posicao.latitude);
                enderecoEncontrado.setLng(posicao.longitude);

                txtEndereco.setText(getTextoEndereco(enderecoEncontrado));
                btnConfirmar.setEnabled(true);
            }
        });
    }

    private String getTextoEndereco(EnderecoObj endereco) {
        String texto = null;
        try {
            // Errors from the preferred display form are swallowed and the street with number is
            // used instead; getSafeString keeps the label from being null.
            texto = endereco.recuperarMelhorEnderecoParaVisualizar();
        } catch (Exception ignore) {
        }
        if (Util.ehVazio(texto)) {
            texto = endereco.recuperarLogradouroComNumero();
        }
        return Util.getSafeString(texto);
    }

    private void confirmar() {
        // Guards against a tap before any lookup has succeeded.
        if (enderecoEncontrado == null) {
            return;
        }

        EnderecoObj enderecoSearch = EnderecoObj.getInstanceSearch();
        // After the copy, lat/lng are set explicitly from the found address, fromGPS is cleared
        // because the position came from the map, and the origin flag is reapplied.
        enderecoSearch.copyDataFrom(enderecoEncontrado);
        enderecoSearch.setLat(enderecoEncontrado.getLat());
        enderecoSearch.setLng(enderecoEncontrado.getLng());
        enderecoSearch.setFromGPS(false);
        enderecoSearch.setIsEnderecoOrigem(isEnderecoOrigem);

        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }

    private void voltar() {
        // cancelado is set before restoring so a lookup callback that arrives later restores again
        // instead of updating the views.
        cancelado = true;
        restaurarEnderecoSearch();

        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }

    private void restaurarEnderecoSearch() {
        if (enderecoOriginal != null) {
            EnderecoObj.getInstanceSearch().copyDataFrom(enderecoOriginal);
            // The origin flag is reapplied after the copy.
            EnderecoObj.getInstanceSearch().setIsEnderecoOrigem(isEnderecoOrigem);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key goes through voltar so it also cancels pending lookups and restores
        // the search address.
        voltar();
    }
}
