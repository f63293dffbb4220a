/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 1010, which block 1 records the entity must give (each indicator S or N). */
package br.com.swconsultoria.efd.icms.registros.bloco1;

/**
 * The indicators here have setters only and are read back only through campos(); the library's
 * class also gives a getter for each field, which this stub lacks.
 */
public class Registro1010 {

    private String ind_exp;
    private String ind_ccrf;
    private String ind_comb;
    private String ind_usina;
    private String ind_va;
    private String ind_ee;
    private String ind_cart;
    private String ind_form;
    private String ind_aer;
    private String ind_giaf1;
    private String ind_giaf3;
    private String ind_giaf4;
    private String ind_rest_ressarc_compl_icms;

    public void setInd_exp(String ind_exp) {
        this.ind_exp = ind_exp;
    }

    public void setInd_ccrf(String ind_ccrf) {
        this.ind_ccrf = ind_ccrf;
    }

    public void setInd_comb(String ind_comb) {
        this.ind_comb = ind_comb;
    }

    public void setInd_usina(String ind_usina) {
        this.ind_usina = ind_usina;
    }

    public void setInd_va(String ind_va) {
        this.ind_va = ind_va;
    }

    public void setInd_ee(String ind_ee) {
        this.ind_ee = ind_ee;
    }

    public void setInd_cart(String ind_cart) {
        this.ind_cart = ind_cart;
    }

    public void setInd_form(String ind_form) {
        this.ind_form = ind_form;
    }

    public void setInd_aer(String ind_aer) {
        this.ind_aer = ind_aer;
    }

    public void setInd_giaf1(String ind_giaf1) {
        this.ind_giaf1 = ind_giaf1;
    }

    public void setInd_giaf3(String ind_giaf3) {
        this.ind_giaf3 = ind_giaf3;
    }

    public void setInd_giaf4(String ind_giaf4) {
        this.ind_giaf4 = ind_giaf4;
    }

    public void setInd_rest_ressarc_compl_icms(String ind_rest_ressarc_compl_icms) {
        this.ind_rest_ressarc_compl_icms = ind_rest_ressarc_compl_icms;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "1010",
            ind_exp,
            ind_ccrf,
            ind_comb,
            ind_usina,
            ind_va,
            ind_ee,
            ind_cart,
            ind_form,
            ind_aer,
            ind_giaf1,
            ind_giaf3,
            ind_giaf4,
            ind_rest_ressarc_compl_icms
        };
    }
}
