/*
 * Generates Java source for a value comparison whose two operands are each at most one item, and
 * delivers a boolean through a ReturnAction. Both operands are compiled to item variables. A null
 * test then makes the result false when an operand that may be empty is null. In the other branch,
 * convertOperand converts untypedAtomic operands, compileComparison builds the condition in a form
 * chosen by the comparer's class, and ValueComparisonCompiler.adjustForNaN reworks that condition
 * once per operand. The conversions and the comparison must be emitted inside that branch, so they
 * run only on non-null operands.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SingletonComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

/**
 * Compile a value comparison or node comparison expression, where both operands are singletons
 */

public class SingletonComparisonCompiler extends ToBooleanCompiler {

    public SingletonComparisonCompiler() {
    }

    /**
     * Only delegates; the item form of the result comes from the inherited implementation.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        return super.compileToItem(compiler, exp);
    }

    /**
     * Returns the name of the variable the ReturnAction writes, which the generated code sets to
     * false for an empty operand and to the comparison result otherwise.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        SingletonComparison exp = (SingletonComparison)expr;

        TypeHierarchy th = compiler.getTypeHierarchy();
        int n = compiler.getUniqueNumber();
        Expression[] op = exp.getOperands();
        int[] c = new int[2];
        c[0] = op[0].getCardinality();
        c[1] = op[1].getCardinality();
        // The comparer's class, not the operand types, decides which of the three code shapes
        // compileComparison produces.
        AtomicComparer comparer = exp.getAtomicComparer();
        int operator = exp.getOperator();

        String[] opvar = new String[2];
        // Both operands are compiled before any branch is opened, so their variables are in scope
        // for both the null test and the comparison.
        opvar[0] = compiler.compileToItem(op[0]);
        opvar[1] = compiler.compileToItem(op[1]);

        if (result instanceof JavaDeclaration) {
            // we'll return true or false explicitly, so get rid of the dummy initialization
            compiler.declare(boolean.class, result.getVariableName(), "false", false);
            // After the declaration with a default of false, every later output becomes an
            // assignment to the same variable, so both branches of the null test can set it.
            result = new JavaAssignment(boolean.class, result.getVariableName());
        }

        boolean[] emptiable = new boolean[2];
        emptiable[0] = Cardinality.allowsZero(c[0]);
        emptiable[1] = Cardinality.allowsZero(c[1]);

        boolean conditional = emptiable[0] || emptiable[1];
        if (conditional) {
            String cond;
            if (emptiable[0]) {
                if (emptiable[1]) {
                    // Only the operands that may be empty are tested; for example, if just the
                    // first may be empty, the test is "a==null" and the second is assumed present.
                    cond = opvar[0] + "==null || " + opvar[1] + "==null";
                } else {
                    cond = opvar[0] + "==null";
                }
            } else {
                cond = opvar[1] + "==null";
            }
            compiler.emit("if (" + cond + ") {");
            compiler.emit(result.output(compiler, "false"));
            compiler.emit("} else {");
            conditional = true;
        }

        // Each call may declare a conv variable and emit conversion code inside the else branch;
        // passing n keeps the names of the two operands' variables distinct.
        String varConv0 = convertOperand(compiler, 0, n, op, opvar);
        String varConv1 = convertOperand(compiler, 1, n, op, opvar);

        String s = compileComparison(comparer, varConv0, compiler, varConv1, operator);

        ItemType t0 = op[0].getItemType(th).getPrimitiveItemType();
        ItemType t1 = op[1].getItemType(th).getPrimitiveItemType();

        // Each operand's primitive type and converted variable are applied to the condition in
        // turn, so both sides are taken into account.
        s = ValueComparisonCompiler.adjustForNaN(compiler, t0, varConv0, operator, s);
        s = ValueComparisonCompiler.adjustForNaN(compiler, t1, varConv1, operator, s);

        compiler.emit(result.output(compiler, s));

        // Closes the else branch opened by the null test.
        if (conditional) {
            compiler.emit("}");
        }
        return result.getVariableName();
    }

    /**
     * Convert the operand if necessary by checking whether it is untyped atomic
     */

