/*
 * Shows one production record, identified by the PK_producao intent extra, and lets the user
 * record output entries against it, delete or reprint entries, and finalize it. onCreate runs
 * start, which fills the item selector and default fields and then fires two POSTs to the same
 * mobile controller: one fills the header spans and one fills the entry list. Every server call
 * goes through Util.postDataObject with a metodo field and handles the reply in a callback. Save,
 * delete and finalize each reload the list through carregarDados on success. Row buttons find
 * their entry key by walking up from the clicked view to the row layout.
 */
package com.example.pcpeverest;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Producao extends AppCompatActivity {
    /**
     * Key of the production being shown; stays empty when the intent carries none, and
     * carregarDados then sends nothing.
     */
    private String PK_producao = "";
    /**
     * Rows of the last getProducaoSaida reply, replaced on each reload and handed to the list
     * adapter.
     */
    ArrayList<HashMap<String, Object>> dados;

    /**
     * Saved list scroll state shared by every instance; lista restores it when it is non-null.
     */
    private static Parcelable posicao;
    /**
     * Most recently created instance, used as the dialog context in excluirSaida and
     * imprimirEtiqueta.
     */
    private static Producao producao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_producao);

        // Assigned on every creation, so after the activity is recreated the dialogs use the new
        // instance.
        producao = this;

        start();
    }

    /**
     * Reads the key, prepares the form, then starts both loads without waiting for either to
     * finish.
     */
    public void start() {
        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.get("PK_producao") != null) {
                // The extra may be of any type; toString and trim turn, for example, an Integer 42
                // into "42".
                PK_producao = bundle.get("PK_producao").toString().trim();
            }
        }

        Log.e("PK_producao", "PK_producao=" + PK_producao);

        // The selector labels each EST_item row by xProd and returns PK_item from get(). The where
        // clause keeps only rows with bloqueado null and insumo set.
        Select item = findViewById(R.id.conteudo).findViewWithTag("FK_item");
        item.carregarDados("EST_item", new ArrayList<HashMap<String, Object>>() {{
            add(new HashMap<String, Object>() {{
                put("campo", "xProd");
            }});
        }}, "PK_item", "bloqueado is null /*and xProd like 'bobina%'*/ and insumo is not null /*and produto is not null*/");

        Span pk_producao = findViewById(R.id.conteudo).findViewWithTag("PK_producao");
        pk_producao.setText(PK_producao);

        // These defaults are sent by btSalvar unless the user edits them; a save clears only
        // quantidade, so they carry over between entries.
        EditText gramatura = findViewById(R.id.conteudo).findViewWithTag("gramatura");
        gramatura.setText("18");

        EditText altura = findViewById(R.id.conteudo).findViewWithTag("altura");
        altura.setText("190");

        carregarProducao();
        carregarDados();
    }

    /**
     * Fetches the production header and returns true as soon as the request is queued, not when
     * data arrives. Only the first returned row fills dhRegistro and lote.
     */
    public boolean carregarProducao() {
        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("mobile", "1");
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("versao", "2");
            put("metodo", "getProducoes");
            put("PK_producao", PK_producao);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (Util.tratarRetorno(bytes)) {
                    String retorno = Util.byteToString(bytes);

                    HashMap<String, Object> tabela = Util.convertJsonObject(retorno);
                    // The outer dados value is parsed again as an object whose own dados field
                    // holds the row array.
                    tabela = Util.convertJsonObject(tabela.get("dados").toString());

                    ArrayList<HashMap<String, Object>> dadosProducao = Util.convertJsonArray(tabela.get("dados").toString());
                    Log.e("dadosProducao", dadosProducao.get(0).get("dhRegistro").toString());

                    Span dhRegistro = findViewById(R.id.conteudo).findViewWithTag("dhRegistro");
                    dhRegistro.setText(dadosProducao.get(0).get("dhRegistro").toString());

                    Span lote = findViewById(R.id.conteudo).findViewWithTag("lote");
                    lote.setText(dadosProducao.get(0).get("lote").toString());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        };

        Util.postDataObject(url, post, callback);
        return true;
    }

    /**
     * Posts one output entry with the selected item key and the contents of the three fields. The
     * button stays disabled until either callback runs, so a second tap cannot send a duplicate
     * while the first is pending. A null view skips the toggling.
     */
    public void btSalvar(final View view) {
        if (view != null) {
            ((Button) view).setEnabled(false);
        }

        final ViewGroup conteudo = findViewById(R.id.conteudo);

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("metodo", "setProducaoSaida");
            put("FK_producao", PK_producao);
            put("FK_item", ((Select) conteudo.findViewWithTag("FK_item")).get());
            put("quantidade", ((EditText) conteudo.findViewWithTag("quantidade")).getText());
            put("gramatura", ((EditText) conteudo.findViewWithTag("gramatura")).getText());
            put("altura", ((EditText) conteudo.findViewWithTag("altura")).getText());
        }};

        Util.postDataObject("http://" + Util.servidor + "/controller/sistema/mobile.controller.php", post, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (view != null) {
                    ((Button) view).setEnabled(true);
                }

                // On an accepted reply the list reloads and quantidade is cleared for the next
                // entry.
                if (Util.tratarRetorno(responseBody)) {
                    carregarDados();
                    ((EditText) findViewById(R.id.conteudo).findViewWithTag("quantidade")).setText("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Runs on network or HTTP failure; a reply that tratarRetorno refuses arrives in
                // onSuccess instead.
                Util.msg("Falha ao salvar", false);

                if (view != null) {
                    ((Button) view).setEnabled(true);
                }
            }
        });
    }

    /**
     * Loads the output entries of this production and rebuilds the list through lista. With an
     * empty key no request is sent and the list keeps its current contents.
     */
    public void carregarDados() {
        if (PK_producao.equals("")) {
            return;
        }

        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("mobile", "1");
            put("metodo", "getProducaoSaida");
            put("FK_producao", PK_producao);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.e("tese", Util.byteToString(bytes));
                if (Util.tratarRetorno(bytes)) {
                    String retorno = Util.byteToString(bytes);
                    HashMap<String, Object> data = Util.convertJsonObject(retorno);
                    // Replaces the whole row set, so lista shows only the latest reply.
                    dados = Util.convertJsonArray(data.get("dados").toString());
                    lista();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        };

        Util.postDataObject(url, post, callback);
    }

    /**
     * Builds a fresh adapter over dados on every reload, then reapplies the saved scroll state so
     * the list keeps its position.
     */
    private void lista() {
        ListView lista = findViewById(R.id.list);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                if (isFinalizado()) {
                    return;
                }
            }
        };

        AdapterLista adapter = new AdapterLista(dados, this, R.layout.lista_producao_item, click);

        lista.setAdapter(adapter);

        if (posicao != null) {
            lista.onRestoreInstanceState(posicao);
        }
    }

    public boolean isFinalizado() {
        return false;
    }

    /**
     * Deletes one output entry by its key and reloads the list when the server accepts.
     */
    private void deleteItem(String PK_producao_saida) {
        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("mobile", "1");
            put("metodo", "deleteProducaoItem");
            put("PK_producao_saida", PK_producao_saida);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (Util.tratarRetorno(bytes)) {
                    carregarDados();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        };

        Util.postDataObject(url, post, callback);
    }

    /**
     * Asks the server to reprint the label of one output entry. Only tratarRetorno handles the
     * reply; the screen is not reloaded.
     */
    private void imprimirEtiqueta(String PK_producao_saida) {
        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("mobile", "1");
            put("metodo", "imprimirEtiqueta");
            put("PK_producao_saida", PK_producao_saida);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Util.tratarRetorno(bytes);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        };

        Util.postDataObject(url, post, callback);
    }

    /**
     * Click handler for a row's delete button. After confirmation it climbs three parents from the
     * button, which must reach the row's LinearLayout or the cast throws, and reads the
     * PK_producao_saida span there. The negative listener does nothing, so cancelling only closes
     * the dialog.
     */
    public void excluirSaida(final View view) {
        Util.confirm("Excluir", "Deseja excluir o item?", producao, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LinearLayout linear = (LinearLayout) view.getParent().getParent().getParent();
                Span PK_producao_saida = linear.findViewWithTag("PK_producao_saida");

                Producao.this.deleteItem(PK_producao_saida.get());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    /**
     * Same confirm-and-climb steps as excluirSaida, but calls the String overload, which requests
     * a reprint.
     */
    public void imprimirEtiqueta(final View view) {
        Util.confirm("Imprimir", "Deseja reimprimir a etiqueta?", producao, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                LinearLayout linear = (LinearLayout) view.getParent().getParent().getParent();
                Span PK_producao_saida = linear.findViewWithTag("PK_producao_saida");

                Producao.this.imprimirEtiqueta(PK_producao_saida.get());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    /**
     * Posts finalizaProducao for this production, disabling the button while the request is
     * pending as btSalvar does, and reloads the list when the server accepts.
     */
    public void btFinalizar(final View view) {
        if (view != null) {
            ((Button) view).setEnabled(false);
        }

        final ViewGroup conteudo = findViewById(R.id.conteudo);

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("metodo", "finalizaProducao");
            put("PK_producao", PK_producao);
        }};

        Util.postDataObject("http://" + Util.servidor + "/controller/sistema/mobile.controller.php", post, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (view != null) {
                    ((Button) view).setEnabled(true);
                }

                if (Util.tratarRetorno(responseBody)) {
                    carregarDados();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Util.msg("Falha ao finalizar", false);

                if (view != null) {
                    ((Button) view).setEnabled(true);
                }
            }
        });
    }
}
