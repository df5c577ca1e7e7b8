package com.example.pcpeverest;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers that every screen's totals and posts go through. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void numberFormatWritesTenMillionAndMoreInFull() {
        assertEquals("12.345.678,90", Util.number_format(12345678.9, 2, ",", "."));
    }

    @Test
    public void objToStrKeepsQuotesAndBackslashesInValues() throws Exception {
        HashMap<String, Object> dados = new HashMap<>();
        dados.put("obs", "bobina \"A\" C:\\lote");

        assertEquals("bobina \"A\" C:\\lote", new JSONObject(Util.ObjToStr(dados)).getString("obs"));
    }
}
