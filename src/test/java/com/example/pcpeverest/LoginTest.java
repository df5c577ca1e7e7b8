package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class LoginTest extends AppTest {

    private Login telaLogin(String usuario, String senha, String servidor) throws InterruptedException {
        Login login = abrir(iniciarApp("servidor", servidor), Login.class);
        ((TextView) login.findViewById(R.id.usuario)).setText(usuario);
        ((TextView) login.findViewById(R.id.senha)).setText(senha);
        login.findViewById(R.id.btLogin).performClick();
        return login;
    }

    @Test
    public void startOpensLoginWithSavedServer() throws Exception {
        Login login = abrir(iniciarApp("servidor", endereco), Login.class);

        assertEquals(endereco, ((TextView) login.findViewById(R.id.servidor)).getText().toString());
    }

    @Test
    public void loginOpensMenuTitledWithServerAndUser() throws Exception {
        telaLogin("operador", "1234", endereco);

        Principal principal = abrir(Util.context, Principal.class);
        assertEquals("PCP " + endereco.toUpperCase() + " | OPERADOR", ((TextView) principal.findViewById(R.id.tituloLista)).getText().toString());
        assertEquals("operador", Util.getConfig("usuario"));
        ViewGroup menu = principal.findViewById(R.id.conteudo);
        String[] botoes = {"PRODUÇÃO", "PEDIDOS", "Sair"};
        for (int i = 0; i < botoes.length; i++) {
            assertEquals(botoes[i], texto(menu.getChildAt(i), "text"));
            assertNotNull(((ImageView) menu.getChildAt(i).findViewWithTag("img")).getDrawable());
        }
    }

    @Test
    public void refusedPasswordShowsServerMessageAndKeepsLogin() throws Exception {
        Login login = telaLogin("operador", "errada", endereco);

        assertEquals(0xFFFF0000, esperarToast("Usuário ou senha inválidos"));
        assertTrue(login.findViewById(R.id.btLogin).isEnabled());
        assertEquals("", Util.getConfig("usuario"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(Util.context).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsLoginFailure() throws Exception {
        telaLogin("operador", "1234", semServidor());

        TextView status = MainActivity.mainActivity.findViewById(R.id.status);
        esperar(() -> status.getText().toString().equals("Falha no login"));
    }

    @Test
    public void savedCredentialsLogInByThemselves() throws Exception {
        Principal principal = entrar();

        assertEquals(endereco, ((TextView) principal.findViewById(R.id.txtServidor)).getText().toString());
    }

    @Test
    public void sairClearsCredentialsAndClosesMenu() throws Exception {
        Principal principal = entrar();

        ((ViewGroup) ((ViewGroup) principal.findViewById(R.id.conteudo)).getChildAt(2)).getChildAt(0).performClick();

        assertEquals("", Util.getConfig("usuario"));
        assertEquals("", Util.getConfig("senha"));
        assertTrue(principal.isFinishing());
    }
}
