/*
 * Holds a byte array for a product together with a principal flag; several rows may point at the
 * same product.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;

@Entity
public class ProdutoFoto implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Produto produto;
    /**
     * Defaults to false, and the class does not keep this flag unique per product.
     */
    private Boolean principal = false;
    /**
     * The column type is forced to LONGBLOB, a MySQL type sized for large payloads. getBytes and
     * setBytes pass the array itself rather than a copy, so edits a caller makes to it reach the
     * entity.
     */
    @Column(columnDefinition = "LONGBLOB")
    private byte[] bytes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Boolean getPrincipal() {
        return principal;
    }

    public void setPrincipal(Boolean principal) {
        this.principal = principal;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
