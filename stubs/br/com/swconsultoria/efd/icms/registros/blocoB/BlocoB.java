/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block B (ISS); its B990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoB;

public class BlocoB {

    private RegistroB001 registroB001;

    public RegistroB001 getRegistroB001() {
        return registroB001;
    }

    public void setRegistroB001(RegistroB001 registroB001) {
        this.registroB001 = registroB001;
    }
}
