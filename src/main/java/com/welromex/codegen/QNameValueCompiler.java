/*
 * Builds Java source that recreates a QName atomic value through the QNameValue constructor, with
 * its prefix, namespace URI and local name escaped as string literals.
 */
package com.welromex.codegen;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;

public class QNameValueCompiler extends ValueCompiler {

    public String toJavaExpression(AtomicValue value, CompilerService compiler) {
        AtomicType type = value.getTypeLabel();
        String typeArg = "";
        // The type argument is added only when the value's label is not xs:QName itself, and the
        // compiled item type is cast to AtomicType.
        if (!type.equals(BuiltInAtomicType.QNAME)) {
            typeArg = ", (AtomicType)" + compiler.compileItemType(type);
        }
        QualifiedNameValue qValue = (QualifiedNameValue)value;
        String prefix = qValue.getPrefix();
        String uri = qValue.getNamespaceURI();
        String local = qValue.getLocalName();
        return "new QNameValue(" + compiler.javaEscape(prefix) + ", " +
                                compiler.javaEscape(uri) + ", " +
                                compiler.javaEscape(local) +
                                typeArg + ")";
    }

}
