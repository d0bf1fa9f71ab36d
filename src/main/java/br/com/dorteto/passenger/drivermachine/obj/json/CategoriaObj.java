package br.com.dorteto.passenger.drivermachine.obj.json;

/**
 * Categoria de corrida (vem no login / configuração: categorias = [{id, nome, padrao}]).
 */
public class CategoriaObj {

	private String id;

	private String nome;

	private Boolean padrao;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public boolean isPadrao() {
		return padrao != null && padrao;
	}

}
