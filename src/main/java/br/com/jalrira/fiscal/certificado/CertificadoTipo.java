package br.com.jalrira.fiscal.certificado;

/**
 * A1: certificado em arquivo (.pfx/.p12); A3: certificado em token/cartão ou no repositório do sistema.
 */
public enum CertificadoTipo {

    A1,
    A3;
}
