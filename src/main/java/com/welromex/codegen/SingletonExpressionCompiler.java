package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Abstract class containing common code for compiling expressions that return at most one item.
 */
public abstract class SingletonExpressionCompiler extends ExpressionCompiler {

    /**
     * Compile an expression to Java source code that writes the results of the expression to the current outputter.
     * @param compiler Information about the module/package being compiled
     * @param exp The expression to be compiled
     */

    public void compilePush(CompilerService compiler, Expression exp) {
        // The item variable is null when the result is empty. In that case nothing is appended.
        String var = compileToItem(compiler, exp);
        if (Cardinality.allowsZero(exp.getCardinality())) {
            compiler.emit("if (" + var + " != null) { ");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");            
        } else {
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
        }
    }

    /**
     * Compile an expression to Java source code that returns an iterator over the result of the expression.
     * @param compiler Information about the module/package being compiled
     * @param exp The expression to be compiled
     * @return the name of the Java variable containing the output
     */
    public String compileToIterator(CompilerService compiler, Expression exp) {
        String itemVar = compileToItem(compiler, exp);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(" + itemVar + ")", true);
        return var;
    }

    /**
     * Compile an expression to Java source code that evaluates an expression and returns the effective boolean
     * value of the result
     * @param compiler Information about the module/package being compiled
     * @param expr     The expression to be compiled
     * @param options  Options for saving the results of the expression
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        ItemType type = expr.getItemType(th);
        // Boolean, numeric and string-like types get an inline effective boolean value, and an
        // empty value gives false.
        if (th.isSubType(type, BuiltInAtomicType.BOOLEAN)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, BooleanValue.class) + ".getBooleanValue()";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));
        } else if (th.isSubType(type, BuiltInAtomicType.NUMERIC)) {
            String var = compiler.compileToItem(expr);
            String jexp = compiler.cast(var, NumericValue.class) + ".effectiveBooleanValue()";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));
        } else if (th.isSubType(type, BuiltInAtomicType.STRING) ||
                th.isSubType(type, BuiltInAtomicType.ANY_URI) ||
                th.isSubType(type, BuiltInAtomicType.UNTYPED_ATOMIC)) {
            String var = compiler.compileToItem(expr);
            // Strings are true exactly when non-empty: "" gives false and "0" gives true.
            String jexp = compiler.cast(var, StringValue.class) + ".getStringValueCS().length() > 0";
            if (Cardinality.allowsZero(expr.getCardinality())) {
                jexp = "(" + var + "==null ? false : " + jexp + ")";
            }
            compiler.emit(options.output(compiler, jexp));
        } else {
            // Any other item type falls back to the general effective-boolean-value routine over
            // an iterator.
            String iterVar = compileToIterator(compiler, expr);
            compiler.emit(options.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iterVar + ");"));
        }
        return options.getVariableName();
    }

}
