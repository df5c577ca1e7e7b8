package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProducaoTest extends AppTest {

    /** Production 12, the list's first row, with its two outputs from the stand-in's seed. */
    private Producao abrirProducao() throws InterruptedException {
        Producao producao = abrirPrimeira(abrirLista(0), Producao.class);
        esperar(() -> linhas(producao) == 2 && item(producao).getCount() == 3 && !texto(conteudo(producao), "lote").isEmpty());
        return producao;
    }

    private static Select item(Producao producao) {
        return conteudo(producao).findViewWithTag("FK_item");
    }

    @Test
    public void productionShowsItsDataItemsAndOutputs() throws Exception {
        Producao producao = abrirProducao();

        assertEquals("12", texto(conteudo(producao), "PK_producao"));
        assertEquals("L2612", texto(conteudo(producao), "lote"));
        assertEquals("13/07/2026 07:00", texto(conteudo(producao), "dhRegistro"));
        assertEquals("Bobina PE 18 micras", item(producao).getSelectedItem());
        assertEquals("1", item(producao).get());
        assertEquals("18", texto(conteudo(producao), "gramatura"));
        assertEquals("190", texto(conteudo(producao), "altura"));
        assertEquals("Filme stretch", texto(linha(producao, 1), "xProd"));
    }

    @Test
    public void salvarRecordsOutputAndClearsQuantity() throws Exception {
        Producao producao = abrirProducao();
        item(producao).setSelection(2);

        salvar(producao, "quantidade", "250,5");

        esperar(() -> linhas(producao) == 3);
        assertEquals("Filme stretch", texto(linha(producao, 2), "xProd"));
        assertEquals("250.5", texto(linha(producao, 2), "quantidade"));
        assertEquals("", texto(conteudo(producao), "quantidade"));

        salvar(producao, "quantidade", "");
        assertEquals(0xFFFF0000, esperarToast("Informe a quantidade"));
        assertEquals(3, linhas(producao));
    }

    @Test
    public void excluirAsksThenDeletesOutput() throws Exception {
        Producao producao = abrirProducao();

        tocar(linha(producao, 0), "Excluir");
        responder(DialogInterface.BUTTON_NEGATIVE);
        tocar(linha(producao, 0), "Excluir");
        responder(DialogInterface.BUTTON_POSITIVE);

        esperar(() -> linhas(producao) == 1);
        assertEquals("Filme stretch", texto(linha(producao, 0), "xProd"));
    }

    @Test
    public void imprimirAsksThenPrintsLabel() throws Exception {
        Producao producao = abrirProducao();

        tocar(linha(producao, 1), "Imprimir");
        responder(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0xFF00FF00, esperarToast("Etiqueta 4 enviada para a impressora"));
        assertEquals("codigo=4 lote=L2612 item=Filme stretch quantidade=760.250", servidor.impressoes.get(0));
    }

    @Test
    public void finalizarClosesProductionToNewOutputs() throws Exception {
        Producao producao = abrirProducao();

        producao.findViewById(R.id.btFinalizar).performClick();
        esperarToast("Produção finalizada");

        salvar(producao, "quantidade", "10");
        assertEquals(0xFFFF0000, esperarToast("Produção finalizada: não aceita novas saídas"));
        assertEquals(2, linhas(producao));
    }

    @Test
    public void lostNetworkOnSalvarOrFinalizarKeepsTheLogin() throws Exception {
        Producao producao = abrirProducao();
        Util.setURLServidor(semServidor());

        salvar(producao, "quantidade", "10");
        assertEquals(0xFFFF0000, esperarToast("Falha ao salvar"));
        producao.findViewById(R.id.btFinalizar).performClick();
        esperarToast("Falha ao finalizar");

        assertTrue(producao.findViewById(R.id.btSalvar).isEnabled());
        assertEquals("operador", Util.getConfig("usuario"));
        assertNull(shadowOf(Util.context).getNextStartedActivity());
    }

    @Test
    public void cachedItemsFollowEachFilter() throws Exception {
        Select item = item(abrirProducao());
        Select.setCache(true);

        for (String PK_item : new String[]{"1", "2"}) {
            ArrayList<HashMap<String, Object>> campos = new ArrayList<>();
            campos.add(new HashMap<>(Map.of("campo", "xProd")));
            item.carregarDados("EST_item", campos, "PK_item", "PK_item = " + PK_item);
            esperar(() -> item.getCount() == 1 && item.get().equals(PK_item));
        }
    }
}
