package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * This class implements the Expression Compiler for the LocalVariableReference class: compile a reference to a variable
 * bound within the local stack frame of a function, template, etc. Note that some of the compilerXX methods
 * use the convention that if the result is a variable of an appropriate class, then it is used directly; otherwise
 * the compiler takes a general case action which implicitly coerces any value to an Item, an Iterator, etc.
 * The variable is assumed to be of type ValueRepresentation, so that its cardinality is unknown: no assumption
 * is to be made that its cardinality is 1.
 */

public class LocalVariableReferenceCompiler extends SequenceExpressionCompiler {

    /**
     * Value.asIterator is applied whatever class the variable was declared with, so this path
     * never depends on its declared type.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference) expr;
        String vblout = "v" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, vblout,
                "Value.asIterator(" + compiler.getXPathVariableName(exp.getSlotNumber()) + ")",
                true);
        return vblout;
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference) expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // A variable already declared with a compatible class is returned as is, with no
        // conversion code emitted.
        if (compiler.isInstance(varName, ValueRepresentation.class)) {
            return varName;
        } else {
            return super.compileToValueRepresentation(compiler, expr);
        }
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference) expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        if (compiler.isInstance(varName, Item.class)) {
            return varName;
        } else {
            String vblout = "v" + compiler.getUniqueNumber();
            compiler.declare(Item.class, vblout,
                    "Value.asItem(" + varName + ")",
                    true);
            return vblout;
        }
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference) expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // Item variables are appended directly with location 0. Other representations go through
        // the general push path, which handles any cardinality.
        if (compiler.isInstance(varName, Item.class)) {
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + varName + ", 0, NodeInfo.ALL_NAMESPACES);");
        } else {
            super.compilePush(compiler, expr);
        }
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        // A null item means the empty sequence, whose string value is "".
        return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
    }

}
