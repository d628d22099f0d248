/*
 * Generates Java code for an XPath value comparison, either as a BooleanValue variable or as an
 * effective boolean value handed to a ReturnAction. Both paths compile each operand to an item
 * variable, may emit a run-time comparability check that raises XPTY0004, build the core
 * comparison through SingletonComparisonCompiler, then wrap it with NaN tests for each operand
 * whose type can overlap double or float. The empty-operand guard is applied last, so the emitted
 * ternary tests for null before any isNaN call is reached.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
* Compile a value comparison (A operator B).
*/

public class ValueComparisonCompiler extends ToBooleanCompiler {


    /**
     * Declares a BooleanValue variable vcompN; when an operand is empty it holds resultWhenEmpty,
     * or Java null if that is neither TRUE nor FALSE.
     */
    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        ValueComparison exp = (ValueComparison)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();
        Expression[] operands = exp.getOperands();
        int uniqueNumber = compiler.getUniqueNumber();
        String resultVar = "vcomp" + uniqueNumber;
        BooleanValue resultWhenEmpty = exp.getResultWhenEmpty();
        int operator = exp.getOperator();

        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        if (exp.needsRuntimeComparabilityCheck()) {
            // The check is emitted after both operands are computed, so it runs before the
            // comparison code that follows it.
            compileComparabilityCheck(compiler, exp, op0var, op1var);
        }

        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());

        ItemType t0 = operands[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = operands[1].getItemType(th).getPrimitiveItemType();

        String jexp = SingletonComparisonCompiler.compileComparison(
                exp.getAtomicComparer(), op0var, compiler, op1var, operator);

        // Each call wraps the previous text, so the second operand's test ends up outermost; for
        // lt with both operands double, a and b give !b.isNaN() && !a.isNaN() && cmp.
        jexp = adjustForNaN(compiler, t0, op0var, operator, jexp);
        jexp = adjustForNaN(compiler, t1, op1var, operator, jexp);
        jexp = "BooleanValue.get(" + jexp + ")";

        // If only the second operand may be empty the condition is just op1==null; if both may be,
        // either null selects the empty result.
        if (emptiable0 || emptiable1) {
            String condition;
            if (emptiable0) {
                condition = op0var + "==null";
                if (emptiable1) {
                    condition += " || " + op1var + "==null";
                }
            } else {
                condition = op1var + "==null";
            }

            // Empty operands yield Java null, the empty sequence, unless resultWhenEmpty is
            // exactly one of the two BooleanValue constants.
            String resultWhenEmptyExp = "null";
            if (resultWhenEmpty == BooleanValue.TRUE) {
                resultWhenEmptyExp = "BooleanValue.TRUE";
            } else if (resultWhenEmpty == BooleanValue.FALSE) {
                resultWhenEmptyExp = "BooleanValue.FALSE";
            }

            jexp = "( " + condition + " ? " + resultWhenEmptyExp + " : " + jexp + " )";
        }

        compiler.declare(BooleanValue.class, resultVar, jexp, true);
        return resultVar;
    }

    /**
     * Returns jexp unchanged when the type is disjoint from both double and float; otherwise the
     * operand is cast to AtomicValue in the generated text so isNaN can be called on it.
     */
    protected static String adjustForNaN(CompilerService compiler, ItemType t, String var, int operator, String jexp) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        // NaN handling is added unless the type is disjoint from both double and float.
        boolean nanable = th.relationship(t, BuiltInAtomicType.DOUBLE) != TypeHierarchy.DISJOINT ||
                th.relationship(t, BuiltInAtomicType.FLOAT) != TypeHierarchy.DISJOINT;
        if (nanable) {
            var = compiler.cast(var, AtomicValue.class);
            // For ne a NaN operand makes the result true; for every other operator a NaN
            // operand makes it false, whatever the comparison itself would give.
            if (operator == Token.FNE) {
                jexp = var + ".isNaN() || " + jexp;
            } else {
                jexp = '!' + var + ".isNaN() && " + jexp;
            }

        }
        return jexp;
    }
     

    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr,
                                                 ReturnAction result) {
        ValueComparison exp = (ValueComparison)expr;
        TypeHierarchy th = compiler.getTypeHierarchy();
        Expression[] operands = exp.getOperands();
        BooleanValue resultWhenEmpty = exp.getResultWhenEmpty();
        int operator = exp.getOperator();

        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        if (exp.needsRuntimeComparabilityCheck()) {
            compileComparabilityCheck(compiler, exp, op0var, op1var);
        }

        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());

        String jexp = SingletonComparisonCompiler.compileComparison(
                exp.getAtomicComparer(), op0var, compiler, op1var, operator);

        ItemType t0 = operands[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = operands[1].getItemType(th).getPrimitiveItemType();

        jexp = adjustForNaN(compiler, t0, op0var, operator, jexp);
        jexp = adjustForNaN(compiler, t1, op1var, operator, jexp);

        if (emptiable0 || emptiable1) {
            String condition;
            if (emptiable0) {
                condition = op0var + "==null";
                if (emptiable1) {
                    condition += " || " + op1var + "==null";
                }
            } else {
                condition = op1var + "==null";
            }

            jexp = "( " + condition + " ? " +
                    (resultWhenEmpty == BooleanValue.TRUE ? "true" : "false") +
                    " : " + jexp + " )";
        }

        // The ReturnAction decides how the boolean is used and supplies the variable name returned
        // to the caller.
        compiler.emit(result.output(compiler, jexp));
        return result.getVariableName();
    }


    /**
     * Emits an if statement that calls dynamicError with code XPTY0004 when the two primitive
     * types are not comparable, with ordered true for ordering operators such as lt.
     */
    private void compileComparabilityCheck(CompilerService compiler, ValueComparison exp, String op0var, String op1var) {
        Expression[] operands = exp.getOperands();
        boolean emptiable0 = Cardinality.allowsZero(operands[0].getCardinality());
        boolean emptiable1 = Cardinality.allowsZero(operands[1].getCardinality());
        boolean ordered = Token.isOrderedOperator(exp.getOperator());
        // Each null test ends in "&& " so it can prefix the comparability test directly; with both
        // operands emptiable the guard reads a!=null && b!=null && !Type.isComparable(...).
        String guard = "";
        if (emptiable0) {
            guard = op0var + "!=null && ";
        }
        if (emptiable1) {
            guard += op1var + "!=null && ";
        }
        TypeHierarchy th = compiler.getTypeHierarchy();
        int primitiveType0 = operands[0].getItemType(th).getPrimitiveType();
        int primitiveType1 = operands[1].getItemType(th).getPrimitiveType();
        // The cast is applied before the run-time type expressions are built, since those call
        // getItemType on the operand.
        op0var = compiler.cast(op0var, AtomicValue.class);
        op1var = compiler.cast(op1var, AtomicValue.class);
        // when the static type is not specific, the primitive type is found at run time
        String typeName0 = (primitiveType0 == StandardNames.XS_ANY_ATOMIC_TYPE
            ? "(BuiltInAtomicType)" + op0var + ".getItemType(th).getPrimitiveItemType()"
            : "(BuiltInAtomicType)BuiltInType.getSchemaType(" + primitiveType0 + ')');
        String typeName1 = (primitiveType1 == StandardNames.XS_ANY_ATOMIC_TYPE
            ? "(BuiltInAtomicType)" + op1var + ".getItemType(th).getPrimitiveItemType()"
            : "(BuiltInAtomicType)BuiltInType.getSchemaType(" + primitiveType1 + ')');
        // When the static type is xs:anyAtomicType the type and its display name are found at run
        // time from the operand value; otherwise both are fixed when the code is generated.
        String displayName0 = (primitiveType0 == StandardNames.XS_ANY_ATOMIC_TYPE
            ? "StandardNames.getDisplayName(" + op0var + ".getItemType(th).getPrimitiveType())"
            : CompilerService.javaEscape(StandardNames.getDisplayName(primitiveType0)));
        String displayName1 = (primitiveType1 == StandardNames.XS_ANY_ATOMIC_TYPE
            ? "StandardNames.getDisplayName(" + op1var + ".getItemType(th).getPrimitiveType())"
            : CompilerService.javaEscape(StandardNames.getDisplayName(primitiveType1)));

        // The generated code refers to a variable named th for the run-time type lookups and to
        // the context variable for the error report.
        compiler.emit("if (" + guard + "!Type.isComparable(" + typeName0 + ", " +
            typeName1 + ", " + ordered + ")) {");
        compiler.emit("dynamicError(\"Cannot compare \" + " + displayName0 + " + \" to \" + " +
                displayName1 + ", \"XPTY0004\", " + compiler.getContextVariableName() + ");");
        compiler.emit("}");
    }


}
