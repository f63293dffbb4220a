/*
 * Implements the account service over ContaRepository and writes to ContaExtratoRepository when an
 * account is opened or closed. Saving a new account activates it, sets both balances to the
 * opening balance and records an ABERTURA entry, while saving an existing one only renames it.
 * Deletion is a soft deactivation that records an ENCERRAMENTO entry. Queries run read-only, and
 * writes roll back on MaximaValidacaoException.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaExtratoTipo;
import br.com.jalrira.financeiro.repository.ContaExtratoRepository;
import br.com.jalrira.financeiro.repository.ContaRepository;
import br.com.jalrira.financeiro.utils.ContaExtratoUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ContaServiceImpl implements ContaService {

  @Autowired
  private ContaRepository contaRepository;

  @Autowired
  private ContaExtratoRepository contaExtratoRepository;

  @Override
  @Transactional(readOnly = true)
  public List<Conta> list() {
    return contaRepository.list();
  }

  @Override
  @Transactional(readOnly = true)
  public Conta load(long id) {
    return contaRepository.getOne(id);
  }

  @Override
  @Transactional(rollbackFor = MaximaValidacaoException.class)
  public Conta save(Conta conta, String nome, BigDecimal saldoAbertura)
      throws MaximaValidacaoException {
    // A null id marks a new account; the saved entity is reassigned so the ABERTURA entry gets the
    // generated id.
    if (conta.getId() == null) {
      conta.setAtivo(Boolean.TRUE);
      conta.setNome(nome);
      conta.setSaldoAbertura(saldoAbertura);
      conta.setSaldoAtual(saldoAbertura);
      conta = contaRepository.save(conta);
      this.contaExtratoRepository.save(ContaExtratoUtils.create(conta, conta.getSaldoAbertura(),
          conta.getSaldoAtual(), conta.getId(), ContaExtratoTipo.ABERTURA));
    } else {
      // Reloads the stored account so only the name changes; saldoAbertura is not used here, and
      // get() throws if the id is absent.
      conta = contaRepository.findById(conta.getId()).get();
      conta.setNome(nome);
      conta = contaRepository.save(conta);
    }
    return conta;
  }

  @Override
  @Transactional(rollbackFor = MaximaValidacaoException.class)
  public void deleteById(Long id) throws MaximaValidacaoException {
    Conta conta = contaRepository.findById(id).get();
    // Rejects deleting an account that is already inactive.
    if (!conta.getAtivo()) {
      throw new MaximaValidacaoException("Conta já deletada do sistema.");
    }
    conta.setAtivo(Boolean.FALSE);
    conta.setDataDesativacao(LocalDateTime.now());
    conta = contaRepository.save(conta);
    this.contaExtratoRepository.save(ContaExtratoUtils.create(conta, java.math.BigDecimal.ZERO,
        conta.getSaldoAtual(), conta.getId(), ContaExtratoTipo.ENCERRAMENTO));
  }

  @Override
  @Transactional(readOnly = true)
  public List<Conta> pesquisa(String valor) {
    // Surrounds the value with % signs, e.g. "ban" becomes "%ban%".
    return contaRepository.pesquisa("%" + valor + "%");
  }

  @Override
  @Transactional(readOnly = true)
  public List<Conta> combo() {
    List<Conta> list = new ArrayList<Conta>();
    // A null first element comes before the accounts, so the combo's first entry is empty.
    list.add(null);
    list.addAll(contaRepository.list());
    return list;
  }

}
