/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block C (documents of goods); its C990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoC;

import java.util.ArrayList;
import java.util.List;

public class BlocoC {

    private RegistroC001 registroC001;
    private final List<RegistroC100> registroC100 = new ArrayList<>();

    public RegistroC001 getRegistroC001() {
        return registroC001;
    }

    public void setRegistroC001(RegistroC001 registroC001) {
        this.registroC001 = registroC001;
    }

    public List<RegistroC100> getRegistroC100() {
        return registroC100;
    }
}
