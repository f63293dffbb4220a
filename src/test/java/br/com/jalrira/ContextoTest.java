/*
 * Starts the whole Spring context with schema update enabled, then checks seed data and a simple
 * persistence round trip. The first test walks the loaded configuration, the terminal's register
 * and the admin login with its permissions; the second saves a unit and finds it again by its
 * code.
 */
package br.com.jalrira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.financeiro.repository.CaixaRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** O contexto sobe no MariaDB com o esquema criado pelas entidades, todas as consultas válidas e os dados iniciais. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class ContextoTest {

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private CaixaRepository caixaRepository;
    @Autowired
    private UnidadeService unidadeService;

    @Test
    void dadosIniciaisTrazemEmpresaCaixaEAdministradorComTodasAsPermissoes() {
        Configuracao conf = configuracaoService.load();
        // Walking company, municipality and state means a missing link in the seed fails here,
        // either by NullPointerException or by the null state.
        assertNotNull(conf.getEmpresaNFe().getMunicipio().getEstado());
        assertNotNull(caixaRepository.findById(MaximaConfig.getCaixaId()).orElse(null));

        // Both the wrong password and the upper-case variant of the right one must return null, so
        // the password comparison is case-sensitive.
        assertNull(usuarioService.authenticate("admin", "errada"));
        assertNull(usuarioService.authenticate("admin", "ADMIN"));
        Usuario admin = usuarioService.authenticate("admin", "admin");
        // Admin must hold every action on every controle: for each controle the list size equals
        // the number of PermissaoControleAcao constants, and the controle name labels the failing
        // case.
        for (PermissaoControle controle : PermissaoControle.values()) {
            assertEquals(PermissaoControleAcao.values().length, usuarioService.acoes(admin, controle).size(), controle.name());
        }
    }

    @Test
    void unidadeSalvaEEncontradaPelaSigla() throws Exception {
        Unidade unidade = new Unidade();
        unidade.setNome("CAIXA COM 12");
        // The nanoTime remainder gives a suffix of up to five digits, so runs against a database
        // kept between runs use a new sigla; a nanoTime ending in 12345 gives C12345.
        unidade.setSigla("C" + (System.nanoTime() % 100000));
        unidade.setAtivo(true);
        Long id = unidadeService.save(unidade).getId();

        Unidade lida = unidadeService.getBySigla(unidade.getSigla());
        assertEquals(id, lida.getId());
        // A unit just saved locally is expected to be flagged as not yet synchronized.
        assertFalse(lida.getSincronizado());
    }
}
