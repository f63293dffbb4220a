/*
 * Carries one point-of-sale sale as a flat bundle of entities: the sale header, its items and
 * billing entries, the receivable with its installments, and the SAT coupon with its items. It
 * holds no logic. Each field starts null and is filled through its setter before the object is
 * serialized, so any part that is never set goes out as null.
 */
package br.com.jalrira.estoque.form;

import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import java.util.List;

/* Venda do PDV enviada ao ERP na sincronização (serializada em JSON pelos getters). */
public class VendaPdvForm {

    /**
     * Each field holds the entity or list exactly as passed to its setter. Lists are not copied,
     * so changes made to a list after setting it also appear in this form.
     */
    private VendaProduto vendaProduto;
    private List<VendaProdutoItem> itens;
    private List<VendaProdutoFaturamento> faturamentos;
    private ContaReceber contaReceber;
    private List<ContaReceberParcela> parcelas;
    private SatCFe cupom;
    private List<SatCFeItem> cupomItens;

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public void setVendaProduto(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
    }

    public List<VendaProdutoItem> getItens() {
        return itens;
    }

    public void setItens(List<VendaProdutoItem> itens) {
        this.itens = itens;
    }

    public List<VendaProdutoFaturamento> getFaturamentos() {
        return faturamentos;
    }

    public void setFaturamentos(List<VendaProdutoFaturamento> faturamentos) {
        this.faturamentos = faturamentos;
    }

    public ContaReceber getContaReceber() {
        return contaReceber;
    }

    public void setContaReceber(ContaReceber contaReceber) {
        this.contaReceber = contaReceber;
    }

    public List<ContaReceberParcela> getParcelas() {
        return parcelas;
    }

    public void setParcelas(List<ContaReceberParcela> parcelas) {
        this.parcelas = parcelas;
    }

    public SatCFe getCupom() {
        return cupom;
    }

    public void setCupom(SatCFe cupom) {
        this.cupom = cupom;
    }

    public List<SatCFeItem> getCupomItens() {
        return cupomItens;
    }

    public void setCupomItens(List<SatCFeItem> cupomItens) {
        this.cupomItens = cupomItens;
    }
}
