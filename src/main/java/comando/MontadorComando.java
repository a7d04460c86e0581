/*
 * Turns a module name, a function name and string arguments into one command, either as
 * separator-joined text (montarComando) or as a JSON object (montarComandoJSON). Both pick a
 * per-module list of type codes from ComandosMapa and convert each argument to its code's type.
 * The JSON form also takes key names from ParametrosComando, pairing keys, codes and arguments by
 * position. An unknown module or function, a wrong argument count or a failed conversion gives
 * null. The static fields hold settings shared by every caller.
 */
package comando;

import com.altania.e1.Comunicacao.BaseChannel;

import java.util.ArrayList;

import printer.ConexaoDLL;
import printer.PrinterConfig;

import util.PacketCodec;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MontadorComando {
   private static boolean modoJSON = false;
   private static boolean modoRetorno = false;
   private static BaseChannel comunicacao = new BaseChannel();
   private static ConexaoDLL conexaoDLL = new ConexaoDLL();
   private static PrinterConfig configuracao = new PrinterConfig();
   private static int timeout = 3000;
   private static int indice = 0;
   /**
    * Written after the module, the function and each parameter; the final trim subtracts this
    * string's own length, so it works for a separator of any length.
    */
   private static String separador = ":|";

   public static String getSeparador() {
      return separador;
   }

   public static int getIndice() {
      return indice;
   }

   /**
    * Appends the module, the function and each converted parameter, each followed by the
    * separator, then trims the trailing separator. Returns null for an unknown module or function,
    * for a null parametros, for a length that differs from the type list, or when a conversion
    * throws.
    */
   public static String montarComando(String modulo, String funcao, String... parametros) {
      StringBuilder comando = new StringBuilder();
      ArrayList<Integer> indices = null;
      // Only these three exact strings match; any other module leaves indices null and the method
      // returns null, while a null modulo makes the String switch throw NullPointerException
      // outside the try.
      switch (modulo) {
         case "SAT":
            if (ComandosMapa.getTiposSAT().containsKey(funcao)) {
               indices = (ArrayList<Integer>) ComandosMapa.getTiposSAT().get(funcao);
            }
            break;
         case "Etiqueta":
            if (ComandosMapa.getTiposEtiqueta().containsKey(funcao)) {
               indices = (ArrayList<Integer>) ComandosMapa.getTiposEtiqueta().get(funcao);
            }
            break;
         case "Impressor":
            if (ComandosMapa.getTiposImpressora().containsKey(funcao)) {
               indices = (ArrayList<Integer>) ComandosMapa.getTiposImpressora().get(funcao);
            }
            break;
      }

      if (indices == null) {
         return null;
      } else if (parametros != null && parametros.length == indices.size()) {
         // Example: "SAT", "ConsultarSat" and one argument "5" with code 3 leave
         // "SAT:|ConsultarSat:|5:|" (22 chars), trimmed to 20 as "SAT:|ConsultarSat:|5"; with an
         // empty type list and no arguments, the separator after the function is the one removed.
         comando.append(modulo);
         comando.append(getSeparador());
         comando.append(funcao);
         comando.append(getSeparador());

         try {
            // cada código define o tipo para o qual o parâmetro é convertido
            for (int i = 0; i < indices.size(); i++) {
               // Numeric codes re-render the parsed value, so "007" with code 3 becomes "7" and
               // "1" with code 5 becomes "1.0"; codes 7 and 9 copy the text, code 0 writes null
               // whatever was passed, and a code outside 0 to 9 adds neither value nor separator.
               switch (indices.get(i)) {
                  case 0:
                     comando.append("null");
                     comando.append(getSeparador());
                     break;
                  case 1:
                     // A non-numeric or out-of-range value, such as "300" for a byte, throws
                     // NumberFormatException, which the catch turns into a null result.
                     comando.append(Byte.parseByte(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 2:
                     comando.append(Short.parseShort(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 3:
                     comando.append(Integer.parseInt(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 4:
                     comando.append(Long.parseLong(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 5:
                     comando.append(Float.parseFloat(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 6:
                     comando.append(Double.parseDouble(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 7:
                     comando.append(parametros[i]);
                     comando.append(getSeparador());
                     break;
                  case 8:
                     // parseBoolean never throws: any text other than "true" in any letter case
                     // becomes false.
                     comando.append(Boolean.parseBoolean(parametros[i]));
                     comando.append(getSeparador());
                     break;
                  case 9:
                     comando.append(parametros[i]);
                     comando.append(getSeparador());
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         // remove o separador final
         return PacketCodec.truncar(comando.toString(), comando.length() - getSeparador().length());
      } else {
         return null;
      }
   }

   /**
    * Builds {"Modulo":m,"Comando":[{"Funcao":f,"Parametros":[{key:value,...}]}]}, with keys from
    * ParametrosComando and values converted by the same type codes as montarComando.
    */
   public static String montarComandoJSON(String modulo, String funcao, String... parametros) {
      JSONObject objPrincipal = new JSONObject();
      JSONArray comandos = new JSONArray();
      JSONArray params = new JSONArray();
      JSONObject funcaoObj = new JSONObject();
      JSONObject paramObj = new JSONObject();
      ArrayList<String> chaves = null;
      ArrayList<Integer> indices = null;
      switch (modulo) {
         case "SAT":
            if (ParametrosComando.getComandosSAT().containsKey(funcao)) {
               chaves = (ArrayList<String>) ParametrosComando.getComandosSAT().get(funcao);
               // If ComandosMapa has no entry for a function that ParametrosComando lists, indices
               // stays null and the check below returns null.
               indices = (ArrayList<Integer>) ComandosMapa.getTiposSAT().get(funcao);
            }
            break;
         case "Etiqueta":
            if (ParametrosComando.getComandosEtiqueta().containsKey(funcao)) {
               chaves = (ArrayList<String>) ParametrosComando.getComandosEtiqueta().get(funcao);
               indices = (ArrayList<Integer>) ComandosMapa.getTiposEtiqueta().get(funcao);
            }
            break;
         case "Impressor":
            if (ParametrosComando.getComandosImpressora().containsKey(funcao)) {
               chaves = (ArrayList<String>) ParametrosComando.getComandosImpressora().get(funcao);
               indices = (ArrayList<Integer>) ComandosMapa.getTiposImpressora().get(funcao);
            }
            break;
      }

      // The count is checked against the key list, then the loop walks the type list, reading
      // chaves.get(i) and parametros[i] at the same position.
      if (chaves != null && indices != null && parametros != null && parametros.length == chaves.size()) {
         try {
            for (int i = 0; i < indices.size(); i++) {
               switch (indices.get(i)) {
                  case 0:
                     // In org.json, put with a null value removes the key, so code-0 parameters
                     // are absent from the output object.
                     paramObj.put(chaves.get(i), (Object) null);
                     break;
                  case 1:
                     paramObj.put(chaves.get(i), Byte.parseByte(parametros[i]));
                     break;
                  case 2:
                     paramObj.put(chaves.get(i), Short.parseShort(parametros[i]));
                     break;
                  case 3:
                     paramObj.put(chaves.get(i), Integer.parseInt(parametros[i]));
                     break;
                  case 4:
                     paramObj.put(chaves.get(i), Long.parseLong(parametros[i]));
                     break;
                  case 5:
                     paramObj.put(chaves.get(i), Float.parseFloat(parametros[i]));
                     break;
                  case 6:
                     paramObj.put(chaves.get(i), Double.parseDouble(parametros[i]));
                     break;
                  case 7:
                     paramObj.put(chaves.get(i), parametros[i]);
                     break;
                  case 8:
                     paramObj.put(chaves.get(i), Boolean.parseBoolean(parametros[i]));
                     break;
                  case 9:
                     paramObj.put(chaves.get(i), parametros[i]);
               }
            }

            // A function with no parameters still yields "Parametros":[{}], one empty object in
            // the array.
            params.put(paramObj);
            funcaoObj.put("Funcao", funcao);
            funcaoObj.put("Parametros", params);
            comandos.put(funcaoObj);
            objPrincipal.put("Modulo", modulo);
            objPrincipal.put("Comando", comandos);
            return objPrincipal.toString();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      } else {
         return null;
      }
   }

   public static int getTimeout() {
      return timeout;
   }

   public static boolean isModoJSON() {
      return modoJSON;
   }

   public static boolean isModoRetorno() {
      return modoRetorno;
   }
}
