/*
 * Plain holder pairing a code string with a description string; setters store values as given,
 * with no validation or trimming.
 */
package br.com.jalrira.fiscal.dto;

public class NcmDto {
	private String Codigo;
	private String Descricao;

	public String getCodigo() {
		return Codigo;
	}

	public String getDescricao() {
		return Descricao;
	}

	public void setCodigo(final String codigo) {
		this.Codigo = codigo;
	}

	public void setDescricao(final String descricao) {
		this.Descricao = descricao;
	}

}
