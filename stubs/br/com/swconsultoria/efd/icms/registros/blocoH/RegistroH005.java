/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record H005, totals of the inventory, with its H010 items. */
package br.com.swconsultoria.efd.icms.registros.blocoH;

import java.util.ArrayList;
import java.util.List;

public class RegistroH005 {

    private String dt_inv;
    private String vl_inv;
    private String mot_inv;
    private final List<RegistroH010> registroH010 = new ArrayList<>();

    public void setDt_inv(String dt_inv) {
        this.dt_inv = dt_inv;
    }

    public void setVl_inv(String vl_inv) {
        this.vl_inv = vl_inv;
    }

    public void setMot_inv(String mot_inv) {
        this.mot_inv = mot_inv;
    }

    public List<RegistroH010> getRegistroH010() {
        return registroH010;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "H005",
            dt_inv,
            vl_inv,
            mot_inv
        };
    }
}
