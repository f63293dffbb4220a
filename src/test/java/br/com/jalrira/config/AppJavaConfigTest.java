/*
 * Builds the data source through AppJavaConfig and casts it to HikariDataSource. It checks that
 * the JDBC URL is the configured banco_url and that the user and password both come out as maxima.
 */
package br.com.jalrira.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.core.MaximaConfig;

import com.zaxxer.hikari.HikariDataSource;

import org.junit.jupiter.api.Test;

class AppJavaConfigTest {

    @Test
    void dataSourceUsaConfiguracaoComSenhaDecifrada() {
        HikariDataSource dataSource = (HikariDataSource) new AppJavaConfig().getDataSource();

        assertEquals(MaximaConfig.getInstance().getProperty("banco_url"), dataSource.getJdbcUrl());
        assertEquals("maxima", dataSource.getUsername());
        assertEquals("maxima", dataSource.getPassword());
    }
}
