/*
 * Jackson deserializer that rebuilds a BradatoPrincipal from the JSON object PrincipalSerializer
 * writes. The whole object is read as a tree. The realm id, principal id and name are taken as
 * text, with an absent or JSON null field giving null. The type is looked up by enum name, and
 * each entry of the roles array becomes one role.
 */
package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads the principal written by {@link PrincipalSerializer}; a missing type means a user.
 */
public class PrincipalDeserializer extends JsonDeserializer<BradatoPrincipal> {

    @Override
    public BradatoPrincipal deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.getCodec().readTree(p);
        JsonNode type = node.get("type");
        // valueOf needs the exact constant name as written by name(); any other text throws
        // IllegalArgumentException.
        BradatoPrincipal principal = new BradatoPrincipal(text(node, "realmId"), text(node, "principalId"), text(node, "name"),
                type == null || type.isNull() ? BradatoPrincipal.PrincipalType.USER : BradatoPrincipal.PrincipalType.valueOf(type.asText()));
        JsonNode roles = node.get("roles");
        // The serializer leaves out the roles field when there are no roles, so its absence means
        // no roles.
        if (roles != null) {
            for (JsonNode role : roles) {
                principal.addRole(new BradatoRole(role.asText()));
            }
        }
        return principal;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }
}
