/*
 * A text view with string get, set and clear accessors, used for small display fields such as the
 * header values and the entry key inside each list row.
 */
package com.example.pcpeverest;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Span extends AppCompatTextView {
    public Span(Context context) {
        super(context);
    }

    public Span(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Span(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void set(String str) {
        setText(str);
    }

    public String get() {
        return getText().toString();
    }

    public void clear() {
        setText("");
    }
}
