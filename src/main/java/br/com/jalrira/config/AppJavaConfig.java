/*
 * Spring configuration that builds the desktop app's shared beans: an ExceptionWriter per lookup,
 * the message bundle, a lazily created StageManager, a bean validator, the JDBC DataSource and two
 * Hibernate naming strategies. The DataSource reads the database url, user and encrypted password
 * from MaximaConfig and ends the process with an alert when any of them is missing. Both naming
 * strategy beans switch on the same banco_tipo property.
 */
package br.com.jalrira.config;

import br.com.jalrira.core.AES;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.logging.ExceptionWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javafx.stage.Stage;

import javax.sql.DataSource;
import javax.validation.Validator;

import org.hibernate.boot.model.naming.ImplicitNamingStrategy;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyLegacyJpaImpl;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

@Configuration
public class AppJavaConfig {

    /**
     * Field-injected after construction and read only inside stageManager(), which runs lazily, so
     * the loader is already set when it is used.
     */
    @Autowired
    SpringFXMLLoader springFXMLLoader;

    /**
     * Prototype scope gives each injection point or lookup its own writer over a fresh
     * StringWriter, so captured text is not shared between users.
     */
    @Bean
    @Scope("prototype")
    public ExceptionWriter exceptionWriter() {
        return new ExceptionWriter(new StringWriter());
    }

    @Bean
    public ResourceBundle resourceBundle() {
        // Loads base name Bundle from the classpath for the default locale; startup fails with
        // MissingResourceException if no such bundle exists.
        return ResourceBundle.getBundle("Bundle");
    }
    
    /**
     * Lazy, so the Stage argument, which must itself be a bean, is only resolved when a
     * StageManager is first requested.
     */
    @Bean
    @Lazy(true)
    public StageManager stageManager(Stage stage) throws IOException{
        return new StageManager(springFXMLLoader, stage);
    }

    @Bean
    public javax.validation.Validator validatorFactory(){
        return new LocalValidatorFactoryBean();
    }
    
    // Push driver DB config
    @Bean
    public DataSource getDataSource() {
        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
        String url = MaximaConfig.getInstance().getProperty("banco_url");
        // Each required property is checked for null or empty; a failure shows the alert and calls
        // System.exit(0), so the builder never receives a missing value.
        if (url == null || url.isEmpty()) {
            MaximaAlert.alerta("Sistema não pode ser inicializado.\nPropriedade 'banco_url' não configurada.");
            System.exit(0);
        }
        String user = MaximaConfig.getInstance().getProperty("banco_usuario");
        if (user == null || user.isEmpty()) {
            MaximaAlert.alerta("Sistema não pode ser inicializado.\nPropriedade 'banco_usuario' não configurada.");
            System.exit(0);
        }
        String senha = MaximaConfig.getInstance().getProperty("banco_senha");
        if(senha == null || senha.isEmpty()) {
            MaximaAlert.alerta("Sistema não pode ser inicializado.\nPropriedade 'banco_senha' não configurada.");
            System.exit(0);
        }
        
        dataSourceBuilder.url(url);
        
        //Change this for another driver
        dataSourceBuilder.driverClassName("com.mysql.jdbc.Driver");
        
        dataSourceBuilder.username(user);
        // banco_senha holds ciphertext, which AES.decrypt turns into the plain password with a
        // fixed key before it reaches the builder.
        String senhaValida = AES.decrypt(senha, "<AES_KEY>");
        dataSourceBuilder.password(senhaValida);
        return dataSourceBuilder.build();
    }

    /**
     * Returns null instead of a strategy when banco_tipo equals underline in any case, e.g.
     * UNDERLINE; any other value, or an absent one (default empty string), selects the standard
     * physical strategy.
     */
    @Bean
    public PhysicalNamingStrategy physical() {
        String tipoBanco = MaximaConfig.getInstance().getProperty("banco_tipo", "");
        if(tipoBanco.equalsIgnoreCase("underline")) {
            return null;
        }
        return new PhysicalNamingStrategyStandardImpl();
    }
    
    /**
     * Applies the same banco_tipo test as physical(), so both beans switch together.
     */
    @Bean
    public ImplicitNamingStrategy implicit() {
        String tipoBanco = MaximaConfig.getInstance().getProperty("banco_tipo", "");
        if(tipoBanco.equalsIgnoreCase("underline")) {
            return null;
        }
        return new ImplicitNamingStrategyLegacyJpaImpl();
    }

}
