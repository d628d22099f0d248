package com.welromex.config;

import com.welromex.codegen.IsWholeNumberCompiler;
import com.welromex.codegen.ItemAtCompiler;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.IsWholeNumber;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.trans.XPathException;

/**
 * The configuration used by the query compiler. It is the library's configuration, with the
 * library's built-in item-at and is-whole-number functions joined to this project's Java code
 * generators. Licensing and schema awareness are left as the library answers them.
 */

public class EnterpriseConfiguration extends Configuration {

    public EnterpriseConfiguration() {
        try {
            // Registering under the same name replaces the library's own definitions.
            getVendorFunctionLibrary().registerFunction(new ItemAt() {
                public Object getCompilerForJava() {
                    return new ItemAtCompiler();
                }
            });
            getVendorFunctionLibrary().registerFunction(new IsWholeNumber() {
                public Object getCompilerForJava() {
                    return new IsWholeNumberCompiler();
                }
            });
        } catch (XPathException err) {
            throw new IllegalStateException(err);
        }
    }
}
