/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record K200, stock of an item at a date. */
package br.com.swconsultoria.efd.icms.registros.blocoK;

public class RegistroK200 {

    private String dt_est;
    private String cod_item;
    private String qtd;
    private String ind_est;

    public void setDt_est(String dt_est) {
        this.dt_est = dt_est;
    }

    public void setCod_item(String cod_item) {
        this.cod_item = cod_item;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public void setInd_est(String ind_est) {
        this.ind_est = ind_est;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "K200",
            dt_est,
            cod_item,
            qtd,
            ind_est,
            null /* COD_PART */
        };
    }
}
