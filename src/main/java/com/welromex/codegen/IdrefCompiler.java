/*
 * Generates Java code for idref(), reusing IdCompiler's root-argument helper so that both
 * functions declare and check the root in the same way. A possibly multi-valued first argument is
 * passed as an iterator, together with the dynamic context, to getIdrefMultiple. A single value is
 * looked up directly through the controller's key manager, under the key named by xs:IDREFS,
 * within the resolved root document.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Idref;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class IdrefCompiler extends SequenceExpressionCompiler {

    /**
     * Compile code to evaluate the idref() function
     */

    @Override
    public String compileToIterator(CompilerService compiler, Expression exp) {
       int n = compiler.getUniqueNumber();
       String resultVar = "idref" + n;

       // The same number n suffixes both the root variable and the result variable.
       String rootVar = IdCompiler.compileRootArgument(n, (Idref)exp, compiler);


        Idref idrefFun = (Idref)exp;
        Expression actualValue = idrefFun.getArguments()[0];
        if (Cardinality.allowsMany(actualValue.getCardinality())) {
            String masterVar = compiler.compileToIterator(actualValue);
            compiler.declare(SequenceIterator.class, resultVar,
                    "Idref.getIdrefMultiple(" + rootVar + ", " + masterVar + ", " +
                        compiler.getContextVariableName() + ")", true);
        } else {
            String idrefsVar = compiler.compileToItem(actualValue);
            String jexp = compiler.getContextVariableName() +
                    ".getController().getKeyManager().selectByKey(" +
                    "StandardNames.getStructuredQName(StandardNames.XS_IDREFS), " +
                    rootVar + ", " +
                    compiler.cast(idrefsVar, AtomicValue.class) + ", " +
                    compiler.getContextVariableName() + ")";
            if (Cardinality.allowsZero(actualValue.getCardinality())) {
                // An empty optional argument would pass null to selectByKey, so the ternary
                // substitutes an empty iterator.
                jexp = "(" + idrefsVar + " == null ? EmptyIterator.getInstance() : " + jexp + ")";
            }
            compiler.declare(SequenceIterator.class, resultVar,
                jexp, true);
        }


        return resultVar;
    }
}
