/*
 * Generates the boolean result of an "instance of" test, choosing the code shape from the
 * operand's static cardinality. An exactly-one operand is tested directly. A possibly-many operand
 * is looped over with a per-item type test, plus an item counter when the required cardinality
 * limits occurrences. An optional single item is tested with a null check. Each item test uses a
 * plain Java instanceof for any-node and any-atomic types and otherwise calls matchesItem on the
 * compiled item type.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
 * Code generator for an InstanceOfExpression
 */

public class InstanceOfCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        int n = compiler.getUniqueNumber();

        final InstanceOfExpression exp = (InstanceOfExpression) expr;
        final ItemType itemType = exp.getRequiredItemType();
        int cardinality = exp.getRequiredCardinality();
        final boolean disallowsMany = !Cardinality.allowsMany(cardinality);
        final boolean disallowsZero = !Cardinality.allowsZero(cardinality);
        final String itemTypeVar = compiler.compileItemType(itemType);
        ReturnAction newRA = result;
        String resultBooleanVar = result.getVariableName();

        // For a declaration the variable is declared here as true and later outputs become
        // assignments, because the loop body may write it more than once; starting from true means
        // an empty loop leaves the test passing unless zero items are disallowed.
        if (result instanceof JavaDeclaration) {
            newRA = new JavaAssignment(boolean.class, result.getVariableName());
            compiler.declare(boolean.class, result.getVariableName(), "true", false);
        } else if (result instanceof JavaAssignment) {
            compiler.emit(resultBooleanVar + " = true;");
        }

        final ReturnAction result2 = newRA;

        int baseCardinality = exp.getBaseExpression().getCardinality();
        if (baseCardinality == StaticProperty.EXACTLY_ONE) {
            String itemVar = compiler.compileToItem(exp.getBaseExpression());
            compiler.emit(newRA.output(compiler, getTestExpression(itemVar, itemType, itemTypeVar)));
        } else if (Cardinality.allowsMany(baseCardinality)) {
            final String countVar = "count" + n;
            // The counter is declared only when a cardinality limit must be checked after or
            // during the loop.
            if (disallowsMany || disallowsZero) {
                compiler.emit("int " + countVar + " = 0;");
            }
            LoopAction innerLoop = new LoopAction() {
                public void compileAction(CompilerService compiler, String itemVar) {
                    String test = getTestExpression(itemVar, itemType, itemTypeVar);
                    compiler.emit("if (!" + test + ") {");
                    compiler.emit(result2.output(compiler, "false"));
                    compiler.emit("break;");
                    compiler.emit("}");
                    if (disallowsZero || disallowsMany) {
                        compiler.emit(countVar + "++;");
                    }
                    if (disallowsMany) {
                        // Counting stops at two, since a second item already exceeds a cardinality
                        // of at most one; e.g. three items against xs:integer? reach count 2 on
                        // the second item, set false and break.
                        compiler.emit("if (" + countVar + " == 2) {");
                        compiler.emit(result2.output(compiler, "false"));
                        compiler.emit("break;");
                        compiler.emit("}");
                    }
                }
            };
            compiler.compileAsLoop(exp.getBaseExpression(), innerLoop);
            // After the loop the variable is still true unless an item failed; when zero items are
            // forbidden the count must also be nonzero, so an empty sequence yields false.
            String resultExp = resultBooleanVar;
            if (disallowsZero) {
                resultExp += " && (" + countVar + " != 0)";
            }
            compiler.emit(result2.output(compiler, resultExp));
        } else {
            String itemVar = compiler.compileToItem(exp.getBaseExpression());
            // A null item means the operand is empty, which passes only when the required
            // cardinality allows zero; that true or false is fixed into the generated code at
            // compile time.
            String calc = "(" + itemVar + "==null ? " + !disallowsZero + " : " + getTestExpression(itemVar, itemType, itemTypeVar) + ')';
            compiler.emit(result2.output(compiler, calc));
        }
        return result.getVariableName();
    }

    /**
     * Returns a Java boolean expression testing itemVar: an identity check against the any-node
     * test or an equality check against xs:anyAtomicType selects a plain instanceof, and any other
     * type is tested via matchesItem on the compiled type variable.
     */
    private String getTestExpression(String itemVar, ItemType itemType, String itemTypeVar) {
        if (itemType == AnyNodeTest.getInstance()) {
            return "(" + itemVar + " instanceof NodeInfo)";
        } else if (itemType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            return "(" + itemVar + " instanceof AtomicValue)";
        } else {
            return itemTypeVar + ".matchesItem(" + itemVar + ", false, config)";
        }
    }

}
