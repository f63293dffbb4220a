/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record E200, period of the ICMS-ST assessment for one state, with its E210. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

public class RegistroE200 {

    private String uf;
    private String dt_ini;
    private String dt_fin;
    private RegistroE210 registroE210;

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setDt_ini(String dt_ini) {
        this.dt_ini = dt_ini;
    }

    public void setDt_fin(String dt_fin) {
        this.dt_fin = dt_fin;
    }

    public RegistroE210 getRegistroE210() {
        return registroE210;
    }

    public void setRegistroE210(RegistroE210 registroE210) {
        this.registroE210 = registroE210;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "E200",
            uf,
            dt_ini,
            dt_fin
        };
    }
}
