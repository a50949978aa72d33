/*
 * Jackson serializer that writes a BradatoPrincipal as one flat JSON object, which
 * PrincipalDeserializer reads back. The fields come from the principal's getters, and the type and
 * roles are written only when present.
 */
package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes a principal as {"realmId", "principalId", "name", "type", "roles": [...]}; the password
 * is never written.
 */
public class PrincipalSerializer extends com.fasterxml.jackson.databind.JsonSerializer<BradatoPrincipal> {

    @Override
    public void serialize(BradatoPrincipal value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeStringField("realmId", value.getRealmId());
        gen.writeStringField("principalId", value.getPrincipalId());
        gen.writeStringField("name", value.getName());
        // When there is no type the field is left out, and the reader then takes the principal for
        // a user.
        if (value.getPrincipalType() != null) {
            gen.writeStringField("type", value.getPrincipalType().name());
        }
        // Roles are written by name only, and a principal without roles gets no roles field at
        // all.
        if (!value.getRoles().isEmpty()) {
            gen.writeArrayFieldStart("roles");
            for (BradatoRole role : value.getRoles()) {
                gen.writeString(role.getName());
            }
            gen.writeEndArray();
        }
        gen.writeEndObject();
    }
}
