package com.welromex.codegen;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;

/**
* Compiler used for generating Java code to evaluate the expression represented by a VariableReference
*/

public class VariableReferenceCompiler extends SequenceExpressionCompiler {

	/**
	 * In servlet mode a global is read through a method taking the context variable; otherwise it
	 * is read as a field. For example, slot 3 gives "global3(ctx)" or "global3", where ctx is the
	 * context variable name.
	 */
	private static String globalVariableReference(CompilerService compiler, Binding binding) {
		if (compiler.isInServletMode()) {
			return "global" + binding.getLocalSlotNumber() +
			        '(' + compiler.getContextVariableName() + ')';
		} else {
			return "global" + binding.getLocalSlotNumber();
		}
	}

    /**
    * Convert the expression represented by this variable reference to a java expression that evaluates to a SequenceIterator
    * @param compiler the compiler
    * @param expr the expression to be compiled
     * @return an expression in Java that when executed will evaluate to an iterator over the
     * the variable reference, that is, to the value of the variable
    */

    public String compileToIterator(CompilerService compiler, Expression expr) {
        VariableReference exp = (VariableReference)expr;
        Binding binding = exp.getBinding();
        // Globals are tested first because both kinds are named by getLocalSlotNumber.
        if (binding.isGlobal()) {
            String vblout = "v" + compiler.getUniqueNumber();
            compiler.emit("SequenceIterator " + vblout + " = Value.asIterator(" +
                globalVariableReference(compiler, binding) + ");");
            return vblout;
        } else if (binding.getLocalSlotNumber() != -1) {
            // then reference to a local or container variable

            String vblout = "v" + compiler.getUniqueNumber();
            compiler.emit("SequenceIterator " + vblout + " = Value.asIterator(" +
                compiler.getXPathVariableName(binding.getLocalSlotNumber()) + ");");
            return vblout;
        } else {
        	// A non-global binding with slot -1 has no Java variable to read.
        	throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    /**
    * Convert the expression represented by this variable reference to a java expression that evaluates to an Item
    * @param compiler the compiler
    * @param expr the expression to be compiled
     * @return an expression in Java that when executed will evaluate to an instance of Item whose value is
     * the value of the variable
    */

    public String compileToItem(CompilerService compiler, Expression expr) {
        VariableReference exp = (VariableReference)expr;

        // if the variable declaration was also compiled locally (this is likely to be the normal case)
        // then we can get at it simply by referencing the local variable name that was used to hold
        // its value at the point we compiled it.

        String vblout = "v" + compiler.getUniqueNumber();
        // The unique number is consumed even when an existing variable is returned directly.
        Binding binding = exp.getBinding();
        if (binding.isGlobal()) {
            String globalVar = globalVariableReference(compiler, binding);
            // A variable already known to hold an Item is returned as is. Otherwise it is wrapped
            // with Value.asItem in a new declaration.
            if (compiler.isInstance(globalVar, Item.class)) {
            	return globalVar;
            } else {
                compiler.declare(Item.class, vblout, "Value.asItem(" + globalVar + ")", true);
                return vblout;
            }
        } else if (binding.getLocalSlotNumber() != -1) {
            // then reference to a local or container variable
        	String localVar = compiler.getXPathVariableName(binding.getLocalSlotNumber());
            if (compiler.isInstance(localVar, Item.class)) {
            	return localVar;
            } else {
                // Same rule as for globals: wrap only when the variable is not already an Item.
                compiler.declare(Item.class, vblout, "Value.asItem(" + localVar + ")", true);
                return vblout;
            }
        } else {
        	throw new UnsupportedOperationException("Can't yet compile this kind of variable reference");
        }
    }

    /**
     * Convert a variable reference to the corresponding Java variable
     * @param compiler the compiler
     * @param ref the variable reference
     * @return the name of the Java variable that holds the value of this variable
     */

    public static String getJavaVariableName(CompilerService compiler, VariableReference ref) {
        if (ref.getBinding().isGlobal()) {
            // we're reading a global variable
            return globalVariableReference(compiler, ref.getBinding());
        } else {
            // then reference to a local or container variable
            return compiler.getXPathVariableName(ref.getBinding().getLocalSlotNumber());
        }
    }

}
