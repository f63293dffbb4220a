/* Substituto do equipamento SAT (CF-e-SAT): a biblioteca libdllsat.so que o ControleSAT carrega por JNA
 * (configuração sat=ELGIN ou DIMEP). Só as funções chamadas: ConsultarSAT, EnviarDadosVenda e
 * CancelarUltimaVenda, com as respostas no formato do SAT (campos separados por "|").
 * EnviarDadosVenda lê o XML da venda e devolve o CF-e calculado a partir dele (chave de acesso com dígito,
 * número do cupom contado, valores dos itens e totais); CancelarUltimaVenda cancela só o último CF-e emitido.
 * Código de ativação: variável SAT_CODIGO_ATIVACAO (padrão 12345678). Estado (número do último CF-e e dados
 * do último cupom) no arquivo ARQUIVO_ESTADO. Compilação: scripts/dispositivos.sh. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#ifndef ARQUIVO_ESTADO
#define ARQUIVO_ESTADO "sat-estado.txt"
#endif
#define UF "35"
#define SERIE "900004019"

typedef struct { char *p; size_t n, cap; } Texto;

typedef struct {
    int nCFe;
    char chave[45], vCFe[24], dEmi[9], hEmi[7], cnpj[15], doc[15];
} Estado;

static void add(Texto *t, const char *s, size_t n) {
    if (t->n + n + 1 > t->cap) {
        t->cap = (t->n + n + 1) * 2;
        t->p = realloc(t->p, t->cap);
    }
    memcpy(t->p + t->n, s, n);
    t->n += n;
    t->p[t->n] = 0;
}

static void adds(Texto *t, const char *s) { add(t, s, strlen(s)); }

static void addf(Texto *t, const char *fmt, const char *a, const char *b) {
    char linha[512];
    snprintf(linha, sizeof linha, fmt, a, b);
    adds(t, linha);
}

/* texto de <tag>...</tag> dentro de [ini, fim); vazio se não houver */
static int campo(const char *ini, const char *fim, const char *tag, char *saida, size_t tam) {
    char abre[40], fecha[40];
    snprintf(abre, sizeof abre, "<%s>", tag);
    snprintf(fecha, sizeof fecha, "</%s>", tag);
    saida[0] = 0;
    const char *a = strstr(ini, abre);
    if (!a || a >= fim) return 0;
    a += strlen(abre);
    const char *b = strstr(a, fecha);
    if (!b || b > fim || (size_t) (b - a) >= tam) return 0;
    memcpy(saida, a, b - a);
    saida[b - a] = 0;
    return 1;
}

/* valor decimal em unidades de 10^-casas; -1 se não for número */
static long long decimal(const char *s, int casas) {
    long long v = 0;
    int dig = 0, frac = -1;
    for (; *s; s++) {
        if (*s == '.' && frac < 0) { frac = 0; continue; }
        if (*s < '0' || *s > '9' || frac >= casas) return -1;
        v = v * 10 + (*s - '0');
        dig++;
        if (frac >= 0) frac++;
    }
    if (!dig) return -1;
    for (frac = frac < 0 ? 0 : frac; frac < casas; frac++) v *= 10;
    return v;
}

static void centavos(long long v, char *saida) { sprintf(saida, "%lld.%02lld", v / 100, v % 100); }

