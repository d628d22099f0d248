/*
 * Generates Java source for fn:min and fn:max and returns the name of the variable holding the
 * chosen value. A pair of single values of one primitive type with a collator known ahead of time
 * is reduced to one comparison and a conditional choice. Every other argument is iterated by
 * Minimax.minimax, with a comparer built now or created by the generated code at run time.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compiler for the fn:min and fn:max functions
 */

public class MinimaxCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        Minimax exp = (Minimax)expr;
        Expression[] operands = exp.getArguments();
        // The opcode separates MIN from MAX: it picks the comparison operator on the fast path and
        // is passed as an integer literal into the generated minimax call.
        int operator = exp.getDetails().opcode;
        int n = compiler.getUniqueNumber();
        TypeHierarchy th = compiler.getTypeHierarchy();

        String resultVar = "minmax" + n;

        // Every condition must hold: a two-child Block, each child exactly one item, both children
        // of the same primitive type, and a known collator, so that one comparison decides the
        // answer.
        if (operands[0] instanceof Block
                && ((Block)operands[0]).getChildren().length == 2
                && ((Block)operands[0]).getChildren()[0].getCardinality() == StaticProperty.EXACTLY_ONE
                && ((Block)operands[0]).getChildren()[1].getCardinality() == StaticProperty.EXACTLY_ONE
                && ((Block)operands[0]).getChildren()[0].getItemType(th).getPrimitiveType() ==
                        ((Block)operands[0]).getChildren()[1].getItemType(th).getPrimitiveType()
                && exp.getStringCollator() != null) {
            // Special-case the situation where we are comparing two single values of the same primitive type

            String v0 = compiler.compileToItem(((Block) operands[0]).getChildren()[0]);
            String v1 = compiler.compileToItem(((Block) operands[0]).getChildren()[1]);

            // Untyped atomic values are compared as xs:double, so the comparer is built for double
            // in that case.
            BuiltInAtomicType type = (BuiltInAtomicType) operands[0].getItemType(th).getPrimitiveItemType();
            if (type == BuiltInAtomicType.UNTYPED_ATOMIC) {
                type = BuiltInAtomicType.DOUBLE;
            }
            StringCollator sc = exp.getStringCollator();
            AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(
                    type, type, sc, compiler.getConfiguration().getConversionContext());
            // For MIN the test is v0 < v1, so v0 wins only when strictly smaller; when the test is
            // false, including equal values, v1 is chosen, e.g. min of 3 and 3 yields v1.
            String jexp = SingletonComparisonCompiler.compileComparison(
                    comp, v0, compiler, v1, (operator == Minimax.MIN ? Token.FLT : Token.FGT));
            compiler.declare(Item.class, resultVar,
                             "(" + jexp +
                                     " ? " +
                                     "(AtomicValue)" + v0 +
                                     " : " +
                                     "(AtomicValue)" + v1 + ")", true);
            return resultVar;
        } else {
            String iterVar = compiler.compileToIterator(operands[0]);
            String compVar;
            StringCollator sc = exp.getStringCollator();
            // A collator known now lets the comparer be built at compile time and turned into
            // generated code by compileAtomicComparer.
            if (sc != null) {
                BuiltInAtomicType type = (BuiltInAtomicType) operands[0].getItemType(th).getPrimitiveItemType();
                if (type == BuiltInAtomicType.UNTYPED_ATOMIC) {
                    type = BuiltInAtomicType.DOUBLE;
                }
                AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(
                        type, type, sc, compiler.getConfiguration().getConversionContext());
                compVar = compiler.compileAtomicComparer(comp);
            } else {
                // Without a known collator, compileStringCollator is given argument position 1,
                // and the generated code wraps that collator in a GenericAtomicComparer bound to
                // the dynamic context variable.
                String collVar = compiler.compileStringCollator(exp, 1);
                compVar = "comparer" + n;
                compiler.declare(GenericAtomicComparer.class, compVar,
                                 "new GenericAtomicComparer(" + collVar + ", " +
                                         compiler.getContextVariableName() + ")", true);
            }
            // The opcode and the ignore-NaN flag are written into the call as literals, fixed when
            // the code is generated.
            compiler.emit("AtomicValue " + resultVar +
                                  " = Minimax.minimax(" + iterVar +
                                  ", " + operator +
                                  ", " + compVar +
                                  ", " + exp.isIgnoreNaN() +
                                  ", " + compiler.getContextVariableName() + ");");
        }
        // Only the iterator branch reaches here, because the fast path returns the same variable
        // name earlier.
        return resultVar;
    }
}
