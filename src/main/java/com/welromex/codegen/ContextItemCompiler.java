package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Compiles the context item expression in every evaluation mode, starting from whatever the
 * compiler currently binds to the context item.
 */
public class ContextItemCompiler extends ExpressionCompiler {

    /**
     * A push-mode expression is evaluated to deliver a sequence of items in push (event-based)
     * mode. The compiler must therefore generate code which evaluates the expression, using
     * push calls on the current output stream to deliver the results.
     * @param compiler Interface that allows the expression to be compiled
     * @param expr The expression to be compiled.
     */

    public void compilePush(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        String outVar = compiler.getOutputterVariableName();
        compiler.emit(outVar +
                ".append(" + origin + ", 0, NodeInfo.ALL_NAMESPACES);");
    }

    /**
     * The code is generated as an object implementing the SequenceIterator
     * interface. The data type of the expression must be a sequence type (the cardinality
     * may be zero-or-more or one-or-more, but is not more than this, or zero-or-one).
     * @param compiler Interface that allows the expression to be compiled
     * @param expr The expression to be compiled.
     */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        // The single context item is wrapped in a singleton iterator.
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var,
                "SingletonIterator.makeIterator(" + origin + ")", true);
        return var;
    }

    /**
     * An expression evaluated as a single item is evaluated and delivers a single item
     * as a result. The compiler therefore generates code which evaluates the expression
     * and returns an object of type Item (or builtin subclass).
     *
     *
     * <p>The method takes an expression, generates code in the compiler to evaluate
     * the expression in this way, and returns the name of a variable (a local variable
     * within the context of the fragment of Java code being generated) that holds the
     * result</p>
     *
     * @param compiler Interface that allows the expression to be compiled
     * @param expr The expression to be compiled.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        return compileGetContextItem(compiler);
    }

    /**
     * An expression evaluated as a boolean is evaluated and delivers a single boolean
     * value as a result. The compiler therefore generates code that evaluates the
     * expression and returns a Java boolean.
     *
     *
     * <p>The method takes an expression, generates code in the compiler to evaluate
     * the expression in this way, and returns the name of a variable (a local variable
     * within the context of the fragment of Java code being generated) that holds the
     * result</p>
     * @param compiler Interface that allows the expression to be compiled
     * @param expr The expression to be compiled.
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        String origin = compileGetContextItem(compiler);
        // The effective boolean value is computed over a one-item iterator holding the context
        // item.
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(SingletonIterator.makeIterator(" + origin + "))"));
        return result.getVariableName();
    }

    /**
     * An expression evaluated as a string is evaluated and delivers a sequence of zero-or-one
     * items of type xs:string?. The compiler is therefore allowed to use any convenient
     * Java class that is compatible with this to hold the result. Typically this will be
     * a Java String object, a Java StringBuffer object, or a Saxon FastStringBuffer object,
     * but a wider range of possible classes is allowed (specifically, any object that has
     * a toString() method which returns the string that the value represents)
     * @param compiler Interface that allows the expression to be compiled
     * @param expr The expression to be compiled.
     */

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String origin = compileGetContextItem(compiler);
        String var = "s" + compiler.getUniqueNumber();
        // The context item's string value is copied into a String variable.
        compiler.declare(String.class, var,
                origin + ".getStringValue()", true);
        return var;
    }

    /**
     * Compile a reference to the context node
     * @param compiler the compiler service provided by the caller
     * @return a Java expression that returns the context node
     */

    public static String compileGetContextNode(CompilerService compiler) {
        String origin = compiler.getContextItemVariableName();
        // An origin whose name starts with "node" is cast straight to NodeInfo. Any other origin
        // goes through getContextNode in the generated code.
        if (origin.startsWith("node")) {
            return compiler.cast(origin, NodeInfo.class);
        } else {
            return "getContextNode(" + origin + ")";
        }
    }

    /**
     * Compile a reference to the context item
     * @param compiler the compiler service provided by the caller
     * @return a Java expression that returns the context item. If the context item
     * is bound to a Java variable, this variable is returned; otherwise a reference
     * to context.getContextItem() will be returned, preceded by a check that the
     * context item is defined.
     */
    public static String compileGetContextItem(CompilerService compiler) {
        String origin = compiler.getContextItemVariableName();
        // The null check is emitted only when the item is read from the dynamic context. A bound
        // Java variable is used without a check.
        if (origin.equals("context.getContextItem()")) {
            compiler.emit("if (" + origin + " == null) {");
            compiler.emitDynamicError("The context item is undefined", "XPDY0002");
            compiler.emit("}");
        }
        return origin;
    }


}
