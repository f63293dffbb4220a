package br.com.jalrira.componentes.fx;

/**
 * Componente de auto-completar de campos de texto; o formulário de cliente de vendas externas
 * só declara o campo, sem usá-lo.
 */
public class MaximaAutoComplete<T> {
}
