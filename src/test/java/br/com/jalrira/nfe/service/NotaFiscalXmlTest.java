package br.com.jalrira.nfe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.core.NFeUtil;
import br.com.jalrira.fiscal.modelo.*;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.nfe.controller.NotaFiscalGeraXml;
import br.com.jalrira.nfe.repository.GrupoICMSRepository;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.*;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** NF-e de saída: salva como o NotaFiscalFormController e gera o XML do envio (parando antes de assinar). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class NotaFiscalXmlTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private NotaFiscalService notaFiscalService;
    @Autowired private ClienteService clienteService;
    @Autowired private ProdutoService produtoService;
    @Autowired private NcmService ncmService;
    @Autowired private GrupoICMSRepository iCMSRepository;
    @Autowired private EntityManager entityManager;

    @Test
    void notaSalvaGeraXmlComEmitenteDestinatarioItemTotaisEChave() throws Exception {
        Configuracao conf = configuracaoService.load();
        conf.getEmpresaNFe().setRg("110.042.490.114"); // IE do emitente (o seed não tem)
        if (ncmService.loadByNCM(96081000L) == null) {
            Ncm ncm = new Ncm();
            ncm.setNcm(96081000L);
            ncm.setDescricao("CANETAS ESFEROGRAFICAS");
            ncm.setAliqNac(new BigDecimal("13.45"));
            ncm.setAliqEstadual(new BigDecimal("18.00"));
            ncmService.salva(ncm);
        }
        Municipio sp = entityManager.find(Municipio.class, 1L);
        Cliente cliente = new Cliente();
        cliente.setNome("JOAO DA SILVA NFE");
        cliente.setCpf("529.982.247-25");
        cliente.setEndereco("RUA A");
        cliente.setNumero("10");
        cliente.setBairro("CENTRO");
        cliente.setCep("01001-000");
        // sem telefone, como o consumidor da semente e os clientes importados: a nota sai sem <fone> no destinatário
        cliente.setMunicipio(sp);
        cliente = clienteService.save(cliente);

        Produto produto = new Produto();
        produto.setNome("Caneta Azul NFe");
        produto.setCodigo("790" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setNcm("96081000");
        produto.setCfop("5102");
        produto.setOrigem(NFOrigem.NACIONAL);
        produto.setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SEM_PERMISSAO_CREDITO);
        produto.setPis(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto.setCofins(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto = produtoService.save(produto);

        // addProduto (Simples Nacional, destinatário no mesmo estado): 3 x 2,50
        NFeDetalhe item = new NFeDetalhe();
        item.setProduto(produto);
        item.setNomeProduto(produto.getNome().toUpperCase());
        item.setCodigoProduto(produto.getCodigo());
        item.setQuantidadeComercial(new BigDecimal("3"));
        item.setUnidadeComercial(produto.getUnidade().getSigla());
        item.setValorUnitarioComercial(new BigDecimal("2.50"));
        item.setValorBrutoProdutos(new BigDecimal("7.50"));
        item.setValorTotal(new BigDecimal("7.50"));
        item.setUnidadeTributavel(produto.getUnidade().getSigla().toUpperCase());
        item.setQuantidadeTributavel(item.getQuantidadeComercial());
        item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
        item.setValorSubtotal(item.getValorTotal());
        item.setCfop(Integer.valueOf(produto.getCfop()));
        item.setNcm(MaximaUtils.getText(produto.getNcm()));
        item.setOrigemMercadoria(produto.getOrigem().getCodigo());
        item.setCsosn(produto.getIcmsSN().getCodigo());
        item.setCstPis(produto.getPis().getCodigo());
        item.setCstCofins(produto.getCofins().getCodigo());
        Ncm ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
        item.setTributoNacional(ncm.getAliqNac().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, java.math.RoundingMode.HALF_UP));
        item.setTributoEstadual(ncm.getAliqEstadual().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, java.math.RoundingMode.HALF_UP));
        List<NFeDetalhe> produtoLista = new ArrayList<>(List.of(item));
        BigDecimal totalProdutos = item.getValorBrutoProdutos().add(item.getValorFrete()).subtract(item.getValorDesconto());
        BigDecimal totalNota = item.getValorTotal().add(item.getValorIcmsSt());

        // getNFe(true) da tela nova (novo(): série 01, saída, normal, consumidor final)
        NFeCabecalho nfe = new NFeCabecalho();
        nfe.setEmpresa(conf.getEmpresaNFe());
        nfe.setNumero(notaFiscalService.getProximoNumero("01").toString());
        nfe.setDataEmissao(LocalDate.now());
        nfe.setCodigoModelo("55");
        nfe.setTipoOperacao(NFTipo.SAIDA);
        nfe.setFinalidadeEmissao(NFFinalidade.NORMAL);
        nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        nfe.setNaturezaOperacao(conf.getNfeNaturezaOperacao().toUpperCase());
        nfe.setSerie(MaximaUtils.completaZeroEsquerda("01", 2));
        // os campos da tela vêm de moneyToBigDecimal("0,00"): instâncias novas (getTotal compara com != BigDecimal.ZERO)
        nfe.setValorFrete(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorDespesasAcessorias(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorSeguro(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorDesconto(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setBaseCalculoIcms(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIpi(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorCofins(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorPis(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIcms(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setBaseCalculoIcmsSt(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIcmsSt(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorTotal(totalNota);
        nfe.setValorTotalProdutos(totalProdutos);
        nfe.setConsumidorFinal(NFOperacaoConsumidorFinal.SIM);
        nfe.setCliente(cliente);
        nfe.setCondicaoPagamento(NFIndicadorFormaPagamento.A_VISTA);
        nfe.setFormaPagamento(NFMeioPagamento.DINHEIRO);
        nfe.setModalidadeFrete(NFModalidadeFrete.SEM_OCORRENCIA_TRANSPORTE);
        // setChaveAcesso() com getCodigoNumero(): 8 dígitos aleatórios
        String codNumerico = String.valueOf(10000000 + (long) (Math.random() * 89999999));
        String chave = DFUnidadeFederativa.valueOfCodigo(sp.getEstado().getSigla()).getCodigoIbge()
                + nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("yyMM")) + nfe.getEmpresa().getCpf()
                + nfe.getCodigoModelo() + MaximaUtils.completaZeroEsquerda(nfe.getSerie(), 3)
                + MaximaUtils.completaZeroEsquerda(nfe.getNumero(), 9) + "1" + codNumerico;
        nfe.setChaveAcesso(chave);
        nfe.setDigitoChaveAcesso(NFeUtil.modulo11(chave).toString());
        nfe.setCodigoNumerico(codNumerico);

        nfe = notaFiscalService.salva(nfe, emitente(conf), destinatario(cliente), produtoLista, new ArrayList<>(), new ArrayList<>(), null, null);

        // enviaNFe(): recarrega as partes gravadas e monta o lote, até antes de assinar
        NFeDestinatario destinatario = notaFiscalService.getDestinatario(nfe);
        NFNota nota = new NotaFiscalGeraXml().getNFNota(nfe, destinatario, notaFiscalService.getEmitente(nfe),
                notaFiscalService.listaProdutos(nfe), configuracaoService.load(), notaFiscalService.getTransportadora(nfe),
                notaFiscalService.getVeiculo(nfe), notaFiscalService.listaCobrancas(nfe), notaFiscalService.listaDocumentos(nfe),
                iCMSRepository.get(DFUnidadeFederativa.valueOfCodigo(destinatario.getUf())));
        NFLoteEnvio lote = new NFLoteEnvio();
        lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
        lote.setNotas(List.of(nota));
        lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
        lote.setIdLote(nota.getInfo().getIdentificacao().getNumeroNota());
        String xml = lote.toString();

        assertEquals(44, nota.getInfo().getChaveAcesso().length());
        assertEquals("35", nota.getInfo().getChaveAcesso().substring(0, 2));
        assertEquals(NFeUtil.modulo11(nota.getInfo().getChaveAcesso().substring(0, 43)).toString(), nota.getInfo().getChaveAcesso().substring(43));
        assertTrue(xml.contains("Id=\"NFe" + chave + nfe.getDigitoChaveAcesso() + "\""), xml);
        assertTrue(xml.contains("<emit><CNPJ>11222333000181</CNPJ>"), xml);
        assertTrue(xml.contains("<IE>110042490114</IE>"), xml);
        assertTrue(xml.contains("<dest><CPF>52998224725</CPF><xNome>JOAO DA SILVA NFE</xNome>"), xml);
        assertTrue(!xml.substring(xml.indexOf("<dest>"), xml.indexOf("</dest>")).contains("<fone>"), xml);
        assertTrue(xml.contains("<cMun>3550308</cMun>"), xml);
        assertTrue(xml.contains("<NCM>96081000</NCM>") && xml.contains("<CFOP>5102</CFOP>") && xml.contains("<qCom>3</qCom>"), xml);
        assertTrue(xml.contains("<CSOSN>102</CSOSN>"), xml);
        assertTrue(xml.contains("<vProd>7.50</vProd>") && xml.contains("<vNF>7.50</vNF>") && xml.contains("<vTotTrib>2.36</vTotTrib>"), xml);
        assertTrue(xml.contains("<tPag>01</tPag><vPag>7.50</vPag>"), xml);
    }

    private NFeEmitente emitente(Configuracao conf) { // getEmitente() do controller
        NFeEmitente emitente = new NFeEmitente();
        emitente.setBairro(MaximaUtils.getText(conf.getEmpresaNFe().getBairro()));
        emitente.setCep(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCep()));
        emitente.setCodigoMunicipio(Integer.parseInt(conf.getEmpresaNFe().getMunicipio().getCodigoIBGE()));
        emitente.setCodigoPais(1058);
        emitente.setCpfCnpj(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()));
        emitente.setFantasia(MaximaUtils.getText(conf.getEmpresaNFe().getFantasia()));
        emitente.setIe(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getRg()));
        emitente.setLogradouro(MaximaUtils.getText(conf.getEmpresaNFe().getEndereco()));
        emitente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
        emitente.setNomeMunicipio(MaximaUtils.getText(conf.getEmpresaNFe().getMunicipio().getNome()));
        emitente.setNomePais("BRASIL");
        emitente.setNumero(MaximaUtils.getText(conf.getEmpresaNFe().getNumero()));
        emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(conf.getEmpresaNFe().getNome()), 60));
        emitente.setTelefone(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getTelefone()));
        emitente.setUf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        return emitente;
    }

    private NFeDestinatario destinatario(Cliente cliente) { // getDestinatario() do controller
        NFeDestinatario destinatario = new NFeDestinatario();
        destinatario.setBairro(MaximaUtils.getText(cliente.getBairro()));
        destinatario.setCep(MaximaUtils.removeCaracteres(cliente.getCep()));
        destinatario.setCodigoMunicipio(Integer.parseInt(cliente.getMunicipio().getCodigoIBGE()));
        destinatario.setCodigoPais(1058);
        destinatario.setCpfCnpj(MaximaUtils.removeCaracteres(cliente.getCpf()));
        destinatario.setIe(MaximaUtils.removeCaracteres(cliente.getRg()));
        destinatario.setLogradouro(MaximaUtils.getText(cliente.getEndereco()));
        destinatario.setMunicipio(cliente.getMunicipio());
        destinatario.setNomeMunicipio(MaximaUtils.getText(cliente.getMunicipio().getNome()));
        destinatario.setNomePais("BRASIL");
        destinatario.setNumero(MaximaUtils.getText(cliente.getNumero()));
        destinatario.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(cliente.getNome()), 60));
        destinatario.setTelefone(MaximaUtils.removeCaracteres(cliente.getTelefone()));
        destinatario.setUf(cliente.getMunicipio().getEstado().getSigla());
        return destinatario;
    }
}
