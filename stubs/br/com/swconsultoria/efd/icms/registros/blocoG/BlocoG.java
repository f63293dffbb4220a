/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block G (CIAP); its G990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.blocoG;

public class BlocoG {

    private RegistroG001 registroG001;

    public RegistroG001 getRegistroG001() {
        return registroG001;
    }

    public void setRegistroG001(RegistroG001 registroG001) {
        this.registroG001 = registroG001;
    }
}
