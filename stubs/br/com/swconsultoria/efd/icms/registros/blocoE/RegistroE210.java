/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record E210, the ICMS-ST assessment, with its E250 obligations. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

import java.util.ArrayList;
import java.util.List;

public class RegistroE210 {

    private String ind_mov_st;
    private String vl_sld_cred_ant_st;
    private String vl_devol_st;
    private String vl_ressarc_st;
    private String vl_out_cred_st;
    private String vl_aj_creditos_st;
    private String vl_retencao_st;
    private String vl_out_deb_st;
    private String vl_aj_debitos_st;
    private String vl_sld_dev_ant_st;
    private String vl_deducoes_st;
    private String vl_icms_recol_st;
    private String vl_sld_cred_st_transportar;
    private String deb_esp_st;
    private final List<RegistroE250> registroE250 = new ArrayList<>();

    public void setInd_mov_st(String ind_mov_st) {
        this.ind_mov_st = ind_mov_st;
    }

    public void setVl_sld_cred_ant_st(String vl_sld_cred_ant_st) {
        this.vl_sld_cred_ant_st = vl_sld_cred_ant_st;
    }

    public void setVl_devol_st(String vl_devol_st) {
        this.vl_devol_st = vl_devol_st;
    }

    public void setVl_ressarc_st(String vl_ressarc_st) {
        this.vl_ressarc_st = vl_ressarc_st;
    }

    public void setVl_out_cred_st(String vl_out_cred_st) {
        this.vl_out_cred_st = vl_out_cred_st;
    }

    public void setVl_aj_creditos_st(String vl_aj_creditos_st) {
        this.vl_aj_creditos_st = vl_aj_creditos_st;
    }

    public void setVl_retencao_st(String vl_retencao_st) {
        this.vl_retencao_st = vl_retencao_st;
    }

    public void setVl_out_deb_st(String vl_out_deb_st) {
        this.vl_out_deb_st = vl_out_deb_st;
    }

    public void setVl_aj_debitos_st(String vl_aj_debitos_st) {
        this.vl_aj_debitos_st = vl_aj_debitos_st;
    }

    public void setVl_sld_dev_ant_st(String vl_sld_dev_ant_st) {
        this.vl_sld_dev_ant_st = vl_sld_dev_ant_st;
    }

    public void setVl_deducoes_st(String vl_deducoes_st) {
        this.vl_deducoes_st = vl_deducoes_st;
    }

    public void setVl_icms_recol_st(String vl_icms_recol_st) {
        this.vl_icms_recol_st = vl_icms_recol_st;
    }

    public void setVl_sld_cred_st_transportar(String vl_sld_cred_st_transportar) {
        this.vl_sld_cred_st_transportar = vl_sld_cred_st_transportar;
    }

    public void setDeb_esp_st(String deb_esp_st) {
        this.deb_esp_st = deb_esp_st;
    }

    public List<RegistroE250> getRegistroE250() {
        return registroE250;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "E210",
            ind_mov_st,
            vl_sld_cred_ant_st,
            vl_devol_st,
            vl_ressarc_st,
            vl_out_cred_st,
            vl_aj_creditos_st,
            vl_retencao_st,
            vl_out_deb_st,
            vl_aj_debitos_st,
            vl_sld_dev_ant_st,
            vl_deducoes_st,
            vl_icms_recol_st,
            vl_sld_cred_st_transportar,
            deb_esp_st
        };
    }
}
