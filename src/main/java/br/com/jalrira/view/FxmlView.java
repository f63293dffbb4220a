/*
 * Enumerates the application's JavaFX screens. Each constant overrides the two abstract methods to
 * give its window title and the classpath path of its FXML layout. The two order screens share a
 * title and differ only in layout file.
 */
package br.com.jalrira.view;

import java.util.ResourceBundle;

public enum FxmlView {
    PEDIDO_VENDA_CONSTRUCAO {
        @Override
        public  String getTitle() {
            return "Pedido de Venda - Aurora ERP";
        }

        @Override
        public String getFxmlFile() {
            return "/fxml/estoque/vendaProduto/PedidoVendaConstrucaoForm.fxml";
        }
    },
    PEDIDO_VENDA {
        @Override
        public  String getTitle() {
            return "Pedido de Venda - Aurora ERP";
        }

        @Override
        public String getFxmlFile() {
            return "/fxml/estoque/vendaProduto/PedidoVendaForm.fxml";
        }
    },
    PRINCIPAL {
        @Override
        public  String getTitle() {
            return "Aurora ERP - Gestão Empresarial";
        }

        @Override
        public String getFxmlFile() {
            return "/fxml/Principal.fxml";
        }
    },
    LOGIN {
        @Override
        public  String getTitle() {
            return "Aurora ERP - Acesso Restrito";
        }

        @Override
        public String getFxmlFile() {
            return "/fxml/Login.fxml";
        }
    },
    MODULOS {
        @Override
        public  String getTitle() {
            return "Aurora ERP";
        }

        @Override
        public String getFxmlFile() {
            return "/fxml/Modulos.fxml";
        }
    };

    public abstract String getTitle();
    public abstract String getFxmlFile();

    /**
     * Loads the bundle named Bundle for the default locale on each call; getBundle and getString
     * throw MissingResourceException when the bundle or the key is absent.
     */
    String getStringFromResourceBundle(String key) {
        return ResourceBundle.getBundle("Bundle").getString(key);
    }
}
