/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record H010, an item of the inventory. */
package br.com.swconsultoria.efd.icms.registros.blocoH;

public class RegistroH010 {

    private String cod_item;
    private String unid;
    private String qtd;
    private String vl_unit;
    private String vl_item;
    private String ind_prop;
    private String vl_item_ir;

    public void setCod_item(String cod_item) {
        this.cod_item = cod_item;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public void setVl_unit(String vl_unit) {
        this.vl_unit = vl_unit;
    }

    public void setVl_item(String vl_item) {
        this.vl_item = vl_item;
    }

    public void setInd_prop(String ind_prop) {
        this.ind_prop = ind_prop;
    }

    public void setVl_item_ir(String vl_item_ir) {
        this.vl_item_ir = vl_item_ir;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "H010",
            cod_item,
            unid,
            qtd,
            vl_unit,
            vl_item,
            ind_prop,
            null /* COD_PART */,
            null /* TXT_COMPL */,
            null /* COD_CTA */,
            vl_item_ir
        };
    }
}
