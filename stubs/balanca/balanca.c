/* Substituto da biblioteca da balança Toledo (libP05.so, interface ToledoDll, carregada por JNA no PDV e
 * no PDV Touch). Só as funções chamadas: DeterminaUmStopBit, AbrePorta e PegaPeso. O peso "sobre a balança"
 * é o do arquivo peso.txt da pasta que o PDV passa a PegaPeso ("C:\Maxima\" = C:/Maxima/peso.txt na pasta de
 * trabalho), em kg ("1,235" ou "1.235"); PegaPeso o devolve em 6 caracteres ("01,235").
 * Compilação: scripts/dispositivos.sh. */
#include <stdio.h>
#include <string.h>

static int portaAberta;

int DeterminaUmStopBit(void) {
    return 1;
}

int AbrePorta(int porta, int velocidade, int bits, int paridade) {
    (void) velocidade, (void) bits, (void) paridade;
    portaAberta = porta > 0;
    return portaAberta;
}

int PegaPeso(int tipo, char *pesoSaida, const char *pasta) {
    char caminho[512], linha[64], saida[16];
    (void) tipo;
    if (!portaAberta || !pesoSaida) return 0;
    snprintf(caminho, sizeof caminho, "%speso.txt", pasta ? pasta : "");
    for (char *c = caminho; *c; c++) if (*c == '\\') *c = '/';
    FILE *f = fopen(caminho, "r");
    if (!f) return 0;
    int lido = fgets(linha, sizeof linha, f) != NULL;
    fclose(f);
    if (!lido) return 0;
    /* gramas: parte inteira em kg e até 3 casas decimais */
    long gramas = 0;
    int casas = -1, digitos = 0;
    for (char *c = linha; *c && *c != '\n' && *c != '\r'; c++) {
        if ((*c == ',' || *c == '.') && casas < 0) casas = 0;
        else if (*c >= '0' && *c <= '9') {
            if (casas >= 3) continue;
            gramas = gramas * 10 + (*c - '0');
            digitos++;
            if (casas >= 0) casas++;
        } else if (*c != ' ') return 0;
    }
    for (casas = casas < 0 ? 0 : casas; casas < 3; casas++) gramas *= 10;
    if (!digitos || digitos > 9 || gramas > 99999) return 0;
    snprintf(saida, sizeof saida, "%02ld,%03ld", gramas / 1000, gramas % 1000);
    memcpy(pesoSaida, saida, 6);
    return 1;
}
