/*
 * Generates Java source for a call to a user-defined function, as an iterator, a single item,
 * output pushed to the current outputter, or a value representation. Each public method first asks
 * isRecursiveTailCall; for such a call compileTailCall assigns the new argument values to the
 * parameter variables, sets doTailCall and yields no result variable. Otherwise the method reads
 * the function's evaluation mode from the CompilerService and adapts what compileCall produces to
 * the shape the caller asked for. compileCall compiles every argument according to its parameter's
 * required cardinality and evaluation mode, then emits the method call with the context variable
 * as the last argument. Generated variable names carry a number from getUniqueNumber.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.deploy.CompiledMemoClosure;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
* Compile UserFunctionCall: a call to a stylesheet function
*/

public class UserFunctionCallCompiler extends SequenceExpressionCompiler {

    /**
     * Returns the name of a generated SequenceIterator variable, or null for a recursive tail
     * call, which emits parameter assignments and a jump rather than a value.
     */
    @Override
    public String compileToIterator(CompilerService compiler, Expression expr) {
        // The cast is a precondition: only UserFunctionCall expressions may be passed to this
        // compiler.
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (isRecursiveTailCall(exp)) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            // This number names the wrapper variable resultN; compileCall draws another number for
            // its own valueN variable.
            int uniqueNumber = compiler.getUniqueNumber();
            String resultVar = "result" + uniqueNumber;
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            switch (mode) {
                case ExpressionTool.MAKE_CLOSURE:
                    // In this mode the generated function method already returns an iterator, so
                    // its variable is handed back with no wrapping.
                    return compileCall(compiler, exp, SequenceIterator.class);
                case ExpressionTool.CALL_EVALUATE_ITEM: {
                    // Here the method returns a single Item, which is wrapped in a singleton
                    // iterator.
                    String itemVar = compileCall(compiler, exp, Item.class);
                    compiler.declare(SequenceIterator.class,
                            resultVar,
                            "SingletonIterator.makeIterator(" + itemVar + ")", true);
                    return resultVar;
                }
                case ExpressionTool.ITERATE_AND_MATERIALIZE: {
                    // Here the method returns a ValueRepresentation, which is turned into an
                    // iterator with Value.asIterator.
                    String valVar = compileCall(compiler, exp, ValueRepresentation.class);
                    compiler.declare(SequenceIterator.class,
                            resultVar,
                            "Value.asIterator(" + valVar + ')', true);
                    return resultVar;
                }
                case ExpressionTool.PROCESS: {
                    // Here the function writes to an outputter rather than returning a value.
                    // prepareToPush sets up a fresh outputter and context, so the call's output is
                    // captured there.
                    String outVar = PushExpressionCompiler.prepareToPush(uniqueNumber, compiler, null);
                    // With a null result class the call is emitted as a bare statement, so
                    // everything the function writes goes to the outputter that prepareToPush just
                    // installed.
                    compileCall(compiler, exp, null);
                    // The enclosing context and outputter variables are restored before the
                    // capturing outputter is closed, so code generated afterwards writes to the
                    // caller's outputter again.
                    compiler.popContextVariable();
                    compiler.popOutputterVariable();
                    compiler.emit(outVar + ".close();");
                    compiler.declare(SequenceIterator.class,
                            resultVar,
                            outVar + ".iterate()", true);
                    return resultVar;
                }

                default:
                    // Any other evaluation mode has no translation for a function result.
                    throw new IllegalArgumentException();
            }

        }
    }

    /**
     * Returns an Item variable name only for CALL_EVALUATE_ITEM; a recursive tail call again gives
     * null because control returns to the top of the function.
     */
    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (isRecursiveTailCall(exp)) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            // Only CALL_EVALUATE_ITEM yields an Item directly; every other mode goes through the
            // superclass's generic item handling.
            if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
                return compileCall(compiler, exp, Item.class);
            } else {
                return super.compileToItem(compiler, expr);
            }
        }
    }


    @Override
    public void compilePush(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (isRecursiveTailCall(exp)) {
            compileTailCall(compiler, exp);
        } else {
            int uniqueNumber = compiler.getUniqueNumber();
            String resultVar = "result" + uniqueNumber;


            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            // ITERATE_AND_MATERIALIZE and MAKE_CLOSURE produce a sequence, which is copied item by
            // item to the current outputter. CALL_EVALUATE_ITEM appends its single item, and PROCESS
            // writes to the current outputter itself.
            if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {

                String valVar = compileCall(compiler, exp, ValueRepresentation.class);
                compiler.declare(SequenceIterator.class,
                        resultVar,
                        "Value.asIterator(" + valVar + ')', true);
                // The emitted loop stops when next() returns null, which marks the end of the
                // sequence; each item is appended with NodeInfo.ALL_NAMESPACES.
                compiler.emit("while (true) {");
                compiler.declare(Item.class,
                        "item" + uniqueNumber,
                        resultVar + ".next()", true);
                compiler.emit("if (item" + uniqueNumber + "== null) break;");
                compiler.emit(compiler.getOutputterVariableName() + ".append(item" +
                        uniqueNumber + ", 0, NodeInfo.ALL_NAMESPACES);");
                compiler.emit("}");
            } else if (mode == ExpressionTool.MAKE_CLOSURE) {
                String iterVar = compileCall(compiler, exp, SequenceIterator.class);
                String itemVar = "item" + uniqueNumber;
                compiler.emit("while (true) {");
                compiler.declare(Item.class, itemVar, iterVar + ".next()", true);
                compiler.emit("if (" + itemVar + "== null) break;");
                compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
                compiler.emit("}");
            } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
                String itemVar = compileCall(compiler, exp, Item.class);
                compiler.emit(compiler.getOutputterVariableName() + ".append(" + itemVar + ", 0, NodeInfo.ALL_NAMESPACES);");
            } else if (mode == ExpressionTool.PROCESS) {
                // The function writes straight to the current outputter, so the variable name
                // compileCall returns is ignored; it was never declared.
                compileCall(compiler, exp, null);

            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        UserFunctionCall exp = (UserFunctionCall)expr;
        if (isRecursiveTailCall(exp)) {
            compileTailCall(compiler, exp);
            return null;
        } else {
            int mode = compiler.getFunctionEvaluationMode(exp.getFunction());
            if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
                return compileCall(compiler, exp, ValueRepresentation.class);
            } else if (mode == ExpressionTool.MAKE_CLOSURE) {
                // The closure records the call's static primitive item type and cardinality next
                // to the iterator the generated method returns.
                int type = exp.getItemType(compiler.getTypeHierarchy()).getPrimitiveType();
                int card = exp.getCardinality();
                // The result is a constructor expression rather than a declared variable, so the
                // closure is built wherever the caller places this text.
                return "new CompiledMemoClosure(" + compileCall(compiler, exp, SequenceIterator.class) +
                        ", " + type + ", " + card + ")";

            } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
                // The single item is returned as the value representation, unchanged.
                return compileToItem(compiler, exp);
            } else if (mode == ExpressionTool.PROCESS) {
                // A function that writes to an outputter has no value to return, so the
                // superclass's generic conversion is used.
                return super.compileToValueRepresentation(compiler, exp);
            } else {
                throw new IllegalArgumentException();
            }
        }
    }


    /**
     * Compile a function call to a user-defined function (other than a tail call)
     */

    private String compileCall(CompilerService compiler, UserFunctionCall exp, Class resultClass) {
        // Draws its own unique number, so the declared result is valueN, separate from any resultN
        // chosen by the caller.
        int uniqueNumber = compiler.getUniqueNumber();
        String resultVar = "value" + uniqueNumber;
        UserFunction fn = exp.getFunction();
        String methodName = compiler.getMethodName(fn);
        Expression[] arguments = exp.getArguments();
        int[] argumentEvaluationModes = exp.getArgumentEvaluationModes();
        List argumentNames = new ArrayList();
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The branch follows the parameter's declared cardinality: allowing many goes through the
        // argument's evaluation mode, zero-or-one compiles an item and maps null to the empty
        // sequence, and exactly one compiles an item cast to its declared kind.
        for (int a = 0; a < exp.getNumberOfArguments(); a++) {
            // The reference count is used only in EVALUATE_VARIABLE to decide whether a local
            // closure gets wrapped.
            int refs = fn.getParameterDefinitions()[a].getReferenceCount();
            int reqCardinality = fn.getParameterDefinitions()[a].getRequiredType().getCardinality();
            if (Cardinality.allowsMany(reqCardinality)) {
                int mode = argumentEvaluationModes[a];
                // A literal argument needing no evaluation is evaluated and materialised instead, so
                // its value is not replaced by the empty sequence.
                if (mode == ExpressionTool.NO_EVALUATION_NEEDED && arguments[a] instanceof Literal) {
                    mode = ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE;
                }
                switch (mode) {
                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION:
                    case ExpressionTool.EVALUATE_SUPPLIED_PARAMETER: {
                        // These modes materialise the whole argument into a SequenceExtent before
                        // the call, so the callee receives a complete value rather than an
                        // iterator.
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        argumentNames.add("SequenceExtent.makeSequenceExtent(" + iterVar + ")");
                        break;
                    }
                    case ExpressionTool.NO_EVALUATION_NEEDED:
                    // Non-literal arguments in these two modes are passed as the empty sequence
                    // without compiling the argument expression.
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE: {
                        argumentNames.add("EmptySequence.getInstance()");
                        break;
                    }
                    case ExpressionTool.CALL_EVALUATE_ITEM: {
                        // This branch passes a single item variable, which may be null if the
                        // argument is empty.
                        String itemVar = compiler.compileToItem(arguments[a]);
                        argumentNames.add(itemVar);
                        break;
                    }
                    case ExpressionTool.MAKE_MEMO_CLOSURE:
                    case ExpressionTool.MAKE_SINGLETON_CLOSURE: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        int primitiveType = arguments[a].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[a].getCardinality();
                        argumentNames.add("new CompiledMemoClosure(" + iterVar + "," + primitiveType + "," + cardinality + ")");
                        break;
                    }
                    case ExpressionTool.EVALUATE_VARIABLE: {
                        // Only when the parameter is read more than once and the argument is a
                        // local variable reference is the variable's generated type examined.
                        if (refs > 1 && arguments[a] instanceof LocalVariableReference) {
                            String variableName = compiler.getXPathVariableName(((LocalVariableReference)arguments[a]).getSlotNumber());
                            // isInstance is a compile-time question about the generated variable;
                            // a variable known to be a CompiledClosure but not already a
                            // CompiledMemoClosure is wrapped, and any other compiles to a value
                            // representation.
                            if (compiler.isInstance(variableName, CompiledClosure.class) && !compiler.isInstance(variableName, CompiledMemoClosure.class)) {
                                argumentNames.add("new CompiledMemoClosure(" + variableName + ")");
                            } else {
                                argumentNames.add(compiler.compileToValueRepresentation(arguments[a]));
                            }
                        } else {
                            argumentNames.add(compiler.compileToValueRepresentation(arguments[a]));
                        }
                        break;
                    }
                    case ExpressionTool.MAKE_CLOSURE: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        int primitiveType = arguments[a].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[a].getCardinality();
                        // Unlike the memo modes above, this builds a plain CompiledClosure from
                        // the iterator with its static primitive type and cardinality.
                        argumentNames.add("new CompiledClosure(" + iterVar + "," + primitiveType + "," + cardinality + ")");
                        break;

                    }
                    case ExpressionTool.MAKE_INDEXED_VARIABLE: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        argumentNames.add("new IndexedValue(" + iterVar + ")");
                        break;
                    }
                    default:
                        // The message quotes the original mode, not the substituted one used for
                        // literals.
                        throw new IllegalArgumentException("Unknown expression evaluation mode " +
                                argumentEvaluationModes[a]);
                }
            } else if (Cardinality.allowsZero(reqCardinality)) {
                // compileToItem represents an empty argument as Java null, which the declared
                // ternary turns into the empty sequence, so the callee never receives null here.
                String argValue = compiler.compileToItem(arguments[a]);
                String valueVar = "value" + uniqueNumber + "_" + a;
                compiler.declare(ValueRepresentation.class,
                        valueVar,
                        "(" + argValue + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + argValue + ")", true);
                argumentNames.add(valueVar);
            } else {
                // For exactly-one parameters the item is cast to NodeInfo if the declared type is
                // a node type, to AtomicValue if it is atomic, and otherwise passed as compiled.
                String argValue = compiler.compileToItem(arguments[a]);
                ItemType type = fn.getArgumentType(a).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    argumentNames.add(compiler.cast(argValue, NodeInfo.class));
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    argumentNames.add(compiler.cast(argValue, AtomicValue.class));
                } else {
                    argumentNames.add(argValue);
                }
            }
        }
        // Every argument is followed by ", ", so the context variable closes the list with no
        // special case; arguments x and y to f give f(x, y, context).
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.SMALL);
        for (int a = 0; a < exp.getNumberOfArguments(); a++) {
            sb.append((String)argumentNames.get(a));
            sb.append(", ");
        }
        compiler.emitComment("call " + exp.getDisplayName());
        // With no result class nothing is declared, and the returned name refers to no variable;
        // only the PROCESS paths pass null and they ignore it.
        if (resultClass == null) {
            compiler.emit(methodName + "(" + sb + compiler.getContextVariableName() + ");");
        } else {
            compiler.declare(resultClass,
                    resultVar,
                    methodName + "(" + sb + compiler.getContextVariableName() + ')', true);
        }
        return resultVar;
    }


    /**
     * A tail call of the function from its own body. The library's isRecursiveTailCall() answers
     * false for such a call in an XQuery function, whose container is the XQueryFunction that
     * holds the UserFunction, so that case is tested here.
     */

    private static boolean isRecursiveTailCall(UserFunctionCall exp) {
        // Both tests require a tail call; the XQuery branch further needs the container's
        // UserFunction to be the very function called, so a tail call to a different function is
        // compiled as an ordinary call.
        return exp.isRecursiveTailCall() || (exp.isTailCall() && exp.getContainer() instanceof XQueryFunction &&
                ((XQueryFunction)exp.getContainer()).getUserFunction() == exp.getFunction());
    }

    /**
     * Compile a tail call to a user function
     */

    private String compileTailCall(CompilerService compiler, UserFunctionCall exp) {
        // Bind the new values to the parameters, mapping each argument to its parameter
        // by slot number.

        UserFunction fn = exp.getFunction();
        // Arguments are compiled before doTailCall is set, and each is assigned in turn to
        // parameter slot a, so argument a must correspond to slot a.
        Expression[] arguments = exp.getArguments();
        int[] argumentEvaluationModes = exp.getArgumentEvaluationModes();
        TypeHierarchy th = compiler.getTypeHierarchy();

        for (int a = 0; a < exp.getNumberOfArguments(); a++) {
            String argName = compiler.getXPathVariableName(a);
            // A name carrying the Final suffix loses those five characters before assignment; for
            // example xFinal becomes x.
            if (argName.endsWith("Final")) {
                argName = argName.substring(0, argName.length()-5);
            }
            int refs = fn.getParameterDefinitions()[a].getReferenceCount();

            // Unlike compileCall, the branch here follows the argument's static cardinality rather
            // than the parameter's required cardinality.
            if (Cardinality.allowsMany(arguments[a].getCardinality())) {
                int mode = argumentEvaluationModes[a];
                // A literal argument needing no evaluation is evaluated and materialised instead, as
                // in compileCall, so the parameter takes its value.
                if (mode == ExpressionTool.NO_EVALUATION_NEEDED && arguments[a] instanceof Literal) {
                    mode = ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE;
                }
                switch (mode) {
                    case ExpressionTool.UNDECIDED:
                    case ExpressionTool.EVALUATE_AND_MATERIALIZE_VARIABLE:
                    case ExpressionTool.ITERATE_AND_MATERIALIZE:
                    case ExpressionTool.PROCESS:
                    case ExpressionTool.LAZY_TAIL_EXPRESSION:
                    case ExpressionTool.SHARED_APPEND_EXPRESSION:
                    case ExpressionTool.EVALUATE_SUPPLIED_PARAMETER: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        compiler.assign(argName, "SequenceExtent.makeSequenceExtent(" + iterVar + ')');
                        break;
                    }
                    // A non-literal argument that needs no evaluation assigns null, while
                    // RETURN_EMPTY_SEQUENCE assigns the empty sequence; compileCall passes the empty
                    // sequence for both.
                    case ExpressionTool.NO_EVALUATION_NEEDED: {
                        compiler.assign(argName, "null");
                        break;
                    }
                    case ExpressionTool.RETURN_EMPTY_SEQUENCE: {
                        compiler.assign(argName, "EmptySequence.getInstance()");
                        break;
                    }
                    case ExpressionTool.CALL_EVALUATE_ITEM: {
                        String itemVar = compiler.compileToItem(arguments[a]);
                        compiler.assign(argName, itemVar);
                        break;
                    }
                    case ExpressionTool.MAKE_MEMO_CLOSURE:
                    case ExpressionTool.MAKE_SINGLETON_CLOSURE: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        int primitiveType = arguments[a].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[a].getCardinality();
                        compiler.assign(argName, "new CompiledMemoClosure(" + iterVar + "," + primitiveType + "," + cardinality + ")");
                        break;
                    }
                    case ExpressionTool.EVALUATE_VARIABLE: {
                        if (refs > 1 && arguments[a] instanceof LocalVariableReference) {
                            String variableName = compiler.getXPathVariableName(((LocalVariableReference)arguments[a]).getSlotNumber());
                            if (compiler.isInstance(variableName, CompiledClosure.class) && !compiler.isInstance(variableName, CompiledMemoClosure.class)) {
                                compiler.assign(argName, "new CompiledMemoClosure(" + variableName + ')');
                            } else {
                                compiler.assign(argName, compiler.compileToValueRepresentation(arguments[a]));
                            }
                        } else {
                            compiler.assign(argName, compiler.compileToValueRepresentation(arguments[a]));
                        }
                        break;
                    }
                    case ExpressionTool.MAKE_CLOSURE: {
                        String iterVar = compiler.compileToIterator(arguments[a]);
                        int primitiveType = arguments[a].getItemType(th).getPrimitiveType();
                        int cardinality = arguments[a].getCardinality();
                        compiler.assign(argName, "new CompiledClosure(" + iterVar + "," + primitiveType + "," + cardinality + ")");
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown expression evaluation mode " +
                                argumentEvaluationModes[a]);
                }
            } else if (Cardinality.allowsZero(arguments[a].getCardinality())) {
                // A null item, meaning an empty argument, is stored as the empty sequence rather
                // than null.
                String argValue = compiler.compileToItem(arguments[a]);
                compiler.assign(argName, "(" + argValue + " == null ? EmptySequence.getInstance() : (ValueRepresentation)" + argValue + ')');
            } else {
                String argValue = compiler.compileToItem(arguments[a]);
                ItemType type = fn.getArgumentType(a).getPrimaryType();
                if (compiler.getTypeHierarchy().isSubType(type, AnyNodeTest.getInstance())) {
                    compiler.assign(argName, compiler.cast(argValue, NodeInfo.class));
                } else if (compiler.getTypeHierarchy().isSubType(type, BuiltInAtomicType.ANY_ATOMIC)) {
                    compiler.assign(argName, compiler.cast(argValue, AtomicValue.class));
                } else {
                    compiler.assign(argName, argValue);
                }
            }
        }

        compiler.assign("doTailCall", "true"); // return to the top of the function
        compiler.emitComment("tail call " + exp.getDisplayName());
        // The returned text is not used by any public method here, each of which discards it or
        // returns its own null.
        return "null";
    }
}
