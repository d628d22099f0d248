/*
 * Emits Java source that combines two node sequences with union, intersect or except by merging
 * them as iterators. Each operand is compiled to an iterator. Unless the operand's static
 * properties mark it as an ordered node set, that iterator is wrapped in a DocumentOrderIterator,
 * so both inputs reach the merge in document order. The merge iterator is declared under a name
 * formed from s and a unique number, and that name is returned to the caller.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiler for Venn Expressions operating on nodes
 */

public class VennExpressionCompiler extends SequenceExpressionCompiler {

    /**
     * Action when the code is invoked as an iterator
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        VennExpression exp = (VennExpression) expr;
        // A single number n names the result and both sort wrappers, so n=7 gives s7, s0b7 and
        // s1b7 without clashing.
        int n = compiler.getUniqueNumber();
        String var = "s" + n;
        Expression[] operands = exp.getOperands();
        int operator = exp.getOperator();
        String op0 = compiler.compileToIterator(operands[0]);
        // The masked value is zero when the ORDERED_NODESET bit is absent, which is when sorting
        // is required.
        if ((operands[0].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            String op0b = "s0b" + n;
            compiler.declare(SequenceIterator.class, op0b, "new DocumentOrderIterator(" + op0 + ", GlobalOrderComparer.getInstance())", true);
            op0 = op0b;
        }

        String op1 = compiler.compileToIterator(operands[1]);
        if ((operands[1].getSpecialProperties() & StaticProperty.ORDERED_NODESET) == 0) {
            String op1b = "s1b" + n;
            compiler.declare(SequenceIterator.class, op1b, "new DocumentOrderIterator(" + op1 + ", GlobalOrderComparer.getInstance())", true);
            op1 = op1b;
        }
        // Only UNION, INTERSECT and EXCEPT produce a declaration of var. All three use the same
        // global order comparer as the sorting step.
        switch (operator) {
            case Token.UNION:
                compiler.declare(SequenceIterator.class, var, "new UnionEnumeration(" + op0 + ", " + op1 + ", " +
                    "GlobalOrderComparer.getInstance())", true);
                break;
            case Token.INTERSECT:
                compiler.declare(SequenceIterator.class, var, "new IntersectionEnumeration(" + op0 + ", " + op1 + ", " +
                    "GlobalOrderComparer.getInstance())", true);
                break;
            case Token.EXCEPT:
                compiler.declare(SequenceIterator.class, var, "new DifferenceEnumeration(" + op0 + ", " + op1 + ", " +
                    "GlobalOrderComparer.getInstance())", true);
                break;
        }
        return var;
    }


}
