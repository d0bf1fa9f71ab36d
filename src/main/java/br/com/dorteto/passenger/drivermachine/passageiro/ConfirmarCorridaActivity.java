/*
 * Shows the passenger a ride between the stored origin and destination addresses, asks a service
 * for a fare estimate, fills in the fare, discount and coupon rows, and puts both points on the
 * map. inicializarView binds the views and then calls mostrarEnderecos and mostrarPrevisaoTarifa,
 * in that order. The estimate callback stores estimativaJson, which the confirm button needs
 * before it will return a result, and schedules desenharMarcadoresMapa. If the map controller is
 * not ready yet, that method sets chamarDesenharMarcadores, and onMapReady picks the flag up
 * later. The star icons add or remove each address as a favorite through two separate services.
 */
package br.com.dorteto.passenger.drivermachine.passageiro;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorteto.passenger.drivermachine.MapControllerActivity;
import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.gps.GPSDataObj;
import br.com.dorteto.passenger.drivermachine.obj.json.EstimativaCorridaObj;
import br.com.dorteto.passenger.drivermachine.obj.json.ExcluirEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.json.TratarEnderecoObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ClienteSetupObj;
import br.com.dorteto.passenger.drivermachine.obj.shared.ConfiguracaoObj;
import br.com.dorteto.passenger.drivermachine.obj.telas.EnderecoObj;
import br.com.dorteto.passenger.drivermachine.servico.EstimativaCorridaService;
import br.com.dorteto.passenger.drivermachine.servico.ExcluirEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.TratarEnderecoService;
import br.com.dorteto.passenger.drivermachine.servico.core.ICallback;
import br.com.dorteto.passenger.drivermachine.util.EnderecoUtil;
import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

public class ConfirmarCorridaActivity extends MapControllerActivity
{

	private LinearLayout layCategoria;

	private LinearLayout layTarifa;

	private LinearLayout layDesconto;

	private LinearLayout layCupom;

	private LinearLayout layValor;

	private EstimativaCorridaService	estimativaCorridaService;

	private TextView					txtEstimativaKm;

	private TextView					txtEstimativaMin;

	private TextView					txtEnderecoDestino;

	private TextView					txtEnderecoOrigem;

	private EnderecoObj					enderecoOrigem;

	private EnderecoObj					enderecoDesejado;

	private ClienteSetupObj				clienteObj;

	private Button						btnConfirmar;

	/**
	 * True only when a destination exists and its logradouro is non-empty. It controls whether the
	 * estimate is requested, how the destination text is shown, and whether a second marker is
	 * drawn.
	 */
	private boolean						isEnderecoDestinoOK	= false;

	/**
	 * Set when markers were asked for before the map controller existed. onMapReady clears it and
	 * draws once.
	 */
	private boolean						chamarDesenharMarcadores	= false;

	/**
	 * Holds the last successful estimate response. It stays null until the service callback
	 * succeeds, and the confirm button ignores clicks while it is null.
	 */
	private EstimativaCorridaObj.EstimativaCorridaJson	estimativaJson;

	private LinearLayout layEstimativas;

	private LinearLayout layCalculosCorrida;

	private LinearLayout layMainView;

	private TextView txtCategoria;

	private TextView txtTarifaNome;

	private TextView txtValorTrajeto;

	private TextView txtValorInicialValue;

	private TextView txtDescontoLabel;

	private TextView txtDescontoValue;

	private TextView txtCupomLabel;

	private TextView txtCupomValue;

	private TextView txtEstimativaNota;

	private TextView txtHeader;

	private ViewGroup layOrigem;

	private ViewGroup layDestino;

	private ImageView imgIconOrigem;

	private ImageView imgIconDestino;

	private TextView txtValorValue;

	private TextView txtValorLabel;

	//----Meus Enderecos
	private TratarEnderecoService tratarMeuEnderecoService;

	private ExcluirEnderecoService excluirMeuEnderecoService;

	/**
	 * Reloaded on every onResume. The favorite requests read the registration ID from it.
	 */
	private ConfiguracaoObj configObj;

