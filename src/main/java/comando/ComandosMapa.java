package comando;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-module tables that map a function name to the type codes of its parameters, in the order of
 * ParametrosComando's name lists (same keys, same length). The codes are the ones MontadorComando
 * converts to: 0 none, 1 byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 and 9 text, 8
 * boolean. Each code follows from the parameter's name: texts (models, connections, codes, data,
 * names, paths) are 7, flags are 8, and every other parameter (types, sizes, coordinates,
 * counts, sessions, ports) is an int.
 */
abstract class ComandosMapa {
      private static final Set<String> TEXTO = new HashSet<>(Arrays.asList(
              "modelo", "conexao", "codATV", "dadosVenda", "codAtivacao", "xmlRetornoVenda", "cnpjSH",
              "signAC", "numeroCFe", "dados", "cnpj", "dadosCancelamento", "dadosConfiguracao",
              "assinaturaAC", "novoCodigo", "confNovoCodigo", "parity", "texto", "codigo", "priZip",
              "secZip", "nome", "modulo", "formato", "arquivo", "caminho", "key", "assQRCode", "csc",
              "path"));
      private static final Set<String> BOOLEANO = new HashSet<>(Arrays.asList("modoContinuo", "mirror"));

      private static final HashMap tiposSAT = tipos(ParametrosComando.getComandosSAT());
      private static final HashMap tiposEtiqueta = tipos(ParametrosComando.getComandosEtiqueta());
      private static final HashMap tiposImpressora = tipos(ParametrosComando.getComandosImpressora());

      private static HashMap tipos(HashMap<String, ArrayList<String>> comandos) {
        HashMap<String, ArrayList<Integer>> tipos = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> comando : comandos.entrySet()) {
          ArrayList<Integer> lista = new ArrayList<>();
          for (String nome : comando.getValue()) {
            lista.add(TEXTO.contains(nome) ? 7 : BOOLEANO.contains(nome) ? 8 : 3);
          }
          tipos.put(comando.getKey(), lista);
        }
        return tipos;
      }

      static HashMap getTiposSAT() {
        return tiposSAT;
      }

      static HashMap getTiposEtiqueta() {
        return tiposEtiqueta;
      }

      static HashMap getTiposImpressora() {
        return tiposImpressora;
      }
}