    private String convertOperand(CompilerService compiler, int arg, int n, Expression[] operands, String[] opvar) {
        // Index of the opposite operand: 0 gives 1, 1 gives 0.
        int other = 1 - arg;
        TypeHierarchy th = compiler.getTypeHierarchy();
        int[] relUntyped = new int[2];
        relUntyped[0] = th.relationship(operands[0].getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC);
        relUntyped[1] = th.relationship(operands[1].getItemType(th), BuiltInAtomicType.UNTYPED_ATOMIC);

        boolean[] mayBeUntyped = new boolean[2];
        // An operand may be untyped unless its static type is disjoint from untypedAtomic; it is
        // surely untyped only when the types are the same.
        mayBeUntyped[0] = relUntyped[0] != TypeHierarchy.DISJOINT;
        mayBeUntyped[1] = relUntyped[1] != TypeHierarchy.DISJOINT;

        boolean[] isUntyped = new boolean[2];
        isUntyped[0] = relUntyped[0] == TypeHierarchy.SAME_TYPE;
        isUntyped[1] = relUntyped[1] == TypeHierarchy.SAME_TYPE;

        // An operand that can never be untypedAtomic is returned unchanged, and no conversion code
        // is emitted.
        if (!mayBeUntyped[arg]) {
            return opvar[arg];
        }

        // The conversion needs a run-time test when this operand is only possibly untyped, or when
        // the other may be untyped without being known to be. For example, if both are known
        // untyped, the test is false and the conversion is unconditional.
        boolean conditionalConversion =
                !isUntyped[arg] || (mayBeUntyped[other] && !isUntyped[other]);

        String castToAtomic = compiler.cast(opvar[arg], AtomicValue.class);
        // The other operand's primitive type is read at run time, from the value of its item
        // variable.
        String otherType = compiler.cast(opvar[other], AtomicValue.class) + ".getPrimitiveType()";

        // The converted arguments should preferably be types whose ordering is consistent with all the other types
        // that might be compared to it, so if one argument is known to be numeric, the other argument (if untyped)
        // should be converted to numeric, not to string.

        int relNumeric = th.relationship(operands[other].getItemType(th), BuiltInAtomicType.NUMERIC);
        boolean isNumeric = (relNumeric == TypeHierarchy.SAME_TYPE || relNumeric == TypeHierarchy.SUBSUMED_BY);
        boolean mayBeNumeric = (relNumeric != TypeHierarchy.DISJOINT);
        String targetType;
        // If the other operand is known to be numeric, the target is double. If it only may be
        // numeric, an instanceof NumericValue test chooses double at run time; otherwise the
        // target is the other operand's primitive type.
        if (isNumeric) {
            targetType = "BuiltInAtomicType.DOUBLE";
        } else if (mayBeNumeric) {
            targetType = "(" + opvar[other] + " instanceof NumericValue ? BuiltInAtomicType.DOUBLE : " + otherType + ")";
        } else {
            targetType = otherType;
        }

        // The conversion is passed the context variable of the generated code.
        String convertExp = castToAtomic + ".convert(" + targetType + ", " + compiler.getContextVariableName() + ")";

        String opvarConv = "conv" + arg + n;
        // Initialised with the unconverted value, so when the guard below fails the comparison
        // uses the original operand.
        compiler.declare(AtomicValue.class, opvarConv, castToAtomic, false);

        if (conditionalConversion) {
            String guard = "";
            if (mayBeUntyped[other]) {
                // When the other operand can also be untyped, the conversion is skipped if both
                // are untypedAtomic at run time, leaving both values as they are.
                guard = " && !(" + opvar[other] + " instanceof UntypedAtomicValue)";
            }
            compiler.emit("if ((" + opvar[arg] + " instanceof UntypedAtomicValue) " + guard + ") {");
            compiler.assign(opvarConv, convertExp);
            compiler.emit("}");
        } else {
            compiler.assign(opvarConv, convertExp);
        }
        return opvarConv;
    }


