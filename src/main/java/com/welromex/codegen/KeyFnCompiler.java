/*
 * Generates Java code for a key() call whose key name is known at compile time, yielding a
 * SequenceIterator over the matching nodes. It takes the document root from the third argument or
 * from the context item. It then calls the controller's key manager selectByKey with the compiled
 * name, that root cast to DocumentInfo, the key value cast to AtomicValue and the context.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class KeyFnCompiler extends SequenceExpressionCompiler {


    public String compileToIterator(CompilerService compiler, Expression expr) {
        final KeyFn exp = (KeyFn)expr;
        final StructuredQName kn = exp.getStaticKeyName();
        // A null static name means the name is only known at run time; such calls are refused
        // instead of compiled.
        if (kn == null) {
            throw new UnsupportedOperationException("Can't compile code using dynamic calls on key()");
        }
        compiler.makeKeyDefinitionFunction(kn);

        String masterVar;
        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;

        String rootVar;
        // With three arguments the third supplies the root; otherwise a variable such as root4 for
        // n=4 is declared holding the context item's document root.
        if (exp.getNumberOfArguments() == 3) {
            rootVar = compiler.compileToItem(exp.getArguments()[2]);
        } else {
            rootVar = "root" + n;
            compiler.declare(NodeInfo.class, rootVar, "getContext(" + compiler.getContextItemVariableName() + ").getDocumentRoot()", true);
        }
        Expression actualValue = exp.getArguments()[1];
        // When the key value may be a sequence, each item is looked up separately and the results
        // are joined by a MappingIterator, then put in document order without duplicates. A
        // singleton is looked up directly.
        if (Cardinality.allowsMany(actualValue.getCardinality())) {
            masterVar = compiler.compileToIterator(actualValue);
            String cmf = "cmf" + n;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // key() expression");
            compiler.emit("public SequenceIterator map(Item item) throws XPathException {");
            compiler.emit("return " + compiler.getContextVariableName() +
                    ".getController().getKeyManager().selectByKey(" +
                    compiler.compileStructuredQName(kn) + ", " +
                    compiler.cast(rootVar, DocumentInfo.class) + ", " +
                    compiler.cast("item", AtomicValue.class) + ", " +
                    compiler.getContextVariableName() + ");");
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(SequenceIterator.class, resultVar, "new DocumentOrderIterator(new MappingIterator(" + masterVar + ", " + cmf +
                    "), LocalOrderComparer.getInstance())", true);

        } else {
            // A single key value needs no mapping or reordering: one selectByKey call gives the
            // result directly.
            masterVar = compiler.compileToItem(actualValue);
            compiler.declare(SequenceIterator.class, resultVar,
                    compiler.getContextVariableName() + ".getController().getKeyManager().selectByKey(" +
                    compiler.compileStructuredQName(kn) + ", " +
                    compiler.cast(rootVar, DocumentInfo.class) + ", " +
                    compiler.cast(masterVar, AtomicValue.class) + ", " +
                    compiler.getContextVariableName() + ")", true);

        }
        // The result is sN, declared in both branches.
        return resultVar;
    }

}
