package com.welromex.deploy;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaType;

/**
 * Gives generated code the built-in schema types that it has no named constant for.
 */

public class BuiltInSchemaFactory {

    /**
     * Get a built-in type
     * @param fingerprint the fingerprint of the type's name
     * @return the type, or null if no built-in type has that name
     */

    public static SchemaType getSchemaType(int fingerprint) {
        return BuiltInType.getSchemaType(fingerprint);
    }
}
