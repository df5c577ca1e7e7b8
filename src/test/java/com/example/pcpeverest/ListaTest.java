package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class ListaTest extends AppTest {

    private static String info(Lista lista) {
        return ((TextView) lista.findViewById(R.id.infoLista)).getText().toString();
    }

    private void clicar(Lista lista, int botao, String info) throws InterruptedException {
        lista.findViewById(botao).performClick();
        esperar(() -> info(lista).equals(info));
    }

    private void pesquisar(Lista lista, String texto) {
        ((TextView) lista.findViewById(R.id.pesquisar)).setText(texto);
        lista.findViewById(R.id.btPesquisar).performClick();
    }

    @Test
    public void producoesPagesSearchesAndOpensProduction() throws Exception {
        Lista lista = abrirLista(0);

        assertEquals("PCP " + endereco.toUpperCase() + " - Produções", ((TextView) lista.findViewById(R.id.tituloLista)).getText().toString());
        assertEquals("Exibindo 0 a 10 de 12", info(lista));
        assertTrue(((TextView) lista.findViewById(R.id.infoLista2)).getText().toString().startsWith("Tempo "));
        assertEquals(10, linhas(lista));
        assertEquals("12", texto(linha(lista, 0), "PK_producao"));
        assertEquals("L2612", texto(linha(lista, 0), "lote"));

        clicar(lista, R.id.proximo, "Exibindo 10 a 20 de 12");
        assertEquals(2, linhas(lista));
        clicar(lista, R.id.anterior, "Exibindo 0 a 10 de 12");
        clicar(lista, R.id.ultimo, "Exibindo 2 a 12 de 12");
        assertEquals("10", texto(linha(lista, 0), "PK_producao"));
        clicar(lista, R.id.primeiro, "Exibindo 0 a 10 de 12");

        pesquisar(lista, "L2605");
        esperar(() -> linhas(lista) == 1);
        assertEquals("5", abrirPrimeira(lista, Producao.class).getIntent().getStringExtra("PK_producao"));

        lista.findViewById(R.id.btVoltar).performClick();
        assertTrue(lista.isFinishing());
    }

    @Test
    public void vendasPagesSearchesAndOpensOrder() throws Exception {
        Lista lista = abrirLista(1);

        assertEquals("PCP " + endereco.toUpperCase() + " - Vendas", ((TextView) lista.findViewById(R.id.tituloLista)).getText().toString());
        assertEquals("Exibindo 0 a 10 de 12", info(lista));
        assertEquals("Doces Lima", texto(linha(lista, 0), "cliente"));
        clicar(lista, R.id.proximo, "Exibindo 10 a 20 de 12");
        assertEquals("2", texto(linha(lista, 0), "PK_venda"));

        pesquisar(lista, "boa vista");
        esperar(() -> info(lista).equals("Exibindo 0 a 10 de 1"));
        assertEquals("1", abrirPrimeira(lista, Venda.class).getIntent().getStringExtra("PK_venda"));
    }

    @Test
    public void searchMatchingNothingEmptiesList() throws Exception {
        Lista lista = abrirLista(0);

        pesquisar(lista, "nada assim");

        esperar(() -> info(lista).equals("Exibindo 0 a 10 de 0"));
        assertEquals(0, linhas(lista));
    }
}
