/*
 * Generates Java source that decides at run time whether a castable test holds, writing a boolean
 * to the caller's ReturnAction. An operand known to be at most one atomic item is tested directly
 * with CastableExpression.isCastable. Otherwise the operand is looped over while a shared count
 * variable tracks atomic values, with each node adding the length of its atomized value. Once that
 * count exceeds one, false is written. compileAtomic and compileNode share the count and the
 * result target with the enclosing method.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Value;

public class CastableExpressionCompiler extends ToBooleanCompiler {

    /**
     * At run time, true only when the operand atomizes to one value that can be cast to the target
     * type, or to none when the target type allows empty.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        CastableExpression exp = (CastableExpression)expr;
        Expression operand = exp.getBaseExpression();
        TypeHierarchy th = compiler.getTypeHierarchy();
        final int n = compiler.getUniqueNumber();
        ItemType inputType = operand.getItemType(th);
        final AtomicType targetType = exp.getTargetType();
        final boolean inputIsAtomic = th.isSubType(inputType, BuiltInAtomicType.ANY_ATOMIC);
        final boolean inputIsNode = th.isSubType(inputType, AnyNodeTest.getInstance());
        final int card = operand.getCardinality();

        // special handling in the case where we are required to assign the result to a Java variable

        ReturnAction resultOptions = options;

        // declare a temporary variable if required

        if (resultOptions instanceof JavaDeclaration) {
            // A JavaDeclaration target is replaced by a temporary initialised to the empty-input
            // answer, so the code below can assign to it repeatedly. Its value is copied to the
            // caller's target at the end.
            String tempVar = "castable" + compiler.getUniqueNumber();
            compiler.declare(Boolean.TYPE, tempVar, String.valueOf(exp.allowsEmpty()), false);
            resultOptions = new JavaAssignment(Boolean.TYPE, tempVar);
        }

        final ReturnAction finalOptions = resultOptions;

        // At most one atomic item can arrive here, so no counter is needed and compileAtomic
        // receives a null count.
        if (!Cardinality.allowsMany(card) && inputIsAtomic) {

            // code generation for atomic value

            String itemVar = compiler.compileToItem(operand);
            if (Cardinality.allowsZero(card)) {
                // A null item means empty input, which yields whatever exp.allowsEmpty() reports.
                compiler.emit("if (" + itemVar + " == null) {");
                compiler.emit(finalOptions.output(compiler, String.valueOf(exp.allowsEmpty())));
                compiler.emit("} else {");
            }
            compileAtomic(compiler, itemVar, card, null, finalOptions, targetType);
            if (Cardinality.allowsZero(card)) {
                compiler.emit("}");
            }

        } else {

            // code generation when atomic values and/or nodes may be present

            final String countVar = "count" + n;
            compiler.declare(Integer.TYPE, countVar, "0", false);

            LoopAction action = new LoopAction() {

                public void compileAction(CompilerService compiler, String itemVar) {

                    if (inputIsAtomic) {
                        compileAtomic(compiler, itemVar, card, countVar, finalOptions, targetType);
                    } else if (inputIsNode) {
                        compileNode(compiler, itemVar, n, countVar, finalOptions, targetType);
                    } else {
                        compiler.emit("if (" + itemVar + " instanceof AtomicValue) {");
                        compileAtomic(compiler, itemVar, card, countVar, finalOptions, targetType);
                        compiler.emit("} else {");
                        compileNode(compiler, itemVar, n, countVar, finalOptions, targetType);
                        compiler.emit("}");
                    }
                }
            };

            if (options instanceof JavaAssignment) {
                // an existing result variable starts, before the loop, as the result for no item
                compiler.emit(options.output(compiler, String.valueOf(exp.allowsEmpty())));
            }

            compiler.compileAsLoop(operand, action);
        }

        // options differs from finalOptions only when the temporary above was introduced, so only
        // then is its value copied out.
        if (options != finalOptions) {
            compiler.emit(options.output(compiler, finalOptions.getVariableName()));
        }

        return options.getVariableName();

    }

    private void compileNode(CompilerService compiler, String itemVar,
                                      int n, String countVar,
                                      ReturnAction options,
                                      AtomicType targetType) {
        String atomizedVar = "atomized" + n;
        compiler.declare(Value.class, atomizedVar, compiler.cast(itemVar, NodeInfo.class) + ".atomize()", true);
        // The count grows by the number of atomized values. For example, a node whose typed value
        // holds two values makes the count 2, and the result false, just as two separate items
        // would.
        compiler.assign(countVar, countVar + "+" + atomizedVar + ".getLength()");
        compiler.emit("if (" + countVar + " > 1) {");
        compiler.emit(options.output(compiler, "false"));
        compiler.emit("break;");
        // With exactly one value so far, its castability becomes the current result. A later item
        // can still raise the count above 1 and set the result to false.
        compiler.emit("} else if (" + countVar + " == 1) {");
        String resultExpr = "CastableExpression.isCastable((AtomicValue)" + atomizedVar + ".itemAt(0), " +
                compiler.compileItemType(targetType) + ", " +
                compiler.getContextVariableName() + ")";
        compiler.emit(options.output(compiler, resultExpr));
        compiler.emit("}");
    }

    private void compileAtomic(CompilerService compiler, String itemVar,
                            int card, String countVar,
                            ReturnAction options,
                            AtomicType targetType) {
        boolean close = false;
        // The count is skipped for exactly-one static cardinality or when no counter is passed.
        // For at most one item it is still incremented, but no over-count test is emitted.
        if (card != StaticProperty.EXACTLY_ONE && countVar != null) {
            compiler.assign(countVar, countVar + " + 1");
            if (Cardinality.allowsMany(card)) {
                compiler.emit("if (" + countVar + " > 1) {");
                compiler.emit(options.output(compiler, "false"));
                compiler.emit("} else {");
                close = true;
            }
        }

        String resultExpr = "CastableExpression.isCastable(" +
            compiler.cast(itemVar, AtomicValue.class) + ", " +
            compiler.compileItemType(targetType) + ", " +
            compiler.getContextVariableName() + ")";
        compiler.emit(options.output(compiler, resultExpr));
        if (close) {
            compiler.emit("}");
        }
    }
}
