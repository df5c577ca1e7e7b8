/*
 * Home menu shown after login. It builds three weighted buttons from one layout into the content
 * area: production, orders and exit. Production and orders each open Lista with extras for the
 * title, row layout, server method and sort order, and set Lista's static callback first so that a
 * tapped row opens Producao or Venda with its key. Exit clears the stored credentials and
 * finishes. The static principal field tells MainActivity, on resume, that this menu was reached.
 */
package com.example.pcpeverest;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class Principal extends AppCompatActivity {

    /**
     * Set in onCreate; MainActivity resets it to null on resume before finishing itself.
     */
    public static Principal principal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        principal = this;

        this.botoes();

        TextView titulo = findViewById(R.id.tituloLista);
        titulo.setText("PCP " + Util.getConfig("servidor").toUpperCase() + " | " + Util.getConfig("usuario").toUpperCase());


    }

    @Override
    protected void onResume() {
        // The server label is refreshed on every resume, while the title is set once in onCreate.
        super.onResume();

        TextView titulo = findViewById(R.id.txtServidor);
        titulo.setText(Util.getConfig("servidor"));

    }

    private void botoes() {
        LayoutInflater inflater = this.getLayoutInflater();

        ViewGroup conteudo = findViewById(R.id.conteudo);

        // One params object is shared by all three rows; weight 1 on each lets them split the
        // space equally inside a LinearLayout parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        LinearLayout menu;
        View bt;

        menu = new LinearLayout(this);
        menu.setLayoutParams(params);
        // Inflated against conteudo for its layout params but not attached; the layout must hold
        // views tagged background (LinearLayout), text (TextView) and img (ImageView) for these
        // casts.
        bt = inflater.inflate(R.layout.botao_principal, conteudo, false);
        ((LinearLayout) bt.findViewWithTag("background")).setBackgroundColor(Color.parseColor("#00BCD4"));
        ((TextView) bt.findViewWithTag("text")).setText("PRODUÇÃO");
        ((ImageView) bt.findViewWithTag("img")).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_settings_black_18dp));
        menu.addView(bt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                producao();
            }
        });
        conteudo.addView(menu);

        menu = new LinearLayout(this);
        menu.setLayoutParams(params);
        bt = inflater.inflate(R.layout.botao_principal, conteudo, false);
        ((LinearLayout) bt.findViewWithTag("background")).setBackgroundColor(Color.parseColor("#2196F3"));
        ((TextView) bt.findViewWithTag("text")).setText("PEDIDOS");
        ((ImageView) bt.findViewWithTag("img")).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_shopping_cart_black_48dp));
        menu.addView(bt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                venda();
            }
        });
        conteudo.addView(menu);

        menu = new LinearLayout(this);
        menu.setLayoutParams(params);
        bt = inflater.inflate(R.layout.botao_principal, conteudo, false);
        ((LinearLayout) bt.findViewWithTag("background")).setBackgroundColor(Color.parseColor("#F44336"));
        ((TextView) bt.findViewWithTag("text")).setText("Sair");
        ((ImageView) bt.findViewWithTag("img")).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.baseline_exit_to_app_black_48dp));
        menu.addView(bt);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sair();
            }
        });
        conteudo.addView(menu);
    }

    private void producao() {
        Intent intent = new Intent(Util.context, Lista.class);
        intent.putExtra("tela", "Produções");
        intent.putExtra("layout", R.layout.lista_producao);
        intent.putExtra("metodo", "getProducoes");
        intent.putExtra("order", "PK_lote desc");

        // Replaces whatever callback the previous screen set, and Lista reads it only when a row
        // is tapped.
        Lista.setCallback(new HashMap<String, Object>() {{
            put("PK_name", "PK_producao");
            put("classe", Producao.class);
        }});

        startActivity(intent);
    }

    private void venda() {
        Intent intent = new Intent(Util.context, Lista.class);
        intent.putExtra("tela", "Vendas");
        intent.putExtra("layout", R.layout.lista_venda);
        intent.putExtra("metodo", "getVendas");
        intent.putExtra("order", "PK_venda desc");

        Lista.setCallback(new HashMap<String, Object>() {{
            put("PK_name", "PK_venda");
            put("classe", Venda.class);
        }});

        startActivity(intent);
    }

    public void sair() {
        // With the credentials cleared, MainActivity's next routing opens the login form instead
        // of logging in again automatically.
        Login.logout();
        finish();
    }

}
