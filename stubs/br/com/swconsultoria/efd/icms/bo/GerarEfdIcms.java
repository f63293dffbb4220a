/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): writes the EfdIcms records as the pipe-separated EFD file, block by block, with the X990 closings and block 9 computed from the lines written. */
package br.com.swconsultoria.efd.icms.bo;

import br.com.swconsultoria.efd.icms.registros.EfdIcms;
import br.com.swconsultoria.efd.icms.registros.bloco0.Bloco0;
import br.com.swconsultoria.efd.icms.registros.bloco1.Bloco1;
import br.com.swconsultoria.efd.icms.registros.blocoB.BlocoB;
import br.com.swconsultoria.efd.icms.registros.blocoC.BlocoC;
import br.com.swconsultoria.efd.icms.registros.blocoC.RegistroC100;
import br.com.swconsultoria.efd.icms.registros.blocoD.BlocoD;
import br.com.swconsultoria.efd.icms.registros.blocoD.RegistroD100;
import br.com.swconsultoria.efd.icms.registros.blocoE.BlocoE;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE100;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE110;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE200;
import br.com.swconsultoria.efd.icms.registros.blocoE.RegistroE210;
import br.com.swconsultoria.efd.icms.registros.blocoG.BlocoG;
import br.com.swconsultoria.efd.icms.registros.blocoH.BlocoH;
import br.com.swconsultoria.efd.icms.registros.blocoH.RegistroH005;
import br.com.swconsultoria.efd.icms.registros.blocoK.BlocoK;
import br.com.swconsultoria.efd.icms.registros.blocoK.RegistroK100;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GerarEfdIcms {

    private static final String FIM_LINHA = "\r\n";

    private final StringBuilder sb;
    private final Map<String, Integer> linhasPorRegistro = new LinkedHashMap<>();
    private int linhasBloco;
    private int linhasArquivo;

    private GerarEfdIcms(StringBuilder sb) {
        this.sb = sb;
    }

    /** Appends the whole EFD file (blocks 0, B, C, D, E, G, H, K, 1 and 9) to sb and returns it. */
    public static StringBuilder gerar(EfdIcms efdIcms, StringBuilder sb) {
        if (efdIcms.getBloco0() == null || efdIcms.getBloco0().getRegistro0000() == null) {
            throw new IllegalArgumentException("EFD ICMS/IPI: registro 0000 não informado.");
        }
        GerarEfdIcms gerador = new GerarEfdIcms(sb);
        gerador.bloco0(efdIcms.getBloco0());
        gerador.blocoB(efdIcms.getBlocoB());
        gerador.blocoC(efdIcms.getBlocoC());
        gerador.blocoD(efdIcms.getBlocoD());
        gerador.blocoE(efdIcms.getBlocoE());
        gerador.blocoG(efdIcms.getBlocoG());
        gerador.blocoH(efdIcms.getBlocoH());
        gerador.blocoK(efdIcms.getBlocoK());
        gerador.bloco1(efdIcms.getBloco1());
        gerador.bloco9();
        return sb;
    }

    private void bloco0(Bloco0 bloco) {
        linhasBloco = 0;
        linha(bloco.getRegistro0000().campos());
        boolean temDados = bloco.getRegistro0005() != null || bloco.getRegistro0100() != null
                || !bloco.getRegistro0150().isEmpty() || !bloco.getRegistro0190().isEmpty()
                || !bloco.getRegistro0200().isEmpty() || !bloco.getRegistro0450().isEmpty();
        abertura("0001", bloco.getRegistro0001() == null ? null : bloco.getRegistro0001().campos(), temDados);
        if (bloco.getRegistro0005() != null) {
            linha(bloco.getRegistro0005().campos());
        }
        if (bloco.getRegistro0100() != null) {
            linha(bloco.getRegistro0100().campos());
        }
        bloco.getRegistro0150().forEach(r -> linha(r.campos()));
        bloco.getRegistro0190().forEach(r -> linha(r.campos()));
        bloco.getRegistro0200().forEach(r -> linha(r.campos()));
        bloco.getRegistro0450().forEach(r -> linha(r.campos()));
        encerramento("0990");
    }

    private void blocoB(BlocoB bloco) {
        linhasBloco = 0;
        abertura("B001", bloco == null || bloco.getRegistroB001() == null ? null : bloco.getRegistroB001().campos(), false);
        encerramento("B990");
    }

    private void blocoC(BlocoC bloco) {
        linhasBloco = 0;
        List<RegistroC100> c100 = bloco == null ? new ArrayList<>() : bloco.getRegistroC100();
        abertura("C001", bloco == null || bloco.getRegistroC001() == null ? null : bloco.getRegistroC001().campos(), !c100.isEmpty());
        for (RegistroC100 registroC100 : c100) {
            linha(registroC100.campos());
            registroC100.getRegistroC170().forEach(r -> linha(r.campos()));
            registroC100.getRegistroC190().forEach(r -> linha(r.campos()));
        }
        encerramento("C990");
    }

    private void blocoD(BlocoD bloco) {
        linhasBloco = 0;
        List<RegistroD100> d100 = bloco == null ? new ArrayList<>() : bloco.getRegistroD100();
        abertura("D001", bloco == null || bloco.getRegistroD001() == null ? null : bloco.getRegistroD001().campos(), !d100.isEmpty());
        for (RegistroD100 registroD100 : d100) {
            linha(registroD100.campos());
            registroD100.getRegistroD190().forEach(r -> linha(r.campos()));
        }
        encerramento("D990");
    }

    private void blocoE(BlocoE bloco) {
        linhasBloco = 0;
        List<RegistroE100> e100 = bloco == null ? new ArrayList<>() : bloco.getRegistroE100();
        List<RegistroE200> e200 = bloco == null ? new ArrayList<>() : bloco.getRegistroE200();
        abertura("E001", bloco == null || bloco.getRegistroE001() == null ? null : bloco.getRegistroE001().campos(),
                !e100.isEmpty() || !e200.isEmpty());
        for (RegistroE100 registroE100 : e100) {
            linha(registroE100.campos());
            RegistroE110 registroE110 = registroE100.getRegistroE110();
            if (registroE110 != null) {
                linha(registroE110.campos());
                registroE110.getRegistroE116().forEach(r -> linha(r.campos()));
            }
        }
        for (RegistroE200 registroE200 : e200) {
            linha(registroE200.campos());
            RegistroE210 registroE210 = registroE200.getRegistroE210();
            if (registroE210 != null) {
                linha(registroE210.campos());
                registroE210.getRegistroE250().forEach(r -> linha(r.campos()));
            }
        }
        encerramento("E990");
    }

    private void blocoG(BlocoG bloco) {
        linhasBloco = 0;
        abertura("G001", bloco == null || bloco.getRegistroG001() == null ? null : bloco.getRegistroG001().campos(), false);
        encerramento("G990");
    }

    private void blocoH(BlocoH bloco) {
        linhasBloco = 0;
        List<RegistroH005> h005 = bloco == null ? new ArrayList<>() : bloco.getRegistroH005();
        abertura("H001", bloco == null || bloco.getRegistroH001() == null ? null : bloco.getRegistroH001().campos(), !h005.isEmpty());
        for (RegistroH005 registroH005 : h005) {
            linha(registroH005.campos());
            registroH005.getRegistroH010().forEach(r -> linha(r.campos()));
        }
        encerramento("H990");
    }

    private void blocoK(BlocoK bloco) {
        linhasBloco = 0;
        List<RegistroK100> k100 = bloco == null ? new ArrayList<>() : bloco.getRegistroK100();
        abertura("K001", bloco == null || bloco.getRegistroK001() == null ? null : bloco.getRegistroK001().campos(), !k100.isEmpty());
        for (RegistroK100 registroK100 : k100) {
            linha(registroK100.campos());
            registroK100.getRegistroK200().forEach(r -> linha(r.campos()));
        }
        encerramento("K990");
    }

    private void bloco1(Bloco1 bloco) {
        linhasBloco = 0;
        boolean temDados = bloco != null && bloco.getRegistro1010() != null;
        abertura("1001", bloco == null || bloco.getRegistro1001() == null ? null : bloco.getRegistro1001().campos(), temDados);
        if (temDados) {
            linha(bloco.getRegistro1010().campos());
        }
        encerramento("1990");
    }

    /** Block 9: 9001, one 9900 per record type written (with its count), 9990 and 9999. */
    private void bloco9() {
        linhasBloco = 0;
        linha(new String[]{"9001", "0"});
        List<String> registros = new ArrayList<>(linhasPorRegistro.keySet());
        registros.add("9900");
        registros.add("9990");
        registros.add("9999");
        int linhas9900 = registros.size();
        for (String registro : registros) {
            int quantidade;
            switch (registro) {
                case "9900":
                    quantidade = linhas9900;
                    break;
                case "9990":
                case "9999":
                    quantidade = 1;
                    break;
                default:
                    quantidade = linhasPorRegistro.get(registro);
            }
            linha(new String[]{"9900", registro, String.valueOf(quantidade)});
        }
        // 9990 counts itself and the 9999 that follows it
        linha(new String[]{"9990", String.valueOf(linhasBloco + 2)});
        linha(new String[]{"9999", String.valueOf(linhasArquivo + 1)});
    }

    /** Opening record X001: the one filled by the caller or, if absent, IND_MOV 0 (with data) or 1 (without data). */
    private void abertura(String registro, String[] campos, boolean temDados) {
        linha(campos != null ? campos : new String[]{registro, temDados ? "0" : "1"});
    }

    /** Closing record X990 with the number of lines of the block, itself included. */
    private void encerramento(String registro) {
        linha(new String[]{registro, String.valueOf(linhasBloco + 1)});
    }

    private void linha(String[] campos) {
        sb.append('|');
        for (String campo : campos) {
            sb.append(campo == null ? "" : campo.replaceAll("[|\\r\\n]", " ").trim()).append('|');
        }
        sb.append(FIM_LINHA);
        linhasPorRegistro.merge(campos[0], 1, Integer::sum);
        linhasBloco++;
        linhasArquivo++;
    }
}
