/*
 * Generates Java source for resolve-QName. The lexical QName is split into prefix and local parts
 * with the configuration's name checker, and the prefix is resolved against the in-scope
 * namespaces of the supplied node. A QNameValue is then built from the prefix, URI and local name.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.ResolveQName;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.QNameValue;

/**
 * Compiler for a Resolve-QName Expression
 */
public class ResolveQNameCompiler extends SingletonExpressionCompiler {

    /**
     * Generate code to compute the expression and return the result as an Item
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        ResolveQName exp = (ResolveQName)expr;
        Expression lexArg = exp.getArguments()[0];
        Expression nodeArg = exp.getArguments()[1];
        int n = compiler.getUniqueNumber();

        String lexVar = compiler.compileToItem(lexArg);
        String nodeVar = compiler.compileToItem(nodeArg);
        String partsVar = "parts" + n;
        String resultVar = "qname" + n;
        String checkerVar = "checker" + n;
        String uriVar = "uri" + n;

        compiler.declare(NameChecker.class, checkerVar, "config.getNameChecker()", true);
        // An empty lexical argument leaves parts null, and that flows through: the URI becomes an
        // empty string and the result null, so the prefix error below is not raised.
        compiler.declare(String[].class, partsVar, lexVar + " == null ? null : " +
                checkerVar + ".checkQNameParts(" + lexVar + ".getStringValueCS())", true);

        compiler.declare(String.class, uriVar, partsVar + " == null ? \"\" : new InscopeNamespaceResolver(" +
                compiler.cast(nodeVar, NodeInfo.class) + ").getURIForPrefix(" + partsVar + "[0], true)", true);
        // A null URI here means the prefix has no binding among the node's in-scope namespaces.
        compiler.emit("if (" + uriVar + " == null) {");
        compiler.emitDynamicError("Namespace prefix is not in scope for the selected element", "FONS0004");
        compiler.emit("}");

        // Index 0 of parts supplies the prefix and index 1 the local name.
        compiler.declare(QNameValue.class, resultVar, partsVar + " == null ? null : " +
                "new QNameValue(" +
                partsVar + "[0], " +
                uriVar + ", " +
                partsVar + "[1], " +
                "BuiltInAtomicType.QNAME, " +
                checkerVar + ")", true);

        return resultVar;
    }

}
