/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package br.com.jalrira.core;

public class MaximaValidador {
}