/* valor do item em centavos: vProd (qCom x vUnCom, arredondado ou truncado por indRegra) e vItem */
static int valoresItem(const char *det, const char *fim, long long *vProd, long long *vItem, long long *vDesc, long long *vOutro) {
    char q[32], u[32], regra[4], d[32], o[32];
    campo(det, fim, "qCom", q, sizeof q);
    campo(det, fim, "vUnCom", u, sizeof u);
    campo(det, fim, "indRegra", regra, sizeof regra);
    long long qc = decimal(q, 4), vu = decimal(u, 3);
    *vDesc = campo(det, fim, "vDesc", d, sizeof d) ? decimal(d, 2) : 0;
    *vOutro = campo(det, fim, "vOutro", o, sizeof o) ? decimal(o, 2) : 0;
    const char *fimProd = strstr(det, "</prod>");
    if (qc <= 0 || vu < 0 || *vDesc < 0 || *vOutro < 0 || !fimProd || fimProd > fim) return 0;
    /* arredondamento da ABNT NBR 5891 (meio exato vai para o par) ou truncamento */
    long long produto = qc * vu, resto = produto % 100000;
    *vProd = produto / 100000;
    if (strcmp(regra, "T") != 0 && (resto > 50000 || (resto == 50000 && *vProd % 2))) (*vProd)++;
    *vItem = *vProd - *vDesc + *vOutro;
    return *vItem >= 0;
}

static int digito(const char *chave43) {
    int soma = 0, peso = 2;
    for (int i = 42; i >= 0; i--) {
        soma += (chave43[i] - '0') * peso;
        peso = peso == 9 ? 2 : peso + 1;
    }
    int resto = soma % 11;
    return resto < 2 ? 0 : 11 - resto;
}

static char *base64(const unsigned char *s, size_t n) {
    static const char b[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *r = malloc(4 * ((n + 2) / 3) + 1), *p = r;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        *p++ = b[v >> 18 & 63];
        *p++ = b[v >> 12 & 63];
        *p++ = i + 1 < n ? b[v >> 6 & 63] : '=';
        *p++ = i + 2 < n ? b[v & 63] : '=';
    }
    *p = 0;
    return r;
}

/* assinaturaQRCODE: resumo (FNV-1a, 32 bytes) de chave|timestamp|valor|CPF/CNPJ, em base64 */
static char *assinatura(const char *chave, const char *ts, const char *valor, const char *doc) {
    char texto[200];
    unsigned char resumo[32];
    snprintf(texto, sizeof texto, "%s|%s|%s|%s", chave, ts, valor, doc);
    for (int r = 0; r < 4; r++) {
        unsigned long long h = 1469598103934665603ULL + r;
        for (const char *c = texto; *c; c++) h = (h ^ (unsigned char) *c) * 1099511628211ULL;
        memcpy(resumo + 8 * r, &h, 8);
    }
    return base64(resumo, sizeof resumo);
}

static void leEstado(Estado *e) {
    memset(e, 0, sizeof *e);
    FILE *f = fopen(ARQUIVO_ESTADO, "r");
    if (f) {
        if (fscanf(f, "%d %44s %23s %8s %6s %14s %14s", &e->nCFe, e->chave, e->vCFe, e->dEmi, e->hEmi, e->cnpj, e->doc) < 1) e->nCFe = 0;
        fclose(f);
    }
}

static void gravaEstado(const Estado *e) {
    FILE *f = fopen(ARQUIVO_ESTADO, "w");
    if (f) {
        fprintf(f, "%d %s %s %s %s %s %s\n", e->nCFe, *e->chave ? e->chave : "-", *e->vCFe ? e->vCFe : "-", *e->dEmi ? e->dEmi : "-",
                *e->hEmi ? e->hEmi : "-", *e->cnpj ? e->cnpj : "-", *e->doc ? e->doc : "-");
        fclose(f);
    }
}

static int codigoValido(const char *codigo) {
    const char *c = getenv("SAT_CODIGO_ATIVACAO");
    return codigo && strcmp(codigo, c && *c ? c : "12345678") == 0;
}

