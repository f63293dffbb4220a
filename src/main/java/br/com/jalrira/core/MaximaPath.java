/*
 * Holds one fixed absolute directory path, ending in a slash for appending names.
 */
package br.com.jalrira.core;

public class MaximaPath {

    public static final String CLIENTES = "C:/Maxima/Clientes/";

}
