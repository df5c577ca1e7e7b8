/*
 * Binds a list of rows, each a map from field name to value, to a ListView. Each row is inflated
 * from one layout resource, handed to Util.distToForm with its data, and given the shared click
 * and long-click listeners when they are set. getTotal sums one field over all rows, reading
 * values that use dots as thousands separators and a comma as the decimal mark.
 */
package com.example.pcpeverest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterLista extends BaseAdapter {
    /**
     * Kept by reference, so changes the caller makes to this list show up on the next getCount or
     * getView.
     */
    private final ArrayList<HashMap<String, Object>> dados;
    private final AppCompatActivity act;
    public View.OnClickListener click;
    public View.OnLongClickListener longClick;
    public int layout;

    public AdapterLista(ArrayList<HashMap<String, Object>> dados, AppCompatActivity act, int layout, View.OnClickListener click) {
        this.dados = dados;
        this.act = act;
        this.layout = layout;
        this.click = click;
    }

    public AdapterLista(ArrayList<HashMap<String, Object>> dados, AppCompatActivity act, int layout, View.OnClickListener click, View.OnLongClickListener longClick) {
        this.dados = dados;
        this.act = act;
        this.layout = layout;
        this.click = click;
        this.longClick = longClick;
    }

    public int getCount() {
        return dados.size();
    }

    public Object getItem(int position) {
        return dados.get(position);
    }

    public long getItemId(int position) {
        //Pega o ID do item
        return position;
    }

    /**
     * A fresh view is inflated on each call with the parent given but not attached, so the
     * ListView attaches it itself.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = act.getLayoutInflater().inflate(layout, parent, false);

        HashMap<String, Object> linha = dados.get(position);

        Util.distToForm(linha, (ViewGroup) view);

        // The same listener objects serve every row, so handlers tell rows apart by the clicked
        // view, not by position.
        if(click != null)
            view.setOnClickListener(click);

        if(longClick != null)
            view.setOnLongClickListener(longClick);

        return view;
    }

    /**
     * Null and empty values are skipped, so "1.234,50" adds 1234.5 and a missing field adds 0;
     * text that is still not a number after the replacements makes parseDouble throw
     * NumberFormatException.
     */
    public Double getTotal(String campo) {
        double total = 0;
        for(int i=0;i<dados.size();i++) {
            if(dados.get(i).get(campo) == null)
                continue;
            String valor = dados.get(i).get(campo).toString();

            if(valor.equals(""))
                continue;

            // Dots are removed before commas become dots; in the other order the new decimal point
            // would be stripped as well.
            valor = valor.replaceAll("\\.", "");
            valor = valor.replaceAll(",", ".");

            double numero = Double.parseDouble(valor);

            total = total + numero;

        }

        return total;
    }
}
