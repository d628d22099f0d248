/*
 * Generates Java code for in-scope-prefixes() in three modes: as an iterator, as a loop driving a
 * LoopAction, or pushed straight to the outputter. Every mode builds an InscopeNamespaceResolver
 * over the element argument and walks its iteratePrefixes() with a generated while loop. The
 * iterator mode materialises all prefixes into a list before wrapping it, whereas the loop and
 * push modes handle each prefix as soon as it is read. Generated names share one unique number per
 * call.
 */
package com.welromex.codegen;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.InScopePrefixes;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.StringValue;

public class InScopePrefixesCompiler extends SequenceExpressionCompiler {

    /**
     * Compile code to evaluate the in-scope-prefixes() function
     */

    @Override
    public String compileToIterator(CompilerService compiler, Expression exp) {
       InScopePrefixes ic = (InScopePrefixes)exp;
       int n = compiler.getUniqueNumber();
       String resolverVar = "resolver" + n;
       String listVar = "nslist" + n;
       String iterVar = "iter" + n;
       String prefixVar = "prefix" + n;
       String resultVar = "prefixIter" + n;
       String elementVar = compiler.compileToItem(ic.getArguments()[0]);
       compiler.declare(NamespaceResolver.class, resolverVar,
               "new InscopeNamespaceResolver(" +
                compiler.cast(elementVar, NodeInfo.class) + ")", true);
       // The iterator mode gathers every prefix first, so the returned ListIterator reads from a
       // completed list.
       compiler.declare(List.class, listVar,
               "new ArrayList(10)", true);
       compiler.declare(Iterator.class, iterVar,
               resolverVar + ".iteratePrefixes()", true);
       compiler.emit("while (" + iterVar + ".hasNext()) {");
       compiler.declare(String.class, prefixVar,
               "(String)" + iterVar + ".next()", true);
       // The empty prefix of a default namespace becomes StringValue.EMPTY_STRING; each other
       // prefix becomes a string restricted to xs:NCName.
       compiler.emit(listVar + ".add(" + prefixVar + ".equals(\"\") ? " +
               "StringValue.EMPTY_STRING : " +
               "StringValue.makeRestrictedString(" + prefixVar + ", BuiltInAtomicType.NCNAME, null));");
       compiler.emit("}");
       compiler.declare(SequenceIterator.class, resultVar,
                "new net.sf.saxon.tree.iter.ListIterator(" + listVar + ")", true);
        return resultVar;
    }

    @Override
    public void compileAsLoop(CompilerService compiler, Expression exp, LoopAction action) {
        InScopePrefixes ic = (InScopePrefixes)exp;
       int n = compiler.getUniqueNumber();
       String resolverVar = "resolver" + n;
       String listVar = "nslist" + n;
       String iterVar = "iter" + n;
       String prefixVar = "prefix" + n;
       String elementVar = compiler.compileToItem(ic.getArguments()[0]);
       compiler.declare(NamespaceResolver.class, resolverVar,
               "new InscopeNamespaceResolver(" +
                compiler.cast(elementVar, NodeInfo.class) + ")", true);
       compiler.declare(List.class, listVar,
               "new ArrayList(10)", true);
       compiler.declare(Iterator.class, iterVar,
               resolverVar + ".iteratePrefixes()", true);
       compiler.emit("while (" + iterVar + ".hasNext()) {");
       // Each prefix is wrapped as a plain StringValue and handed by variable name to the action.
       compiler.declare(StringValue.class, prefixVar, "new StringValue((String)" + iterVar + ".next())", true);
       // The action's code is emitted inside the while body, which the following brace closes, so
       // it runs once per prefix.
       action.compileAction(compiler, prefixVar);
        compiler.emit("}");
    }

    @Override
    public void compilePush(CompilerService compiler, Expression exp) {
       InScopePrefixes ic = (InScopePrefixes)exp;
       int n = compiler.getUniqueNumber();
       String resolverVar = "resolver" + n;
       String iterVar = "iter" + n;
       String prefixVar = "prefix" + n;
       String elementVar = compiler.compileToItem(ic.getArguments()[0]);
       compiler.declare(NamespaceResolver.class, resolverVar,
               "new InscopeNamespaceResolver(" +
                compiler.cast(elementVar, NodeInfo.class) + ")", true);
       compiler.declare(Iterator.class, iterVar,
               resolverVar + ".iteratePrefixes()", true);
       compiler.emit("while (" + iterVar + ".hasNext()) {");
       compiler.declare(String.class, prefixVar,
               "(String)" + iterVar + ".next()", true);
       // Each prefix is appended to the outputter as a StringValue as soon as it is read, so no
       // list is built.
       compiler.emit(compiler.getOutputterVariableName() + ".append(" +
               "new StringValue(" + prefixVar + "), 0, 0);");
       compiler.emit("}");

    }

}