/* nova chave: UF, AAMM, CNPJ, modelo 59, série, nCFe, código aleatório e dígito; preenche data e hora */
static void novaChave(Estado *e, const char *cnpj, char *chave, char *cNF, char *nCFe, char *dEmi, char *hEmi, char *ts) {
    time_t agora = time(NULL) - 3 * 3600; /* relógio do SAT de SP: horário de Brasília (UTC-3) */
    struct tm *t = gmtime(&agora);
    strftime(dEmi, 9, "%Y%m%d", t);
    strftime(hEmi, 7, "%H%M%S", t);
    strftime(ts, 15, "%Y%m%d%H%M%S", t);
    srand((unsigned) agora ^ (unsigned) getpid() ^ (unsigned) e->nCFe);
    e->nCFe = e->nCFe % 999999 + 1;
    sprintf(nCFe, "%06d", e->nCFe);
    sprintf(cNF, "%06d", rand() % 1000000);
    sprintf(chave, "%s%.4s%s59%s%s%s", UF, dEmi + 2, cnpj, SERIE, nCFe, cNF);
    sprintf(chave + 43, "%d", digito(chave));
}

static const char *responde(char **guardado, Texto *t) {
    free(*guardado);
    *guardado = t->p;
    return t->p;
}

const char *ConsultarSAT(int numeroSessao) {
    static char resposta[128];
    snprintf(resposta, sizeof resposta, "%d|08000|SAT em operação.||", numeroSessao);
    return resposta;
}

static const char *rejeita(char **guardado, int sessao, const char *codigo, const char *motivo) {
    Texto t = {0};
    char s[16];
    sprintf(s, "%d", sessao);
    addf(&t, "%s|%s", s, codigo);
    addf(&t, "|1999|Rejeição: %s||%s", motivo, "");
    return responde(guardado, &t);
}

