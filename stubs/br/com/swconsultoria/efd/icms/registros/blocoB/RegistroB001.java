/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record B001, opening of block B. */
package br.com.swconsultoria.efd.icms.registros.blocoB;

public class RegistroB001 {

    private String ind_dad;

    public void setInd_dad(String ind_dad) {
        this.ind_dad = ind_dad;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "B001",
            ind_dad
        };
    }
}
