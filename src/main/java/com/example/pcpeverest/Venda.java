/*
 * Runs the screen for separating one sale's items. It reads PK_venda from the launching intent and
 * asks the server to open a separation for it. From the reply it keeps the first row as separacao,
 * shows its key and timestamp, and loads its items into the ListView together with the integer
 * total. Codes typed in or scanned through an external QR scanner are posted against separacao;
 * after each accepted code or deletion, the item list is reloaded from the server. The item
 * requests read separacao, so it must be loaded before they run.
 */
package com.example.pcpeverest;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Venda extends AppCompatActivity {
    /**
     * Empty until start reads the extra; getSeparacaoItem sends nothing while it stays empty.
     */
    private String PK_venda = "";
    private HashMap<String,Object> separacao;
    ArrayList<HashMap<String, Object>> dados;
    /**
     * Latest instance, used as the dialog context in excluir.
     */
    private static Venda venda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda);
        venda = this;

        start();
    }


    /**
     * The extra is trimmed and converted to text, so a numeric key also works; without it,
     * PK_venda stays empty and is still sent to the server.
     */
    public void start()  {
        Bundle bundle = getIntent().getExtras();

        if(bundle!=null && bundle.get("PK_venda")!=null){
            PK_venda = bundle.get("PK_venda").toString().trim();
        }


        Span span = findViewById(R.id.conteudo).findViewWithTag("PK_venda");
        span.setText(PK_venda);

        this.carregarVenda();
    }

    /**
     * Posts novaSeparacao for the sale and returns true at once, before any reply arrives. The
     * result is only acted on in the success handler.
     */
    public boolean carregarVenda(){
        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";
        HashMap<String,Object> post = new HashMap<String,Object>(){{
            put("mobile","1");
            put("versao","2");
            put("VERSAO_SIC7",Util.VERSAO_SIC7);
            put("metodo","novaSeparacao");
            put("FK_venda",PK_venda);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if(Util.tratarRetorno(responseBody)) {

                    String retorno = Util.byteToString(responseBody);
                    HashMap<String, Object> data = Util.convertJsonObject(retorno);

                    // Only the first row of "dados" is used; an empty array would make get(0)
                    // throw inside the handler.
                    separacao = Util.convertJsonArray(data.get("dados").toString()).get(0);

                    //Le itens da venda
                    getSeparacaoItem();

                    Span span = findViewById(R.id.conteudo).findViewWithTag("PK_separacao");
                    span.setText(separacao.get("PK_separacao").toString());

                    span = findViewById(R.id.conteudo).findViewWithTag("dhRegistro");
                    span.setText(separacao.get("dhRegistro").toString());


                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };

        Util.postDataObject(url,post,callback);

        return true;
    }

    /**
     * Sends one code for the separation. On an accepted reply it refreshes the list and clears the
     * code field, and when lerQRCode is true it reopens the scanner. Together with
     * onActivityResult, this makes scanning continuous until the user cancels the scanner or a
     * code is rejected.
     */
    public void setSeparacaoItem(final String PK_separacao,final String codigo,final View view,final boolean lerQRCode){
        // The pressed button is disabled while the request is in flight and re-enabled on both
        // success and failure, so a double tap cannot post the same code twice.
        if( view != null ){
            ((Button) view).setEnabled(false);
        }


        //Envia o código lido ao servidor.

        HashMap<String,Object> post = new HashMap<String,Object>(){{
            put("VERSAO_SIC7",Util.VERSAO_SIC7);
            put("metodo","setSeparacaoItem");
            put("codigo",codigo);
            put("FK_separacao",PK_separacao);
        }};

        String url = "http://"+Util.servidor+"controller/sistema/mobile.controller.php";

        Util.postDataObject(url,post,new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(view!=null) {
                    ((Button)view).setEnabled(true);
                }
                if(Util.tratarRetorno(responseBody)){
                    //Atualiza o LISTVIEW
                    getSeparacaoItem();

                    EditText editText = findViewById(R.id.conteudo).findViewWithTag("codigo");
                    editText.setText("");

                    if(lerQRCode) {
                        lerQRCode();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if(view!=null) {
                    ((Button)view).setEnabled(true);
                }
            }
        });


    }

    /**
     * Reloads the item rows into dados and redraws the list. Every caller in this class runs it
     * after separacao has been set, which the request body below depends on.
     */
    public void getSeparacaoItem(){
        if(PK_venda.equals("")) {
            return;
        }


        String url = "http://"+Util.servidor+"/controller/sistema/mobile.controller.php";
        final HashMap<String,Object> post = new HashMap<String,Object>(){{
            put("VERSAO_SIC7",Util.VERSAO_SIC7);
            put("mobile","1");
            put("metodo","getSeparacaoItem");
            put("FK_separacao",separacao.get("PK_separacao").toString());
        }};


        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if(Util.tratarRetorno(responseBody)) {

                    String retorno = Util.byteToString(responseBody);
                    HashMap<String, Object> data = Util.convertJsonObject(retorno);

                    dados = Util.convertJsonArray(data.get("dados").toString());

                    lista();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };

        Util.postDataObject(url,post,callback);
    }


    private static Parcelable posicao;
    /**
     * Rebuilds the adapter from dados on every reload, restoring a saved scroll state when one
     * exists.
     */
    private void lista() {
        ListView lista = findViewById(R.id.list);

        AdapterLista adapter = new AdapterLista(dados,this,R.layout.lista_venda_item,null);
        lista.setAdapter(adapter);

        if(posicao!=null)
            lista.onRestoreInstanceState(posicao);

        // Shows the total as a whole number without separators, truncated: a total of 1520.75 from
        // AdapterLista.getTotal("quantidadeSoma") displays "1520".
        setTotalKg(Util.number_format(adapter.getTotal("quantidadeSoma"),0,"",""));
    }

    public boolean isFinalizado(){
        return false;
    }

    /**
     * Deletes one item row on the server and reloads the list only when the reply reports success.
     */
    private void deleteSeparacaoItem(final String PK_separacao_item) {

        String url = "http://"+Util.servidor+"/controller/sistema/mobile.controller.php";
        HashMap<String,Object> post = new HashMap<String,Object>(){{
            put("VERSAO_SIC7",Util.VERSAO_SIC7);
            put("mobile","1");
            put("metodo","deleteSeparacaoItem");
            put("PK_separacao_item",PK_separacao_item);
        }};

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(Util.tratarRetorno(responseBody)){
                    //Atualiza o LISTVIEW
                    getSeparacaoItem();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };

        Util.postDataObject(url,post,callback);

    }

    public void setTotalKg(String total){
        Span totalKg = this.findViewById(R.id.totalKg);

        totalKg.setText(total);
    }





    /**
     * Ignored until carregarVenda has loaded separacao; it posts the typed code with the button
     * passed along so that it can be disabled.
     */
    public void btSalvar(View v){
        if(separacao == null)
            return;
        EditText codigo = findViewById(R.id.conteudo).findViewWithTag("codigo");
        setSeparacaoItem(separacao.get("PK_separacao").toString(),codigo.getText().toString(),v,false);
    }
    public void btCodigo(View v){
        lerQRCode();
    }


    public void excluir(final View v){
        Util.confirm("Excluir", "Deseja excluir o item?", venda, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Climbs three parents from the pressed button to the row's LinearLayout in
                // lista_venda_item to find that row's item key, so this depends on that nesting.
                Span PK_separacao_item = ((LinearLayout) v.getParent().getParent().getParent()).findViewWithTag("PK_separacao_item");
                deleteSeparacaoItem(PK_separacao_item.get());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }


    /*
            Leitor de QR Code
    */

    //Permissões
    public static boolean getPermissao(){
        // Requests each missing permission separately with request code 0 and returns false if any
        // was missing at the time of the call. It does not wait for the user's answer, and it
        // relies on Util.context being set.
        boolean ret = true;

        String[] permissoes = new String[]{
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA,
        };
        for(int i = 0 ; i < permissoes.length ; i++) {
            if (ActivityCompat.checkSelfPermission(Util.context, permissoes[i] ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Util.context,
                        new String[]{ permissoes[i]},0);
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Launches the external ZXing scanner's SCAN action with request code 0, which
     * onActivityResult checks. If no app handles the action, it opens the scanner's store page
     * instead, and if that also fails it shows a red toast.
     */
    public void lerQRCode(){
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE","QR_CODE_MODE");
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            try {
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                startActivity(marketIntent);
            } catch (Exception e2) {
                Util.msg("Falha ao instalar zxing", false);
            }
        }
    }

    /**
     * Only request code 0 with RESULT_OK and a loaded separacao is handled; a cancelled scan ends
     * the scanning loop.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK && separacao != null) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                // Passes true so that the scanner reopens after the code is accepted; there is no
                // button to disable here, so view is null.
                setSeparacaoItem(separacao.get("PK_separacao").toString(),contents,null,true);
            }
        }
    }
}
