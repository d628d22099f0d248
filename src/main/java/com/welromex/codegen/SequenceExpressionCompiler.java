package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;

/**
 * Base for expressions that may return many items. The single-item and boolean forms are derived
 * from the iterator form.
 */
public abstract class SequenceExpressionCompiler extends ExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression exp) {
        String iter = compileToIterator(compiler, exp);
        String vbl = "item" + compiler.getUniqueNumber();
        // Only the first item is taken. An empty result gives null from next(), which then stands
        // for the empty sequence.
        compiler.declare(Item.class, vbl, iter+".next()", true);
        return vbl;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        String iter = compileToIterator(compiler, expr);
        compiler.emit(result.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return result.getVariableName();
    }

    /**
     * For a step or predicate that reads the context size: the base is materialised so its length
     * is known, and that length is pushed as the context size. The caller pops it after the step.
     * Returns an iterator over the materialised base.
     */
    protected String compileContextSize(CompilerService compiler, String baseVar, int n) {
        String extentVar = "extent" + n;
        compiler.declare(SequenceExtent.class, extentVar, "new SequenceExtent(" + baseVar + ")", true);
        String lastVar = "last" + n;
        compiler.declare(Int64Value.class, lastVar, "new Int64Value(" + extentVar + ".getLength())", true);
        compiler.pushContextSizeVariable(lastVar);
        String extentIterVar = "extentIter" + n;
        compiler.declare(SequenceIterator.class, extentIterVar, extentVar + ".iterate()", true);
        return extentIterVar;
    }

    /**
     * For a step whose head gives at most one item: the step is compiled as a loop with that item
     * at context position and size one.
     */
    protected void compileSingleFocusLoop(CompilerService compiler, Expression step, LoopAction action) {
        compiler.pushContextPositionVariable("IntegerValue.PLUS_ONE");
        compiler.pushContextSizeVariable("IntegerValue.PLUS_ONE");
        compiler.compileAsLoop(step, action);
        compiler.popContextPositionVariable();
        compiler.popContextSizeVariable();
    }

    /**
     * For a step whose head gives at most one item: the step is compiled to an iterator with that
     * item at context position and size one.
     */
    protected String compileSingleFocusIterator(CompilerService compiler, Expression step) {
        compiler.pushContextPositionVariable("IntegerValue.PLUS_ONE");
        compiler.pushContextSizeVariable("IntegerValue.PLUS_ONE");
        String iterVar = compiler.compileToIterator(step);
        compiler.popContextPositionVariable();
        compiler.popContextSizeVariable();
        return iterVar;
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        int loc = exp.getLocationId();
        // The static cardinality picks one of three shapes: a loop for many items, a null test for
        // zero-or-one, and a plain append for exactly one.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            String iter = compileToIterator(compiler, exp);
            String vbl = "it" + compiler.getUniqueNumber();
            compiler.emit("while (true) {");
            compiler.emit("Item " + vbl + " = " + iter + ".next();");
            compiler.emit("if (" + vbl + " == null) break;");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vbl + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else if (Cardinality.allowsZero(exp.getCardinality())) {
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            String item = compileToItem(compiler, exp);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", " + loc + ", NodeInfo.ALL_NAMESPACES);");
        }
    }


}
