/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record E110, the ICMS assessment of own operations, with its E116 obligations. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

import java.util.ArrayList;
import java.util.List;

/**
 * The values here have setters only and are read back only through campos(); the library's class
 * also gives a getter for each field, which this stub lacks.
 */
public class RegistroE110 {

    private String vl_tot_debitos;
    private String vl_aj_debitos;
    private String vl_tot_aj_debitos;
    private String vl_estornos_cred;
    private String vl_tot_creditos;
    private String vl_aj_creditos;
    private String vl_tot_aj_creditos;
    private String vl_estornos_deb;
    private String vl_sld_credor_ant;
    private String vl_sld_apurado;
    private String vl_tot_ded;
    private String vl_icms_recolher;
    private String vl_sld_credor_transportar;
    private String deb_esp;
    private final List<RegistroE116> registroE116 = new ArrayList<>();

    public void setVl_tot_debitos(String vl_tot_debitos) {
        this.vl_tot_debitos = vl_tot_debitos;
    }

    public void setVl_aj_debitos(String vl_aj_debitos) {
        this.vl_aj_debitos = vl_aj_debitos;
    }

    public void setVl_tot_aj_debitos(String vl_tot_aj_debitos) {
        this.vl_tot_aj_debitos = vl_tot_aj_debitos;
    }

    public void setVl_estornos_cred(String vl_estornos_cred) {
        this.vl_estornos_cred = vl_estornos_cred;
    }

    public void setVl_tot_creditos(String vl_tot_creditos) {
        this.vl_tot_creditos = vl_tot_creditos;
    }

    public void setVl_aj_creditos(String vl_aj_creditos) {
        this.vl_aj_creditos = vl_aj_creditos;
    }

    public void setVl_tot_aj_creditos(String vl_tot_aj_creditos) {
        this.vl_tot_aj_creditos = vl_tot_aj_creditos;
    }

    public void setVl_estornos_deb(String vl_estornos_deb) {
        this.vl_estornos_deb = vl_estornos_deb;
    }

    public void setVl_sld_credor_ant(String vl_sld_credor_ant) {
        this.vl_sld_credor_ant = vl_sld_credor_ant;
    }

    public void setVl_sld_apurado(String vl_sld_apurado) {
        this.vl_sld_apurado = vl_sld_apurado;
    }

    public void setVl_tot_ded(String vl_tot_ded) {
        this.vl_tot_ded = vl_tot_ded;
    }

    public void setVl_icms_recolher(String vl_icms_recolher) {
        this.vl_icms_recolher = vl_icms_recolher;
    }

    public void setVl_sld_credor_transportar(String vl_sld_credor_transportar) {
        this.vl_sld_credor_transportar = vl_sld_credor_transportar;
    }

    public void setDeb_esp(String deb_esp) {
        this.deb_esp = deb_esp;
    }

    public List<RegistroE116> getRegistroE116() {
        return registroE116;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "E110",
            vl_tot_debitos,
            vl_aj_debitos,
            vl_tot_aj_debitos,
            vl_estornos_cred,
            vl_tot_creditos,
            vl_aj_creditos,
            vl_tot_aj_creditos,
            vl_estornos_deb,
            vl_sld_credor_ant,
            vl_sld_apurado,
            vl_tot_ded,
            vl_icms_recolher,
            vl_sld_credor_transportar,
            deb_esp
        };
    }
}
