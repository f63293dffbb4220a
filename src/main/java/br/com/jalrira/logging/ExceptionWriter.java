package br.com.jalrira.logging;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter para gravar o rastro das exceções (bean "prototype" do AppJavaConfig).
 */
public class ExceptionWriter extends PrintWriter {

    public ExceptionWriter(Writer writer) {
        super(writer);
    }
}
