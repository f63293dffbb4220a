/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record E100, period of the ICMS assessment, with its E110. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

public class RegistroE100 {

    private String dt_ini;
    private String dt_fin;
    private RegistroE110 registroE110;

    public void setDt_ini(String dt_ini) {
        this.dt_ini = dt_ini;
    }

    public void setDt_fin(String dt_fin) {
        this.dt_fin = dt_fin;
    }

    public RegistroE110 getRegistroE110() {
        return registroE110;
    }

    public void setRegistroE110(RegistroE110 registroE110) {
        this.registroE110 = registroE110;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "E100",
            dt_ini,
            dt_fin
        };
    }
}