const char *EnviarDadosVenda(int numeroSessao, const char *codigoDeAtivacao, const char *dadosVenda) {
    static char *resposta;
    char s[16];
    sprintf(s, "%d", numeroSessao);
    if (!codigoValido(codigoDeAtivacao)) {
        Texto t = {0};
        addf(&t, "%s|06001||%s||", s, "Código de ativação inválido.");
        return responde(&resposta, &t);
    }
    const char *x = dadosVenda ? dadosVenda : "";
    const char *inf = strstr(x, "<infCFe"), *ide = strstr(x, "<ide>"), *sign = strstr(x, "</signAC>");
    const char *emit = strstr(x, "<emit>"), *fimEmit = emit ? strstr(emit, "</emit>") : NULL;
    const char *total = strstr(x, "<total>"), *pgto = strstr(x, "<pgto>"), *fimPgto = pgto ? strstr(pgto, "</pgto>") : NULL;
    char cnpj[32], doc[32] = "";
    if (!strstr(x, "<CFe>") || !inf || !ide || !sign || !fimEmit || !total || !fimPgto) {
        return rejeita(&resposta, numeroSessao, "06010", "XML de dados da venda sem os grupos do CF-e.");
    }
    if (!campo(emit, fimEmit, "CNPJ", cnpj, sizeof cnpj) || strlen(cnpj) != 14 || strspn(cnpj, "0123456789") != 14) {
        return rejeita(&resposta, numeroSessao, "06010", "CNPJ do emitente inválido.");
    }
    const char *dest = strstr(x, "<dest>");
    if (dest && !campo(dest, total, "CPF", doc, sizeof doc)) campo(dest, total, "CNPJ", doc, sizeof doc);

    long long vProd, vItem, vDesc, vOutro, somaProd = 0, somaDesc = 0, somaOutro = 0, vCFe = 0, pago = 0;
    int itens = 0;
    for (const char *d = strstr(x, "<det "); d && d < total; d = strstr(d + 1, "<det ")) {
        const char *fimDet = strstr(d, "</det>");
        if (!fimDet || !valoresItem(d, fimDet, &vProd, &vItem, &vDesc, &vOutro)) {
            return rejeita(&resposta, numeroSessao, "06010", "Quantidade ou valor de item inválido.");
        }
        somaProd += vProd, somaDesc += vDesc, somaOutro += vOutro, vCFe += vItem, itens++;
    }
    for (const char *m = strstr(pgto, "<vMP>"); m && m < fimPgto; m = strstr(m + 1, "<vMP>")) {
        char v[32];
        long long valor = campo(m, fimPgto, "vMP", v, sizeof v) ? decimal(v, 2) : -1;
        if (valor < 0) return rejeita(&resposta, numeroSessao, "06010", "Valor do meio de pagamento inválido.");
        pago += valor;
    }
    if (!itens) return rejeita(&resposta, numeroSessao, "06010", "CF-e sem itens.");
    if (pago < vCFe) return rejeita(&resposta, numeroSessao, "06010", "Total dos pagamentos menor que o valor do CF-e.");

    Estado e;
    leEstado(&e);
    char chave[48], cNF[8], nCFe[8], dEmi[9], hEmi[7], ts[15], valor[24], v1[24], v2[24], v3[24];
    novaChave(&e, cnpj, chave, cNF, nCFe, dEmi, hEmi, ts);
    centavos(vCFe, valor);
    char *qr = assinatura(chave, ts, valor, doc);

    /* CF-e: o XML da venda com o que o SAT acrescenta */
    Texto c = {0};
    const char *p = x;
    add(&c, p, inf + 7 - p), p = inf + 7;
    addf(&c, " Id=\"CFe%s\" versao=\"0.07\"%s", chave, "");
    add(&c, p, ide + 5 - p), p = ide + 5;
    addf(&c, "<cUF>" UF "</cUF><cNF>%s</cNF><mod>59</mod><nserieSAT>" SERIE "</nserieSAT><nCFe>%s</nCFe>", cNF, nCFe);
    addf(&c, "<dEmi>%s</dEmi><hEmi>%s</hEmi>", dEmi, hEmi);
    addf(&c, "<cDV>%s</cDV><tpAmb>2</tpAmb>%s", chave + 43, "");
    add(&c, p, sign + 9 - p), p = sign + 9;
    addf(&c, "<assinaturaQRCODE>%s</assinaturaQRCODE>%s", qr, "");
    for (const char *d = strstr(p, "<det "); d && d < total; d = strstr(d + 1, "<det ")) {
        const char *fimDet = strstr(d, "</det>"), *regra = strstr(d, "<indRegra>"), *fimProd = strstr(d, "</prod>");
        valoresItem(d, fimDet, &vProd, &vItem, &vDesc, &vOutro);
        centavos(vProd, v1), centavos(vItem, v2);
        const char *pos = regra && regra < fimProd ? regra : fimProd;
        add(&c, p, pos - p), p = pos;
        addf(&c, "<vProd>%s</vProd>%s", v1, "");
        add(&c, p, fimProd - p), p = fimProd;
        addf(&c, "<vItem>%s</vItem>%s", v2, "");
    }
    add(&c, p, total + 7 - p), p = total + 7;
    centavos(somaProd, v1), centavos(somaDesc, v2), centavos(somaOutro, v3);
    addf(&c, "<ICMSTot><vProd>%s</vProd><vDesc>%s</vDesc>", v1, v2);
    addf(&c, "<vOutro>%s</vOutro></ICMSTot><vCFe>%s</vCFe>", v3, valor);
    centavos(pago - vCFe, v1);
    add(&c, p, fimPgto - p), p = fimPgto;
    addf(&c, "<vTroco>%s</vTroco>%s", v1, "");
    adds(&c, p);

    char *cfe = base64((unsigned char *) c.p, c.n);
    Texto t = {0};
    addf(&t, "%s|06000|0000|Emitido com sucesso + conteudo notas.|||%s", s, "");
    adds(&t, cfe);
    addf(&t, "|%s|CFe%s", ts, chave);
    addf(&t, "|%s|%s", valor, doc);
    addf(&t, "|%s%s", qr, "");
    free(c.p), free(cfe), free(qr);

    strcpy(e.chave, chave), strcpy(e.vCFe, valor), strcpy(e.dEmi, dEmi), strcpy(e.hEmi, hEmi), strcpy(e.cnpj, cnpj), strcpy(e.doc, doc);
    gravaEstado(&e);
    return responde(&resposta, &t);
}

