/*
 * Compiles let $x := SEQ return ACTION by first emitting a Java local for the bound value, then
 * compiling the action in whatever form was requested. compileAssignment chooses the local's class
 * from SEQ's static cardinality and usage. It names the local variableN after the slot number and
 * maps the slot to that name. Each public method calls compileAssignment before compiling the
 * action so that references to the slot inside the action resolve to the local.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.expr.IndexedValue;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * Expression compiler for the LetExpression class
 */

public class LetExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        final LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        return compiler.compileToIterator(exp.getAction());
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        final LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        return compiler.compileToValueRepresentation(exp.getAction());
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, final LoopAction action) {
        final LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        compiler.compileAsLoop(exp.getAction(), action);
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        compiler.compilePush(exp.getAction());
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        return compiler.compileToItem(exp.getAction());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        final LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        return compiler.compileToEffectiveBooleanValue(exp.getAction(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        final LetExpression exp = (LetExpression) expr;
        compileAssignment(compiler, exp);
        return compiler.compileToCharSequence(exp.getAction());
    }

    /**
     * Many items give an IndexedValue if the variable is indexed, a CompiledClosure over an
     * iterator if it is referenced once, and otherwise a ValueRepresentation. Zero-or-one gives a
     * ValueRepresentation, exactly one an Item. For example, slot 3 yields variable3.
     */
    private void compileAssignment(CompilerService compiler, LetExpression exp) {
        Expression rhs = exp.getSequence();
        int card = rhs.getCardinality();
        String varName = "variable" + exp.getLocalSlotNumber();
        String xpathName = exp.getVariableName();
        if (Cardinality.allowsMany(card)) {
            compiler.emitComment("let $" + xpathName + " := ...");
            if (exp.isIndexedVariable()) {
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(IndexedValue.class, varName, "new IndexedValue(" + iterVar + ")", true);
                compiler.registerLocalVariable(IndexedValue.class, varName);
            } else if (exp.getNominalReferenceCount() == 1) {
                TypeHierarchy th = compiler.getTypeHierarchy();
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(CompiledClosure.class, varName,
                        "new CompiledClosure(" + iterVar + ", " + rhs.getItemType(th).getPrimitiveType() + ", " + rhs.getCardinality() + ")", true);
                compiler.registerLocalVariable(CompiledClosure.class, varName);
            } else {
                String inVar = compiler.compileToValueRepresentation(rhs);
                compiler.declare(ValueRepresentation.class, varName, inVar, true);
            }
        } else if (Cardinality.allowsZero(card)) {
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(ValueRepresentation.class, varName,
                    "(" + itemVar + " == null ? (ValueRepresentation)EmptySequence.getInstance() : (ValueRepresentation)" + itemVar + ")",
                    true);
        } else {
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(Item.class, varName, itemVar, true);
        }
        // Maps the slot to the declared name; callers compile the action only after this returns.
        compiler.setXPathVariableName(exp.getLocalSlotNumber(), varName);
    }
}
