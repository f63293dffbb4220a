/*
 * Builds the parameter map that report headers receive. The company name and logo are always
 * included, and the contact lines only on request.
 */
package br.com.jalrira.core;

import br.com.jalrira.administrativo.modelo.Configuracao;

import java.util.HashMap;
import java.util.Map;

/** Parâmetros comuns do cabeçalho dos relatórios (dados da empresa e logo). */
public class MaximaRelatorio {

    public static final String LOGO = "logo.png";

    /**
     * Address and city keys are added only when their source objects exist, so they are absent
     * rather than null. CNPJ and TELEFONE are put even when null.
     */
    public Map<String, Object> getParametros(Configuracao conf, boolean cabecalhoCompleto) {
        Map<String, Object> params = new HashMap<>();
        params.put("EMPRESA", conf.getNomeEmpresa());
        params.put("Logo", LOGO);
        if (cabecalhoCompleto) {
            params.put("CNPJ", conf.getCnpjEmpresa());
            params.put("TELEFONE", conf.getTelefoneEmpresa());
            var empresa = conf.getEmpresaNFe();
            if (empresa != null) {
                params.put("ENDERECO", empresa.getEnderecoCompleto());
                var municipio = empresa.getMunicipio();
                if (municipio != null) {
                    // A city whose state has sigla SP becomes Name/SP; without a state it is just
                    // the name.
                    params.put("CIDADE", municipio.getNome()
                            + (municipio.getEstado() != null ? "/" + municipio.getEstado().getSigla() : ""));
                }
            }
        }
        return params;
    }
}
