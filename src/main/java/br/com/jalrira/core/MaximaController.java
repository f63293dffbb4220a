package br.com.jalrira.core;

import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;

import java.util.ArrayList;
import java.util.List;

/**
 * Base dos controladores das telas: {@link #inicializa()} é chamado por MaximaDialogFX após carregar a tela,
 * e {@link #acoes} guarda as ações que o perfil do usuário logado permite na tela.
 */
public abstract class MaximaController {

    protected List<UsuarioPerfilItemAcao> acoes = new ArrayList<>();

    public void inicializa() {
    }
}
