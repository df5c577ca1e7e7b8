/*
 * A Spinner whose options come from a server table. carregarDados posts getDadosMobile with the
 * table, fields, key name and optional filters, and setDados turns the returned rows into labels.
 * get returns the key field of the selected row, and set selects the row whose key matches. set
 * also remembers the value, so a load that finishes later still selects it. When caching is
 * switched on through setCache, loaded rows are kept in a static map shared by every instance.
 */
package com.example.pcpeverest;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

public class Select extends Spinner {
    /**
     * Display fields; the values of each entry's campo column make up the option label.
     */
    ArrayList<HashMap<String, Object>> campos;
    /**
     * Rows currently backing the adapter, index-aligned with the spinner positions.
     */
    ArrayList<HashMap<String, Object>> dados;
    public String PK_name = "";
    /**
     * Key to select once rows exist; empty means no preselection.
     */
    private String PK_value = "";

    /**
     * Cache keyed by the request description, shared by all instances and kept until clearCache
     * replaces it.
     */
    private static HashMap<String, ArrayList<HashMap<String, Object>>> databaseMemoria = new HashMap<>();

    public int layout = R.layout.option;

    /**
     * Off by default, so every load goes to the server until setCache(true) is called.
     */
    private static boolean cache = false;

    public Select(Context context) {
        super(context);
    }

    public Select(Context context, int mode) {
        super(context, mode);
    }

    public Select(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Select(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Select(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public Select(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    public Select(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    public static void setCache(boolean ativo) {
        cache = ativo;
    }

    public static void clearCache() {
        databaseMemoria = new HashMap<>();
    }

    public boolean carregarDados(String tabela, ArrayList<HashMap<String, Object>> campos, String PK_name) {
        return carregarDados(tabela, campos, PK_name, null);
    }

    public boolean carregarDados(String tabela, ArrayList<HashMap<String, Object>> campos, String PK_name, String where) {
        return carregarDados(tabela, campos, PK_name, where, null);
    }

    public boolean carregarDados(String tabela, ArrayList<HashMap<String, Object>> campos, String PK_name, String where, ArrayList<String> inner) {
        return carregarDados(tabela, campos, PK_name, where, inner, null);
    }

    /**
     * Loads options in the background and returns true at once. A non-null _PK_value is kept for
     * selection; null leaves the earlier value in place.
     */
    public boolean carregarDados(final String tabela, final ArrayList<HashMap<String, Object>> campos, String PK_name, String where, ArrayList<String> inner, String _PK_value) {
        // Copied before the key field is appended below, so labels use only the requested display
        // fields while the request also fetches the key.
        this.campos = new ArrayList<HashMap<String, Object>>(campos);

        this.PK_name = PK_name;
        if (_PK_value != null) {
            this.PK_value = _PK_value;
        }

        // Plain concatenation, so a null filter adds the text "null": table EST_item, one field
        // xProd, key PK_item and no filters give "EST_item[{campo=xProd}]PK_itemnullnull".
        final String idCache = tabela + this.campos + PK_name + where + inner;
        if (cache && databaseMemoria.get(idCache) != null) {
            dados = databaseMemoria.get(idCache);
            setDados();
            return true;
        }

        // Adds the key field to the list passed in, not to the copy, so the server returns the key
        // in each row for get and set.
        campos.add(new HashMap<String, Object>() {{
            put("campo", PK_name);
        }});

        String url = "http://" + Util.servidor + "/controller/sistema/mobile.controller.php";

        HashMap<String, Object> post = new HashMap<String, Object>() {{
            put("VERSAO_SIC7", Util.VERSAO_SIC7);
            put("mobile", "1");
            put("metodo", "getDadosMobile");
            put("tabela", tabela);
            // Rows are ordered by the first requested field.
            put("order", campos.get(0).get("campo"));
            put("campos", Util.hashMapToJsonArray(campos));
        }};

        if (where != null) {
            post.put("where", where);
        }

        if (inner != null) {
            // Builds a JSON array of strings by hand: ["a","b"] first becomes ["a","b", and the
            // substring then drops the trailing comma.
            String innerStr = "[";

            for (int i = 0; i < inner.size(); i++) {
                innerStr += "\"" + inner.get(i) + "\",";
            }

            innerStr = innerStr.substring(0, innerStr.length() - 1);
            innerStr += "]";

            post.put("inner", innerStr);
        }

        AsyncHttpResponseHandler callback = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                if (Util.tratarRetorno(bytes)) {
                    String retorno = Util.byteToString(bytes);
                    HashMap<String, Object> data = Util.convertJsonObject(retorno);
                    dados = Util.convertJsonArray(data.get("dados").toString());

                    // Stored only on an accepted reply and only while caching is on.
                    if (cache) {
                        databaseMemoria.put(idCache, dados);
                    }

                    setDados();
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
     * Labels each row by joining its display fields with " | " and then cutting the last three
     * characters; fields holding "x" and "y" give "x | y". It then reapplies a pending PK_value,
     * which covers set having been called before the reply arrived.
     */
    private void setDados() {
        String[] arraySpinner = new String[dados.size()];

        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < campos.size(); i++) {
            keys.add(campos.get(i).get("campo").toString());
        }

        for (int i = 0; i < dados.size(); i++) {
            String str = "";
            for (int j = 0; j < keys.size(); j++) {
                str += dados.get(i).get(keys.get(j)) + " | ";
            }
            str = str.substring(0, str.length() - 3);

            arraySpinner[i] = str;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Util.context.getBaseContext(), R.layout.select, arraySpinner);
        adapter.setDropDownViewResource(layout);
        this.setAdapter(adapter);

        if (!PK_value.equals("")) {
            set(PK_value);
        }
    }

    /**
     * Fills the spinner from rows with value and xvalue keys, showing xvalue and switching PK_name
     * to value so get returns the selected value. Unlike the loading path, it does not reapply
     * PK_value.
     */
    public void setDados(ArrayList<HashMap<String, Object>> dados) {
        String[] arraySpinner = new String[dados.size()];

        PK_name = "value";

        final ArrayList<HashMap<String, Object>> dados2 = new ArrayList<>();

        for (int i = 0; i < dados.size(); i++) {
            final String value = dados.get(i).get("value").toString();
            final String xvalue = dados.get(i).get("xvalue").toString();

            dados2.add(new HashMap<String, Object>() {{
                put("value", value);
                put("xvalue", xvalue);
            }});

            arraySpinner[i] = xvalue;
        }

        this.dados = dados2;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Util.context.getBaseContext(), R.layout.select, arraySpinner);
        adapter.setDropDownViewResource(layout);
        this.setAdapter(adapter);
    }

    /**
     * Returns an empty string when nothing is loaded; otherwise the key field of the row at the
     * selected position.
     */
    public String get() {
        if (dados == null || dados.size() == 0) {
            return "";
        }
        return dados.get(this.getSelectedItemPosition()).get(PK_name).toString();
    }

    /**
     * The value is stored before the null check, so calling set before data arrives still selects
     * the row when setDados runs. Matching uses equals against each row's stored object; when no
     * row matches, the selection stays as it was.
     */
    public void set(String PK_value) {
        this.PK_value = PK_value;

        int index = -1;

        if (dados == null) {
            return;
        }

        for (int i = 0; i < dados.size(); i++) {
            if (dados.get(i).get(PK_name).equals(PK_value)) {
                index = i;
                break;
            }
        }

        if (index > -1) {
            this.setSelection(index);
        }
    }
    public void clear() {}
}
