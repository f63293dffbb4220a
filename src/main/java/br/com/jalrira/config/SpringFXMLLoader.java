/*
 * Spring component that builds JavaFX FXMLLoaders whose controllers come from the Spring context
 * and whose resources come from the shared ResourceBundle. load() returns the parsed root node.
 * loader() returns the configured but unloaded loader, so the caller can load it and then fetch
 * its controller.
 */
package br.com.jalrira.config;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SpringFXMLLoader {

    private final ResourceBundle resourceBundle;
    private final ApplicationContext context;

    @Autowired
    public SpringFXMLLoader(ApplicationContext context, ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
        this.context = context;
    }

    public Parent load(String fxmlPath) throws IOException {
        FXMLLoader loader = new FXMLLoader();
        // Each fx:controller class is fetched as a Spring bean, so controllers receive their
        // autowired fields.
        loader.setControllerFactory(context::getBean);
        loader.setResources(resourceBundle);
        // The path resolves relative to this class's package unless it starts with a slash; a path
        // that finds nothing gives a null location, and loading then fails.
        loader.setLocation(getClass().getResource(fxmlPath));
        return loader.load();
    }
    
    public FXMLLoader loader(String fxmlPath) throws IOException {
        FXMLLoader loader = new FXMLLoader();
        loader.setControllerFactory(context::getBean);
        loader.setResources(resourceBundle);
        loader.setLocation(getClass().getResource(fxmlPath));
        return loader;
    }

}
