/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block K (production and stock); its K990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoK;

import java.util.ArrayList;
import java.util.List;

public class BlocoK {

    private RegistroK001 registroK001;
    private final List<RegistroK100> registroK100 = new ArrayList<>();

    public RegistroK001 getRegistroK001() {
        return registroK001;
    }

    public void setRegistroK001(RegistroK001 registroK001) {
        this.registroK001 = registroK001;
    }

    public List<RegistroK100> getRegistroK100() {
        return registroK100;
    }
}
