/*
 * Declares an empty class with no fields or methods.
 */
package br.com.jalrira.sat.print;

public class SatToImage {
}