const char *CancelarUltimaVenda(int numeroSessao, const char *codigoDeAtivacao, const char *chave, const char *dadosCancelamento) {
    static char *resposta;
    char s[16];
    sprintf(s, "%d", numeroSessao);
    Texto t = {0};
    if (!codigoValido(codigoDeAtivacao)) {
        addf(&t, "%s|07001||%s||", s, "Código de ativação inválido.");
        return responde(&resposta, &t);
    }
    Estado e;
    leEstado(&e);
    const char *x = dadosCancelamento ? dadosCancelamento : "";
    const char *inf = strstr(x, "<infCFe"), *ide = strstr(x, "<ide>"), *sign = strstr(x, "</signAC>"), *fim = strstr(x, "</infCFe>");
    char chCanc[64];
    snprintf(chCanc, sizeof chCanc, "chCanc=\"%s\"", chave ? chave : "");
    if (!chave || strlen(e.chave) != 44 || strncmp(chave, "CFe", 3) != 0 || strcmp(chave + 3, e.chave) != 0) {
        addf(&t, "%s|07002||%s||", s, "Cupom inválido: a chave não é a do último CF-e emitido.");
        return responde(&resposta, &t);
    }
    if (!strstr(x, "<CFeCanc>") || !inf || !strstr(inf, chCanc) || !ide || !sign || !fim) {
        addf(&t, "%s|07007|1999|%s||", s, "Erro de validação do conteúdo do cancelamento.");
        return responde(&resposta, &t);
    }
    char nova[48], cNF[8], nCFe[8], dEmi[9], hEmi[7], ts[15];
    novaChave(&e, e.cnpj, nova, cNF, nCFe, dEmi, hEmi, ts);
    const char *doc = strcmp(e.doc, "-") ? e.doc : "";
    char *qr = assinatura(nova, ts, e.vCFe, doc);

    /* CF-e de cancelamento: o XML recebido com a identificação do novo cupom e os dados do cancelado */
    Texto c = {0};
    const char *p = x;
    add(&c, p, inf + 7 - p), p = inf + 7;
    addf(&c, " Id=\"CFe%s\" versao=\"0.07\"%s", nova, "");
    add(&c, p, ide - p), p = ide + 5;
    addf(&c, "<dEmi>%s</dEmi><hEmi>%s</hEmi><ide>", e.dEmi, e.hEmi);
    addf(&c, "<cUF>" UF "</cUF><cNF>%s</cNF><mod>59</mod><nserieSAT>" SERIE "</nserieSAT><nCFe>%s</nCFe>", cNF, nCFe);
    addf(&c, "<dEmi>%s</dEmi><hEmi>%s</hEmi>", dEmi, hEmi);
    addf(&c, "<cDV>%s</cDV><tpAmb>2</tpAmb>%s", nova + 43, "");
    add(&c, p, sign + 9 - p), p = sign + 9;
    addf(&c, "<assinaturaQRCODE>%s</assinaturaQRCODE>%s", qr, "");
    const char *emit = strstr(p, "<emit/>"), *total = strstr(p, "<total/>");
    if (emit) add(&c, p, emit - p), p = emit + 7, addf(&c, "<emit><CNPJ>%s</CNPJ></emit>%s", e.cnpj, "");
    if (total) add(&c, p, total - p), p = total + 8, addf(&c, "<total><vCFe>%s</vCFe></total>%s", e.vCFe, "");
    adds(&c, p);

    char *cfe = base64((unsigned char *) c.p, c.n);
    addf(&t, "%s|07000|0000|Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.|||%s", s, "");
    adds(&t, cfe);
    addf(&t, "|%s|CFe%s", ts, nova);
    addf(&t, "|%s|%s", e.vCFe, doc);
    addf(&t, "|%s%s", qr, "");
    free(c.p), free(cfe), free(qr);

    strcpy(e.chave, "-");
    gravaEstado(&e);
    return responde(&resposta, &t);
}
