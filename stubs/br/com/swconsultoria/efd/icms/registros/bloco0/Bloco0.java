/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): block 0 (opening, identification and reference tables); its 0990 closing is computed by GerarEfdIcms. */
package br.com.swconsultoria.efd.icms.registros.bloco0;

import java.util.ArrayList;
import java.util.List;

public class Bloco0 {

    private Registro0000 registro0000;
    private Registro0001 registro0001;
    private Registro0005 registro0005;
    private Registro0100 registro0100;
    private final List<Registro0150> registro0150 = new ArrayList<>();
    private final List<Registro0190> registro0190 = new ArrayList<>();
    private final List<Registro0200> registro0200 = new ArrayList<>();
    private final List<Registro0450> registro0450 = new ArrayList<>();

    public Registro0000 getRegistro0000() {
        return registro0000;
    }

    public void setRegistro0000(Registro0000 registro0000) {
        this.registro0000 = registro0000;
    }

    public Registro0001 getRegistro0001() {
        return registro0001;
    }

    public void setRegistro0001(Registro0001 registro0001) {
        this.registro0001 = registro0001;
    }

    public Registro0005 getRegistro0005() {
        return registro0005;
    }

    public void setRegistro0005(Registro0005 registro0005) {
        this.registro0005 = registro0005;
    }

    public Registro0100 getRegistro0100() {
        return registro0100;
    }

    public void setRegistro0100(Registro0100 registro0100) {
        this.registro0100 = registro0100;
    }

    public List<Registro0150> getRegistro0150() {
        return registro0150;
    }

    public List<Registro0190> getRegistro0190() {
        return registro0190;
    }

    public List<Registro0200> getRegistro0200() {
        return registro0200;
    }

    public List<Registro0450> getRegistro0450() {
        return registro0450;
    }
}
