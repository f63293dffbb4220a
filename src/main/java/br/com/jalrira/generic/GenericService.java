/*
 * Generic CRUD contract that the entity services implement, typed by entity and keyed by Long ids.
 */
package br.com.jalrira.generic;

import java.util.List;

public interface GenericService<T> {
    public T save(T entity);
    public T update(T entity);
    public void delete(T entity);
    public void delete(Long id);
    public void deleteInBatch(List<T> entities);
    public T find(Long id);
    public List<T> findAll();
}
