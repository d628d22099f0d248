package com.welromex.codegen;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Base class for generating Java source that rebuilds a literal atomic value at run time.
 * Subclasses supply toJavaExpression for their own value type.
 */
public abstract class ValueCompiler {

    /**
     * Generate Java code to append a value to the current output stream
     * @param compiler the compiler
     * @param value the value to be compiled. The asserted cardinality of the value must be such that its
     * length is known
     */

    public void compilePush(CompilerService compiler, Value value) {
        try {
        SequenceIterator iter = value.iterate();
        while (true) {
            // Every item of the value must be atomic, or this cast throws. The loop ends when
            // next() returns null.
            AtomicValue item = (AtomicValue)iter.next();
            if (item==null) {
                break;
            }
            // Each item is compiled by the compiler for its own type, not by this one, so a
            // sequence of mixed types is handled item by item.
            ValueCompiler vc = compiler.getValueCompiler(item);
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + vc.compileToItem(compiler, item) + ", 0, 0);");
        }
        } catch (XPathException err) {
            // Iterating a literal is not expected to fail. The XPathException is not carried into
            // the AssertionError.
            throw new AssertionError("Failed to compile literal value");
        }
    }

    /**
     * Convert the given value to a Java expression, ensuring that the result is an instance of Item.
     * @param compiler the compiler
     * @param value the value
     * @return a string containing a Java expression yielding an instance of Item, that when executed
     * will evaluate to a value equivalent to the value being compiled.
     */

    public String compileToItem(CompilerService compiler, AtomicValue value) {
        String initializer = toJavaExpression(value, compiler);
        // Built-in and user-defined type labels differ only in the two boolean flags passed.
        if (value.getTypeLabel().isBuiltInType()) {
            return compiler.emitInstanceVariable(getJavaClass(value), null, initializer, 3, true, true, null, null);
        } else {
            return compiler.emitInstanceVariable(getJavaClass(value), null, initializer, 3, false, false, null, null);
        }
    }

    /**
     * Convert the given value to a Java Expression, ensuring that the result is evaluated as a SequenceIterator
     * @param compiler the compiler
     * @param val the value to be compiled
     * @return an expression that when executed will evaluate to a SequenceIterator over the supplied value
     */

    public String compileToIterator(CompilerService compiler, Value val) {
        try {
        // A single atomic value skips the array and becomes a one-item iterator.
        if (val instanceof AtomicValue) {
            AtomicValue av = (AtomicValue)val;
            String varName = "s" + compiler.getUniqueNumber();
            compiler.declare(SequenceIterator.class, varName, "SingletonIterator.makeIterator(" +
                    toJavaExpression(av, compiler) + ")", true);
            return varName;
        } else {
            // Relies on the length being known.
            int len = val.getLength();
            int n = compiler.getUniqueNumber();
            String arrayVar = "items" + n;
            compiler.emit("AtomicValue[] " + arrayVar + " = new AtomicValue[" + len + "];");
            for (int i=0; i<len; i++) {
                AtomicValue av = (AtomicValue)val.itemAt(i);
                ValueCompiler vc = compiler.getValueCompiler(av);
                // compileToItem yields an Item expression, so it is cast to fit the AtomicValue
                // array.
                compiler.emit(arrayVar + '[' + i + "] = " + compiler.cast(vc.compileToItem(compiler, av), AtomicValue.class) + ';');
            }
            String iterVar = "seq" + n;
            compiler.declare(SequenceIterator.class, iterVar, "new ArrayIterator(" + arrayVar + ")", true);
            return iterVar;
        }
        } catch (XPathException err) {
            throw new AssertionError("Failed to compile literal value");
        }
    }

    /**
     * Compile the expression to evaluate to a boolean, (corresponding to the effective boolean
     * value of the expression represented by this value). Not supported by default.
     * @param compiler the compiler
     * @param expr the value to be compiled
     * @return string containing an expression that will evaluate to the effective boolean value of the
     * value
     */

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value expr, ReturnAction options) {
        throw new UnsupportedOperationException("Effective Boolean Value not defined for value type " + expr.getClass().getName());
    }


    /**
     * Convert the given value to a Java Expression, ensuring that the result is evaluated as a CharSequence
     * @param compiler the compiler
     * @param av the value to be compiled
     * @return an expression that when executed will evaluate to a CharSequence holding the string value
     * of the supplied value
     */

    public String compileToCharSequence(CompilerService compiler, AtomicValue av) {
        String itemVar = compileToItem(compiler, av);
        return itemVar + ".getStringValueCS()";
    }

    /**
     * Generate a Java expression that represents the value
     * @param value the value to be converted. Normally an AtomicValue.
     * @param compiler the compiler
     * @return the expression that when executed creates an object with an equivalent value for
     * the value to be compiled
     */

    public abstract String toJavaExpression(AtomicValue value, CompilerService compiler);


    /**
     * By default this is the runtime class of the value. Subclasses may override it to declare a
     * different type.
     */
    public Class getJavaClass(AtomicValue value) {
        return value.getClass();
    }

}
