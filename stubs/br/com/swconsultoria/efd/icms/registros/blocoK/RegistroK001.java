/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record K001, opening of block K. */
package br.com.swconsultoria.efd.icms.registros.blocoK;

public class RegistroK001 {

    private String ind_mov;

    public void setInd_mov(String ind_mov) {
        this.ind_mov = ind_mov;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "K001",
            ind_mov
        };
    }
}