	/**
	 * Tracks whether the info panel is open, so the info button works as a toggle.
	 */
	private boolean mIsShown;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so the value is already set when the superclass
		// initialization runs.
		needGPS = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.confirmar_corrida);
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		super.onMapReady(googleMap);
		// Padding is recomputed as soon as a map exists. A marker draw that was deferred by
		// desenharMarcadoresMapa runs here, and the flag is reset first so it runs only once.
		refreshMapPaddings();
		if (chamarDesenharMarcadores)
		{
			chamarDesenharMarcadores = false;
			desenharMarcadoresMapa();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		configObj = ConfiguracaoObj.carregar(this);
	}

	/**
	 * The body is empty, so layout passes trigger no work in this screen.
	 */
	@Override
	public void onGlobalLayout()
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The service is null when no estimate was ever requested, either because the order had
		// expired or because there is no usable destination.
		if (estimativaCorridaService != null)
		{
			estimativaCorridaService.hideProgress();
		}
	}

	@Override
	protected void inicializarView()
	{
		super.inicializarView();
		enderecoOrigem = EnderecoObj.getInstanceOrigem();
		layMainView = (LinearLayout) findViewById(R.id.layMainView);
		// Without an origin position the screen cannot work. Every child is hidden and the
		// expired-order dialog is shown. The return leaves every later field unbound, including
		// layEstimativas, clienteObj and estimativaJson.
		if ((enderecoOrigem == null) || (enderecoOrigem.getLatLng() == null))
		{
			for (int i = 0; i < layMainView.getChildCount(); i++)
			{
				layMainView.getChildAt(i).setVisibility(View.GONE);
			}
			Util.showMessage(ConfirmarCorridaActivity.this, R.string.pedido_expirado_title, 0, R.string.pedido_expirado_message,
					new ICallback()
					{

						@Override
						public void callback(String msgErro, Serializable resposta)
						{
							Intent it = new Intent(ConfirmarCorridaActivity.this, MainPassageiroActivity.class);
							// CLEAR_TOP brings back an existing MainPassageiroActivity and drops
							// the activities stacked above it, including this one.
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(it);
						}
					});
			return;
		}
		//Recuperando os campos de texto necessarios para apresentacao de valores;
		txtEstimativaKm = (TextView) findViewById(R.id.txtEstimativaKm);
		txtEstimativaMin = (TextView) findViewById(R.id.txtEstimativaMin);
		layEstimativas = (LinearLayout) findViewById(R.id.layEstimativas);
		layTarifa = (LinearLayout) findViewById(R.id.layTarifa);
		layDesconto = (LinearLayout) findViewById(R.id.layDesconto);
		layCupom = (LinearLayout) findViewById(R.id.layCupom);
		layValor = (LinearLayout) findViewById(R.id.layValor);
		layCategoria = (LinearLayout) findViewById(R.id.layCategoria);
		layCalculosCorrida = (LinearLayout) findViewById(R.id.layCalculosCorrida);
		txtValorTrajeto = (TextView) findViewById(R.id.txtValorTrajeto);
		txtTarifaNome = (TextView) findViewById(R.id.txtTarifaNome);
		txtValorInicialValue = (TextView) findViewById(R.id.txtValorInicialValue);
		txtDescontoLabel = (TextView) findViewById(R.id.txtDescontoLabel);
		txtDescontoValue = (TextView) findViewById(R.id.txtDescontoValue);
		txtCupomLabel = (TextView) findViewById(R.id.txtCupomLabel);
		txtCupomValue = (TextView) findViewById(R.id.txtCupomValue);
		txtValorLabel = (TextView) findViewById(R.id.txtValorLabel);
		txtValorValue = (TextView) findViewById(R.id.txtValorValue);
		txtEstimativaNota = (TextView) findViewById(R.id.txtEstimativaNota);
		txtCategoria = (TextView) findViewById(R.id.txtCategoria);

		imgIconOrigem = (ImageView) findViewById(R.id.imgIconOrigem);
		imgIconDestino = (ImageView) findViewById(R.id.imgIconDestino);

		Typeface typeface = Util.getCustomFontMedium(this);
		Typeface typefaceCondensed = Util.getCustomFontCondensed(this);
		txtValorTrajeto.setTypeface(typefaceCondensed);
		txtEstimativaKm.setTypeface(typeface);
		txtEstimativaMin.setTypeface(typeface);
		txtTarifaNome.setTypeface(typefaceCondensed);
		txtValorInicialValue.setTypeface(typeface);
		txtDescontoLabel.setTypeface(typefaceCondensed);
		txtDescontoValue.setTypeface(typeface);
		txtCupomLabel.setTypeface(typefaceCondensed);
		txtCupomValue.setTypeface(typeface);
		txtValorLabel.setTypeface(typefaceCondensed);
		// Applies the medium typeface with the style flag taken from the heavy font, instead of
		// switching to the heavy typeface itself.
		txtValorValue.setTypeface(typeface, Util.getCustomFontHeavy(this).getStyle());
		txtEstimativaNota.setTypeface(typeface, Typeface.ITALIC);
		txtCategoria.setTypeface(typefaceCondensed);
		//recuperando enderecos

		enderecoDesejado = EnderecoObj.getInstanceDestino();
		// Both conditions are needed. A destination object with an empty street counts as no
		// destination.
		isEnderecoDestinoOK = ((enderecoDesejado != null) && (!Util.ehVazio(enderecoDesejado.getLogradouro())));
		txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setTypeface(typefaceCondensed);
		txtHeader.setText(R.string.confirmacao);
		((Button) findViewById(R.id.btnBackHeader)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// RESULT_CANCELED tells the caller that no ride was confirmed.
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
			}
		});
		btnConfirmar = (Button) findViewById(R.id.btnConfirmarCorrida);
		btnConfirmar.setTypeface(Util.getCustomFontHeavy(this));
		btnConfirmar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent it = new Intent();
				// Clicks are ignored until an estimate has arrived successfully.
				if (estimativaJson == null)
				{
					return;
				}
				// When estimates are disabled for the client, RESULT_OK is still returned, but
				// with an intent that carries no extras.
				if (clienteObj.getExibir_estimativa_corrida())
				{
					// The value is sent as a String through concatenation, while minutes and km
					// keep their own types.
					it.putExtra(ChamarTaxiActivity.ESTIMATIVA_VALOR, estimativaJson.getEstimativa_valor() + "");
					it.putExtra(ChamarTaxiActivity.ESTIMATIVA_MINUTOS, estimativaJson.getEstimativa_minutos());
					it.putExtra(ChamarTaxiActivity.ESTIMATIVA_KM, estimativaJson.getEstimativa_km());
					// The full price and the difference values are added only when a reduction
					// exists. Example: valor 30, sem_desconto 35, diferenca_desconto 5,
					// diferenca_cupom 0 gives VALOR_INTEGRAL "35" and DIFERENCA_DESCONTO "5", with
					// no DIFERENCA_CUPOM.
					if ((estimativaJson.getDiferenca_desconto() > 0)
							|| (estimativaJson.getDiferenca_cupom() > 0))
					{
						it.putExtra(ChamarTaxiActivity.ESTIMATIVA_VALOR_INTEGRAL,
								estimativaJson.getEstimativa_valor_sem_desconto() + "");
						if (estimativaJson.getDiferenca_desconto() > 0)
						{
							it.putExtra(ChamarTaxiActivity.DIFERENCA_DESCONTO, estimativaJson.getDiferenca_desconto() + "");
						}
						if (estimativaJson.getDiferenca_cupom() > 0)
						{
							it.putExtra(ChamarTaxiActivity.DIFERENCA_CUPOM, estimativaJson.getDiferenca_cupom() + "");
						}
					}

					if (estimativaJson.getTarifa_categoria_id() != null)
					{
						it.putExtra(ChamarTaxiActivity.TARIFA_CATEGORIA_ID, estimativaJson.getTarifa_categoria_id());
					}
				}

				setResult(RESULT_OK, it);
				finish();
			}
		});
		layOrigem = (ViewGroup) findViewById(R.id.layOrigem);
		layOrigem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Any exception while building the text is swallowed. An empty result means no
				// dialog is shown.
				String logradouro = null;
				try
				{
					logradouro = enderecoOrigem.recuperarMelhorEnderecoParaVisualizar();
				}
				catch (Exception ignore)
				{
				}
				if (Util.ehVazio(logradouro)) return;
				Util.showMessage(ConfirmarCorridaActivity.this, getString(R.string.enderecoPartida), 0, logradouro);
			}
		});
		layDestino = (ViewGroup) findViewById(R.id.layDestino);
		layDestino.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String logradouro = null;
				try
				{
					logradouro = enderecoDesejado.recuperarMelhorEnderecoParaVisualizar();
				}
				catch (Exception ignore)
				{
				}
				if (Util.ehVazio(logradouro)) return;
				Util.showMessage(ConfirmarCorridaActivity.this, getString(R.string.enderecoChegada), 0, logradouro);
			}
		});
		clienteObj = ClienteSetupObj.carregar(this);
		// INVISIBLE keeps the rows' space reserved while the estimate loads, and the callback
		// later switches them to VISIBLE. GONE removes them when the client does not show
		// estimates.
		if (clienteObj.getExibir_estimativa_corrida())
		{
			layTarifa.setVisibility(View.INVISIBLE);
			layDesconto.setVisibility(View.INVISIBLE);
			layCupom.setVisibility(View.INVISIBLE);
			layValor.setVisibility(View.INVISIBLE);
			layCategoria.setVisibility(View.INVISIBLE);
		}
		else
		{
			layTarifa.setVisibility(View.GONE);
			layDesconto.setVisibility(View.GONE);
			layCupom.setVisibility(View.GONE);
			layValor.setVisibility(View.GONE);
			layCategoria.setVisibility(View.GONE);
		}
		// mostrarEnderecos reads isEnderecoDestinoOK, so that flag must be set before this call.
		// mostrarPrevisaoTarifa clears the km and min views bound above.
		mostrarEnderecos();
		mostrarPrevisaoTarifa();
		imgIconOrigem.setOnClickListener(favoriteListener(enderecoOrigem));
		imgIconDestino.setOnClickListener(favoriteListener(enderecoDesejado));

		verificarEnderecoFavorito(enderecoOrigem, imgIconOrigem);
		verificarEnderecoFavorito(enderecoDesejado, imgIconDestino);
		//----Layout Info----//
		final LinearLayout layInfo = (LinearLayout) findViewById(R.id.layInfo);
		findViewById(R.id.info).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
				{
					// The panel opens only when at least one detail row is visible and it is
					// currently closed. Every other click closes it. layValor is not part of this
					// check.
					if ((layCategoria.getVisibility() == View.VISIBLE
							|| layTarifa.getVisibility() == View.VISIBLE
							|| layDesconto.getVisibility() == View.VISIBLE
							|| layCupom.getVisibility() == View.VISIBLE) && !mIsShown)
					{
						mIsShown = true;
						layInfo.setVisibility(View.VISIBLE);
					}
					else
					{
						mIsShown = false;
						layInfo.setVisibility(View.GONE);
					}
				}
		});
	}

	private void mostrarEnderecos()
	{
		//Mostrando o endereco de destino;
		txtEnderecoDestino = (TextView) findViewById(R.id.txtEnderecoDestino);
		txtEnderecoDestino.setTypeface(Util.getCustomFontMedium(this));
		if (!isEnderecoDestinoOK)
		{
			txtEnderecoDestino.setText(R.string.enderecoDesconhecido);
			txtEnderecoDestino.setText("");
		}
		else
		{
			// A nickname, when present, is shown instead of street and number. The origin below
			// follows the same rule.
			if (Util.ehVazio(enderecoDesejado.getApelido()))
			{
				txtEnderecoDestino.setText(enderecoDesejado.recuperarLogradouroComNumero());
			}
			else
			{
				txtEnderecoDestino.setText(enderecoDesejado.getApelido());
			}
		}
		txtEnderecoOrigem = (TextView) findViewById(R.id.txtEnderecoOrigem);
		txtEnderecoOrigem.setTypeface(Util.getCustomFontMedium(this));
		if (Util.ehVazio(enderecoOrigem.getApelido()))
		{
			txtEnderecoOrigem.setText(enderecoOrigem.recuperarLogradouroComNumero());
		}
		else
		{
			txtEnderecoOrigem.setText(enderecoOrigem.getApelido());
		}
	}

	private void mostrarPrevisaoTarifa()
	{
		// The km and min texts are cleared before any request. Without a destination the method
		// returns here, so no service is created and estimativaJson stays null.
		txtEstimativaKm.setText("");
		txtEstimativaMin.setText("");
		if (!isEnderecoDestinoOK) return;
		estimativaCorridaService = new EstimativaCorridaService(this, new ICallback()
		{
			@Override
			public void callback(String msgErro, Serializable resposta)
			{
				// There are three outcomes. A success fills the rows. A failure with a message
				// shows a warning and closes the screen. A failure without a message keeps the
				// screen open but disables confirm and fades it to 25% opacity.
				if (resposta != null)
				{
					EstimativaCorridaObj estimativaObj = (EstimativaCorridaObj) resposta;
					if (estimativaObj.isSuccess())
					{
						EstimativaCorridaObj.EstimativaCorridaJson response = estimativaObj.getResponse();
						estimativaJson = response;
						// The rows are made visible first, then hidden one by one below according
						// to the response content.
						layTarifa.setVisibility(View.VISIBLE);
						layDesconto.setVisibility(View.VISIBLE);
						layCupom.setVisibility(View.VISIBLE);
						layValor.setVisibility(View.VISIBLE);
						if (clienteObj.getExibir_estimativa_corrida())
						{
							View divider = findViewById(R.id.divider);
							// With a prefixed estimate the label shows a firm value and the
							// estimate note and divider are hidden. Otherwise the label says the
							// value is estimated and the note is shown.
							if (clienteObj.getEstimativaPrefixada())
							{
								txtValorLabel.setText(R.string.confirmarCorridaValor);
								txtEstimativaNota.setVisibility(View.GONE);
								divider.setVisibility(View.GONE);
							}
							else
							{
								txtValorLabel.setText(R.string.confirmarCorridaValorEstimado);
								txtEstimativaNota.setVisibility(View.VISIBLE);
								divider.setVisibility(View.VISIBLE);
							}
							txtCategoria.setText(response.getCategoria_nome());
							// The category row appears only when the response has a category name
							// and the client has different categories.
							if (!Util.ehVazio(response.getCategoria_nome())
									&& clienteObj.temCategoriasDiferentes())
							{
								layCategoria.setVisibility(View.VISIBLE);
							}
							else
							{
								layCategoria.setVisibility(View.GONE);
							}

							if (!Util.ehVazio(response.getTarifa_categoria_nome()))
							{
								txtValorTrajeto.setText(R.string.confirmarCorridaValorTrajetoTarifa);
							}
							else
							{
								txtValorTrajeto.setText(R.string.confirmarCorridaValorTrajeto);
								txtTarifaNome.setVisibility(View.GONE);
							}

							boolean temDesconto = false;
							boolean temCupom = false;

							// The discount row stays only for a positive, non-null percentage. The
							// label embeds the formatted percentage.
							if ((response.getPorcentagem_desconto() != null) && (response.getPorcentagem_desconto() > 0))
							{
								txtDescontoLabel.setText(getString(R.string.confirmarCorridaDesconto,
										response.getPorcentagemDescontoString()));
								temDesconto = true;
							}
							else
							{
								layDesconto.setVisibility(View.GONE);
							}

							// The coupon code comes from the launching intent. It was stored in
							// the field before the request was sent, so it is set before this
							// callback runs.
							if (!Util.ehVazio(codigo_cupom))
							{
								txtCupomLabel.setText(getString(R.string.confirmarCorridaCupom, codigo_cupom));
								temCupom = true;
							}
							else
							{
								layCupom.setVisibility(View.GONE);
							}

							// With neither a discount nor a coupon there is nothing to subtract,
							// so the initial value is hidden. The tariff row is also dropped if it
							// has no tariff name to show.
							if (!temCupom && !temDesconto)
							{
								txtValorInicialValue.setVisibility(View.GONE);
								if (Util.ehVazio(response.getTarifa_categoria_nome()))
								{
									layTarifa.setVisibility(View.GONE);
								}
							}

							txtTarifaNome.setText(response.getTarifa_categoria_nome());
							txtValorInicialValue.setText(Util.getCurrencyValue(response.getEstimativa_valor_sem_desconto()
									.toString(), clienteObj.getSiglaMoeda(), false));
							// The discount and coupon differences get a "-" prefix before
							// formatting, so they appear as deductions. For example, a
							// diferenca_desconto of 5.0 is passed as "-5.0".
							txtDescontoValue.setText(Util.getCurrencyValue("-" + response.getDiferenca_desconto().toString(),
									clienteObj.getSiglaMoeda(), false));
							txtCupomValue.setText(Util.getCurrencyValue("-" + response.getDiferenca_cupom().toString(),
									clienteObj.getSiglaMoeda(), false));
							txtValorValue.setText(Util.getCurrencyValue(response.getEstimativa_valor().toString(),
									clienteObj.getSiglaMoeda(), false));
						}
						else
						{
							layTarifa.setVisibility(View.GONE);
							layDesconto.setVisibility(View.GONE);
							layCupom.setVisibility(View.GONE);
							layValor.setVisibility(View.GONE);
							layCategoria.setVisibility(View.GONE);
							txtEstimativaNota.setVisibility(View.GONE);
						}

						// Distance is formatted with one decimal and minutes with none, each
						// followed by its unit string.
						String km = Util.getNumberFormattedValue(response.getEstimativa_km(), 1, false) + " "
								+ getString(R.string.km);
						String min = Util.getNumberFormattedValue(response.getEstimativa_minutos(), 0, true) + " "
								+ getString(R.string.min);
						txtEstimativaKm.setText(km);
						txtEstimativaMin.setText(min);
						// The 300 ms delay runs the padding calculation after the visibility
						// changes above, because refreshMapPaddings reads view positions and
						// heights.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								refreshMapPaddings();
								desenharMarcadoresMapa();
							}
						}, 300);
					}
					else
					{
						if (!Util.ehVazio(msgErro))
						{
							Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro, new ICallback()
							{
								@Override
								public void callback(String msgErro, Serializable resposta)
								{
									finish();
								}
							});
						}
						else
						{
							btnConfirmar.setEnabled(false);
							btnConfirmar.setAlpha(0.25f);
						}
					}
				}
				else
				{
					if (!Util.ehVazio(msgErro))
					{
						Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro, new ICallback()
						{
							@Override
							public void callback(String msgErro, Serializable resposta)
							{
								finish();
							}
						});
					}
					else
					{
						btnConfirmar.setEnabled(false);
						btnConfirmar.setAlpha(0.25f);
					}
				}
			}
		});
		// The request is built from the intent extras the caller supplied: schedule date and time,
		// payment type, discount percentage, coupon and category.
		Intent it = getIntent();
		String hora = it.getStringExtra(ChamarTaxiActivity.AGENDAMENTO_HORA);
		String dia = it.getStringExtra(ChamarTaxiActivity.AGENDAMENTO_DATA);
		String tipoPagto = it.getStringExtra(ChamarTaxiActivity.TIPO_PAGAMENTO);
		// When the extra is absent, the discount percentage defaults to 0.
		Float percDesc = it.getFloatExtra(ChamarTaxiActivity.DESCONTO_PERC, 0.0f);
		codigo_cupom = it.getStringExtra(ChamarTaxiActivity.CODIGO_CUPOM);
		// The default of -1 means no category. Only values of 0 or more are put into the request.
		categoria_id = it.getIntExtra(ChamarTaxiActivity.CATEGORIA_ID, -1);
		EstimativaCorridaObj request = new EstimativaCorridaObj();
		// Both addresses are non-null here, because the origin was checked in inicializarView and
		// the destination passed the isEnderecoDestinoOK check above.
		request.setLat_desejado(enderecoDesejado.getLat().toString());
		request.setLng_desejado(enderecoDesejado.getLng().toString());
		request.setLat_partida(enderecoOrigem.getLat().toString());
		request.setLng_partida(enderecoOrigem.getLng().toString());
		request.setData(dia);
		request.setHora(hora);
		request.setTipoPagamento(tipoPagto);
		request.setPercDesconto(percDesc);
		request.setCodigo_cupom(codigo_cupom);
		if (categoria_id != null && categoria_id >= 0)
		{
			request.setCategoria_id(categoria_id);
		}
		// The request is sent only after the callback is in place, so the response always has a
		// handler.
		estimativaCorridaService.enviar(request);
	}

	/**
	 * Filled from the intent in mostrarPrevisaoTarifa. A value of -1 means no category was chosen.
	 */
	Integer categoria_id;

	/**
	 * Filled from the intent in mostrarPrevisaoTarifa. The estimate callback reads it to decide
	 * whether the coupon row is shown.
	 */
	String codigo_cupom;

	@Override
	protected void inicializarMapa()
	{
		super.inicializarMapa();
		if (enderecoOrigem == null || enderecoOrigem.getLatLng() == null)
		{
			return;
		}
	}

	public void desenharMarcadoresMapa()
	{
		// Without a map controller, drawing is deferred. onMapReady calls this method again once
		// the map arrives.
		if (!hasGoogleMapController())
		{
			chamarDesenharMarcadores = true;
			return;
		}
		// The origin and destination markers are rendered from two different layouts into bitmaps
		// for the map icons.
		Bitmap imgMarcador = ((BitmapDrawable) Util.generateMarker(this, R.layout.item_custom_marker_two)).getBitmap();
		Bitmap imgDestino = ((BitmapDrawable) Util.generateMarker(this, R.layout.item_custom_marker)).getBitmap();
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(imgMarcador);
		BitmapDescriptor iconDest = BitmapDescriptorFactory.fromBitmap(imgDestino);
		GoogleMap googleMap = getGoogleMapController();
		googleMap.addMarker(new MarkerOptions().position(enderecoOrigem.getLatLng()).icon(icon));
		// The array holds only the points that are actually drawn: one for the origin alone, two
		// when the destination is valid.
		LatLng[] latLngs = new LatLng[isEnderecoDestinoOK ? 2 : 1];
		latLngs[0] = enderecoOrigem.getLatLng();
		if (isEnderecoDestinoOK)
		{
			googleMap.addMarker(new MarkerOptions().position(enderecoDesejado.getLatLng()).icon(iconDest));
			latLngs[1] = enderecoDesejado.getLatLng();
		}
		zoomSpan(0, latLngs);
	}

	private void zoomSpan(final int delay, final LatLng[] latLngs)
	{
		// Delays above 400 ms stop the retries. Starting from 0, the delays go 100, 110, 121, 133,
		// …, 339, 372, and the next value, 409, ends the loop. That makes at most 16 attempts.
		if (delay > 400)
		{
			return;
		}
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The padding is half a marker's width, so markers near the edge of the bounds
					// are not clipped.
					int padding = (int) (getResources().getDimension(R.dimen.custom_marker_width) / 2);
					GPSDataObj.zoomSpan(latLngs, getGoogleMapController(), padding, 0, true, false);
				}
				catch (Exception e)
				{
					// Mapa ainda nao pronto: tenta novamente com espera crescente
					int newDelay;
					// Zero is replaced with 100 because multiplying 0 by 1.1 would never grow.
					if (delay == 0)
					{
						newDelay = 100;
					}
					else
					{
						newDelay = (int) (delay * 1.1);
					}
					zoomSpan(newDelay, latLngs);
				}
			}
		}, delay);
	}

	public TextView getTxtCupomLabel()
	{
		return txtCupomLabel;
	}

	public void setTxtCupomLabel(TextView txtCupomLabel)
	{
		this.txtCupomLabel = txtCupomLabel;
	}

	/**
	 * Each click checks the current favorite state again. Removing a favorite resets the icon to
	 * the outline drawable, and adding one sets the filled icon from the theme. A null response
	 * leaves the icon unchanged.
	 */
	private View.OnClickListener favoriteListener(final EnderecoObj endereco)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (isFavorite(endereco))
				{
					excluirEnderecoFavorito(endereco, new ICallback()
					{

						@Override
						public void callback(String msgErro, Serializable resposta)
						{
							if (resposta != null)
							{
								((ImageView) v).setImageResource(R.drawable.ic_favorite);
							}
						}
					});
				}
				else
				{
					favoritarEndereco(endereco, new ICallback()
					{
						@Override
						public void callback(String msgErro, Serializable resposta)
						{
							if (resposta != null)
							{
								((ImageView) v).setImageResource(Util.getAttributeDrawable(ConfirmarCorridaActivity.this, R.attr.icFavoriteFull));
							}
						}
					});
				}
			}
		};
	}

	private void excluirEnderecoFavorito(EnderecoObj endereco, final ICallback callback)
	{
		// An empty id means the address is not stored as a favorite, so nothing is sent and the
		// callback never fires.
		String idMeuEndereco = EnderecoUtil.isMeuEndereco(this, endereco);
		if (Util.ehVazio(idMeuEndereco)) return;

		excluirMeuEnderecoService = new ExcluirEnderecoService(this, new ICallback()
		{
			@Override
			public void callback(final String msgErro, final Serializable resposta)
			{
				// The response is handled through handler.post, so the UI work and the caller's
				// callback run on the handler's thread.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						boolean sucesso = false;
						if (resposta != null)
						{
							ExcluirEnderecoObj callbackObj = (ExcluirEnderecoObj) resposta;
							sucesso = callbackObj.isSuccess();
						}
						// When the request fails without a message, the caller's callback is never
						// invoked.
						if (sucesso)
						{
							callback.callback(null, true);
						}
						else if (!Util.ehVazio(msgErro))
						{
							Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro);
							callback.callback(null, null);
						}
					}
				});
			}
		});
		// Only the text before the first "#" is sent as the id. For example, "42#abc" becomes
		// "42".
		String[] splitId = idMeuEndereco.split("#");
		idMeuEndereco = splitId[0];
		final ExcluirEnderecoObj request = new ExcluirEnderecoObj(configObj.getRegistroServidor().getRegistrationID(), clienteObj.getClienteID(),
				idMeuEndereco);
		// The send is posted through handler rather than called directly.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				excluirMeuEnderecoService.enviar(request);
			}
		});
	}

	private void favoritarEndereco(final EnderecoObj endereco, final ICallback callback)
	{
		// MeuEnderecoObj is an inner class, so it needs an enclosing TratarEnderecoObj instance to
		// be created.
		final TratarEnderecoObj.MeuEnderecoObj meuEndereco = (new TratarEnderecoObj()).new MeuEnderecoObj();
		tratarMeuEnderecoService = new TratarEnderecoService(this, new ICallback()
		{
			@Override
			public void callback(final String msgErro, final Serializable resposta)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						boolean success = false;
						if (resposta != null)
						{
							TratarEnderecoObj callbackObj = (TratarEnderecoObj) resposta;
							success = callbackObj.isSuccess();
						}
						if (success)
						{
							callback.callback(null, true);
						}
						else if (!Util.ehVazio(msgErro))
						{
							Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro);
							callback.callback(null, null);
						}
					}
				});
			}
		});

		// The address fields and the city lookup are prepared on a new thread. The send is posted
		// back through handler.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final TratarEnderecoObj request = new TratarEnderecoObj();
				request.setUser_id(configObj.getRegistroServidor().getRegistrationID());
				meuEndereco.setApelido(null);
				meuEndereco.setId(null);
				meuEndereco.setBairro(endereco.getBairro());
				meuEndereco.setCep(endereco.getCep());
				meuEndereco.setCliente_id(clienteObj.getClienteID());
				meuEndereco.setComplemento(endereco.getComplemento());
				meuEndereco.setEndereco(Util.addressCompressor(endereco.recuperarLogradouroComNumero(), 60));
				meuEndereco.setLat(endereco.getLat());
				meuEndereco.setLng(endereco.getLng());

				final TratarEnderecoObj.Cidade cidade = (new TratarEnderecoObj()).new Cidade();
				cidade.setNome_cidade(endereco.getCidade());
				try
				{
					// A non-zero city id on the address is used as it is. Otherwise the id is
					// looked up from city and state names and written back to the address, so the
					// next favorite call skips the lookup.
					if (endereco.getCidadeID() != null && endereco.getCidadeID() != 0)
					{
						cidade.setId(String.valueOf(endereco.getCidadeID()));
					}
					else
					{
						cidade.setId(EnderecoUtil.getCidadeIDFromTextos(ConfirmarCorridaActivity.this, endereco.getCidade(), endereco.getUf()));
						endereco.setCidadeID(Integer.parseInt(cidade.getId()));
					}
					cidade.setUf_id(Integer.parseInt(EnderecoUtil.getIdFromUF(endereco.getUf())));
				}
				catch (Exception ignore)
				{
				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The request is sent only if the address ended up with a non-zero city
						// id. If not, nothing is sent and the caller's callback never fires.
						if (endereco.getCidadeID() != null && endereco.getCidadeID() != 0)
						{
							meuEndereco.setCidade(cidade);
							request.setEndereco(meuEndereco);
							tratarMeuEnderecoService.enviar(request);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * An address counts as a favorite when EnderecoUtil returns a non-empty id for it.
	 */
	private boolean isFavorite(EnderecoObj endereco)
	{
		String idMeuEndereco = EnderecoUtil.isMeuEndereco(this, endereco);
		return !Util.ehVazio(idMeuEndereco);
	}

	private void verificarEnderecoFavorito(EnderecoObj endereco, ImageView imgIcon)
	{
		if (isFavorite(endereco))
		{
			imgIcon.setImageResource(Util.getAttributeDrawable(this, R.attr.icFavoriteFull));
		}
		else
		{
			imgIcon.setImageResource(R.drawable.ic_favorite);
		}
	}

	private void refreshMapPaddings()
	{
		// Views that are still null are looked up here. This covers the expired-order path, where
		// inicializarView returns before binding layEstimativas and layCalculosCorrida.
		if (layCalculosCorrida == null)
		{
			layCalculosCorrida = (LinearLayout) findViewById(R.id.layCalculosCorrida);
		}
		if (layEstimativas == null)
		{
			layEstimativas = (LinearLayout) findViewById(R.id.layEstimativas);
		}
		if (layMainView == null)
		{
			layMainView = (LinearLayout) findViewById(R.id.layMainView);
		}
		if (layMainView != null && layEstimativas != null && layCalculosCorrida != null)
		{
			// Top padding is the bottom edge of the estimates block plus one marker width.
			// Example: y 100, height 80 and width 48 give 228. Bottom padding is the space from
			// the top of the calculations panel to the bottom of the main view. Example: main
			// height 1600 at y 0 with the panel at y 1200 gives 400.
			int paddingTop = (int) (layEstimativas.getY() + layEstimativas.getHeight() + getResources().getDimension(R.dimen.custom_marker_width));
			int paddingBottom = (int) (layMainView.getHeight() - (layCalculosCorrida.getY() - layMainView.getY()));
			updateMapPadding(paddingTop, paddingBottom);
		}
	}
}
