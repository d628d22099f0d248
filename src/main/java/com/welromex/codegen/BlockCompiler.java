/*
 * Generates Java source for a Block, whose child expressions run in order with their results
 * concatenated. Push mode compiles each child in turn. Value mode gathers every item from a loop
 * over the block into a fresh list and wraps it in a SequenceExtent. Iterator mode builds an array
 * with one SequenceIterable entry per child through makeIterableArray, then passes it with the
 * current context variable to a BlockIterator.
 */
package com.welromex.codegen;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.SequenceIterable;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.BlockIterator;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compile a Block expression, which is a sequence of expressions evaluated one after
 * the other, with the results in each case being concatenated
 */


public class BlockCompiler extends PushExpressionCompiler {

    /**
     * Compile time generation of code to implement the instruction (in push mode)
     * @param compiler the compiler service
     * @param exp the Block expression
     */

    public void compilePush(CompilerService compiler, Expression exp) {
        Expression[] kids = ((Block)exp).getChildren();
        // Children are compiled in their stored order, so the pushed results come out in the
        // block's evaluation order.
        for (int i=0; i<kids.length; i++) {
            compiler.compilePush(kids[i]);
        }
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {

        int n = compiler.getUniqueNumber();
        final String listVar = "list" + n;
        // The list is declared before compileAsLoop emits the loop body, because every generated
        // add call refers to it. The unique number keeps the name distinct when blocks nest.
        compiler.declare(List.class, listVar, "new ArrayList(50)", true);
        LoopAction action = new LoopAction() {
            public void compileAction(CompilerService compiler, String itemVar) {
                compiler.emit(listVar + ".add(" + itemVar + ");");
            }
        };
        compiler.compileAsLoop(expr, action);
        return "new SequenceExtent(" + listVar + ")";

    }

    /**
    * Compile code to evaluate the block expression as an iterator, which is
    * used as the return type for the generated code.
    * @return the name of the local variable that holds the sequence iterator in the
     * generated code.
    */

     public String compileToIterator(CompilerService compiler, Expression expr) {
         int n = compiler.getUniqueNumber();
         Expression[] childExpressions = ((Block)expr).getChildren();
         String arrayVar = "block" + n;
         // makeIterableArray may emit statements of its own, such as anonymous SequenceIterable
         // classes, before this declaration. That way the array initializer can refer to variables
         // that are already declared.
         compiler.declare(SequenceIterable[].class, arrayVar, makeIterableArray(childExpressions, compiler).toString(), true);
         String iterVar = "blockIterator" + n;
         compiler.declare(BlockIterator.class, iterVar,
                               "new BlockIterator(" + arrayVar + ", " +
                               compiler.getContextVariableName() + ")", true);
         return iterVar;
     }

    /**
     * Returns Java array-initializer text such as {item3, seq7_1}, choosing one form per child. A
     * literal gives its compiled item, and a singleton atomic expression gives its item cast to
     * AtomicValue. An optional single item is wrapped with Value.fromItem. Anything that may yield
     * many items becomes a named anonymous SequenceIterable whose iterate method compiles the
     * child.
     */
    private FastStringBuffer makeIterableArray(Expression[] childExpressions, CompilerService compiler) {
        TypeHierarchy th = compiler.getTypeHierarchy();
        List vars = new ArrayList(childExpressions.length);
        int n = compiler.getUniqueNumber();
        for (int i=0; i<childExpressions.length; i++) {
            Expression exp = childExpressions[i];
            if (Literal.isAtomic(exp)) {
                AtomicValue av = (AtomicValue)((Literal)exp).getValue();
                ValueCompiler avc = compiler.getValueCompiler(av);
                vars.add(avc.compileToItem(compiler, av));
            } else if (exp.getCardinality() == StaticProperty.EXACTLY_ONE &&
                    th.isSubType(exp.getItemType(th), BuiltInAtomicType.ANY_ATOMIC)) {
                vars.add(compiler.cast(compiler.compileToItem(exp), AtomicValue.class));
            } else if (!Cardinality.allowsMany(exp.getCardinality())) {
                vars.add("Value.fromItem(" + compiler.compileToItem(exp) + ")");
            } else {
                String v = "seq" + n + '_' + i;
                String contextVar = "context" + n;
                vars.add(v);
                compiler.emit("SequenceIterable "  + v + " = new SequenceIterable() {");
                compiler.emit("public SequenceIterator iterate(final XPathContext "
                        + contextVar + ") throws XPathException {");
                // The iterate parameter is pushed as the context variable so the child's code uses
                // that parameter rather than the outer context. Popping it restores the outer name
                // for the children that follow.
                compiler.pushContextVariable(contextVar);
                compiler.emit("return " + compiler.compileToIterator(exp) + ";");
                compiler.popContextVariable();
                compiler.emit("}");
                compiler.emit("};");
            }
        }
        FastStringBuffer buff = new FastStringBuffer(FastStringBuffer.MEDIUM);
        buff.append("{");
        // vars holds one entry per child in child order, so index i matches childExpressions[i].
        // The entries are joined with ", " between them.
        buff.append((String)vars.get(0));
        for (int i=1; i<childExpressions.length; i++) {
            buff.append(", ");
            buff.append((String)vars.get(i));
        }
        buff.append("}");
        return buff;
    }

}
