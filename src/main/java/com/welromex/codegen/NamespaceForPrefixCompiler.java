/*
 * Generates Java source for namespace-uri-for-prefix. The prefix argument is compiled as a
 * character sequence and the element argument as an item. The generated code asks an
 * InscopeNamespaceResolver on that element for the URI bound to the prefix and returns the name of
 * the result variable.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamespaceForPrefix;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.StringValue;

/**
 * Compile a call to namespace-uri-for-prefix
 */
public class NamespaceForPrefixCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NamespaceForPrefix exp = (NamespaceForPrefix) expr;
        Expression[] operands = exp.getArguments();

        int n = compiler.getUniqueNumber();
        String resultVar = "nsuri" + n;
        String resolverVar = "resolver" + n;
        String uriVar = "uri" + n;

        String prefixVar =  compiler.compileToCharSequence(operands[0]);
        // When the prefix compiles to the literal text "null" (an empty argument), the Java empty
        // string is looked up instead. Any other prefix variable is converted with toString().
        prefixVar = prefixVar.equals("null") ? "\"\"" : prefixVar + ".toString()";
        String elementVar = compiler.compileToItem(operands[1]);

        compiler.declare(NamespaceResolver.class, resolverVar,
                         "new InscopeNamespaceResolver(" + compiler.cast(elementVar, NodeInfo.class) + ")", true);
        compiler.declare(String.class, uriVar,
                         resolverVar + ".getURIForPrefix(" + prefixVar + ", true)", true);
        // A null URI from the resolver becomes a null result rather than an xs:anyURI value.
        compiler.declare(StringValue.class, resultVar,
                         "(" + uriVar + " == null ? null : new AnyURIValue(" + uriVar +"))", true);

        return resultVar;
    }



}
