/*
 * Holds, for each of the three modules, a table from function name to the ordered list of
 * parameter key names that montarComandoJSON writes as JSON keys. A static initializer fills
 * comandosSAT, comandosEtiqueta and comandosImpressora when the class is first used, and the
 * package-private getters return those same maps. Position i in a list names the argument at index
 * i and pairs with type code i in ComandosMapa, and the list size is the argument count a caller
 * must pass. Empty lists mark functions that take no arguments.
 */
package comando;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Abstract and package-private with private static fields, so it is reached through its getters
 * from inside the package comando.
 */
abstract class ParametrosComando {
      /**
       * Raw HashMap keyed by function name; montarComandoJSON casts each value to
       * ArrayList<String> outside its try, so a value that is not a java.util.ArrayList makes that
       * cast throw ClassCastException.
       */
      private static HashMap comandosSAT = new HashMap();
      /**
       * Looked up when modulo is "Etiqueta"; the same function name may sit in the other maps
       * without clashing, since the module picks the map first.
       */
      private static HashMap comandosEtiqueta = new HashMap();
      /**
       * Table for modulo "Impressor"; MontadorComando selects it by that string, not by this
       * field's name.
       */
      private static HashMap comandosImpressora = new HashMap();
      /**
       * Each list wraps Arrays.asList in new ArrayList because Arrays.asList returns a fixed-size
       * list whose class is not java.util.ArrayList, and the cast in MontadorComando would throw
       * on it.
       */
      private static ArrayList parametrosVendaSAT = new ArrayList(Arrays.asList("tipoCP", "modelo", "conexao", "param", "nSessao", "codATV", "dadosVenda"));
      /**
       * Key names are emitted verbatim as JSON keys, so this list sends "tipo" and "codAtivacao"
       * where the sale list above sends "tipoCP" and "codATV"; each must match what the receiver
       * reads for its own function.
       */
      private static ArrayList parametrosCancelaVendaSAT = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "codAtivacao", "xmlRetornoVenda"));
      /**
       * Three names, so ConsultarStatusEspecifico needs exactly three arguments: the first fills
       * "indStatus", the second "numSessao", the third "codAtivacao".
       */
      private static ArrayList parametrosConsultarStatus = new ArrayList(Arrays.asList("indStatus", "numSessao", "codAtivacao"));
      private static ArrayList parametrosCriaXMLCancelamento = new ArrayList(Arrays.asList("cnpjSH", "signAC", "numeroCFe"));
      private static ArrayList parametrosDecodificaBase64 = new ArrayList(Arrays.asList("dados"));
      /**
       * Pairing is by index only, so swapping two entries would send each value under the other's
       * key without any error.
       */
      private static ArrayList parametrosAtivarSAT = new ArrayList(Arrays.asList("numSessao", "subComando", "codAtivacao", "cnpj", "cUF"));
      private static ArrayList parametrosEnviarDadosVenda = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "dadosVenda"));
      private static ArrayList parametrosCancelarUltimaVenda = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "numeroCFe", "dadosCancelamento"));
      private static ArrayList parametrosConsultarSat = new ArrayList(Arrays.asList("numSessao"));
      private static ArrayList parametrosTesteFimAFim = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "dadosVenda"));
      private static ArrayList parametrosConsultarStatusOperacional = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      /**
       * Shares its first two keys with most SAT lists, but each function owns a separate list
       * object, so editing one leaves the others unchanged.
       */
      private static ArrayList parametrosConsultarNumeroSessao = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "cNumeroDeSessao"));
      private static ArrayList parametrosConsultarUltimaSessao = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      private static ArrayList parametrosConfigurarInterfaceRede = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "dadosConfiguracao"));
      private static ArrayList parametrosAssociarAssinatura = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "cnpjSH", "assinaturaAC"));
      private static ArrayList parametrosAtualizarSoftware = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      private static ArrayList parametrosExtrairLogs = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      private static ArrayList parametrosBloquearSAT = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      private static ArrayList parametrosDesbloquearSAT = new ArrayList(Arrays.asList("numSessao", "codAtivacao"));
      /**
       * Five keys, so TrocarCodigoDeAtivacao takes five arguments, tied with AtivarSAT as the
       * longest SAT list after the sale lists of seven and six.
       */
      private static ArrayList parametrosTrocarCodigoAtivacao = new ArrayList(Arrays.asList("numSessao", "codAtivacao", "opcao", "novoCodigo", "confNovoCodigo"));
      /**
       * Empty list: GetVersaoDLL under "SAT" takes no arguments, so parametros must be an empty
       * array and the JSON carries "Parametros":[{}].
       */
      private static ArrayList listaVersaoDLLSAT = new ArrayList();
      /**
       * These label lists open with "tipo", "modelo", "conexao", "param" and then the setting's
       * own key, so those four arguments come first for each such function.
       */
      private static ArrayList parametrosSetAlturaGap = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "altura"));
      private static ArrayList parametrosSetTipoTransferencia = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "transferencia"));
      /**
       * Four connection keys followed by four more, so SetBaudrate needs eight arguments.
       */
      private static ArrayList parametrosSetBaudrate = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "baudrate", "dataLength", "parity", "stopBit"));
      private static ArrayList parametrosSetSymbolASD = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "symbol"));
      /**
       * From here to SetMirror the setter lists hold no connection keys and one key each, except
       * SetTamPixel with two, so these functions take a single argument.
       */
      private static ArrayList parametrosSetMedidas = new ArrayList(Arrays.asList("medida"));
      private static ArrayList parametrosSetBackfeed = new ArrayList(Arrays.asList("backfeed"));
      private static ArrayList parametrosSetPrintStPos = new ArrayList(Arrays.asList("printStPos"));
      private static ArrayList parametrosSetSensor = new ArrayList(Arrays.asList("sensor"));
      private static ArrayList parametrosSetModoContinuo = new ArrayList(Arrays.asList("modoContinuo"));
      private static ArrayList parametrosSetLength = new ArrayList(Arrays.asList("length"));
      private static ArrayList parametrosSetOffsetLinha = new ArrayList(Arrays.asList("offsetLinha"));
      private static ArrayList parametrosSetOffsetColuna = new ArrayList(Arrays.asList("offsetColuna"));
      private static ArrayList parametrosSetVelImpressao = new ArrayList(Arrays.asList("velImpressao"));
      /**
       * The one two-key setter in this run; order decides that the first argument lands under
       * "largura" and the second under "altura".
       */
      private static ArrayList parametrosSetTamPixel = new ArrayList(Arrays.asList("largura", "altura"));
      private static ArrayList parametrosSetCalor = new ArrayList(Arrays.asList("calor"));
      private static ArrayList parametrosSetQtde = new ArrayList(Arrays.asList("qtde"));
      private static ArrayList parametrosSetCortarZero = new ArrayList(Arrays.asList("cortarZero"));
      private static ArrayList parametrosSetLogicImgMode = new ArrayList(Arrays.asList("logicImgMode"));
      private static ArrayList parametrosSetMirror = new ArrayList(Arrays.asList("mirror"));
      /**
       * The three text lists differ only in their second key ("fonte", "tamanho", "symbol"), so
       * each function reports that argument under a different name.
       */
      private static ArrayList parametrosGerarTexto = new ArrayList(Arrays.asList("rotacao", "fonte", "multH", "multV", "coordY", "coordX", "texto"));
      private static ArrayList parametrosGerarTextoASD = new ArrayList(Arrays.asList("rotacao", "tamanho", "multH", "multV", "coordY", "coordX", "texto"));
      private static ArrayList parametrosGerarTextoCourier = new ArrayList(Arrays.asList("rotacao", "symbol", "multH", "multV", "coordY", "coordX", "texto"));
      private static ArrayList parametrosGerarLinha = new ArrayList(Arrays.asList("coordY", "coordX", "comprimento", "altura"));
      private static ArrayList parametrosGerarBox = new ArrayList(Arrays.asList("coordY", "coordX", "comprimento", "altura", "grosBordasH", "grosBordasV"));
      /**
       * Nine keys; "tipo" is second here rather than first as in the connection lists, so one key
       * name can sit at different positions across functions.
       */
      private static ArrayList parametrosGerarBarCode1D = new ArrayList(Arrays.asList("rotacao", "tipo", "largBarrasL", "largBarrasE", "altura", "coordY", "coordX", "codigo", "exibirStr"));
      private static ArrayList parametrosGerarQRCodeAuto = new ArrayList(Arrays.asList("rotacao", "mult", "coordY", "coordX", "codigo"));
      /**
       * Eleven keys, tied with GerarPDF417 as the longest label list; its length must equal the
       * length of its type list in ComandosMapa, since the loop reads both by the same index.
       */
      private static ArrayList parametrosGerarQRCodeManual = new ArrayList(Arrays.asList("rotacao", "mult", "coordY", "coordX", "numModelo", "nvlCorErro", "numMascara", "input", "inputConfig", "numChars8bit", "codigo"));
      private static ArrayList parametrosGerarMaxiCode = new ArrayList(Arrays.asList("rotacao", "coordY", "coordX", "priZip", "secZip", "country", "serClass", "codigo"));
      private static ArrayList parametrosGerarDataMatrix = new ArrayList(Arrays.asList("rotacao", "mult", "coordY", "coordX", "rows", "columns", "codigo"));
      private static ArrayList parametrosGerarDataBar = new ArrayList(Arrays.asList("rotacao", "barRatio", "altura", "coordY", "coordX", "tipo", "pxMult", "numLinData", "codigo"));
      private static ArrayList parametrosGerarDataBarExpanded = new ArrayList(Arrays.asList("rotacao", "barRatio", "altura", "coordY", "coordX", "pxMult", "segsRow", "alphanumeric", "codigo"));
      private static ArrayList parametrosGerarPDF417 = new ArrayList(Arrays.asList("rotacao", "multH", "multV", "coordY", "coordX", "tipo", "secLevel", "aspRatio", "rowNum", "colNum", "codigo"));
      private static ArrayList parametrosGerarImagem = new ArrayList(Arrays.asList("coordY", "coordX", "nome"));
      private static ArrayList parametrosLimpa = new ArrayList(Arrays.asList("keepProps"));
      /**
       * Imprime, Reset, Status, StatusEPL, Feed, Teste and LimpaMemoria each get their own list
       * with the same four connection keys, so a change to one does not reach the others.
       */
      private static ArrayList parametrosImprime = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosReset = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosStatus = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosStatusEPL = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosFeed = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosTeste = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      private static ArrayList parametrosMemoryStatus = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "tipoDados"));
      private static ArrayList parametrosLimpaMemoria = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param"));
      /**
       * LimpaModulo, EnviaImagem and ExcluiImagem all put "modulo" fifth, right after the
       * connection keys.
       */
      private static ArrayList parametrosLimpaModulo = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "modulo"));
      private static ArrayList parametrosEnviaImagem = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "modulo", "formato", "nome", "arquivo"));
      private static ArrayList parametrosExcluiImagem = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "modulo", "nome"));
      /**
       * Empty list for the label GetVersaoDLL, a separate instance from the SAT and printer ones.
       */
      private static ArrayList listaVersaoDLLImpressora = new ArrayList();
      private static ArrayList parametrosDespejarArquivo = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "param", "caminho"));
      /**
       * Uses "parametro" as its fourth key where the label lists use "param"; since names are sent
       * as written, this function's JSON carries "parametro".
       */
      private static ArrayList parametrosAbreConexaoImpressora = new ArrayList(Arrays.asList("tipo", "modelo", "conexao", "parametro"));
      /**
       * Empty: FechaConexaoImpressora is built with no arguments.
       */
      private static ArrayList listaFechaConexaoImpressora = new ArrayList();
      /**
       * None of the printer lists from here on holds "modelo" or "conexao"; "dados" is first for
       * text and QR code but second for barcodes, after "tipo".
       */
      private static ArrayList parametrosImpressaoTexto = new ArrayList(Arrays.asList("dados", "posicao", "stilo", "tamanho"));
      private static ArrayList parametrosCorte = new ArrayList(Arrays.asList("avanco"));
      private static ArrayList parametrosImpressaoQRCode = new ArrayList(Arrays.asList("dados", "tamanho", "nivelCorrecao"));
      private static ArrayList parametrosImpressaoCodigoBarras = new ArrayList(Arrays.asList("tipo", "dados", "altura", "largura", "HRI"));
      private static ArrayList parametrosAvancaPapel = new ArrayList(Arrays.asList("linhas"));
      private static ArrayList parametrosStatusImpressora = new ArrayList(Arrays.asList("param"));
      /**
       * One of several empty lists for printer functions that take no arguments, each its own
       * instance.
       */
      private static ArrayList listaAbreGavetaAltania = new ArrayList();
      private static ArrayList parametrosAbreGaveta = new ArrayList(Arrays.asList("pino", "ti", "tf"));
      private static ArrayList listaInicializaImpressora = new ArrayList();
      private static ArrayList parametrosDefinePosicao = new ArrayList(Arrays.asList("posicao"));
      private static ArrayList parametrosSinalSonoro = new ArrayList(Arrays.asList("qtd", "tempoInicio", "tempoFim"));
      private static ArrayList parametrosImprimeImagemMemoria = new ArrayList(Arrays.asList("key", "scala"));
      /**
       * The three XML print lists start with "dados" and end with "param", with extra keys between
       * them for cancellation and NFCe.
       */
      private static ArrayList parametrosImprimeXMLSAT = new ArrayList(Arrays.asList("dados", "param"));
      private static ArrayList parametrosImprimeXMLCancelamentoSAT = new ArrayList(Arrays.asList("dados", "assQRCode", "param"));
      private static ArrayList parametrosImprimeXMLNFCe = new ArrayList(Arrays.asList("dados", "indexcsc", "csc", "param"));
      private static ArrayList listaModoPagina = new ArrayList();
      private static ArrayList parametrosDirecaoImpressao = new ArrayList(Arrays.asList("direcao"));
      private static ArrayList parametrosDefineAreaImpressao = new ArrayList(Arrays.asList("oHorizontal", "oVertical", "dHorizontal", "dVertical"));
      /**
       * Horizontal and vertical position both use the single key "nLnH", so their JSON differs
       * only in the "Funcao" value.
       */
      private static ArrayList parametrosPosicaoHorizontal = new ArrayList(Arrays.asList("nLnH"));
      private static ArrayList parametrosPosicaoVertical = new ArrayList(Arrays.asList("nLnH"));
      private static ArrayList listaImprimeModoPagina = new ArrayList();
      private static ArrayList listaLimpaBufferModoPagina = new ArrayList();
      private static ArrayList listaImprimeMPeRetornaPadrao = new ArrayList();
      private static ArrayList listaModoPadrao = new ArrayList();
      /**
       * Empty list stored under "GetVersaoDLL" in the printer map, so all three modules expose
       * that name with zero arguments.
       */
      private static ArrayList listaGetVersaoDLLImpressora2 = new ArrayList();
      private static ArrayList parametrosImprimeImagem = new ArrayList(Arrays.asList("path"));
      /**
       * Seven keys ending with "dados"; the order must follow the type codes ComandosMapa gives
       * for ImpressaoPDF417.
       */
      private static ArrayList parametrosImpressaoPDF417 = new ArrayList(Arrays.asList("numCols", "numRows", "width", "height", "errCorLvl", "options", "dados"));

      /**
       * Returns the live map, not a copy, so a put or remove by a caller in the package changes
       * what montarComandoJSON accepts for the label module.
       */
      static HashMap getComandosEtiqueta() {
        return comandosEtiqueta;
      }

      /**
       * Same live-map rule, for "SAT".
       */
      static HashMap getComandosSAT() {
        return comandosSAT;
      }

      /**
       * Same live-map rule, for "Impressor".
       */
      static HashMap getComandosImpressora() {
        return comandosImpressora;
      }

      static {
        // Runs once when the class is initialized, so the maps are filled before any getter
        // returns; a name put twice into one map would keep only the later list.
        comandosSAT.put("VendaImpressaSAT", parametrosVendaSAT);
        comandosSAT.put("CancelaVendaImpressaSAT", parametrosCancelaVendaSAT);
        comandosSAT.put("ConsultarStatusEspecifico", parametrosConsultarStatus);
        comandosSAT.put("CriaXMLCancelamentoSAT", parametrosCriaXMLCancelamento);
        comandosSAT.put("DecodificaBase64", parametrosDecodificaBase64);
        // The key is the exact string compared with funcao, so spelling and case must agree with
        // callers; a name missing here makes montarComandoJSON return null.
        comandosSAT.put("AtivarSAT", parametrosAtivarSAT);
        comandosSAT.put("EnviarDadosVenda", parametrosEnviarDadosVenda);
        comandosSAT.put("CancelarUltimaVenda", parametrosCancelarUltimaVenda);
        comandosSAT.put("ConsultarSat", parametrosConsultarSat);
        comandosSAT.put("TesteFimAFim", parametrosTesteFimAFim);
        comandosSAT.put("ConsultarStatusOperacional", parametrosConsultarStatusOperacional);
        comandosSAT.put("ConsultarNumeroSessao", parametrosConsultarNumeroSessao);
        comandosSAT.put("ConsultarUltimaSessaoFiscal", parametrosConsultarUltimaSessao);
        comandosSAT.put("ConfigurarInterfaceDeRede", parametrosConfigurarInterfaceRede);
        comandosSAT.put("AssociarAssinatura", parametrosAssociarAssinatura);
        comandosSAT.put("AtualizarSoftwareSAT", parametrosAtualizarSoftware);
        comandosSAT.put("ExtrairLogs", parametrosExtrairLogs);
        comandosSAT.put("BloquearSAT", parametrosBloquearSAT);
        comandosSAT.put("DesbloquearSAT", parametrosDesbloquearSAT);
        comandosSAT.put("TrocarCodigoDeAtivacao", parametrosTrocarCodigoAtivacao);
        // Last SAT entry, bringing comandosSAT to 21 function names.
        comandosSAT.put("GetVersaoDLL", listaVersaoDLLSAT);
        // Label entries start here and are matched when modulo is "Etiqueta".
        comandosEtiqueta.put("SetAlturaGap", parametrosSetAlturaGap);
        comandosEtiqueta.put("SetTipoTransferencia", parametrosSetTipoTransferencia);
        comandosEtiqueta.put("SetBaudrate", parametrosSetBaudrate);
        comandosEtiqueta.put("SetSymbolASD", parametrosSetSymbolASD);
        comandosEtiqueta.put("SetMedidas", parametrosSetMedidas);
        comandosEtiqueta.put("SetBackfeed", parametrosSetBackfeed);
        comandosEtiqueta.put("SetPrintStPos", parametrosSetPrintStPos);
        comandosEtiqueta.put("SetSensor", parametrosSetSensor);
        comandosEtiqueta.put("SetModoContinuo", parametrosSetModoContinuo);
        comandosEtiqueta.put("SetLength", parametrosSetLength);
        comandosEtiqueta.put("SetOffsetLinha", parametrosSetOffsetLinha);
        comandosEtiqueta.put("SetOffsetColuna", parametrosSetOffsetColuna);
        comandosEtiqueta.put("SetVelImpressao", parametrosSetVelImpressao);
        comandosEtiqueta.put("SetTamPixel", parametrosSetTamPixel);
        comandosEtiqueta.put("SetCalor", parametrosSetCalor);
        comandosEtiqueta.put("SetQtde", parametrosSetQtde);
        comandosEtiqueta.put("SetCortarZero", parametrosSetCortarZero);
        comandosEtiqueta.put("SetLogicImgMode", parametrosSetLogicImgMode);
        comandosEtiqueta.put("SetMirror", parametrosSetMirror);
        comandosEtiqueta.put("GerarTexto", parametrosGerarTexto);
        comandosEtiqueta.put("GerarTextoASD", parametrosGerarTextoASD);
        comandosEtiqueta.put("GerarTextoCourier", parametrosGerarTextoCourier);
        comandosEtiqueta.put("GerarLinha", parametrosGerarLinha);
        comandosEtiqueta.put("GerarBox", parametrosGerarBox);
        comandosEtiqueta.put("GerarBarCode1D", parametrosGerarBarCode1D);
        comandosEtiqueta.put("GerarQRCodeAuto", parametrosGerarQRCodeAuto);
        comandosEtiqueta.put("GerarQRCodeManual", parametrosGerarQRCodeManual);
        comandosEtiqueta.put("GerarMaxiCode", parametrosGerarMaxiCode);
        comandosEtiqueta.put("GerarDataMatrix", parametrosGerarDataMatrix);
        comandosEtiqueta.put("GerarDataBar", parametrosGerarDataBar);
        comandosEtiqueta.put("GerarDataBarExpanded", parametrosGerarDataBarExpanded);
        comandosEtiqueta.put("GerarPDF417", parametrosGerarPDF417);
        comandosEtiqueta.put("GerarImagem", parametrosGerarImagem);
        comandosEtiqueta.put("Limpa", parametrosLimpa);
        comandosEtiqueta.put("Imprime", parametrosImprime);
        comandosEtiqueta.put("Reset", parametrosReset);
        comandosEtiqueta.put("Status", parametrosStatus);
        comandosEtiqueta.put("StatusEPL", parametrosStatusEPL);
        comandosEtiqueta.put("Feed", parametrosFeed);
        comandosEtiqueta.put("Teste", parametrosTeste);
        comandosEtiqueta.put("MemoryStatus", parametrosMemoryStatus);
        comandosEtiqueta.put("LimpaMemoria", parametrosLimpaMemoria);
        comandosEtiqueta.put("LimpaModulo", parametrosLimpaModulo);
        comandosEtiqueta.put("EnviaImagem", parametrosEnviaImagem);
        comandosEtiqueta.put("ExcluiImagem", parametrosExcluiImagem);
        // The label GetVersaoDLL maps to listaVersaoDLLImpressora, declared among the label
        // fields.
        comandosEtiqueta.put("GetVersaoDLL", listaVersaoDLLImpressora);
        comandosEtiqueta.put("DespejarArquivo", parametrosDespejarArquivo);
        // Printer entries start here, used when modulo is "Impressor"; this is the only printer
        // entry whose list holds "modelo" and "conexao".
        comandosImpressora.put("AbreConexaoImpressora", parametrosAbreConexaoImpressora);
        comandosImpressora.put("FechaConexaoImpressora", listaFechaConexaoImpressora);
        comandosImpressora.put("ImpressaoTexto", parametrosImpressaoTexto);
        comandosImpressora.put("Corte", parametrosCorte);
        comandosImpressora.put("ImpressaoQRCode", parametrosImpressaoQRCode);
        comandosImpressora.put("ImpressaoCodigoBarras", parametrosImpressaoCodigoBarras);
        comandosImpressora.put("AvancaPapel", parametrosAvancaPapel);
        comandosImpressora.put("StatusImpressora", parametrosStatusImpressora);
        // A zero-argument function maps to an empty list, so montarComandoJSON accepts it only
        // with parametros.length equal to 0.
        comandosImpressora.put("AbreGavetaAltania", listaAbreGavetaAltania);
        comandosImpressora.put("AbreGaveta", parametrosAbreGaveta);
        comandosImpressora.put("InicializaImpressora", listaInicializaImpressora);
        comandosImpressora.put("DefinePosicao", parametrosDefinePosicao);
        comandosImpressora.put("SinalSonoro", parametrosSinalSonoro);
        comandosImpressora.put("ImprimeImagemMemoria", parametrosImprimeImagemMemoria);
        comandosImpressora.put("ImprimeXMLSAT", parametrosImprimeXMLSAT);
        comandosImpressora.put("ImprimeXMLCancelamentoSAT", parametrosImprimeXMLCancelamentoSAT);
        comandosImpressora.put("ImprimeXMLNFCe", parametrosImprimeXMLNFCe);
        comandosImpressora.put("ModoPagina", listaModoPagina);
        comandosImpressora.put("DirecaoImpressao", parametrosDirecaoImpressao);
        comandosImpressora.put("DefineAreaImpressao", parametrosDefineAreaImpressao);
        comandosImpressora.put("PosicaoImpressaoHorizontal", parametrosPosicaoHorizontal);
        comandosImpressora.put("PosicaoImpressaoVertical", parametrosPosicaoVertical);
        comandosImpressora.put("ImprimeModoPagina", listaImprimeModoPagina);
        comandosImpressora.put("LimpaBufferModoPagina", listaLimpaBufferModoPagina);
        comandosImpressora.put("ImprimeMPeRetornaPadrao", listaImprimeMPeRetornaPadrao);
        comandosImpressora.put("ModoPadrao", listaModoPadrao);
        // The printer GetVersaoDLL uses listaGetVersaoDLLImpressora2, not
        // listaVersaoDLLImpressora, which belongs to the label map.
        comandosImpressora.put("GetVersaoDLL", listaGetVersaoDLLImpressora2);
        comandosImpressora.put("ImprimeImagem", parametrosImprimeImagem);
        // Last registration, bringing the printer map to 29 function names.
        comandosImpressora.put("ImpressaoPDF417", parametrosImpressaoPDF417);
      }
}
