/*
 * Hibernate physical naming strategy that upper-cases table names and keeps column names as
 * written, marking both as quoted identifiers.
 */
package br.com.jalrira.config;

import java.io.Serializable;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy;

public class CustomDatabaseIdentifierNamingStrategy extends SpringPhysicalNamingStrategy implements Serializable {

    public static final long serialVersionUID = 1L;
    public static final CustomDatabaseIdentifierNamingStrategy INSTANCE = new CustomDatabaseIdentifierNamingStrategy();

    @Override
    public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment context) {
        // The quoted flag true keeps the case as given, e.g. cliente becomes CLIENTE.
        return new Identifier(name.getText().toUpperCase(), true);
    }

    @Override
    public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment context) {
        System.out.println("================================== " + name.getText());
        // Column text passes through unchanged; each call also prints the name to standard output.
        return new Identifier(name.getText(), true);
    }
}
