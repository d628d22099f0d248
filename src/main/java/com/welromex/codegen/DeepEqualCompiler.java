package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.DeepEqual;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * Compiles deep-equal() to a single call to DeepEqual.deepEquals on two iterators and an atomic
 * comparer.
 */
public class DeepEqualCompiler extends ToBooleanCompiler {

    /**
     * Compile code that assigns the result of deep-equal() to the variable identified
     * in the result object.
     *
     * @param compiler   the compilation context
     * @param expr       the expression to be tested
     * @param result the string denoting the boolean variable that is
     *                   to be assigned the result of the test
     * @return the name of the boolean variable that holds the result of the test
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        DeepEqual exp = (DeepEqual)expr;
        Expression[] args = exp.getArguments();
        // Both sequences are passed as iterators, so neither is materialised in the generated
        // code.
        String op0Var = compiler.compileToIterator(args[0]);
        String op1Var = compiler.compileToIterator(args[1]);
        String compVar;

        int n = compiler.getUniqueNumber();
        StringCollator collator = exp.getStringCollator();
        // When the collator is known at compile time, a comparer for any atomic type is built now
        // and compiled as a constant.
        if (collator != null) {
            compiler.getTypeHierarchy();
            AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(
                    BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC, collator,
                    compiler.getConfiguration().getConversionContext());
            compVar = compiler.compileAtomicComparer(comp);
        } else {
            // Otherwise the collator is compiled from the expression, and a GenericAtomicComparer
            // is created in the generated code using the dynamic context.
            String collVar = compiler.compileStringCollator(exp, 2);
            compVar = "comparer" + n;
            compiler.declare(GenericAtomicComparer.class, compVar, "new GenericAtomicComparer(" +
               collVar + ", " + compiler.getContextVariableName() + ")", true);
        }

        compiler.emit(result.output(compiler,
                "DeepEqual.deepEquals(" + op0Var + ", " + op1Var + ", " + compVar + ", config, 0)"));
        return result.getVariableName();

    }

}
