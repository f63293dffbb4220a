/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record 0200, an item (product or service). */
package br.com.swconsultoria.efd.icms.registros.bloco0;

public class Registro0200 {

    private String cod_item;
    private String descr_item;
    private String unid_inv;
    private String tipo_item;
    private String cod_ncm;
    private String aliq_icms;

    public void setCod_item(String cod_item) {
        this.cod_item = cod_item;
    }

    public void setDescr_item(String descr_item) {
        this.descr_item = descr_item;
    }

    public void setUnid_inv(String unid_inv) {
        this.unid_inv = unid_inv;
    }

    public void setTipo_item(String tipo_item) {
        this.tipo_item = tipo_item;
    }

    public void setCod_ncm(String cod_ncm) {
        this.cod_ncm = cod_ncm;
    }

    public void setAliq_icms(String aliq_icms) {
        this.aliq_icms = aliq_icms;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        // Six fields always stay empty here, unlike the library's record, which sets them.
        return new String[]{
            "0200",
            cod_item,
            descr_item,
            null /* COD_BARRA */,
            null /* COD_ANT_ITEM */,
            unid_inv,
            tipo_item,
            cod_ncm,
            null /* EX_IPI */,
            null /* COD_GEN */,
            null /* COD_LST */,
            aliq_icms,
            null /* CEST */
        };
    }
}
