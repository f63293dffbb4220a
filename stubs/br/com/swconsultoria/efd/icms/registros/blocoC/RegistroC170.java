/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record C170, an item of a nota fiscal. */
package br.com.swconsultoria.efd.icms.registros.blocoC;

public class RegistroC170 {

    private String num_item;
    private String cod_item;
    private String qtd;
    private String unid;
    private String vl_item;
    private String vl_desc;
    private String ind_mov;
    private String cst_icms;
    private String cfop;
    private String vl_bc_icms;
    private String aliq_icms;
    private String vl_icms;
    private String vl_bc_icms_st;
    private String aliq_st;
    private String vl_icms_st;
    private String cst_pis;
    private String vl_bc_pis;
    private String aliq_pis_percentual;
    private String quant_bc_pis;
    private String aliq_pis_reais;
    private String vl_pis;
    private String cst_cofins;
    private String vl_bc_cofins;
    private String aliq_cofins_percentual;
    private String quant_bc_cofins;
    private String aliq_cofins_reais;
    private String vl_cofins;

    public void setNum_item(String num_item) {
        this.num_item = num_item;
    }

    public void setCod_item(String cod_item) {
        this.cod_item = cod_item;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public void setVl_item(String vl_item) {
        this.vl_item = vl_item;
    }

    public void setVl_desc(String vl_desc) {
        this.vl_desc = vl_desc;
    }

    public void setInd_mov(String ind_mov) {
        this.ind_mov = ind_mov;
    }

    public void setCst_icms(String cst_icms) {
        this.cst_icms = cst_icms;
    }

    public void setCfop(String cfop) {
        this.cfop = cfop;
    }

    public void setVl_bc_icms(String vl_bc_icms) {
        this.vl_bc_icms = vl_bc_icms;
    }

    public void setAliq_icms(String aliq_icms) {
        this.aliq_icms = aliq_icms;
    }

    public void setVl_icms(String vl_icms) {
        this.vl_icms = vl_icms;
    }

    public void setVl_bc_icms_st(String vl_bc_icms_st) {
        this.vl_bc_icms_st = vl_bc_icms_st;
    }

    public void setAliq_st(String aliq_st) {
        this.aliq_st = aliq_st;
    }

    public void setVl_icms_st(String vl_icms_st) {
        this.vl_icms_st = vl_icms_st;
    }

    public void setCst_pis(String cst_pis) {
        this.cst_pis = cst_pis;
    }

    public void setVl_bc_pis(String vl_bc_pis) {
        this.vl_bc_pis = vl_bc_pis;
    }

    public void setAliq_pis_percentual(String aliq_pis_percentual) {
        this.aliq_pis_percentual = aliq_pis_percentual;
    }

    public void setQuant_bc_pis(String quant_bc_pis) {
        this.quant_bc_pis = quant_bc_pis;
    }

    public void setAliq_pis_reais(String aliq_pis_reais) {
        this.aliq_pis_reais = aliq_pis_reais;
    }

    public void setVl_pis(String vl_pis) {
        this.vl_pis = vl_pis;
    }

    public void setCst_cofins(String cst_cofins) {
        this.cst_cofins = cst_cofins;
    }

    public void setVl_bc_cofins(String vl_bc_cofins) {
        this.vl_bc_cofins = vl_bc_cofins;
    }

    public void setAliq_cofins_percentual(String aliq_cofins_percentual) {
        this.aliq_cofins_percentual = aliq_cofins_percentual;
    }

    public void setQuant_bc_cofins(String quant_bc_cofins) {
        this.quant_bc_cofins = quant_bc_cofins;
    }

    public void setAliq_cofins_reais(String aliq_cofins_reais) {
        this.aliq_cofins_reais = aliq_cofins_reais;
    }

    public void setVl_cofins(String vl_cofins) {
        this.vl_cofins = vl_cofins;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        // DESCR_COMPL, COD_NAT, IND_APUR, the IPI fields, COD_CTA and VL_ABAT_NT always come out
        // empty here because this class has no setters for them, unlike the library's
        // RegistroC170, which lets each of them be set.
        return new String[]{
            "C170",
            num_item,
            cod_item,
            null /* DESCR_COMPL */,
            qtd,
            unid,
            vl_item,
            vl_desc,
            ind_mov,
            cst_icms,
            cfop,
            null /* COD_NAT */,
            vl_bc_icms,
            aliq_icms,
            vl_icms,
            vl_bc_icms_st,
            aliq_st,
            vl_icms_st,
            null /* IND_APUR */,
            null /* CST_IPI */,
            null /* COD_ENQ */,
            null /* VL_BC_IPI */,
            null /* ALIQ_IPI */,
            null /* VL_IPI */,
            cst_pis,
            vl_bc_pis,
            aliq_pis_percentual,
            quant_bc_pis,
            aliq_pis_reais,
            vl_pis,
            cst_cofins,
            vl_bc_cofins,
            aliq_cofins_percentual,
            quant_bc_cofins,
            aliq_cofins_reais,
            vl_cofins,
            null /* COD_CTA */,
            null /* VL_ABAT_NT */
        };
    }
}
