/*
 * Holds one mutable static URL string, null until some code assigns it.
 */
package br.com.jalrira.config;

public class MaximaAPI {

    public static String URL = null;
}
