/*
 * Checks that MontadorComando turns a module, a function and its arguments into either a
 * ':|'-joined string or a JSON command, and that it answers null for bad input. It also checks
 * that ParametrosComando and ComandosMapa describe the same functions with matching parameter
 * counts.
 */
package comando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MontadorComandoTest {
    @Test
    public void buildsCommandsForEachModule() throws Exception {
        // Parts are joined with ':|', and a call with no arguments, as on the next line, ends at
        // the function name.
        assertEquals("Impressor:|Corte:|5", MontadorComando.montarComando("Impressor", "Corte", "5"));
        assertEquals("SAT:|GetVersaoDLL", MontadorComando.montarComando("SAT", "GetVersaoDLL"));
        assertEquals("SAT:|ConsultarSat:|12", MontadorComando.montarComando("SAT", "ConsultarSat", "12"));
        // Boolean arguments come out in lower case, so 'TRUE' is written as 'true'.
        assertEquals("Etiqueta:|SetMirror:|true", MontadorComando.montarComando("Etiqueta", "SetMirror", "TRUE"));

        // The JSON form nests the function under a 'Comando' array and its arguments, keyed by
        // name, under 'Parametros'. The first argument becomes dados and the last becomes tamanho.
        JSONObject json = new JSONObject(MontadorComando.montarComandoJSON("Impressor", "ImpressaoTexto", "Ola", "1", "0", "2"));
        assertEquals("Impressor", json.getString("Modulo"));
        JSONObject function = json.getJSONArray("Comando").getJSONObject(0);
        assertEquals("ImpressaoTexto", function.getString("Funcao"));
        JSONObject params = function.getJSONArray("Parametros").getJSONObject(0);
        assertEquals("Ola", params.getString("dados"));
        assertEquals(2, params.getInt("tamanho"));
    }

    @Test
    public void wrongCountUnknownOrOutOfRangeGiveNull() {
        // Corte takes one argument, so calling it with none gives null rather than a partial
        // command.
        assertNull(MontadorComando.montarComando("Impressor", "Corte"));
        assertNull(MontadorComando.montarComando("Impressor", "Inexistente", "1"));
        // An unknown module is rejected even when the function exists in another module.
        assertNull(MontadorComando.montarComando("Fiscal", "Corte", "1"));
        // 99999999999 is rejected as out of range; it is also larger than 2147483647, the largest
        // int.
        assertNull(MontadorComando.montarComando("Impressor", "Corte", "99999999999"));
        // The JSON builder applies the same checks: a non-numeric quantity and a missing argument
        // both give null.
        assertNull(MontadorComando.montarComandoJSON("Etiqueta", "SetQtde", "x"));
        assertNull(MontadorComando.montarComandoJSON("SAT", "ConsultarSat"));
    }

    @Test
    public void everyFunctionHasOneTypePerParameter() {
        List<Map> names = List.of(ParametrosComando.getComandosSAT(), ParametrosComando.getComandosEtiqueta(),
                ParametrosComando.getComandosImpressora());
        List<Map> types = List.of(ComandosMapa.getTiposSAT(), ComandosMapa.getTiposEtiqueta(),
                ComandosMapa.getTiposImpressora());
        // Index i pairs the SAT, Etiqueta and printer tables in the order both lists were built,
        // so the two lists must keep the same order.
        for (int i = 0; i < 3; i++) {
            assertEquals(names.get(i).keySet(), types.get(i).keySet());
            for (Object function : names.get(i).keySet()) {
                // The function name is the failure message, so a mismatch points straight at the
                // function whose parameter names and types differ in count.
                assertEquals(function.toString(), ((List) names.get(i).get(function)).size(),
                        ((List) types.get(i).get(function)).size());
            }
        }
    }
}
