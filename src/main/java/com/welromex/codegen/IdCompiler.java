/*
 * Generates Java source for id(), and supplies a static root-argument helper that idref() also
 * uses. The root document is resolved first into a numbered variable. The lookup call is then
 * chosen by the first argument's cardinality. compileRootArgument declares the root variable and
 * emits a null check raising FODC0001, unless the second argument is statically a document node.
 * One unique number per call suffixes every generated name, so separate compilations of the
 * function do not reuse names.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Id;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

public class IdCompiler extends SequenceExpressionCompiler {

    /**
     * Compile code to evaluate the id() function
     */

    @Override
    public String compileToIterator(CompilerService compiler, Expression exp) {
       int n = compiler.getUniqueNumber();
       String resultVar = "id" + n;

       // The root is compiled before the first argument, so the generated root declaration and its
       // FODC0001 check run before any ID lookup code.
       String rootVar = compileRootArgument(n, (Id)exp, compiler);

        Id idFun = (Id)exp;
        int op = idFun.getDetails().opcode;
        Expression actualValue = idFun.getArguments()[0];
        // A possibly multi-valued argument goes as an iterator to getIdMultiple; a single item
        // goes to getIdSingle by its string value, with the opcode passed unchanged in both cases.
        if (Cardinality.allowsMany(actualValue.getCardinality())) {
            String masterVar = compiler.compileToIterator(actualValue);
            compiler.declare(SequenceIterator.class, resultVar,
                    "Id.getIdMultiple(" + rootVar + ", " + masterVar + ", " +
                        op + ")", true);
        } else {
            String idrefsVar = compiler.compileToItem(actualValue);
            String jexp =
                    "Id.getIdSingle(" + rootVar + ", " + idrefsVar + ".getStringValue(), " + op + ")";
            if (Cardinality.allowsZero(actualValue.getCardinality())) {
                // An optional argument can leave the item variable null at run time, so the
                // ternary yields an empty iterator rather than calling getStringValue on null.
                jexp = "(" + idrefsVar + " == null ? EmptyIterator.getInstance() : " + jexp + ")";
            }
            compiler.declare(SequenceIterator.class, resultVar,
                jexp, true);
        }

        return resultVar;
    }

    /**
     * Compile code to evaluate the second argument of the Id (or Idref) function
     */

    public static String compileRootArgument(int n, SystemFunction exp, CompilerService compiler) {

        // evaluate and check the second argument

        String rootVar = "root" + n;
        // Cleared only when the second argument's static type is a document-node subtype, because
        // then the cast argument is itself the root and no null-root check is emitted.
        boolean checkRootless = true;

        String rootJExp;
        if (exp.getNumberOfArguments() == 2) {
            Expression arg1 = exp.getArguments()[1];
            rootJExp = compiler.compileToItem(arg1);
            TypeHierarchy th = compiler.getTypeHierarchy();
            if (th.isSubType(arg1.getItemType(th), NodeKindTest.DOCUMENT)) {
                rootJExp = compiler.cast(rootJExp, DocumentInfo.class);
                checkRootless = false;
            } else {
                // For any other node, getDocumentRoot() is called, and the emitted check below
                // reports the case where it gives null.
                rootJExp = compiler.cast(rootJExp, NodeInfo.class) + ".getDocumentRoot()";
            }
        } else {
            // The one-argument form takes its root from the context item.
            rootJExp = "getContext(" + compiler.getContextItemVariableName() + ").getDocumentRoot()";
        }

        compiler.declare(DocumentInfo.class, rootVar, rootJExp, true);

        if (checkRootless) {
            compiler.emit("if (" + rootVar + " == null) {");
            // The message names the second argument or the context item, depending on which
            // supplied the root.
            compiler.emitDynamicError("The " +
                    (exp.getNumberOfArguments() == 2 ? "second argument" : "context item") +
                    " for " + exp.getDisplayName() +
                    "() must be a node in a tree whose root is a document node",
                    "FODC0001");
            compiler.emit("}");
        }

        return rootVar;
    }

}