    /**
     * Dispatches on the comparer's class: codepoint collation uses StringValue methods,
     * ComparableAtomicValueComparer uses Comparable.equals/compareTo, and every other comparer is
     * compiled to a variable and called in the generated code.
     */
    protected static String compileComparison(AtomicComparer comparer, String op0var, CompilerService compiler, String op1var, int operator) {
        if (comparer instanceof CodepointCollatingComparer) {
            return compileCodepointComparison(op0var, compiler, op1var, operator);
        } else if (comparer instanceof ComparableAtomicValueComparer) {
            return compileComparableAtomicComparison(compiler, op0var, op1var, operator);
        } else {
            return compileAtomicValueComparison(comparer, compiler, op0var, op1var, operator);
        }
    }

    /**
     * Compile a comparison of two values using the CodepointCollatingComparer comparator.
     * @return the compiled condition, without surrounding parentheses, but with the value returned
     * by the collator already negated if necessary.
     */

    private static String compileCodepointComparison(String op0var, CompilerService compiler, String op1var, int operator) {
        String cast0 = compiler.cast(op0var, StringValue.class);
        String cast1 = compiler.cast(op1var, StringValue.class);
        switch (operator) {
            // Operators FEQ to FLE are eq, ne, gt, lt, ge and le. Any other code fails while
            // generating code.
            case Token.FEQ:
                // Equality uses codepointEquals directly; the orderings compare the two
                // CharSequences with the codepoint collator and test the sign of its result.
                return cast0 + ".codepointEquals(" + cast1 + ")";
            case Token.FNE:
                return "!" + cast0 + ".codepointEquals(" + cast1 + ")";
            case Token.FGT:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " + cast1 + ".getStringValueCS()) > 0";
            case Token.FLT:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " + cast1 + ".getStringValueCS()) < 0";
            case Token.FGE:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " + cast1 + ".getStringValueCS()) >= 0";
            case Token.FLE:
                return "CodepointCollator.getInstance().compareCS(" + cast0 + ".getStringValueCS(), " + cast1 + ".getStringValueCS()) <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

    /**
     * Compile a comparison of two values using a fully-featured AtomicValue comparison method
     * @return the compiled condition, without surrounding parentheses, but with the value returned
     * by the collator already negated if necessary.
     */

    private static String compileAtomicValueComparison(AtomicComparer comparer, CompilerService compiler, String op0var, String op1var, int operator) {
        // The comparer is compiled to a variable that the generated code calls: eq and ne use
        // comparesEqual, and the orderings test the sign of compareAtomicValues, so ge becomes
        // "c.compareAtomicValues(a, b) >= 0".
        String compVar = compiler.compileAtomicComparer(comparer);
        String cast0 = compiler.cast(op0var, AtomicValue.class);
        String cast1 = compiler.cast(op1var, AtomicValue.class);
        switch (operator) {
            case Token.FEQ:
                return compVar + ".comparesEqual(" + cast0 + ", " + cast1 + ")";
            case Token.FNE:
                return "!" + compVar + ".comparesEqual(" + cast0 + ", " + cast1 + ")";
            case Token.FGT:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") > 0";
            case Token.FLT:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") < 0";
            case Token.FGE:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") >= 0";
            case Token.FLE:
                return compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ") <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

    /**
     * Compile a comparison of two values using the compareTo() method of the Comparable interface
     * @return the compiled condition, without surrounding parentheses, but with the value returned
     * by the collator already negated if necessary.
     */

    private static String compileComparableAtomicComparison(CompilerService compiler, String op0var, String op1var, int operator) {
        // Both operands are cast to Comparable: eq and ne use equals, and the orderings test the
        // sign of compareTo.
        String cast0 = compiler.cast(op0var, Comparable.class);
        String cast1 = compiler.cast(op1var, Comparable.class);
        switch (operator) {
            case Token.FEQ:
                return cast0 + ".equals(" + cast1 + ")";
            case Token.FNE:
                return "!" + cast0 + ".equals(" + cast1 + ")";
            case Token.FGT:
                return cast0 + ".compareTo(" + cast1 + ") > 0";
            case Token.FLT:
                return cast0 + ".compareTo(" + cast1 + ") < 0";
            case Token.FGE:
                return cast0 + ".compareTo(" + cast1 + ") >= 0";
            case Token.FLE:
                return cast0 + ".compareTo(" + cast1 + ") <= 0";
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
    }

}
