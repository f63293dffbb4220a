/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block D (documents of services, CT-e); its D990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoD;

import java.util.ArrayList;
import java.util.List;

public class BlocoD {

    private RegistroD001 registroD001;
    private final List<RegistroD100> registroD100 = new ArrayList<>();

    public RegistroD001 getRegistroD001() {
        return registroD001;
    }

    public void setRegistroD001(RegistroD001 registroD001) {
        this.registroD001 = registroD001;
    }

    public List<RegistroD100> getRegistroD100() {
        return registroD100;
    }
}
