/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record C001, opening of block C. */
package br.com.swconsultoria.efd.icms.registros.blocoC;

public class RegistroC001 {

    private String ind_mov;

    public void setInd_mov(String ind_mov) {
        this.ind_mov = ind_mov;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "C001",
            ind_mov
        };
    }
}
