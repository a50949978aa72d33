package com.bradato.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SerializationUtilsTest {

    @Test
    public void stringsRoundTripCharByChar() throws IOException {
        String[] values = { "", "plain", "caf\u00e9 \u20ac", "emoji \ud83d\ude00", null, "\u0000x" };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String v : values) {
            SerializationUtils.writeString(out, v);
        }
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (String v : values) {
            assertEquals(v, SerializationUtils.readString(in));
        }
        assertEquals(-1, in.read());
    }

    @Test
    public void lengthIsAZigZagVarIntAndNullIsNegative() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        SerializationUtils.writeString(out, null);
        SerializationUtils.writeString(out, "ab");
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        SerializationUtils.writeString(out, longText.toString());
        byte[] b = bytes.toByteArray();
        assertEquals(1, b[0]);          // -1 zig-zags to 1
        assertEquals(4, b[1]);          // 2 zig-zags to 4
        assertEquals('a', b[2]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        assertEquals(-1, SerializationUtils.readZInt(in));
        assertEquals(2, SerializationUtils.readZInt(in));
        assertEquals('a', SerializationUtils.readCharUTF(in));
        assertEquals('b', SerializationUtils.readCharUTF(in));
        assertEquals(300, SerializationUtils.readZInt(in));   // two bytes
    }
}
