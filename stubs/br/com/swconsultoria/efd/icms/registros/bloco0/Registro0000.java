/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0000, opening of the file and identification of the entity. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Registro0000 {

    private String cod_fin;
    private String dt_ini;
    private String dt_fin;
    private String nome;
    private String cnpj;
    private String uf;
    private String ie;
    private String cod_mun;
    private String ind_perfil;
    private String ind_ativ;

    public void setCod_fin(String cod_fin) {
        this.cod_fin = cod_fin;
    }

    public void setDt_ini(String dt_ini) {
        this.dt_ini = dt_ini;
    }

    public void setDt_fin(String dt_fin) {
        this.dt_fin = dt_fin;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setCod_mun(String cod_mun) {
        this.cod_mun = cod_mun;
    }

    public void setInd_perfil(String ind_perfil) {
        this.ind_perfil = ind_perfil;
    }

    public void setInd_ativ(String ind_ativ) {
        this.ind_ativ = ind_ativ;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "0000",
            versaoLeiaute(),
            cod_fin,
            dt_ini,
            dt_fin,
            nome,
            cnpj,
            null /* CPF */,
            uf,
            ie,
            cod_mun,
            null /* IM */,
            null /* SUFRAMA */,
            ind_perfil,
            ind_ativ
        };
    }

    /** COD_VER: the layout version in force for the year of DT_INI (version 010 from 2016, one more each year). */
    private String versaoLeiaute() {
        int ano = LocalDate.parse(dt_ini, DateTimeFormatter.ofPattern("ddMMyyyy")).getYear();
        return String.format("%03d", Math.max(1, ano - 2006));
    }
}
