/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block 1 (other information); its 1990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.bloco1;

public class Bloco1 {

    private Registro1001 registro1001;
    private Registro1010 registro1010;

    public Registro1001 getRegistro1001() {
        return registro1001;
    }

    public void setRegistro1001(Registro1001 registro1001) {
        this.registro1001 = registro1001;
    }

    public Registro1010 getRegistro1010() {
        return registro1010;
    }

    public void setRegistro1010(Registro1010 registro1010) {
        this.registro1010 = registro1010;
    }
}
