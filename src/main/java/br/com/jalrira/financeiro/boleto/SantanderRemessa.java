package br.com.jalrira.financeiro.boleto;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.financeiro.modelo.BancoBoleto;
import br.com.jalrira.financeiro.modelo.BancoTipo;
import br.com.jalrira.financeiro.modelo.BoletoEmitido;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SantanderRemessa {
    
    public static String gera(Configuracao conf, List<BoletoEmitido> boletos) {
        
        BancoBoleto boletoBanco = new BancoBoleto();
        boletoBanco.setAgencia(conf.getBancoBoleto().getAgencia());
        boletoBanco.setAgenciaDigito(conf.getBancoBoleto().getAgenciaDigito());
        boletoBanco.setBancoTipo(BancoTipo.SANTANDER);
        boletoBanco.setCarteira(conf.getBancoBoleto().getCarteira());
        boletoBanco.setConta(conf.getBancoBoleto().getConta());
        boletoBanco.setContaDigito(conf.getBancoBoleto().getContaDigito());
        boletoBanco.setNumeroConvenio(conf.getBancoBoleto().getNumeroConvenio());
        
        String txt = "";
        
        // CABECALHO ###########################################################
        txt += "033"; // 001 -  3 - Código do Banco na compensação 
        txt += "0000"; // 004 -  4 - Lote de Serviço 
        txt += "0"; // 008 -  1 - Tipo de Registro 
        txt += MaximaUtils.completaDireita("", " ", 8); // 009 -  8 - Uso reservado FEBRABAN/CNAB 
        txt += "2"; // 017 -  1 - Tipo de Inscrição da Empresa 
        txt += MaximaUtils.completaZeroEsquerda(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), 15); // 018 - 15 - Número de Inscrição da Empresa 
        txt += MaximaUtils.completaDireita(boletoBanco.getAgencia()
                  + MaximaUtils.completaZeroEsquerda(boletoBanco.getNumeroConvenio(), 11), " ", 15); // 033 - 15 - Código do Convenio no Banco 
        txt += MaximaUtils.completaDireita("", " ", 25); // 048 - 25 - Uso reservado FEBRABAN/CNAB 
        txt += MaximaUtils.completaDireita(MaximaUtils.limitaTexto(MaximaUtils.removeAcentos(conf.getEmpresaNFe().getNome()), 30), " ", 30); // 073 - 30 - Nome da Empresa 
        txt += MaximaUtils.completaDireita("BANCO SANTANDER", " ", 30); // 103 - 30 - Nome do Banco 
        txt += MaximaUtils.completaDireita("", " ", 10); // 133 - 10 - Uso reservado FEBRABAN/CNAB 
        txt += "1"; // 143 -  1 - Código de Remessa Retorno 
        txt += LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 144 -  8 - Data da Geração do Arquivo 
        txt += MaximaUtils.completaDireita("", " ", 6); // 152 -  6 - Hora da Geração do Arquivo 
        txt += "000001"; // 158 -  6 - Sequencial de Remessa Retorno 
        txt += "040"; // 164 -  3 - Versão do Layout do Arquivo 
        txt += MaximaUtils.completaDireita("", " ", 74) + "\n"; // 167 - 74 - Uso reservado FEBRABAN/CNAB
        
        // LOTE DE SERVICO #####################################################
        txt += "033"; // 001 -  3 - Código do Banco na Compensação 
        txt += "0001"; // 004 -  4 - Lote de Serviço 
        txt += "1"; // 008 -  1 - Tipo de Registro 
        txt += "R"; // 009 -  1 - Tipo de Operação 
        txt += "01"; // 010 -  2 - Tipo de Serviço
        txt += "  "; // 012 -  2 - Uso Reservado (FEBRABAN/CNAB)
        txt += "030"; // 014 -  3 - Número da Versão do Layout do Lote
        txt += " "; // 017 -  1 - Uso Reservado (FEBRABAN/CNAB) 
        txt += "2"; // 018 -  1 - Tipo de Inscrição da Empresa 
        txt += MaximaUtils.completaZeroEsquerda(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), 15); // 019 - 15 - Numero de Inscrição da Empresa 
        txt += MaximaUtils.completaDireita("", " ", 20); // 034 - 20 - Uso Reservado (FEBRABAN/CNAB)
        txt += boletoBanco.getAgencia()
                  + MaximaUtils.completaZeroEsquerda(boletoBanco.getNumeroConvenio(), 11); // 054 - 15 - Código do Convênio no Banco 
        txt += MaximaUtils.completaDireita("", " ", 5); // 069 -  5 - Uso Reservado (FEBRABAN/CNAB) 
        txt += MaximaUtils.completaDireita(MaximaUtils.limitaTexto(MaximaUtils.removeAcentos(conf.getEmpresaNFe().getNome()), 30), " ", 30); // 074 - 30 - Nome da Empresa 
        txt += MaximaUtils.completaDireita("", " ", 40); // 104 - 40 - Mensagem 1
        txt += MaximaUtils.completaDireita("", " ", 40); // 144 - 40 - Mensagem 2
        txt += MaximaUtils.completaZeroEsquerda("1", 8); // 184 -  8 - Número Remessa/Retorno
        txt += LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 192 -  8 - Data da Gravação Remessa/Retorno 
        txt += MaximaUtils.completaDireita("", " ", 41); // 200 - 41 - Uso Reservado (FEBRABAN/CNAB)
        
        // TRANSACAO ###########################################################
        int quantidadeBoletos = boletos.size();
        int contador = 1;
        
        for (BoletoEmitido boletoEmitido : boletos) {
            
            txt += "\n";
            txt += "033"; // 001 -  3 - Código do Banco na Compensação 
            txt += "0001"; // 004 -  4 - Lote de Serviço 
            txt += "3"; // 008 -  1 - Tipo de Registro 
            txt += MaximaUtils.completaZeroEsquerda(String.valueOf(contador), 5); // 009 -  5 - Número Sequencial do Registro no Lote
            txt += "P"; // 014 -  1 - Código Segmento do Registro 
            txt += " "; // 015 -  1 - Uso Reservado (FEBRABAN/CNAB)
            txt += "01"; // 016 -  2 - Código de Movimento Remessa
            txt += MaximaUtils.completaZeroEsquerda(boletoBanco.getAgencia(), 4); // 018 -  4 - Agencia Cedente/Portador 
            txt += boletoBanco.getAgenciaDigito(); // 022 -  1 - Dígito da Agência Cedente/Portador 
            txt += MaximaUtils.completaZeroEsquerda(boletoBanco.getConta(), 9); // 023 -  9 - Numero C/C Cedente/Portador 
            txt += boletoBanco.getContaDigito(); // 032 -  1 - Dígito da Conta C/C Cedente/Portador 
            txt += MaximaUtils.completaZeroEsquerda(boletoBanco.getConta(), 9); // 033 -  9 - Numero C/C Cedente/Portador 
            txt += boletoBanco.getContaDigito(); // 042 -  1 - Dígito da Conta C/C Cedente/Portador 
            txt += MaximaUtils.completaDireita("", " ", 2); // 043 -  2 - Uso Reservado (FEBRABAN/CNAB)
            txt += MaximaUtils.completaZeroEsquerda(boletoEmitido.getNossoNumero()
                      + boletoEmitido.getNossoNumeroDigito(), 13); // 045 - 13 - Nosso Numero
            txt += "5"; // 058 -  1 - Código da Carteira (HOM) 
            txt += "1"; // 059 -  1 - Código da Carteira 
            txt += "1"; // 060 -  1 - Código da Carteira (HOM) 
            txt += "  "; // 061 -  2 - Uso Reservado (FEBRABAN/CNAB)
            txt += MaximaUtils.completaDireita(MaximaUtils.completaEsquerda(boletoEmitido.getNumeroDocumento(), "0", 6), " ", 15); // 063 - 15 - Número do Doc. Cobrança
            txt += boletoEmitido.getDataVencimento().format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 078 -  8 - Data de Vencimento do Título 
            txt += MaximaUtils.completaZeroEsquerda(boletoEmitido.getValor().setScale(2, RoundingMode.HALF_EVEN).toString().replace(".", ""), 15); // 086 - 15 - Valor do Título
            txt += "00000"; // 101 -  5 - Agência Cobradora
            txt += " "; // 106 -  1 - Dígito Verificador da Agência 
            txt += "02"; // 107 -  2 - Espécie de Título
            txt += "N"; // 109 -  1 - Identificação do Título 
            txt += boletoEmitido.getDataEmissao().format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 110 -  8 - Data de Emissão do Título 
            txt += "2"; // 118 -  1 - Código do Juros
            txt += boletoEmitido.getDataVencimento().plusDays(1).format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 119 -  8 - Data de Juros
            txt += MaximaUtils.completaZeroEsquerda(new BigDecimal("1.00").setScale(2, RoundingMode.HALF_EVEN).toString().replace(".", ""), 15); // 127 - 15 - Valor dos Juros
            txt += MaximaUtils.completaDireita("", "0", 54); // 142 - 54 - Zeros
            txt += MaximaUtils.completaDireita(boletoEmitido.getNumeroDocumento(), " ", 25); // 196 - 25 - Número do Documento
            txt += "000200000"; // 221 -  9 - Campos fixos
            txt += MaximaUtils.completaDireita("", " ", 11); // 230 - 11 - Brancos
            txt += "\n";
            // SEGMENTO Q ------------------------------------------------------
            txt += "033"; // 001 -  3 - Código do Banco na Compensação 
            txt += "0001"; // 004 -  4 - Lote de Serviço 
            txt += "3"; // 008 -  1 - Tipo de Registro 
            txt += MaximaUtils.completaZeroEsquerda(String.valueOf(++contador), 5); // 009 -  5 - Número Sequencial do Registro no Lote
            txt += "Q"; // 014 -  1 - Código Segmento do Registro 
            txt += " "; // 015 -  1 - Uso Reservado (FEBRABAN/CNAB)
            txt += "01"; // 016 -  2 - Código de Movimento Remessa
            String cnpjCpf = MaximaUtils.getText(MaximaUtils.removeCaracteres(boletoEmitido.getClienteCnpj()));
            // 018 -  1 - Tipo de Inscrição Sacado
            if (cnpjCpf.length() > 11) {
                txt += "2";
            } else {
                txt += "1";
            }
            txt += MaximaUtils.completaZeroEsquerda(cnpjCpf, 15); // 019 - 15 - Número de Inscrição Sacado
            txt += MaximaUtils.completaDireita(MaximaUtils.limitaTexto(MaximaUtils.removeAcentos(boletoEmitido.getClienteNome()), 40), " ", 40); // 034 - 40 - Nome Sacado 
            txt += MaximaUtils.completaDireita(MaximaUtils.limitaTexto(MaximaUtils.removeAcentos(boletoEmitido.getClienteEndereco() + ", " + boletoEmitido.getClienteNumero()), 40), " ", 40); // 074 - 40 - Endereço Sacado 
            txt += MaximaUtils.completaDireita(MaximaUtils.limitaTexto(MaximaUtils.removeAcentos(boletoEmitido.getClienteBairro()), 15), " ", 15); // 114 - 15 - Bairro Sacado 
            txt += MaximaUtils.completaZeroEsquerda(MaximaUtils.limitaTexto(MaximaUtils.removeCaracteres(boletoEmitido.getClienteCep()), 8), 8); // 129 -  8 - CEP Sacado 
            txt += MaximaUtils.completaDireita(MaximaUtils.removeAcentos(boletoEmitido.getClienteMunicipio()), " ", 15); // 137 - 15 - Cidade Sacado 
            txt += boletoEmitido.getClienteUF(); // 152 -  2 - UF Sacado 
            txt += MaximaUtils.completaDireita("", "0", 16); // 154 - 16 - Tipo e Número de Inscrição Sacador/Avalista 
            txt += MaximaUtils.completaDireita("", " ", 40); // 170 - 40 - Nome Sacador/Avalista 
            txt += MaximaUtils.completaDireita("", "0", 12); // 210 - 12 - Zeros 
            txt += MaximaUtils.completaDireita("", " ", 19); // 222 - 19 - Brancos 
            txt += "\n";
            // SEGMENTO R ------------------------------------------------------
            txt += "033"; // 001 -  3 - Código do Banco na Compensação 
            txt += "0001"; // 004 -  4 - Lote de Serviço 
            txt += "3"; // 008 -  1 - Tipo de Registro 
            txt += MaximaUtils.completaZeroEsquerda(String.valueOf(++contador), 5); // 009 -  5 - Número Sequencial do Registro no Lote
            txt += "R"; // 014 -  1 - Código Segmento do Registro 
            txt += " "; // 015 -  1 - Uso Reservado (FEBRABAN/CNAB)
            txt += "01"; // 016 -  2 - Código de Movimento Remessa
            txt += MaximaUtils.completaDireita("", "0", 24); // 018 - 24 - Cód. Banco/Valor a Deduzir/% 
            txt += MaximaUtils.completaDireita("", " ", 24); // 042 - 24 - Cód. Mora/Data de Abatimento 
            txt += "2"; // 066 -  1 - Código da Mora/Multa 
            txt += boletoEmitido.getDataVencimento().plusDays(1).format(DateTimeFormatter.ofPattern("ddMMyyyy")); // 067 -  8 - Data da Mora/Multa 
            txt += MaximaUtils.completaZeroEsquerda(new BigDecimal("2.00").setScale(2, RoundingMode.HALF_EVEN).toString().replace(".", ""), 15); // 075 - 15 - Valor da Mora/Multa
            txt += MaximaUtils.completaDireita("", " ", 10); // 090 - 10 - Brancos
            txt += MaximaUtils.completaDireita("", " ", 40); // 100 - 40 - Mensagem 3
            txt += MaximaUtils.completaDireita("", " ", 40); // 140 - 40 - Mensagem 4
            txt += MaximaUtils.completaDireita("", " ", 61); // 180 - 61 - Uso Reservado (FEBRABAN/CNAB)
            contador++;
        }
        
        // TOTAIS ##############################################################
        txt += "\n";
        txt += "033"; // 001 -  3 - Código do Banco na Compensação 
        txt += "0001"; // 004 -  4 - Lote de Serviço 
        txt += "5"; // 008 -  1 - Tipo de Registro 
        txt += MaximaUtils.completaDireita("", " ", 9); // 009 -  9 - Uso Reservado FEBRABAN/CNAB 
        txt += MaximaUtils.completaZeroEsquerda((quantidadeBoletos * 3 + 2) + "", 6); // 018 -  6 - Quantidade de Registros no Lote 
        txt += MaximaUtils.completaDireita("", " ", 217); // 024 - 217 - Uso Reservado FEBRABAN/CNAB
        
        // FINALIZADOR TOTAL ---------------------------------------------------
        txt += "\n";
        txt += "033"; // 001 -  3 - Código do Banco na Compensação 
        txt += "99999"; // 004 -  5 - Lote de Serviço 
        txt += MaximaUtils.completaDireita("", " ", 9); // 009 -  9 - Uso Reservado FEBRABAN/CNAB 
        txt += MaximaUtils.completaZeroEsquerda("1", 6); // 018 -  6 - Quantidade de Lotes do Arquivo 
        txt += MaximaUtils.completaZeroEsquerda((quantidadeBoletos * 3 + 4) + "", 6); // 024 -  6 - Quantidade de Registros do Arquivo 
        txt += MaximaUtils.completaDireita("", " ", 211); // 030 - 211 - Uso Reservado FEBRABAN/CNAB
        
        return txt;
    }
}
