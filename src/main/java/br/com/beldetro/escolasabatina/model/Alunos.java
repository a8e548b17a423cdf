package br.com.beldetro.escolasabatina.model;

/**
 * A student of the class, with the initial shown in the list and the presence switch's state.
 */
public class Alunos {
	private int id;
	private String letra;
	private String nome;
	private boolean presenca;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLetra() {
		return letra;
	}

	public void setLetra(String letra) {
		this.letra = letra;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public boolean isPresenca() {
		return presenca;
	}

	public void setPresenca(boolean presenca) {
		this.presenca = presenca;
	}
}
