/*
 * Checks the JSON envelope that MessageRegistry writes and reads: encode puts a message body into
 * an object with ver and type, and decodeString chooses the registered class for the type, after
 * which cast yields the concrete message. It also checks how a PackedId splits one int into type,
 * object id and courseware id bits.
 */
package com.obbelix.pellemex.model;

import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MessageRegistryTest {

    @Test
    public void encodeWrapsTheBodyInTheVersionOneEnvelopeThatDecodeReads() throws Exception {
        TextMessage text = new TextMessage();
        text.uid = 42;
        text.msg = "hello [:3:]";
        JsonObject json = new JsonObject();
        MessageRegistry.encode(text, json);

        assertEquals(1, json.get("ver").getAsInt());
        assertEquals(1, json.get("type").getAsInt());
        // The round trip goes through the JSON text, and the decoded message keeps uid and msg.
        TextMessage back = MessageRegistry.decodeString(json.toString()).cast(TextMessage.class);
        assertEquals(42, back.uid);
        assertEquals("hello [:3:]", back.msg);
    }

    @Test
    public void decodePicksTheClassRegisteredForTheType() throws Exception {
        // Envelope type 12 selects ChoiceMessage; the type inside data is the choice's own field,
        // and the unknown extra key does not stop decoding.
        BaseMessage msg = MessageRegistry.decodeString(
                "{\"ver\":1,\"type\":12,\"data\":{\"options\":[\"ABCD\"],\"results\":[\"AC\"],\"type\":2,\"extra\":5}}");
        ChoiceMessage choice = msg.cast(ChoiceMessage.class);
        assertArrayEquals(new String[]{"ABCD"}, choice.options);
        assertArrayEquals(new String[]{"AC"}, choice.results);
        assertEquals(2, choice.type);
    }

    @Test
    public void decodeRefusesAnOtherVersionAnUnknownTypeAndAMissingBody() {
        assertRefused("{\"ver\":2,\"type\":1,\"data\":{\"uid\":1}}", "proto version");
        assertRefused("{\"ver\":1,\"type\":3,\"data\":{}}", "not registered");
        assertRefused("{\"ver\":1,\"type\":1}", null);
        assertRefused("{\"type\":1,\"data\":{}}", null);
    }

    /**
     * Only Exception is caught, so the AssertionError from fail still ends the test when decoding
     * succeeds; a null reason accepts any exception.
     */
    private static void assertRefused(String json, String reason) {
        try {
            MessageRegistry.decodeString(json);
            fail("decoded " + json);
        } catch (Exception e) {
            if (reason != null) {
                assertTrue(e.getMessage(), e.getMessage().contains(reason));
            }
        }
    }

    @Test
    public void packedIdSplitsTypeObjectAndCoursewareBits() {
        // 0x03005007 splits into the top byte 3, the next twelve bits 0x005 and the low twelve
        // bits 0x007.
        PackedId id = new PackedId(0x03005007);
        assertEquals(3, id.type);
        assertEquals(5, id.objId);
        assertEquals(7, id.cwId);
        // A result of 0xff shows the top byte is read as unsigned, not as -1.
        assertEquals(0xff, new PackedId(0xff000001).type);
        assertEquals(0xfff, new PackedId(0x00fff000).objId);
    }
}
