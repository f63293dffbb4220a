/*
 * Follows the profile and user form save paths through the services, without the screens: a
 * profile allowing only ADD and EDIT on Produto, a user in it, login and the resulting actions. It
 * ends by checking that a second user with the same login is refused. Names and login carry a
 * nanoTime suffix so repeated runs on one database do not collide.
 */
package br.com.jalrira.administrativo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.Main;
import br.com.jalrira.utils.MaximaNumber;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Perfil com permissão parcial em Produtos, usuário nesse perfil, login e ações da tela (depois da licença). */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class UsuarioPerfilPermissaoTest {

    @Autowired
    private UsuarioPerfilService usuarioPerfilService;
    @Autowired
    private UsuarioService usuarioService;

    @Test
    void perfilSemExclusaoDeProdutoLimitaAsAcoesDoUsuario() throws Exception {
        // The remainder keeps the suffix to at most nine digits, so the login is "op" plus up to
        // nine digits.
        String sufixo = String.valueOf(System.nanoTime() % 1000000000L);

        // UsuarioPerfilItemFormController.salva: controle e ações marcadas
        UsuarioPerfilItem item = new UsuarioPerfilItem();
        item.setControle(PermissaoControle.Produto);
        // The description is read back unchanged below, so the service stores the caller's text as
        // given.
        item.setDescricao("ADD | EDIT");
        // List.of lists are immutable, so they are copied into ArrayLists to give the entity lists
        // that can be changed.
        item.setAcoes(new ArrayList<>(List.of(PermissaoControleAcao.ADD, PermissaoControleAcao.EDIT)));
        List<UsuarioPerfilItem> controles = new ArrayList<>(List.of(item));
        // UsuarioPerfilFormController.salva
        UsuarioPerfil perfil = new UsuarioPerfil();
        perfil.setAtivo(Boolean.TRUE);
        perfil.setNome("CADASTRO " + sufixo);
        perfil.setUltimaAlteracao(LocalDateTime.now());
        // The profile and its items are saved in one call; lista then reloads the items of the
        // saved profile, and the actions must come back in ADD, EDIT order.
        UsuarioPerfil salvo = usuarioPerfilService.save(perfil, controles);
        assertNotNull(salvo.getId());
        List<UsuarioPerfilItem> itens = usuarioPerfilService.lista(salvo);
        assertEquals(1, itens.size());
        assertEquals("ADD | EDIT", itens.get(0).getDescricao());
        assertEquals(List.of(PermissaoControleAcao.ADD, PermissaoControleAcao.EDIT), usuarioPerfilService.permissaoControleAcaos(itens.get(0)));

        // UsuarioFormController.salva
        String login = "op" + sufixo;
        usuarioService.save(novoUsuario("OPERADOR " + sufixo, login, "Senha1", salvo));

        // LoginController.efetuaLogin (sem a validação da licença)
        Usuario usuario = usuarioService.authenticate(login, "Senha1");
        assertNotNull(usuario);
        // A wrong password and an unknown login both yield null, not an exception.
        assertNull(usuarioService.authenticate(login, "errada"));
        assertNull(usuarioService.authenticate("naoexiste" + sufixo, "Senha1"));

        // ProdutoController.inicializa / UsuarioController.inicializa
        List<PermissaoControleAcao> acoes = usuarioService.acoes(usuario, PermissaoControle.Produto).stream()
                .map(UsuarioPerfilItemAcao::getAcao).collect(Collectors.toList());
        assertEquals(List.of(PermissaoControleAcao.ADD, PermissaoControleAcao.EDIT), acoes);
        assertFalse(acoes.contains(PermissaoControleAcao.DELETE));
        // Usuario was never granted, so its action list is empty, and permissoes holds only the
        // Produto item.
        assertTrue(usuarioService.acoes(usuario, PermissaoControle.Usuario).isEmpty());
        assertEquals(1, usuarioService.permissoes(usuario).size());

        // mesmo login em outro cadastro: recusado
        MaximaException erro = assertThrows(MaximaException.class,
                () -> usuarioService.save(novoUsuario("OUTRO " + sufixo, login, "x", salvo)));
        assertEquals("Login já cadastrado no sistema.", erro.getMessage());
    }

    /**
     * Builds an active user as the user form would; "0,00" parses as 0.00 with scale 2, since the
     * comma becomes the decimal point before the scale is set.
     */
    private Usuario novoUsuario(String nome, String login, String senha, UsuarioPerfil perfil) {
        Usuario usuario = new Usuario();
        usuario.setAtivo(Boolean.TRUE);
        usuario.setNome(nome);
        usuario.setLogin(login);
        usuario.setSenha(senha);
        usuario.setUltimaAlteracao(LocalDateTime.now());
        usuario.setPerfil(perfil);
        usuario.setLimiteDesconto(MaximaNumber.moneyToBigDecimal("0,00"));
        return usuario;
    }
}
