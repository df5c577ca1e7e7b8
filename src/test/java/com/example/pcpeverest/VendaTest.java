package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class VendaTest extends AppTest {

    /** Order 12, the list's first row, whose picking the stand-in seeds with the label code 1 (1.250,5 kg). */
    private Venda abrirVenda() throws InterruptedException {
        Venda venda = abrirPrimeira(abrirLista(1), Venda.class);
        esperar(() -> linhas(venda) == 1);
        return venda;
    }

    private static String totalKg(Venda venda) {
        return ((TextView) venda.findViewById(R.id.totalKg)).getText().toString();
    }

    @Test
    public void orderResumesItsPickingWithItemsAndTotal() throws Exception {
        Venda venda = abrirVenda();

        assertEquals("12", texto(conteudo(venda), "PK_venda"));
        assertEquals("1", texto(conteudo(venda), "PK_separacao"));
        assertEquals("14/07/2026 08:00", texto(conteudo(venda), "dhRegistro"));
        assertEquals("1.250,5", texto(linha(venda, 0), "quantidadeSoma"));
        assertEquals("1250", totalKg(venda));
    }

    @Test
    public void salvarAddsTypedCodeAndRefusesUnknownOrRepeated() throws Exception {
        Venda venda = abrirVenda();

        salvar(venda, "codigo", "2");

        esperar(() -> linhas(venda) == 2);
        assertEquals("2230", totalKg(venda));
        assertEquals("", texto(conteudo(venda), "codigo"));

        salvar(venda, "codigo", "2");
        assertEquals(0xFFFF0000, esperarToast("Código já separado: 2"));
        salvar(venda, "codigo", "999");
        assertEquals(0xFFFF0000, esperarToast("Código não encontrado: 999"));
        assertEquals(2, linhas(venda));
    }

    @Test
    public void scannedCodeIsAddedAndScannerOpensAgain() throws Exception {
        Venda venda = abrirVenda();

        venda.findViewById(R.id.btCodigo).performClick();
        Intent scanner = shadowOf(venda).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        shadowOf(venda).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3"));

        esperar(() -> linhas(venda) == 2);
        assertEquals("2350", totalKg(venda));
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(venda).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void excluirAsksThenDeletesItem() throws Exception {
        Venda venda = abrirVenda();

        tocar(linha(venda, 0), "Excluir");
        responder(DialogInterface.BUTTON_POSITIVE);

        esperar(() -> linhas(venda) == 0);
        assertEquals("0", totalKg(venda));
    }

    @Test
    public void codeBeforeThePickingLoadsStaysTyped() throws Exception {
        Lista lista = abrirLista(1);
        Util.setURLServidor(semServidor());
        Venda venda = abrirPrimeira(lista, Venda.class);

        salvar(venda, "codigo", "2");
        venda.findViewById(R.id.btCodigo).performClick();
        Intent scanner = shadowOf(venda).getNextStartedActivityForResult().intent;
        shadowOf(venda).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3"));

        assertEquals("2", texto(conteudo(venda), "codigo"));
        assertTrue(venda.findViewById(R.id.btSalvar).isEnabled());
    }
}
