/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record K100, period of the production and stock records, with its K200 stock positions. */
package br.com.swconsultoria.efd.icms.registros.blocoK;

import java.util.ArrayList;
import java.util.List;

public class RegistroK100 {

    private String dt_ini;
    private String dt_fin;
    private final List<RegistroK200> registroK200 = new ArrayList<>();

    public void setDt_ini(String dt_ini) {
        this.dt_ini = dt_ini;
    }

    public void setDt_fin(String dt_fin) {
        this.dt_fin = dt_fin;
    }

    public List<RegistroK200> getRegistroK200() {
        return registroK200;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "K100",
            dt_ini,
            dt_fin
        };
    }
}
