/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record D190, analytical totals of a transport document. */
package br.com.swconsultoria.efd.icms.registros.blocoD;

public class RegistroD190 {

    private String cst_icms;
    private String cfop;
    private String aliq_icms;
    private String vl_opr;
    private String vl_bc_icms;
    private String vl_icms;
    private String vl_red_bc;

    public void setCst_icms(String cst_icms) {
        this.cst_icms = cst_icms;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public void setAliq_icms(String aliq_icms) {
        this.aliq_icms = aliq_icms;
    }

    public void setVl_opr(String vl_opr) {
        this.vl_opr = vl_opr;
    }

    public void setVl_bc_icms(String vl_bc_icms) {
        this.vl_bc_icms = vl_bc_icms;
    }

    public void setVl_icms(String vl_icms) {
        this.vl_icms = vl_icms;
    }

    public void setVl_red_bc(String vl_red_bc) {
        this.vl_red_bc = vl_red_bc;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "D190",
            cst_icms,
            cfop,
            aliq_icms,
            vl_opr,
            vl_bc_icms,
            vl_icms,
            vl_red_bc,
            null /* COD_OBS */
        };
    }
}
