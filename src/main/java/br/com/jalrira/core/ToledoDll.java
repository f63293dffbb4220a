/*
 * Declares native functions that JNA binds by name to a shared library. Every function returns an
 * int, and the weight calls fill a byte array supplied by the caller.
 */
package br.com.jalrira.core;

import com.sun.jna.Library;

public interface ToledoDll extends Library{

    public int AbrePorta(int Porta, int Velocidade, int Bits, int Paridade);

    public int FechaPorta();

    public int PegaPeso(int peso, byte[] pesoSaida, String formato);

    public int PegaPesoP05B(int peso, int determinaUltimaPalavra, byte[] pesoSaida, String formato);

    public int DeterminaUmStopBit();

}
