/*
 * Builds the opening block of a SPED EFD ICMS file as a Bloco0 object from the company
 * configuration, the period dates and lists of participants, units and items. preencheBloco0
 * creates one Bloco0 and passes it through the fillers for registers 0000, 0001, 0005, 0100, 0150,
 * 0190 and 0200 in that order. Each filler changes the Bloco0 it receives and returns that same
 * object. The single-record fillers set a freshly built register, and the list fillers append
 * records in the order of the input lists.
 */
package br.com.jalrira.sped;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.fiscal.modelo.Contador;
import br.com.jalrira.fiscal.modelo.EntradaCTe;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Empresa;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;
import br.com.swconsultoria.efd.icms.registros.bloco0.Bloco0;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0000;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0001;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0005;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0100;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0150;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0190;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0200;
import br.com.swconsultoria.efd.icms.registros.bloco0.Registro0450;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SpedBloco0 {

    /**
     * 0 - IDENTIFICAÇÃO DO ESTABELECIMENTO, ESTRUTURA DO ARQUIVO, TABELAS
     * AUXILIARES, OPCIONALIDADE E RELAÇÕES
     *
     */
    public static Bloco0 preencheBloco0(
            Configuracao conf,
            LocalDate dataInicial,
            LocalDate dataFinal,
            List<Fornecedor> fornecedores,
            List<Cliente> clientes,
            List<String> unidades,
            List<MateriaPrima> materiaPrimaLista,
            List<Produto> produtoLista,
            List<EntradaCTe> emitentesCTe) {

        // Each step gets back the same instance it was given, so reassigning bloco0 keeps one
        // shared object. Calling the steps in a different order would only change which setter
        // runs first, but the list registers would still be appended in this sequence.
        Bloco0 bloco0 = new Bloco0();
        // The company comes from conf.getEmpresaNFe(), and the same object is used again for
        // register 0005. A null configuration or company fails here with a NullPointerException
        // before any other register is built.
        bloco0 = preencheRegistro0000(bloco0, conf.getEmpresaNFe(), dataInicial, dataFinal);
        bloco0 = preencheRegistro0001(bloco0);
        bloco0 = preencheRegistro0005(bloco0, conf.getEmpresaNFe());
        bloco0 = preencheRegistro0100(bloco0, conf.getContador());
        bloco0 = preencheRegistro0150(bloco0, fornecedores, clientes, emitentesCTe);
        bloco0 = preencheRegistro0190(bloco0, unidades);
        bloco0 = preencheRegistro0200(bloco0, materiaPrimaLista, produtoLista);

        return bloco0;
    }

    /**
     * Abertura do Arquivo Digital e Identificação da entidade
     *
     */
    public static Bloco0 preencheRegistro0000(Bloco0 bloco0, Empresa empresa, LocalDate dataInicial, LocalDate dataFinal) {

        Registro0000 registro0000 = new Registro0000();
        registro0000.setCod_fin("0"); // Original

        // Both period dates are written as day, month and four-digit year joined with no
        // separators. A null date throws a NullPointerException.
        registro0000.setDt_ini(dataInicial.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
        registro0000.setDt_fin(dataFinal.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
        registro0000.setNome(MaximaUtils.getText(empresa.getNome()));
        // The company's getCpf value is used as the CNPJ and getRg as the IE. Both go through
        // removeCaracteres before they are stored.
        registro0000.setCnpj(MaximaUtils.removeCaracteres(empresa.getCpf()));
        // The state code and the IBGE municipality code both come from the same Municipio chain. A
        // company with no municipality or state throws a NullPointerException here.
        registro0000.setUf(empresa.getMunicipio().getEstado().getSigla());
        registro0000.setIe(MaximaUtils.removeCaracteres(empresa.getRg()));
        registro0000.setCod_mun(empresa.getMunicipio().getCodigoIBGE());
        registro0000.setInd_perfil("A");
        registro0000.setInd_ativ("1");

        bloco0.setRegistro0000(registro0000);

        return bloco0;

    }

    /**
     * Abertura do Bloco 0
     *
     */
    public static Bloco0 preencheRegistro0001(Bloco0 bloco0) {

        Registro0001 registro0001 = new Registro0001();
        // Only the indicator is set, and it is a fixed value that does not depend on any input.
        registro0001.setInd_mov("0");

        bloco0.setRegistro0001(registro0001);

        return bloco0;

    }

    /**
     * Dados Complementares da entidade
     *
     */
    public static Bloco0 preencheRegistro0005(Bloco0 bloco0, Empresa empresa) {

        Registro0005 registro0005 = new Registro0005();
        registro0005.setFantasia(MaximaUtils.getText(empresa.getFantasia()));
        registro0005.setCep(MaximaUtils.removeCaracteres(empresa.getCep()));
        registro0005.setEnd(MaximaUtils.getText(empresa.getEndereco()));
        registro0005.setNum(MaximaUtils.getText(empresa.getNumero()));
        // The complement field is always empty, because the company's own complement is never
        // read.
        registro0005.setCompl("");
        registro0005.setBairro(MaximaUtils.getText(empresa.getBairro()));
        registro0005.setFone(MaximaUtils.removeCaracteres(empresa.getTelefone()));
        registro0005.setEmail(MaximaUtils.getText(empresa.getEmail()));

        bloco0.setRegistro0005(registro0005);

        return bloco0;

    }

    /**
     * Identificação do Contabilista
     *
     */
    public static Bloco0 preencheRegistro0100(Bloco0 bloco0, Contador contador) {

        Registro0100 registro0100 = new Registro0100();

        // Text fields go through getText and document-like fields (CPF, CRC, CEP, phone) go
        // through removeCaracteres, the same split used for the company.
        registro0100.setNome(MaximaUtils.getText(contador.getNome()));
        registro0100.setCpf(MaximaUtils.removeCaracteres(contador.getCpf()));
        registro0100.setCrc(MaximaUtils.removeCaracteres(contador.getCrc()));
        registro0100.setCep(MaximaUtils.removeCaracteres(contador.getCep()));
        registro0100.setEnd(MaximaUtils.getText(contador.getEndereco()));
        registro0100.setNum(MaximaUtils.getText(contador.getNumero()));
        registro0100.setBairro(MaximaUtils.getText(contador.getBairro()));
        registro0100.setFone(MaximaUtils.removeCaracteres(contador.getTelefone()));
        registro0100.setEmail(MaximaUtils.getText(contador.getEmail()));
        // The municipality code is read straight from the accountant's Municipio with no helper,
        // so a null municipality throws a NullPointerException.
        registro0100.setCod_mun(contador.getMunicipio().getCodigoIBGE());
        bloco0.setRegistro0100(registro0100);

        return bloco0;

    }

    /**
     * Tabela de Identificação do Participante
     *
     */
    public static Bloco0 preencheRegistro0150(Bloco0 bloco0, List<Fornecedor> fornecedores, List<Cliente> clientes, List<EntradaCTe> emitentesCTe) {

        // Participantes Fornecedores
        fornecedores
                .stream()
                .map((forn) -> {

                    // Suppliers are always recorded in the CNPJ field. Their getCpf value fills
                    // both the participant code and the CNPJ.
                    Registro0150 registro0150 = new Registro0150();

                    registro0150.setCod_part(MaximaUtils.removeCaracteres(forn.getCpf()));
                    registro0150.setNome(MaximaUtils.getText(forn.getNome()));
                    registro0150.setCod_pais("1058");

                    //Brasil
                    registro0150.setCnpj(MaximaUtils.removeCaracteres(forn.getCpf())); // Por enquanto somente jurídico
                    
                    // The IE is only set when an RG exists and is not "ISENTO" (compared ignoring
                    // case). Otherwise the field is left untouched.
                    if(forn.getRg() != null){
                        if(!forn.getRg().equalsIgnoreCase("ISENTO"))
                            registro0150.setIe(MaximaUtils.removeCaracteres(forn.getRg()));
                    }
                    

                    registro0150.setCod_mun(forn.getMunicipio().getCodigoIBGE());
                    registro0150.setEnd(MaximaUtils.getText(forn.getEndereco()));
                    // The address number is passed through getText and then through limitaTexto
                    // with the argument 10. Clients and CT-e issuers get the same treatment.
                    registro0150.setNum(MaximaUtils.limitaTexto(MaximaUtils.getText(forn.getNumero()), 10));
                    registro0150.setCompl(MaximaUtils.getText(forn.getComplemento()));
                    registro0150.setBairro(MaximaUtils.getText(forn.getBairro()));

                    return registro0150;

                })
                .forEachOrdered((registro0150) -> {
                    // Records are appended, not replaced, and nothing is deduplicated. A party
                    // that is both supplier and client produces two 0150 records with the same
                    // participant code.
                    bloco0.getRegistro0150().add(registro0150);
                });

        // Participantes Clientes
        clientes
                .stream()
                .map((cli) -> {

                    Registro0150 registro0150 = new Registro0150();

                    registro0150.setCod_part(MaximaUtils.removeCaracteres(cli.getCpf()));
                    registro0150.setNome(MaximaUtils.getText(cli.getNome()));
                    registro0150.setCod_pais("1058");

                    //Brasil
                    String cnpjCpf = MaximaUtils.getText(MaximaUtils.removeCaracteres(cli.getCpf()));

                    // The digit count of the cleaned document decides its type. For example, 14
                    // digits (longer than 11) is stored as a CNPJ with an IE, while 11 digits is
                    // stored as a CPF with no IE.
                    if (cnpjCpf.length() > 11) {
                        registro0150.setCnpj(cnpjCpf);
                        // A client marked "ISENTO" gets an explicit empty IE. A null RG falls to
                        // the else branch and is passed as is to removeCaracteres.
                        if(cli.getRg()!= null && cli.getRg().equalsIgnoreCase("ISENTO"))
                            registro0150.setIe("");
                        else
                            registro0150.setIe(MaximaUtils.removeCaracteres(cli.getRg()));
                    } else {
                        registro0150.setCpf(cnpjCpf);
                    }

                    registro0150.setCod_mun(cli.getMunicipio().getCodigoIBGE());
                    registro0150.setEnd(MaximaUtils.getText(cli.getEndereco()));
                    registro0150.setNum(MaximaUtils.limitaTexto(MaximaUtils.getText(cli.getNumero()), 10));
                    registro0150.setCompl(MaximaUtils.getText(cli.getComplemento()));
                    registro0150.setBairro(MaximaUtils.getText(cli.getBairro()));

                    return registro0150;

                })
                .forEachOrdered((registro0150) -> {
                    bloco0.getRegistro0150().add(registro0150);
                });

        // Participantes EntradaCTe
        emitentesCTe
                .stream()
                .map((cte) -> {

                    Registro0150 registro0150 = new Registro0150();

                    // CT-e issuers use the issuer CNPJ from the CT-e entry, not a registered
                    // supplier. An issuer that also appears in the supplier list yields a second
                    // record.
                    registro0150.setCod_part(MaximaUtils.removeCaracteres(cte.getEmitenteCnpj()));
                    registro0150.setNome(MaximaUtils.getText(cte.getEmitente()));
                    registro0150.setCod_pais("1058");

                    //Brasil
                    String cnpjCpf = MaximaUtils.getText(MaximaUtils.removeCaracteres(cte.getEmitenteCnpj()));

                    // This uses the same length rule as clients. The IE is set for the CNPJ branch
                    // without any "ISENTO" check, and the CPF branch sets no IE.
                    if (cnpjCpf.length() > 11) {
                        registro0150.setCnpj(cnpjCpf);
                        registro0150.setIe(MaximaUtils.removeCaracteres(cte.getEmitenteIE()));
                    } else {
                        registro0150.setCpf(cnpjCpf);
                    }

                    // The IBGE code is stored as a non-string value and turned into text with
                    // toString, so a missing code throws a NullPointerException.
                    registro0150.setCod_mun(cte.getEmitenteCodigoIBGE().toString());
                    registro0150.setEnd(MaximaUtils.getText(cte.getEmitenteEndereco()));
                    registro0150.setNum(MaximaUtils.limitaTexto(MaximaUtils.getText(cte.getEmitenteNumero()), 10));
                    registro0150.setCompl(MaximaUtils.getText(cte.getEmitenteComplemento()));
                    registro0150.setBairro(MaximaUtils.getText(cte.getEmitenteBairro()));

                    return registro0150;

                })
                .forEachOrdered((registro0150) -> {
                    bloco0.getRegistro0150().add(registro0150);
                });

        return bloco0;

    }

    /**
     * Unidade de Medida
     *
     */
    public static Bloco0 preencheRegistro0190(Bloco0 bloco0, List<String> unidades) {

        // Each unit string produces one record, with duplicates kept. The record's order follows
        // the list.
        unidades
                .stream()
                .map((un) -> {

                    Registro0190 registro0190 = new Registro0190();

                    // The same string serves as both unit code and description, so the description
                    // adds no more detail than the code.
                    registro0190.setUnid(un);
                    registro0190.setDescr(un);

                    return registro0190;

                })
                .forEachOrdered((registro0190) -> {
                    bloco0.getRegistro0190().add(registro0190);
                });

        return bloco0;

    }

    /**
     * Tabela de Identificação do Item (Produtos e serviços)
     *
     */
    public static Bloco0 preencheRegistro0200(Bloco0 bloco0, List<MateriaPrima> materiaPrimaLista, List<Produto> produtoLista) {

        // Matérias Primas
        materiaPrimaLista
                .stream()
                .map((mp) -> {

                    Registro0200 registro0200 = new Registro0200();

                    // Raw-material codes are the bare id, for example id 42 gives "42". Later 0200
                    // entries must reuse these exact codes to match.
                    registro0200.setCod_item(mp.getId().toString()); // ID como código do produto
                    registro0200.setDescr_item(MaximaUtils.getText(mp.getNome()));
                    // The inventory unit is the unit's sigla. It is expected to match one of the
                    // strings sent to register 0190.
                    registro0200.setUnid_inv(mp.getUnidade().getSigla());
                    registro0200.setTipo_item("01"); // 01 - Matéria Prima
                    registro0200.setCod_ncm(MaximaUtils.getText(mp.getNcm()));

                    return registro0200;

                })
                .forEachOrdered((registro0200) -> {
                    bloco0.getRegistro0200().add(registro0200);
                });

        // Produtos
        produtoLista
                .stream()
                .map((prod) -> {

                    Registro0200 registro0200 = new Registro0200();

                    // The "P" prefix keeps product codes apart from raw-material codes. A raw
                    // material and a product that both have id 42 become "42" and "P42" instead of
                    // clashing.
                    registro0200.setCod_item("P" + prod.getId().toString()); // ID como código do produto, colocando "P" na frente como padrão
                    registro0200.setDescr_item(MaximaUtils.getText(prod.getNome()));
                    registro0200.setUnid_inv(prod.getUnidade().getSigla());
                    registro0200.setTipo_item("04"); // 04 - Produto Acabado
                    registro0200.setCod_ncm(MaximaUtils.getText(prod.getNcm()));
                    // Only products get an ICMS rate. Raw-material records leave the rate unset.
                    registro0200.setAliq_icms(MaximaNumber.formataNumeroSped(prod.getAliquotaICMS()));

                    return registro0200;

                })
                .forEachOrdered((registro0200) -> {
                    bloco0.getRegistro0200().add(registro0200);
                });

        return bloco0;

    }

    /**
     * Tabela de Informações Complementares
     *
     */
    public static Bloco0 preencheRegistro0450(Bloco0 bloco0) {

        // Adds one fixed complementary-information entry with code "1" and constant text. Nothing
        // from the inputs is used.
        Registro0450 registro0450 = new Registro0450();

        registro0450.setCod_inf("1");
        registro0450.setTxt("Relacao ECF(S):");

        // The entry is appended to the existing 0450 list, so each call adds another identical
        // record.
        bloco0.getRegistro0450().add(registro0450);

        return bloco0;

    }
}
