/*
 * Carries a last-update value kept as an unparsed string, together with a list of NcmDto entries;
 * the setter keeps the caller's list reference, and the getter returns that same list.
 */
package br.com.jalrira.fiscal.dto;

import java.util.List;

public class TabelaNcmDto {
	private String Data_Ultima_Atualizacao_NCM;
	private List<NcmDto> Nomenclaturas;

	public String getData_Ultima_Atualizacao_NCM() {
		return Data_Ultima_Atualizacao_NCM;
	}

	public List<NcmDto> getNomenclaturas() {
		return Nomenclaturas;
	}

	public void setData_Ultima_Atualizacao_NCM(final String data_Ultima_Atualizacao_NCM) {
		this.Data_Ultima_Atualizacao_NCM = data_Ultima_Atualizacao_NCM;
	}

	public void setNomenclaturas(final List<NcmDto> nomenclaturas) {
		this.Nomenclaturas = nomenclaturas;
	}

}
