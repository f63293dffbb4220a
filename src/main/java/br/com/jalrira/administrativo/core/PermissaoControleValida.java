/*
 * Checks whether an action is among a user's granted item actions, showing a warning through
 * MaximaAlert when it is not.
 */
package br.com.jalrira.administrativo.core;

import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;

import java.util.List;

public class PermissaoControleValida {
    
    public static Boolean acaoPermitida(StageManager stageManager, List<UsuarioPerfilItemAcao> acoes, PermissaoControleAcao acao) {
        Boolean permitido = false;
        // Linear scan that stops at the first match; an empty list denies the action.
        for(UsuarioPerfilItemAcao obj : acoes) {
            if(obj.getAcao().equals(acao)) {
                permitido = true;
                break;
            }
        }
        
        // The warning appears only on denial, so callers just branch on the returned value.
        if(!permitido) {
            MaximaAlert.aviso(stageManager, "AÇÃO NÃO PERMITIDA PARA ESTE USUÁRIO");
        }
        
        return permitido;
    }
}
