/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block E (ICMS and ICMS-ST assessment); its E990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoE;

import java.util.ArrayList;
import java.util.List;

public class BlocoE {

    private RegistroE001 registroE001;
    private final List<RegistroE100> registroE100 = new ArrayList<>();
    private final List<RegistroE200> registroE200 = new ArrayList<>();

    public RegistroE001 getRegistroE001() {
        return registroE001;
    }

    public void setRegistroE001(RegistroE001 registroE001) {
        this.registroE001 = registroE001;
    }

    public List<RegistroE100> getRegistroE100() {
        return registroE100;
    }

    public List<RegistroE200> getRegistroE200() {
        return registroE200;
    }
}
