/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record D001, opening of block D. */
package br.com.swconsultoria.efd.icms.registros.blocoD;

public class RegistroD001 {

    private String ind_mov;

    public void setInd_mov(String ind_mov) {
        this.ind_mov = ind_mov;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "D001",
            ind_mov
        };
    }
}
