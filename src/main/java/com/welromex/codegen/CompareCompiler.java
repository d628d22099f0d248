/*
 * Generates Java that compares two atomic operands and yields -1, 0 or 1 as an Int64Value, or null
 * when an operand is empty. When the collator is known at compile time, the comparer is chosen now
 * and the emitted call is specialised to it. Otherwise a GenericAtomicComparer is built at run
 * time from the collation value and the context.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.Compare;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;

public class CompareCompiler extends SingletonExpressionCompiler {

    
    public String compileToItem(CompilerService compiler, Expression expr) {
        Compare exp = (Compare)expr;
        Expression[] operands = exp.getArguments();
        TypeHierarchy th = compiler.getTypeHierarchy();
        String op0var = compiler.compileToItem(operands[0]);
        String op1var = compiler.compileToItem(operands[1]);

        int n = compiler.getUniqueNumber();
        String resultVar = "comp" + n;
        compiler.declare(Int64Value.class, resultVar, null, false);

        // The null guard is emitted only when the static cardinality of either operand allows the
        // empty sequence, so operands known to be present skip the test.
        boolean conditional = Cardinality.allowsZero(operands[0].getCardinality()) ||
                               Cardinality.allowsZero(operands[1].getCardinality());
        if (conditional) {
            compiler.emit("if (" + op0var + " == null || " + op1var + " == null) {");
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }

        BuiltInAtomicType type0 = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
        BuiltInAtomicType type1 = (BuiltInAtomicType)operands[1].getItemType(th).getPrimitiveItemType();

        String jexp;
        StringCollator sc = exp.getStringCollator();
        if (sc != null) {
            AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(
                type0, type1, sc, compiler.getConfiguration().getConversionContext());
            // For codepoint collation the emitted code calls the shared instance. Comparable
            // values are compared directly with compareTo, and any other comparer is compiled into
            // a variable by compileAtomicComparer.
            if (comparer instanceof CodepointCollatingComparer) {
                jexp = "CodepointCollatingComparer.getInstance().compareAtomicValues(" + compiler.cast(op0var, AtomicValue.class) +
                        ", " + compiler.cast(op1var, AtomicValue.class) + ")";
            } else if (comparer instanceof ComparableAtomicValueComparer) {
                String cast0 = compiler.cast(op0var, Comparable.class);
                String cast1 = compiler.cast(op1var, Comparable.class);
                jexp = cast0 + ".compareTo(" + cast1 + ")";
            } else {
                String compVar = compiler.compileAtomicComparer(comparer);
                String cast0 = compiler.cast(op0var, AtomicValue.class);
                String cast1 = compiler.cast(op1var, AtomicValue.class);
                jexp = compVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ")";
            }
        } else {
            String collationVar = compiler.compileStringCollator(exp, 2);
            String comparerVar = "comparer" + n;
            compiler.declare(GenericAtomicComparer.class, comparerVar,
                    "new GenericAtomicComparer(" + collationVar + ", " + compiler.getContextVariableName() + ")", true);
            String cast0 = compiler.cast(op0var, AtomicValue.class);
            String cast1 = compiler.cast(op1var, AtomicValue.class);
            jexp = comparerVar + ".compareAtomicValues(" + cast0 + ", " + cast1 + ")";
        }

        // signum reduces any comparison result to -1, 0 or 1; for example, a compareTo result of
        // -7 gives -1.
        compiler.assign(resultVar, "Int64Value.signum(" + jexp + ")");
        if (conditional) {
            // Closes the else block opened by the null guard.
            compiler.emit("}");
        }
        return resultVar;
    }

}
