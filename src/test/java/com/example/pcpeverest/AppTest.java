package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ServidorErp;

/** Runs the app under Robolectric against the company server's stand-in, started on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ServidorErp servidor;
    /** What a worker types as the server on the login screen. */
    protected String endereco;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = new ServidorErp(0);
        endereco = "localhost:" + servidor.porta() + "/everest";
        MainActivity.mainActivity = null;
        Login.login = null;
        Principal.principal = null;
        Select.setCache(false);
        Select.clearCache();
    }

    @After
    public void pararServidor() throws Exception {
        servidor.parar();
    }

    /** A server address where nothing answers: the app's requests to it fail as on a lost network. */
    protected static String semServidor() throws IOException {
        try (ServerSocket livre = new ServerSocket(0)) {
            return "localhost:" + livre.getLocalPort() + "/everest";
        }
    }

    /** Idles the main looper, where AsyncHttpClient's answers arrive, until the condition holds. */
    protected void esperar(BooleanSupplier condicao) throws InterruptedException {
        long fim = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean())
                return;
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim);
            Thread.sleep(20);
        }
    }

    /** Starts the app with these settings (name, value, ...) saved, as it finds them at its start. */
    protected MainActivity iniciarApp(String... config) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        for (int i = 0; i < config.length; i += 2)
            Util.setConfig(config[i], config[i + 1]);
        return main.start().resume().visible().get();
    }

    /** Waits for the activity that {@code de} starts, checks its class and runs it. */
    protected <T extends Activity> T abrir(Activity de, Class<T> classe) throws InterruptedException {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(de).getNextStartedActivity()) != null);
        assertEquals(classe.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent[0]).setup().get();
    }

    /** Starts the app with the stand-in's user saved: it logs in by itself and opens the main menu. */
    protected Principal entrar() throws InterruptedException {
        return abrir(iniciarApp("usuario", "operador", "senha", "1234", "servidor", endereco), Principal.class);
    }

    /** Logs in and taps the main menu's button (0 PRODUÇÃO, 1 PEDIDOS): the list it opens, first page shown. */
    protected Lista abrirLista(int botao) throws InterruptedException {
        Principal principal = entrar();
        ((ViewGroup) ((ViewGroup) principal.findViewById(R.id.conteudo)).getChildAt(botao)).getChildAt(0).performClick();
        Lista lista = abrir(principal, Lista.class);
        esperar(() -> linhas(lista) > 0);
        return lista;
    }

    /** Taps the first row of a list and runs the screen that it opens. */
    protected <T extends Activity> T abrirPrimeira(Lista lista, Class<T> classe) throws InterruptedException {
        linha(lista, 0).performClick();
        return abrir(lista, classe);
    }

    protected static int linhas(Activity tela) {
        ListView lista = tela.findViewById(R.id.list);
        return lista.getAdapter() == null ? 0 : lista.getAdapter().getCount();
    }

    protected static View linha(Activity tela, int i) {
        ListView lista = tela.findViewById(R.id.list);
        shadowOf(lista).populateItems();
        return lista.getChildAt(i);
    }

    protected static ViewGroup conteudo(Activity tela) {
        return tela.findViewById(R.id.conteudo);
    }

    /** Types the value into the form's field tagged campo and taps Salvar. */
    protected static void salvar(Activity tela, String campo, String valor) {
        ((TextView) conteudo(tela).findViewWithTag(campo)).setText(valor);
        tela.findViewById(R.id.btSalvar).performClick();
    }

    /** Waits for the app's custom toast with this message, and returns its colour. */
    protected int esperarToast(String msg) throws InterruptedException {
        esperar(() -> ShadowToast.getLatestToast() != null
            && msg.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg)).getText().toString()));
        return ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor();
    }

    /** Taps the button that shows this text below raiz. */
    protected static void tocar(View raiz, String texto) {
        ArrayList<View> botoes = new ArrayList<>();
        raiz.findViewsWithText(botoes, texto, View.FIND_VIEWS_WITH_TEXT);
        botoes.get(0).performClick();
    }

    /** Answers the confirmation dialog that the app shows. */
    protected static void responder(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
    }

    protected static String texto(View raiz, String tag) {
        return ((TextView) raiz.findViewWithTag(tag)).getText().toString();
    }
}
