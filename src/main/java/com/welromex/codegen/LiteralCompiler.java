/*
 * Compiles a constant Literal. Push, iterator and boolean output go straight to the ValueCompiler
 * given at construction. The item and value-representation forms first reduce the value and handle
 * empty and atomic values themselves.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

/**
 * Expression compiler for a Literal. Most of the work is delegated to the supplied ValueCompiler.
*/
public class LiteralCompiler extends ExpressionCompiler {

     /**
      * compileToItem does not use this field; it asks the CompilerService for a ValueCompiler
      * suited to the reduced value.
      */
     private ValueCompiler valueCompiler;

     public LiteralCompiler(ValueCompiler valueCompiler) {
         this.valueCompiler = valueCompiler;
     }

     public void compilePush(CompilerService compiler, Expression exp) {
         valueCompiler.compilePush(compiler, ((Literal)exp).getValue());
     }

     public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
         try {
             // When reduce yields an AtomicValue it is compiled as a single item; any other value,
             // or a failure in reduce, falls back to the superclass's general code.
             Value value = ((Literal) expr).getValue().reduce();
             if (value instanceof EmptySequence) {
                 return "EmptySequence.getInstance()";
             } else if (value instanceof AtomicValue) {
                 return valueCompiler.compileToItem(compiler, (AtomicValue) value);
             } else {
                 return super.compileToValueRepresentation(compiler, expr);
             }
         } catch (XPathException e) {
             return super.compileToValueRepresentation(compiler, expr);
         }
     }

     public String compileToItem(CompilerService compiler, Expression exp) {
         try {
             Value value = ((Literal) exp).getValue().reduce();
             if (value instanceof EmptySequence) {
                 // Empty becomes the Java literal null, matching the null-for-empty convention of
                 // item results.
                 return "null";
             } else if (value instanceof AtomicValue) {
                 return compiler.getValueCompiler(value).compileToItem(compiler, (AtomicValue) value);
             }
         } catch (Exception e) {
             // continue
         }
         // Reached for any non-atomic, non-empty value and for any exception during reduce or
         // compilation, since those are caught above.
         throw new UnsupportedOperationException("compileToItem called on non-atomic value");
     }

     public String compileToIterator(CompilerService compiler, Expression exp) {
         return valueCompiler.compileToIterator(compiler, ((Literal)exp).getValue());
     }

     public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction options) {
         return valueCompiler.compileToEffectiveBooleanValue(compiler, ((Literal)exp).getValue(), options);
     }

     public String compileToCharSequence(CompilerService compiler, Expression exp) {
         // This is only used when the Literal is an atomic value
         if (Literal.isEmptySequence(exp)) {
             // Empty yields Java source for a zero-length string literal; otherwise the atomic
             // value's string is passed through javaEscape to form the source text.
             return "\"\"";
         } else {
             return CompilerService.javaEscape(((AtomicValue)((Literal) exp).getValue()).getStringValue());
         }
     }
}
