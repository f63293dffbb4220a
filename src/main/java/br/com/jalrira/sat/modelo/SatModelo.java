package br.com.jalrira.sat.modelo;

/**
 * Modelos de equipamento SAT suportados, com a biblioteca (DLL) de comunicação de cada fabricante.
 * A propriedade "sat" das configurações guarda o nome do modelo (ex.: ELGIN).
 */
public enum SatModelo {

    BEMATECH("Bematech", "BemaSAT"),
    CONTROL_ID("Control iD", "libsatid"),
    DIMEP("Dimep", "dllsat"),
    ELGIN("Elgin", "dllsat"),
    EPSON("Epson", "SAT"),
    GERTEC("Gertec", "GerSAT"),
    SWEDA("Sweda", "SATDLL"),
    TANCA("Tanca", "SAT");

    private final String descricao;
    private final String dll;

    SatModelo(String descricao, String dll) {
        this.descricao = descricao;
        this.dll = dll;
    }

    public String getDll() {
        return dll;
    }

    /**
     * Modelo pelo nome da constante ou pela descrição (sem diferenciar maiúsculas); null se não houver.
     */
    public static SatModelo get(String modelo) {
        if (modelo == null) {
            return null;
        }
        String valor = modelo.trim();
        for (SatModelo satModelo : values()) {
            if (satModelo.name().equalsIgnoreCase(valor) || satModelo.descricao.equalsIgnoreCase(valor)) {
                return satModelo;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
