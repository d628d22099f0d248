/*
 * Generates code for calls to integrated extension functions. The private compile step compiles
 * each argument and hands the resulting variable names to the IntegratedFunctionCompiler supplied
 * by the function's definition. The Java expression it returns is then adapted to what the caller
 * asks for: pushing to the outputter, a single item, an iterator, or an effective boolean value.
 * The shape of that expression is inferred from the call's static type. An exactly-one xs:boolean
 * is treated as a Java boolean, at most one item as an Item that may be null, and anything else as
 * a SequenceIterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * Code generation for IntegratedFunctionExpression objects
 */

public class IntegratedFunctionCallCompiler extends ExpressionCompiler {

    /**
     * Compile an integrated function call
     * @param compiler provides context information
     * @param expr the integrated function call expression
     * @return the name of the return value (always a java String value)
     */

    private String compile(CompilerService compiler, Expression expr) {
        IntegratedFunctionCall exp = (IntegratedFunctionCall)expr;

        Expression[] args = exp.getArguments();
        String[] variableNames = new String[args.length];
        ExtensionFunctionCall fn = exp.getFunction();
        ExtensionFunctionDefinition def = fn.getDefinition();
        // Each argument whose declared type allows many items is passed as an iterator, and every
        // other argument as a single item. The declared argument types are indexed by the call's
        // argument positions; the last declared type applies to any further arguments.
        SequenceType[] types = def.getArgumentTypes();
        for (int i=0; i<args.length; i++) {
            SequenceType st = types[Math.min(i, types.length - 1)];
            if (Cardinality.allowsMany(st.getCardinality())) {
                variableNames[i] = compiler.compileToIterator(args[i]);
            } else {
                variableNames[i] = compiler.compileToItem(args[i]);
            }
        }

        // The definition's Java compiler object is cast to IntegratedFunctionCompiler; a null
        // result is reported as UnsupportedOperationException naming the function in Clark
        // notation.
        IntegratedFunctionCompiler comp = (IntegratedFunctionCompiler)def.getCompilerForJava();
        if (comp == null) {
            throw new UnsupportedOperationException("No code generator available for integrated extension function " +
                def.getFunctionQName().getClarkName());
        }
        // The argument expressions are passed along with the variable names so the function's code
        // generator can inspect their static properties, such as whether an argument may be empty.
        return comp.compile(compiler, exp.getFunction(), exp.getArguments(), variableNames);
    }

    public void compilePush(CompilerService compiler, Expression expression) {
        String value = compile(compiler, expression);
        int loc = expression.getLocationId();
        // A boolean result is a Java boolean expression, so it is wrapped in BooleanValue before
        // being appended to the outputter.
        if (hasBooleanResult(compiler, expression)) {
            compiler.emit(compiler.getOutputterVariableName() + ".append(BooleanValue.get(" + value + "), " +
                    loc + ", NodeInfo.ALL_NAMESPACES);");
        } else if (hasItemResult(expression)) {
            // An at-most-one result is null when empty, so the append is guarded to skip it.
            compiler.emit("if (" + value + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + value + ", " +
                    loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            String vbl = "it" + compiler.getUniqueNumber();
            // Any other result is an iterator, drained one item at a time until next() returns
            // null.
            compiler.emit("while (true) {");
            compiler.declare(Item.class, vbl, value + ".next();", true);
            compiler.emit("if (" + vbl + " == null) break;");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vbl + ", " +
                    loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    }

    public String compileToItem(CompilerService compiler, Expression expression) {
        String value = compile(compiler, expression);
        // Booleans are wrapped as BooleanValue items and single items pass through; a result that
        // may hold many items cannot be turned into one item here, so it is rejected.
        if (hasBooleanResult(compiler, expression)) {
            return "BooleanValue.get(" + value + ")";
        } else if (hasItemResult(expression)) {
            return value;
        } else {
            throw new UnsupportedOperationException("compileToItem on non-singleton");
        }
    }

    /**
     * A boolean becomes an inline singleton iterator expression, while a single item gets its own
     * declared iterator variable; an iterator result is returned as is.
     */
    public String compileToIterator(CompilerService compiler, Expression expression) {
        String value = compile(compiler, expression);
        if (hasBooleanResult(compiler, expression)) {
            return "SingletonIterator.makeIterator(BooleanValue.get(" + value + "))";
        } else if (hasItemResult(expression)) {
            String var = "iter" + compiler.getUniqueNumber();
            compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(" + value + ")", true);
            return var;
        } else {
            return value;
        }
    }

    /**
     * A boolean result is already the effective boolean value; a single item is wrapped in a
     * singleton iterator so ExpressionTool can compute the value the same way as for an iterator.
     */
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expression, ReturnAction options) {
        String value = compile(compiler, expression);
        if (hasBooleanResult(compiler, expression)) {
            return value;
        } else if (hasItemResult(expression)) {
            return "ExpressionTool.effectiveBooleanValue(SingletonIterator.makeIterator(" + value + "))";
        } else {
            return "ExpressionTool.effectiveBooleanValue(" + value + ")";
        }
    }

    /**
     * True only for exactly one item whose static type is the BOOLEAN type object itself, compared
     * by identity.
     */
    private boolean hasBooleanResult(CompilerService compiler, Expression expr) {
        return !Cardinality.allowsMany(expr.getCardinality()) &&
                !Cardinality.allowsZero(expr.getCardinality()) &&
                (expr.getItemType(compiler.getTypeHierarchy()) == BuiltInAtomicType.BOOLEAN);
    }

    /**
     * True for zero or one item, so the generated value may be null; callers test hasBooleanResult
     * first, so exactly-one booleans are handled before this check.
     */
    private boolean hasItemResult(Expression expr) {
        return !Cardinality.allowsMany(expr.getCardinality());
    }

}
