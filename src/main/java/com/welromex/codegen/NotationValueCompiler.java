/*
 * Turns a notation value into the Java source of a NotationValue constructor call, escaping the
 * prefix, URI and local name as string literals. A compiled type argument is appended only when
 * the value's type label is not xs:NOTATION.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * Notation values accept a type argument: new NotationValue(prefix, uri, local[, type])
 */
public class NotationValueCompiler extends ValueCompiler {

    @Override
    public String toJavaExpression(AtomicValue value, CompilerService compiler) {

        AtomicType type = value.getTypeLabel();
        String t = "";
        // A label equal to xs:NOTATION leaves t empty, which selects the three-argument
        // constructor.
        if (!type.equals(BuiltInAtomicType.NOTATION)) {
            t = ", (AtomicType)" + compiler.compileItemType(type);
        }

        QualifiedNameValue q = (QualifiedNameValue) value;
        String local = q.getLocalName();
        String uri = q.getNamespaceURI();
        String prefix = q.getPrefix();
        return "new NotationValue(" + CompilerService.javaEscape(prefix) + ", " +
                CompilerService.javaEscape(uri) + ", " +
                CompilerService.javaEscape(local) + t + ")";
    }

}
