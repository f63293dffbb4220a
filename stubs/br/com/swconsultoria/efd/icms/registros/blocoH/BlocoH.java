/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block H (inventory); its H990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoH;

import java.util.ArrayList;
import java.util.List;

public class BlocoH {

    private RegistroH001 registroH001;
    private final List<RegistroH005> registroH005 = new ArrayList<>();

    public RegistroH001 getRegistroH001() {
        return registroH001;
    }

    public void setRegistroH001(RegistroH001 registroH001) {
        this.registroH001 = registroH001;
    }

    public List<RegistroH005> getRegistroH005() {
        return registroH005;
    }
}
