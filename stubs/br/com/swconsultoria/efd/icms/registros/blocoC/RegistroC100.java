/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the record C100, a nota fiscal (models 01, 1B, 04, 55, 65), with its C170 items and C190 totals. */
package br.com.swconsultoria.efd.icms.registros.blocoC;

import java.util.ArrayList;
import java.util.List;

/**
 * The scalar fields here have setters only and are read back only through campos(); the library's
 * class also gives a getter for each field, which this stub lacks.
 */
public class RegistroC100 {

    private String ind_oper;
    private String ind_emit;
    private String cod_part;
    private String cod_mod;
    private String cod_sit;
    private String ser;
    private String num_doc;
    private String chv_nfe;
    private String dt_doc;
    private String dt_e_s;
    private String vl_doc;
    private String ind_pagto;
    private String vl_desc;
    private String vl_abat_nt;
    private String vl_merc;
    private String ind_frt;
    private String vl_frt;
    private String vl_seg;
    private String vl_out_da;
    private String vl_bc_icms;
    private String vl_icms;
    private String vl_bc_icms_st;
    private String vl_icms_st;
    private String vl_ipi;
    private String vl_pis;
    private String vl_cofins;
    private String vl_pis_st;
    private String vl_cofins_st;
    private final List<RegistroC170> registroC170 = new ArrayList<>();
    private final List<RegistroC190> registroC190 = new ArrayList<>();

    public void setInd_oper(String ind_oper) {
        this.ind_oper = ind_oper;
    }

    public void setInd_emit(String ind_emit) {
        this.ind_emit = ind_emit;
    }

    public void setCod_part(String cod_part) {
        this.cod_part = cod_part;
    }

    public void setCod_mod(String cod_mod) {
        this.cod_mod = cod_mod;
    }

    public void setCod_sit(String cod_sit) {
        this.cod_sit = cod_sit;
    }

    public void setSer(String ser) {
        this.ser = ser;
    }

    public void setNum_doc(String num_doc) {
        this.num_doc = num_doc;
    }

    public void setChv_nfe(String chv_nfe) {
        this.chv_nfe = chv_nfe;
    }

    public void setDt_doc(String dt_doc) {
        this.dt_doc = dt_doc;
    }

    public void setDt_e_s(String dt_e_s) {
        this.dt_e_s = dt_e_s;
    }

    public void setVl_doc(String vl_doc) {
        this.vl_doc = vl_doc;
    }

    public void setInd_pagto(String ind_pagto) {
        this.ind_pagto = ind_pagto;
    }

    public void setVl_desc(String vl_desc) {
        this.vl_desc = vl_desc;
    }

    public void setVl_abat_nt(String vl_abat_nt) {
        this.vl_abat_nt = vl_abat_nt;
    }

    public void setVl_merc(String vl_merc) {
        this.vl_merc = vl_merc;
    }

    public void setInd_frt(String ind_frt) {
        this.ind_frt = ind_frt;
    }

    public void setVl_frt(String vl_frt) {
        this.vl_frt = vl_frt;
    }

    public void setVl_seg(String vl_seg) {
        this.vl_seg = vl_seg;
    }

    public void setVl_out_da(String vl_out_da) {
        this.vl_out_da = vl_out_da;
    }

    public void setVl_bc_icms(String vl_bc_icms) {
        this.vl_bc_icms = vl_bc_icms;
    }

    public void setVl_icms(String vl_icms) {
        this.vl_icms = vl_icms;
    }

    public void setVl_bc_icms_st(String vl_bc_icms_st) {
        this.vl_bc_icms_st = vl_bc_icms_st;
    }

    public void setVl_icms_st(String vl_icms_st) {
        this.vl_icms_st = vl_icms_st;
    }

    public void setVl_ipi(String vl_ipi) {
        this.vl_ipi = vl_ipi;
    }

    public void setVl_pis(String vl_pis) {
        this.vl_pis = vl_pis;
    }

    public void setVl_cofins(String vl_cofins) {
        this.vl_cofins = vl_cofins;
    }

    public void setVl_pis_st(String vl_pis_st) {
        this.vl_pis_st = vl_pis_st;
    }

    public void setVl_cofins_st(String vl_cofins_st) {
        this.vl_cofins_st = vl_cofins_st;
    }

    public List<RegistroC170> getRegistroC170() {
        return registroC170;
    }

    public List<RegistroC190> getRegistroC190() {
        return registroC190;
    }

    /** The fields of the line in layout order, REG first (null: field left empty). */
    public String[] campos() {
        return new String[]{
            "C100",
            ind_oper,
            ind_emit,
            cod_part,
            cod_mod,
            cod_sit,
            ser,
            num_doc,
            chv_nfe,
            dt_doc,
            dt_e_s,
            vl_doc,
            ind_pagto,
            vl_desc,
            vl_abat_nt,
            vl_merc,
            ind_frt,
            vl_frt,
            vl_seg,
            vl_out_da,
            vl_bc_icms,
            vl_icms,
            vl_bc_icms_st,
            vl_icms_st,
            vl_ipi,
            vl_pis,
            vl_cofins,
            vl_pis_st,
            vl_cofins_st
        };
    }
}
