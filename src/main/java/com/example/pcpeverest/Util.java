/*
 * Collects the app's shared helpers: asynchronous form POSTs through one shared HTTP client,
 * decoding of the server's JSON replies into string-valued maps, colored toasts, small text files
 * in the cache directory, copying between maps and tagged form views, number formatting, and
 * confirm dialogs. A typical request goes through postDataObject, which flattens the values to
 * strings, then postData, which sends them; the reply then goes to tratarRetorno,
 * convertJsonObject and convertJsonArray. The static context must be assigned before msg,
 * setConfig, getConfig, getCampos or Venda.getPermissao run, because they dereference it directly.
 * The static servidor holds the base that callers build URLs from.
 */
package com.example.pcpeverest;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * One asynchronous client shared by every request in the app, so all calls reuse its settings
     * and run off the UI thread with their results delivered to handlers.
     */
    static AsyncHttpClient client = new AsyncHttpClient();
    public static final String VERSAO_SIC7 = "20170716001";
    public static String servidor = "";
    /**
     * Activity used for inflating the toast layout, locating the cache directory and requesting
     * permissions.
     */
    public static AppCompatActivity context;

    /**
     * Fire-and-forget POST with no body; the reply is ignored.
     */
    public static void postData(String url){
        postData(url,null);
    }
    /**
     * Sends the map through postDataObject with a handler whose success and failure methods do
     * nothing, so the caller never learns the outcome.
     */
    public static void postData(String url, HashMap<String,Object> post){

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        };

        postDataObject(url,post,callback);
    }

    /**
     * Converts each value to a string so that RequestParams receives plain form fields. A HashMap
     * value becomes flat JSON text through ObjToStr; any other value uses its toString.
     */
    public static void postDataObject(String url,HashMap<String,Object> post,AsyncHttpResponseHandler callback){
        HashMap<String,String> nPost = new HashMap<>();

        if(post != null) {
            Iterator<String> it = post.keySet().iterator();
            while(it.hasNext()){
                final String key = it.next();

                try {
                    // For a value that is not a HashMap, this cast throws ClassCastException,
                    // which sends control to the toString fallback below.
                    HashMap hashMap = (HashMap) post.get(key);
                    nPost.put(key,ObjToStr(hashMap));
                }catch (Exception e){
                    nPost.put(key,post.get(key).toString());
                }
            }
        }

        postData(url,nPost,callback);

    }
    /**
     * RequestParams turns the string map into form parameters for the POST; the request is queued
     * and the method returns at once.
     */
    public static void postData(String url, HashMap<String,String> post, AsyncHttpResponseHandler callback){

        RequestParams params = new RequestParams(post);
        client.post(url, params, callback);
    }

    /**
     * Builds a flat JSON object in which every value is quoted as a string: a map holding a=1 and
     * b=x gives {"a":"1","b":"x"}, with keys in HashMap order. Nested maps are not recursed into;
     * they become their toString text.
     */
    public static String ObjToStr(HashMap<String,Object> data){
        Iterator<String> it = data.keySet().iterator();
        String retorno = "{";
        while(it.hasNext()) {
            String key = it.next();
            retorno += JSONObject.quote(key)+":"+JSONObject.quote(data.get(key).toString())+",";
        }
        // Removes the trailing comma after the last pair; an empty map never adds one, so it
        // yields "{}".
        if(retorno.endsWith(","))
            retorno = retorno.substring(0,retorno.length()-1);
        retorno += "}";

        return retorno;
    }
    /**
     * Interprets a standard server reply. It returns true only when the JSON has a "status" of "1"
     * or "true". A non-blank "msg" is shown as a toast, green on success and red otherwise. An
     * empty body returns false without a toast, and unparsable JSON gives an empty map, so it also
     * returns false.
     */
    public static boolean tratarRetorno(byte[] responseBody){
        boolean retorno = false;
        String retString = byteToString(responseBody);

        if(retString.length() == 0){
            return false;
        }

        HashMap<String, Object> json = convertJsonObject(retString);

        if(json.get("status") != null) {
            retorno = parseBoolean( json.get("status").toString() );
        }
        if(json.get("msg") != null && json.get("msg").toString().trim().length() > 0) {
            msg(json.get("msg").toString(),retorno);
        }
        if(!retorno) {
            Log.e("tratarRetorno",retString);//Mostra o json de retorno no logCat
        }

        return retorno;
    }
    /**
     * Decodes the body as UTF-8; the empty-string fallback is only reached if the charset were
     * unsupported.
     */
    public static String byteToString(byte[] bytes){
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Parses one JSON object into a map with String values. A parse error is printed and the map
     * stays empty, or keeps whatever keys were copied before the error, so callers get no
     * exception.
     */
    public static HashMap<String, Object> convertJsonObject(String json)
    {
        HashMap<String, Object> retorno = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // toString keeps nested objects and arrays as JSON text, which is why callers can
                // pass a "dados" value on to convertJsonArray; JSON null becomes the text "null".
                String value = jsonObject.get(key).toString();

                retorno.put(key,value);
            }
        } catch (JSONException e) {
            System.err.println("\njson: "+json+"\n");
            e.printStackTrace();
        }


        return retorno;
    }

    /**
     * Only "1" or "true", exact and case-sensitive, count as true; null, "0", "TRUE" and "yes" all
     * give false.
     */
    public static boolean parseBoolean(String status){
        if(status == null){
            return false;
        }

        return status.equals("1") || status.equals("true");
    }
    /**
     * Shows the message in the custom_toast layout. If that layout has no toastMsg view, it only
     * logs the text and returns false; otherwise it returns true once the toast is shown.
     */
    public static boolean msg(String mensagem,boolean retorno){

        View customToastroot = context.getLayoutInflater().inflate(R.layout.custom_toast, null);
        TextView msg = customToastroot.findViewById(R.id.toastMsg);

        if(msg == null){
            Log.e("msg()",mensagem);
            return false;
        }

        msg.setText(mensagem);

        Toast customtoast = new Toast(context.getApplicationContext());

        // Opaque green for success and opaque red for failure, matching the flag passed by
        // tratarRetorno.
        if(retorno)
            customToastroot.setBackgroundColor(0xFF00FF00);
        else
            customToastroot.setBackgroundColor(0xFFFF0000);


        customtoast.setView(customToastroot);
        customtoast.setDuration(Toast.LENGTH_SHORT);
        customtoast.show();


        return true;
    }

    /**
     * Replaces the named file in the cache directory with the content, encoded with the platform
     * default charset. An IOException is printed, and the file may be left deleted or partly
     * written.
     */
    public static void setConfig(String arquivo,String content){
        FileOutputStream outputStream;

        try {
            File file = new File(context.getCacheDir(), arquivo);
            if(file.isFile())
                file.delete();

            outputStream = new FileOutputStream(file);
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getConfig(String arquivo){
        return getConfig(arquivo,"");
    }
    /**
     * Reads the file back from the cache directory, joining its lines without separators and
     * trimming the result. A missing file, a read error or blank content all return xnull, which
     * is "" through the one-argument overload.
     */
    public static String getConfig(String arquivo, String xnull){
        StringBuffer buffer = null;
        try {
            File file = new File(context.getCacheDir(), arquivo);

            BufferedReader input = new BufferedReader(new InputStreamReader( new FileInputStream(file) ));
            buffer = new StringBuffer();
            String linha;
            while ((linha = input.readLine()) != null) {
                buffer.append(linha);
            }
            input.close();
        } catch (IOException e) {
            Log.e("getConfig",e.getMessage());
        }

        if(buffer==null)
            return xnull;
        else{
            String ret = buffer.toString().trim();
            if(ret.equals(""))
                return xnull;
            else
                return ret;
        }
    }

    /**
     * Walks the view tree depth-first and collects every TextView leaf, which includes EditText.
     * Other ViewGroups are descended into, and views that are neither are ignored. The HashSet
     * gives no order.
     */
    public static HashSet<Object> getObject(ViewGroup root) {
        HashSet<Object> views = new HashSet<Object>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) { //also EditText and Span
                views.add(v);
            }else if(v instanceof ViewGroup) {
                views.addAll(getObject( (ViewGroup) v));
            }
        }
        return views;
    }

    /**
     * Fills each tagged TextView with the map value whose key is the field name taken from the tag
     * by getCampoName. Views with no tag, or whose key is absent or null in the map, keep their
     * current text.
     */
    public static void distToForm(HashMap<String,Object> dados,ViewGroup root) {
        HashSet<Object> objects = getObject(root);
        Iterator iterator = objects.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();

            if(object instanceof TextView){
                if(((TextView) object).getTag()!=null) {
                    String campo = getCampoName(((TextView) object).getTag().toString());
                    if(dados.get(campo)!= null)
                        ((TextView) object).setText(dados.get(campo).toString());
                }
            }else if(object instanceof Span){
                if(((Span) object).getTag()!=null) {
                    String campo = getCampoName(((Span) object).getTag().toString());
                    if(dados.get(campo)!=null)
                        ((Span) object).set(dados.get(campo).toString());
                }
            }
        }
    }
    /**
     * Keeps the part after the first " as ", or else after the first dot, and repeats until
     * neither is present, then strips the option suffixes. "t.nome as cliente|not-send" becomes
     * "cliente|not-send" and then "cliente"; "a.b.c" becomes "c".
     */
    public static String getCampoName(String str){
        if(str==null)
            return "";

        if(str.indexOf(" as ")>-1)
            str = getCampoName(str.substring(str.indexOf(" as ") + 4));
        else if(str.indexOf('.')>-1)
            str = getCampoName(str.substring(str.indexOf('.')+1));

        return getCampoSemOpcoes(str);
    }
    /**
     * Removes the first occurrence of each of the three option markers and leaves any table prefix
     * in place, so "t.nome|not-get" becomes "t.nome".
     */
    public static String getCampoSemOpcoes(String str){
        if(str==null)
            return "";
        if(str.indexOf("|circulo")>-1)
            str = str.replace("|circulo","");
        if(str.indexOf("|not-get")>-1)
            str = str.replace("|not-get","");
        if(str.indexOf("|not-send")>-1)
            str = str.replace("|not-send","");

        return str;
    }
    /**
     * Converts each array element with convertJsonObject, so nested values become strings. A parse
     * error is printed and the rows converted so far are returned; it never returns null.
     */
    public static ArrayList<HashMap<String, Object>> convertJsonArray(String json) {
        ArrayList<HashMap<String, Object>> retorno = new ArrayList<HashMap<String, Object>>();

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                retorno.add(convertJsonObject(jsonArray.get(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retorno;
    }
    /**
     * Formats a number, truncating without rounding: 1234567.891 with 2 decimals, "," and "."
     * gives "1.234.567,89". With decimals at 0, the fraction is dropped entirely, so 2.9 gives
     * "2".
     */
    public static String number_format(double number, int decimals, String dec_point, String thousands_sep){
        BigDecimal valor = BigDecimal.valueOf(number);
        // Forcing a scale of at least 1 makes the plain string always contain a dot, including for
        // values whose BigDecimal scale is negative, such as 1.0E10. Raising the scale never needs
        // rounding.
        String entrada = valor.setScale(Math.max(valor.scale(), 1)).toPlainString();

        if (entrada.indexOf(",")>-1)  //Testa se a variavel de entrada possui virgula
            entrada = entrada.replaceAll(",", "");  //Elimina o ponto de mil

        String ret;
        if(entrada.indexOf(".")>-1 ){
            String inteiro = entrada.substring(0,entrada.indexOf("."));
            String decimal = entrada.substring(entrada.indexOf(".")+1);

            if(inteiro.length() > 3){
                String a = "";
                int contador = 0;

                // Walks the integer digits right to left and inserts the separator before every
                // fourth digit: "1234567" becomes "1.234.567".
                for(int i = inteiro.length()-1 ; i >= 0 ; i--){
                    contador++;

                    // Skips the separator when the fourth character is a minus sign, so -123 stays
                    // "-123" rather than "-.123".
                    if(contador == 4 && inteiro.charAt(i) != '-'){
                        a = thousands_sep + a;
                        contador = 1;
                    }

                    a = inteiro.charAt(i) + a;
                }
                inteiro = a;
            }
            // Pads short fractions with zeros ("5" becomes "50" for 2 decimals) and cuts long ones
            // ("891" becomes "89").
            if(decimals>0){
                if(decimal.length() < decimals){
                    while(decimal.length() < decimals){
                        decimal += "0";
                    }
                }else if(decimal.length() > decimals){
                    decimal = decimal.substring(0,decimals);
                }
            }

            ret = inteiro;
            if(decimals>0) ret +=  dec_point + decimal;
        }else{
            String inteiro = entrada;
            if(inteiro.length() > 3) {
                String a = "";
                for(int i = inteiro.length()-1 ; i > 0 ; i--){
                    a = inteiro.charAt(i) + a;

                    if(i%3==0){
                        inteiro += thousands_sep;
                    }
                }
                inteiro = a;
            }
            if(decimals>0){
                inteiro += dec_point;
                for(int i = 0 ; i < decimals ; i++){
                    inteiro += "0";
                }
            }

            ret = inteiro;
        }

        return ret;
    }


    /**
     * A null list gives an empty array; each row is converted with hashMapToJson.
     */
    public static  JSONArray hashMapToJsonArray(ArrayList<HashMap<String, Object>> dados){
        JSONArray json = new JSONArray();

        if(dados!=null) {
            for (int i = 0; i < dados.size(); i++) {
                json.put(hashMapToJson(dados.get(i)));
            }
        }
        return json;
    }

    public static JSONObject hashMapToJson(HashMap<String, Object> dados) {
        JSONObject json = new JSONObject();
        Iterator<String> it = dados.keySet().iterator();
        while(it.hasNext()) {
            final String key = it.next();

            // A value that JSONObject.put rejects, such as a non-finite double, is printed and
            // that key is left out.
            try {
                json.put(key, dados.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }


    public static ArrayList<HashMap<String, Object>> getCampos(int layout_id,ViewGroup root){
        return getCampos(layout_id,root,null);
    }
    /**
     * Collects {campo, valor} pairs from the editable views under root. Views with no tag are
     * skipped. When opcoes sets "not-send" or "not-get" to "1" or "true", views whose tag carries
     * the matching marker are skipped as well. Only Select values, taken from get(), and EditText
     * text are added. Returns null when context is not set.
     */
    public static ArrayList<HashMap<String, Object>> getCampos(int layout_id,ViewGroup root,HashMap<String, String> opcoes){
        boolean not_send = false;
        boolean not_get = false;
        if(opcoes!=null){
            not_send = parseBoolean(opcoes.get("not-send"));
            not_get = parseBoolean(opcoes.get("not-get"));
        }
        if(Util.context==null)
            return null;

        Util.context.getLayoutInflater().inflate(layout_id,root,false);

        ArrayList<HashMap<String, Object>> campos = new ArrayList<HashMap<String, Object>>();

        HashSet<Object> textviews = Util.getObject(root);
        Iterator iterator = textviews.iterator();
        while (iterator.hasNext()) {
            boolean add = true;
            final Object object = iterator.next();

            if(((View) object).getTag()==null)
                add=false;

            if(add && not_send && ((View) object).getTag().toString().indexOf("|not-send")>-1)
                add=false;

            if(add && not_get && ((View) object).getTag().toString().indexOf("|not-get")>-1)
                add=false;

            if(add) {
                // The name keeps any table prefix and alias but loses the option markers, unlike
                // the name used by distToForm.
                final String campo = Util.getCampoSemOpcoes(((View) object).getTag().toString());

                if (object instanceof Select) {
                    if (((Select) object).getTag() != null) {
                        campos.add(new HashMap<String, Object>() {{
                            put("campo", campo);
                            put("valor", ((Select) object).get());
                        }});
                    }
                } else if (object instanceof EditText) {
                    if (((EditText) object).getTag() != null) {
                        campos.add(new HashMap<String, Object>() {{
                            put("campo", campo);
                            put("valor", ((EditText) object).getText().toString());
                        }});
                    }
                }
            }
        }

        return campos;
    }


    public static  void confirm(String titulo,String msg,Context context,DialogInterface.OnClickListener sim,DialogInterface.OnClickListener nao){
        confirm(titulo,msg,context,sim,nao,"Sim","Não");
    }
    /**
     * Each button is added only when its listener is non-null, so passing null for both gives a
     * dialog with no buttons; the labels default to "Sim" and "Não".
     */
    public static  void confirm(String titulo,String msg,Context context,DialogInterface.OnClickListener sim,DialogInterface.OnClickListener nao,String xsim,String xnao){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(msg);

        if(sim!=null)
            builder.setPositiveButton(xsim,sim);
        if(nao!=null)
            builder.setNegativeButton(xnao, nao);

        AlertDialog alerta = builder.create();
        alerta.show();

    }
    public static void setURLServidor(String servidor){

        if(servidor.equals("emulador")){
            Util.servidor = "10.0.2.2/sic7/";
        }else{
            Util.servidor = servidor+".app-host.example/";
        }
    }
}
