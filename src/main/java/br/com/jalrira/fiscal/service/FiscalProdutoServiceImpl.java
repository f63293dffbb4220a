/*
 * Transactional service over FiscalProdutoRepository that turns missing ids into null and search
 * text into a LIKE pattern.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.FiscalProduto;
import br.com.jalrira.fiscal.repository.FiscalProdutoRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = { MaximaException.class })
public class FiscalProdutoServiceImpl implements FiscalProdutoService {

	@Autowired
	private FiscalProdutoRepository fiscalProdutoRepository;

	@Override
	@Transactional(readOnly = true)
	public FiscalProduto getById(Long id) {
		// A null id returns null before reaching findById, which rejects null ids.
		if (id == null) {
			return null;
		}
		Optional<FiscalProduto> optional = fiscalProdutoRepository.findById(id);
		if (optional.isPresent()) {
			return optional.get();
		}
		return null;
	}

	@Override
	@Transactional(readOnly = true)
	public List<FiscalProduto> list(String pesquisa) {
		// The text "para" becomes %para%, matching any name containing it; a null text becomes
		// %null%.
		return fiscalProdutoRepository.lista("%" + pesquisa + "%");
	}

	@Override
	public FiscalProduto save(FiscalProduto fiscalProduto) throws MaximaException {
		return fiscalProdutoRepository.save(fiscalProduto);
	}

	@Override
	public void delete(FiscalProduto fiscalProduto) throws MaximaException {
		// Physical delete with no flush here, so constraint failures surface at commit rather than
		// inside this method.
		fiscalProdutoRepository.delete(fiscalProduto);
	}

}
