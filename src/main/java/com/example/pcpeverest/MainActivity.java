/*
 * Entry activity that decides where to go each time it resumes. If Principal or Login has already
 * been shown, it clears both markers and finishes; otherwise it logs in again with the stored
 * credentials or opens the login form. It publishes itself and its context for static helpers such
 * as setStatus and the other screens' startActivity calls.
 */
package com.example.pcpeverest;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    static public MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainActivity = this;
        // Other classes start activities and build intents through this context.
        Util.context = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(Principal.principal != null) {
            Principal.principal = null;
            Login.login = null;
            this.finish();
        } else if(Login.login != null) {
            Principal.principal = null;
            Login.login = null;
            this.finish();
        } else if(!Util.getConfig("usuario").equals("")) {
            // A non-empty stored user means an earlier login succeeded, because Login stores
            // credentials only then.
            Login.login(null, Util.getConfig("usuario"), Util.getConfig("senha"), Util.getConfig("servidor"));
        } else {
            Util.setURLServidor(Util.getConfig("servidor"));
            startActivity(new Intent(this, Login.class));
        }

    }

    /**
     * Does nothing until a MainActivity has been created.
     */
    static public void setStatus(String status) {
        if (MainActivity.mainActivity != null) {
            TextView txt = MainActivity.mainActivity.findViewById(R.id.status);
            txt.setText(status);
        }
    }

}
