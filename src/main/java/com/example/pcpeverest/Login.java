/*
 * Logs in against the configured server and, on success, downloads the PCP configuration before
 * opening Principal. The instance login reads user, password and server from the form, while the
 * static login also accepts a null view so MainActivity can log in again with stored credentials.
 * The server is saved and applied before the request; credentials are stored only when the reply
 * passes Util.tratarRetorno, and a rejection or a failure clears them. When no Login screen has
 * been created, a failed attempt opens one.
 */
package com.example.pcpeverest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class Login extends AppCompatActivity {

    /**
     * Set in onCreate; MainActivity resets it to null when it routes on resume.
     */
    static public Login login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        login = this;

        TextView servidor = findViewById(R.id.servidor);
        servidor.setText(Util.getConfig("servidor"));

    }

    public void login(View view) {
        String usuario = ((TextView) findViewById(R.id.usuario)).getText().toString();
        String senha = ((TextView) findViewById(R.id.senha)).getText().toString();
        String servidor = ((TextView) findViewById(R.id.servidor)).getText().toString();

        login(view, usuario, senha, servidor);

    }

    static public void login(final View view, final String usuario, final String senha, final String servidor) {

        // The button stays disabled while the request runs, and both handlers enable it again.
        if(view != null)
            ((Button) view).setEnabled(false);

        // Must come before the post, because the request URL is built from Util.servidor.
        Util.setConfig("servidor", servidor);
        Util.setURLServidor(servidor);

        HashMap<String, Object> post =
            new HashMap<String, Object>() {{
                put("objeto", "login");
                put("usuario", usuario);
                put("senha", senha);
            }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(view != null)
                    ((Button) view).setEnabled(true);

                boolean retorno = Util.tratarRetorno(responseBody);

                if(retorno) {
                    Util.setConfig("usuario", usuario);
                    Util.setConfig("senha", senha);
                    getDadosPCP();
                } else {
                    Util.setConfig("usuario", "");
                    Util.setConfig("senha", "");
                    // When the login came from MainActivity without a form on screen, a rejection
                    // opens the form; an open form simply stays.
                    if(login == null)
                        Util.context.startActivity(new Intent(Util.context, Login.class));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                MainActivity.setStatus("Falha no login");
                Util.setConfig("usuario", "");
                Util.setConfig("senha", "");

                if(view != null)
                    ((Button) view).setEnabled(true);

                if(login == null)
                    Util.context.startActivity(new Intent(Util.context, Login.class));

            }
        };

        Util.postDataObject("http://" + Util.servidor + "controller/sistema/repositorio.controller.php", post,  callback);

    }

    static public void logout() {
        Util.setConfig("usuario", "");
        Util.setConfig("senha", "");
    }

    /**
     * Second request, made only after a successful login; Principal opens only if this reply also
     * passes tratarRetorno, otherwise MainActivity shows a status message.
     */
    static private void getDadosPCP() {
        HashMap<String, Object> post =
            new HashMap<String, Object>() {{
                put("metodo", "getDadosPCP");
                put("VERSAO_SIC7", Util.VERSAO_SIC7);
            }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (Util.tratarRetorno(responseBody))
                    Util.context.startActivity(new Intent(Util.context, Principal.class));
                else
                    MainActivity.setStatus("Erro na configuração");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                MainActivity.setStatus("Não foi possível baixar a configuração");
            }
        };

        Util.postDataObject("http://" + Util.servidor + "controller/sistema/mobile.controller.php", post, callback);
    }

}
