/*
 * Round-trips a NullMessage through the XMLSerializer singleton after registering
 * NullMessageConverter with ApiInit. The test writes a client id, a two-part message id, one
 * property and one metadata entry to a byte stream, reads them back and checks that each value
 * survives.
 */
package com.bradato.util.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.junit.Test;

import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.util.serialization.NullMessageConverter;
import com.bradato.sdk.esb.MessageId;
import com.bradato.util.XMLSerializer;

public class PlatformMessageConverterTest {

    @Test
    public void messagesCrossTheWire() throws Exception {
        // registered as the platform's serialization set-up registers it
        ApiInit.registerConverter(NullMessageConverter.class);
        // The converter is registered before serialization starts.
        XMLSerializer serializer = XMLSerializer.getInstance();

        UUID client = UUID.randomUUID();
        NullMessage m = new NullMessage();
        m.setClientId(client);
        m.setMessageId(new MessageId(new int[] { 7, 2 }));
        m.setProperty("bradato.branch", "left");
        m.getMetadata().put("requestIp", "127.0.0.1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serialize(m, out, true);
        // Reads back only the bytes written above; the cast relies on the message coming back as a
        // NullMessage.
        NullMessage back = (NullMessage) serializer.deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(client, back.getClientId());
        assertArrayEquals(new int[] { 7, 2 }, back.getMessageId().getParts());
        assertEquals("left", back.getProperty("bradato.branch"));
        assertEquals("127.0.0.1", back.getMetadata().get("requestIp"));
    }
}
