/*
 * Maps integer type codes to BaseMessage subclasses and converts between messages and JSON
 * envelopes. encode writes ver 1, the message's type and its body under data. decode reverses
 * this: it looks up the class for type, builds it from data through GsonUtils, checks that the
 * instance reports the same type, and then lets readBody fill fields that need manual parsing.
 */
package com.obbelix.pellemex.model;

import com.obbelix.pellemex.util.GsonUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageRegistry {
    /**
     * Registering an existing type replaces the earlier class, since this is a plain HashMap put.
     */
    private static Map<Integer, Class<? extends BaseMessage>> registry = new HashMap<>();

    static {
        register(1, TextMessage.class);
        register(2, UidMessage.class);
        register(7, ClientUidMessage.class);
        register(4, CoursewareMessage.class);
        register(5, PageStateMessage.class);
        register(8, UserIdMessage.class);
        register(6, EmptyMessage.class);
        register(9, PointArrayMessage.class);
        register(11, HeartbeatMessage.class);
        register(20, StateMessage.class);
        register(21, NumberMessage.class);
        register(24, TimeMessage.class);
        register(22, StudentMessage.class);
        register(23, StudentAckMessage.class);
        register(12, ChoiceMessage.class);
        register(30, ElementMessage.class);

    }

    public static void register(int type, Class<? extends BaseMessage> clazz) {
        registry.put(type, clazz);
    }

    public static void encode(BaseMessage message, com.google.gson.JsonObject json) {
        json.addProperty("ver", 1);
        json.addProperty("type", message.getType());

        com.google.gson.JsonObject data = new com.google.gson.JsonObject();
        message.writeBody(data);

        json.add("data", data);
    }

    public static BaseMessage decodeString(String json) throws Exception {
        return decode(GsonUtils.parseToElement(json));
    }

    public static BaseMessage decode(com.google.gson.JsonObject json) throws Exception {
        // A missing ver or type member makes get return null, so this throws a
        // NullPointerException before any lookup.
        int ver = json.get("ver").getAsInt();
        int type = json.get("type").getAsInt();
        if (ver != 1) {
            throw new Exception("unknown proto version: " + ver);
        }

        Class<? extends BaseMessage> clazz = registry.get(type);
        if (clazz == null) {
            throw new Exception("msg type: " + type + " is not registered");
        }

        com.google.gson.JsonObject data = json.get("data").getAsJsonObject();
        BaseMessage msg = GsonUtils.fromJson(data, clazz);

        // Catches a class registered under the wrong code; registering TimeMessage under 23, for
        // example, fails here because it returns 24.
        if (msg.getType() != type) {
            throw new Exception(String.format("class: %s registered as type: %d, but instance returns type: %d",
                    clazz.getSimpleName(), type, msg.getType()));
        }

        msg.readBody(data);
        return msg;
    }
}
