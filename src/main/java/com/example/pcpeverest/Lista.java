/*
 * Shows one page of server rows at a time in a ListView, with the screen described by intent
 * extras: title, row layout, server method, sort order, and optional group and inner values.
 * carregarDados posts the search text and the window limiteInicial/limite to the mobile
 * controller, stores the returned rows and totalRows, then calls lista() to rebuild the adapter.
 * The search button and the paging handlers only move limiteInicial and call carregarDados again.
 * Tapping a row opens the activity named in the static callback map, passing the row's key text as
 * an extra. An optional in-memory cache keyed by layout, search and window can serve a page
 * without a request.
 */
package com.example.pcpeverest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Lista extends AppCompatActivity {

    ArrayList<HashMap<String, Object>> dados; Bundle bundle;
    boolean pesquisarDigitando = false;
    /**
     * Set by the launching screen before it starts this activity; being static, it keeps the last
     * value set for every later Lista.
     */
    public static HashMap<String, Object> callback;

    /**
     * Shared by all Lista instances, but only read or written while cache is true, and cache
     * starts false.
     */
    static private HashMap<String, ArrayList<HashMap<String, Object>>> databaseMemoria = new HashMap<>();

    /**
     * Offset of the first page; limiteInicial is the current offset, limite the page size,
     * totalRows the count from the last response.
     */
    final int LIMITE_INICIAL_BANCO = 0;
    private int limiteInicial = 0;
    private int limite = 10;
    private int totalRows = 0;

    /**
     * Static scroll state, saved on each row tap and restored after every adapter rebuild, so it
     * also carries over to a new instance or a new page.
     */
    private static Parcelable posicao;

    private boolean cache = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        bundle = getIntent().getExtras();

        TextView titulo = findViewById(R.id.tituloLista);
        titulo.setText("PCP " + Util.getConfig("servidor").toUpperCase() + " - " +  bundle.get("tela"));

        start();
    }

    private void start() {

        final EditText pesquisar = findViewById(R.id.pesquisar);

        pesquisar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // pesquisarDigitando starts false, so typing does not search; when it is on, each
                // change restarts at the first page, as the button does.
                if (pesquisarDigitando) {
                    limiteInicial = LIMITE_INICIAL_BANCO;
                    carregarDados(pesquisar.getText().toString());
                }
            }
        });

        Button btPesquisar = findViewById(R.id.btPesquisar);
        btPesquisar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limiteInicial = LIMITE_INICIAL_BANCO;
                carregarDados(pesquisar.getText().toString());
            }
        });



        carregarDados("");

    }

    public static void setCallback(HashMap<String, Object> callback) {
        Lista.callback = callback;
    }

    public boolean carregarDados(final String pesquisar) {

        // For example, layout 7, search "ab", offset 10 and page size 10 give
        // "layout-7_pesquisar-ab_limiteInicial-10_limite-10", so each search and page has its own
        // entry.
        final String idCache = "layout-" + this.bundle.getInt("layout") + "_pesquisar-" + pesquisar + "_limiteInicial-" + limiteInicial + "_limite-" + limite;

        Log.e("idCache", idCache);

        if (this.cache && Lista.databaseMemoria.get(idCache) != null) {
            this.dados = Lista.databaseMemoria.get(idCache);

            Log.e("cache", idCache);

            lista();

            return true;
        }


        LayoutInflater inflater = getLayoutInflater();
        ViewGroup conteudo = findViewById(R.id.list);
        inflater.inflate(bundle.getInt("layout"), conteudo, false);

        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post =
            new HashMap<String, Object>() {{
                put("VERSAO_SIC7", Util.VERSAO_SIC7);
                put("versao", "2");
                put("metodo", bundle.get("metodo"));
                put("limiteInicial", limiteInicial);
                put("limite", limite);
                put("order", bundle.get("order"));
                if(bundle.get("group") != null)
                    put("group", bundle.get("group"));
                // Sent as an array literal string: ["a","b"] builds [\"a\",\"b\", and the
                // substring drops the final comma before the closing bracket.
                if(bundle.getStringArrayList("inner") != null) {
                    ArrayList<String> array = bundle.getStringArrayList("inner");
                    String innerStr = "[";
                    for(int i=0;i<array.size();i++) {
                        innerStr += "\"" + array.get(i) + "\",";
                    }
                    innerStr = innerStr.substring(0, innerStr.length() - 1);
                    innerStr += "]";
                    put("inner", innerStr);
                }
                put("pesquisar", pesquisar);
            }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (!Util.tratarRetorno(responseBody))
                    return;

                String retorno = Util.byteToString(responseBody);

                // The reply is nested: the top-level "dados" holds an object with totalRows, its
                // own "dados" row array, and tempoQuery.
                HashMap<String, Object> tabela = Util.convertJsonObject(Util.convertJsonObject(retorno).get("dados").toString());

                totalRows = Integer.parseInt(tabela.get("totalRows").toString());

                dados = Util.convertJsonArray(tabela.get("dados").toString());

                if (cache)
                    Lista.databaseMemoria.put(idCache, dados);

                lista();

                // Built from the request window, so offset 20, page size 10 and 100 rows read
                // "Exibindo 20 a 30 de 100".
                String infoListaText = "Exibindo " + limiteInicial + " a " + (limiteInicial + limite) + " de " + totalRows;

                Span infoLista = findViewById(R.id.infoLista);
                infoLista.setText(infoListaText);

                Span tempoQuery = findViewById(R.id.infoLista2);
                tempoQuery.setText("Tempo " + Util.number_format(Double.parseDouble(tabela.get("tempoQuery").toString()), 4, ",", ","));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        };

        // The post is asynchronous, so this returns true before any rows arrive; dados, totalRows
        // and the labels change only in onSuccess.
        Util.postDataObject(url, post,  callback);

        return true;

    }

    /**
     * Builds a new adapter over the current dados on each call and reapplies the saved scroll
     * position.
     */
    private void lista() {

        final ListView lista = findViewById(R.id.list);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                posicao = lista.onSaveInstanceState();

                // With no callback set, a tap only records the scroll position.
                if(callback == null)
                    return;

                // The key is read from the row view tagged with PK_name, which must be a TextView;
                // a missing tag or empty text leaves the screen as it is.
                String PK_name = callback.get("PK_name").toString();
                View PK = view.findViewWithTag(PK_name);
                if(PK == null) {
                    Log.d("teste", "Tag " + PK_name + " não encontrada");
                    return;
                }
                if(((TextView) PK).getText().toString().equals("")) {
                    Log.d("teste", PK_name + " == \"\"");
                    return;
                }
                // For example, a production row opens Producao with its PK_producao text as the
                // extra under the same name.
                Intent intent = new Intent(Util.context, (Class<?>) callback.get("classe"));
                intent.putExtra(PK_name, ((TextView) PK).getText().toString());
                startActivity(intent);

            }
        };

        AdapterLista adapter = new AdapterLista(this.dados, this, this.bundle.getInt("layout"), click);
        lista.setAdapter(adapter);

        if (posicao != null) {
            lista.onRestoreInstanceState(posicao);
        }

    }

    /**
     * Moves forward only while rows remain past the window: with 25 rows and page size 10, offset
     * 10 goes to 20, and at 20 the test 25 > 30 fails.
     */
    public void proximo(View view) {
        if (this.totalRows > this.limiteInicial + this.limite) {
            this.limiteInicial = this.limiteInicial + this.limite;
            EditText pesquisar = findViewById(R.id.pesquisar);
            carregarDados(pesquisar.getText().toString());
        }
    }

    /**
     * Steps back one page and clamps at the first page: offset 15 goes to 5, while offset 10 goes
     * to 0 through the else branch because 0 is not greater than 0.
     */
    public void anterior(View view) {
        if (this.limiteInicial != LIMITE_INICIAL_BANCO) {
            if (((this.limiteInicial - this.limite) - LIMITE_INICIAL_BANCO) > 0) {
                this.limiteInicial = this.limiteInicial - this.limite;
                EditText pesquisar = findViewById(R.id.pesquisar);
                carregarDados(pesquisar.getText().toString());
            } else {
                this.limiteInicial = LIMITE_INICIAL_BANCO;
                EditText pesquisar = findViewById(R.id.pesquisar);
                carregarDados(pesquisar.getText().toString());
            }

        }
    }

    public void primeiro(View view) {
        if (this.limiteInicial != LIMITE_INICIAL_BANCO) {
            this.limiteInicial = LIMITE_INICIAL_BANCO;
            EditText pesquisar = findViewById(R.id.pesquisar);
            carregarDados(pesquisar.getText().toString());
        }
    }

    /**
     * Jumps to totalRows minus the page size, clamped at zero: with 25 rows it loads offset 15,
     * showing rows 15 to 24, not the offset 20 that proximo reaches.
     */
    public void ultimo(View view) {
        if (this.limiteInicial != this.totalRows - this.limite) {
            this.limiteInicial = this.totalRows - this.limite;
            if (this.limiteInicial < LIMITE_INICIAL_BANCO) {
                this.limiteInicial = LIMITE_INICIAL_BANCO;
            }
            EditText pesquisar = findViewById(R.id.pesquisar);
            carregarDados(pesquisar.getText().toString());
        }
    }

    public void btVoltar(View view) {
        onBackPressed();
    }

}
