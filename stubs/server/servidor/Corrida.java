// Stand-in do servidor do app do passageiro: uma corrida (solicitação) guardada em memória.
// Os testes leem o estado pelos getters (ServidorPassageiro.getCorridaAtual).
package servidor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Corrida {

	final String id;
	final String clienteId;
	/** Campos que o app enviou em "solicitacao" (partida, destino, pagamento...). */
	final JsonObject solicitacao;
	final String dataHora;
	String status;
	String registro;
	String taxistaId;
	/** Eventos no formato do app ({data_hora, taxistaEventoSolicitacaos}), do mais recente ao mais antigo. */
	final List<JsonObject> eventos = new ArrayList<>();
	final List<String> mensagens = new ArrayList<>();
	Double valor;
	/** Cupom resgatado que a corrida usa (de dados.json), ou null. */
	JsonObject cupom;
	JsonObject motivoCancelamento;
	boolean canceladaPeloCliente;
	/** O passageiro já encerrou a corrida do seu lado (cancelou, aceitou a finalização, avaliou ou pediu outra). */
	boolean encerradaPeloPassageiro;
	boolean finalizacaoAceita;
	Integer avaliacao;
	String observacaoAvaliacao;
	double kmAceite;
	long fimMillis;

	Corrida(String id, String clienteId, JsonObject solicitacao, String dataHora, String status) {
		this.id = id;
		this.clienteId = clienteId;
		this.solicitacao = solicitacao;
		this.dataHora = dataHora;
		this.status = status;
	}

	/** Texto de um campo da solicitação (o primeiro dos nomes presente), ou null. */
	String texto(String... nomes) {
		for (String nome : nomes) {
			if (Apoio.texto(solicitacao, nome) != null) {
				return Apoio.texto(solicitacao, nome);
			}
		}
		return null;
	}

	Double numero(String... nomes) {
		return Apoio.numero(texto(nomes));
	}
	/** Campo do destino: o app pode enviá-lo como *_desejado ou *_destino (ex.: destino("endereco")). */
	String destino(String campo) { return texto(campo + "_desejado", campo + "_destino"); }
	/** Campo da partida ("partida") ou do destino (outro lado). */
	String ponta(String lado, String campo) { return "partida".equals(lado) ? texto(campo + "_partida") : destino(campo); }
	Double latPartida() { return numero("lat_partida"); }
	Double lngPartida() { return numero("lng_partida"); }
	Double latDestino() { return Apoio.numero(destino("lat")); }
	Double lngDestino() { return Apoio.numero(destino("lng")); }
	/** Aguardando taxista: P, PO, AL, AA. */
	boolean isAguardando() { return status.matches("P|PO|AL|AA"); }
	/** Aceita (A) ou em andamento (E). */
	boolean isAceita() { return status.matches("A|E"); }
	boolean isAtiva() { return isAguardando() || isAceita(); }

	public String getId() { return id; }
	public String getClienteId() { return clienteId; }
	/** Código de StatusSolicitacaoEnum (P, AA, A, E, F, N, C...). */
	public String getStatus() { return status; }
	/** Código de RegistroCorridaEnum (CL, TE, PE) ou null. */
	public String getRegistro() { return registro; }
	public String getTaxistaId() { return taxistaId; }
	/** Cópia dos campos enviados pelo app em "solicitacao". */
	public JsonObject getSolicitacao() { return solicitacao.deepCopy(); }
	/** Mensagens enviadas pelo taxista no chat. */
	public List<String> getMensagens() { return new ArrayList<>(mensagens); }
	public Double getValor() { return valor; }
	/** Texto do motivo do cancelamento, ou null. */
	public String getMotivoCancelamento() { return Apoio.texto(motivoCancelamento, "motivo"); }
	public boolean isCanceladaPeloCliente() { return canceladaPeloCliente; }
	public boolean isFinalizacaoAceita() { return finalizacaoAceita; }
	/** Nota dada pelo passageiro (1 a 5), ou null. */
	public Integer getAvaliacao() { return avaliacao; }
	public String getObservacaoAvaliacao() { return observacaoAvaliacao; }
}
