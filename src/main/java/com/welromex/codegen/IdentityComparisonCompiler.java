/*
 * Generates Java code for the node comparisons is, << and >>, either as a BooleanValue item or as
 * a Java boolean handed to a ReturnAction. Each operand is compiled to an item variable. For each
 * operand whose cardinality allows empty, an if/else on null is opened, so that the real
 * comparison sits inside every open else branch; the matching braces are emitted at the end.
 * Identity uses isSameNodeInfo, while order uses the sign of GlobalOrderComparer's result.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.Token;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class IdentityComparisonCompiler extends ToBooleanCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression exp) {
        IdentityComparison ic = (IdentityComparison)exp;
        Expression[] operands = ic.getOperands();
        int n = compiler.getUniqueNumber();
        String resultVar = "is" + n;
        int operator = ic.getOperator();
        // Set once the result variable has been declared without a value, so that later code
        // assigns rather than redeclares it.
        boolean conditional = false;
        // Counts the else braces left open, one per operand that may be empty.
        int closers = 0;

        String op0var = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            // The variable is declared uninitialised because it is set in both branches: an empty
            // operand gives a null BooleanValue, that is, an empty result.
            compiler.declare(BooleanValue.class, resultVar, null, false);
            conditional = true;
            closers++;
            compiler.emit("if (" + op0var + " == null) {");
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }
        String op1var = compiler.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            closers++;
            if (!conditional) {
                // Declared only if the first operand did not already declare it, since both guards
                // share the same variable.
                compiler.declare(BooleanValue.class, resultVar, null, false);
                conditional = true;                
            }
            compiler.emit("if (" + op1var + " == null) {");
            compiler.emit(resultVar + " = null;");
            compiler.emit("} else {");
        }
        String jexp;
        switch (operator) {
            case Token.IS:
                jexp = compiler.cast(op0var, NodeInfo.class) + ".isSameNodeInfo(" +
                        compiler.cast(op1var, NodeInfo.class) + ")";
                break;
            case Token.PRECEDES:
                jexp = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0var, NodeInfo.class)+ ", " +
                        compiler.cast(op1var, NodeInfo.class) + ") < 0";
                break;
            case Token.FOLLOWS:
                jexp = "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0var, NodeInfo.class)+ ", " +
                        compiler.cast(op1var, NodeInfo.class) + ") > 0";
                break;
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }
        // Wraps the Java boolean as an xs:boolean item, for example
        // BooleanValue.get(a.isSameNodeInfo(b)).
        jexp = "BooleanValue.get(" + jexp + ")";

        // With both operands optional, closers is 2, so two braces follow the assignment and close
        // both else branches.
        if (conditional) {
            compiler.assign(resultVar, jexp);
            for (int i=0; i<closers; i++) {
                compiler.emit("}");
            }
        } else {
            // With no empty case possible, one declaration with an initialiser suffices.
            compiler.declare(BooleanValue.class, resultVar, jexp, true);

        }
        return resultVar;
    }

    @Override
    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction result) {
        IdentityComparison ic = (IdentityComparison)exp;
        Expression[] operands = ic.getOperands();
        int operator = ic.getOperator();
        ReturnAction resultAction = result;
        boolean conditional = false;
        int closers = 0;

        String op0var = compiler.compileToItem(operands[0]);
        if (Cardinality.allowsZero(operands[0].getCardinality())) {
            conditional = true;
            closers++;
            // A declaring action is split into an uninitialised boolean plus assignments, since
            // the value is written in both the null branch (false) and the comparison branch.
            if (result instanceof JavaDeclaration) {
                compiler.declare(boolean.class, result.getVariableName(), null, false);
                resultAction = new JavaAssignment(boolean.class, result.getVariableName());
            }
            compiler.emit("if (" + op0var + " == null) {");
            compiler.emit(resultAction.output(compiler, "false"));
            compiler.emit("} else {");
        }
        String op1var = compiler.compileToItem(operands[1]);
        if (Cardinality.allowsZero(operands[1].getCardinality())) {
            closers++;
            // If the first operand already switched resultAction to an assignment, that assignment
            // is reused here; only a still-declaring action is split.
            if (!conditional && result instanceof JavaDeclaration) {
                compiler.declare(boolean.class, result.getVariableName(), null, false);
                resultAction = new JavaAssignment(boolean.class, result.getVariableName());
                conditional = true;
            }
            compiler.emit("if (" + op1var + " == null) {");
            compiler.emit(resultAction.output(compiler, "false"));
            compiler.emit("} else {");
        }

        switch (operator) {
            case Token.IS:
                compiler.emit(resultAction.output(compiler,
                        compiler.cast(op0var, NodeInfo.class) + ".isSameNodeInfo(" +
                        compiler.cast(op1var, NodeInfo.class) + ")"));
                break;
            case Token.PRECEDES:
                compiler.emit(resultAction.output(compiler,
                        "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0var, NodeInfo.class)+ ", " +
                        compiler.cast(op1var, NodeInfo.class) + ") < 0"));
                break;
            case Token.FOLLOWS:
                compiler.emit(resultAction.output(compiler,
                        "GlobalOrderComparer.getInstance().compare(" +
                        compiler.cast(op0var, NodeInfo.class)+ ", " +
                        compiler.cast(op1var, NodeInfo.class) + ") > 0"));
                break;
            default:
                throw new UnsupportedOperationException("Unknown operator " + operator);
        }

        for (int i=0; i<closers; i++) {
            compiler.emit("}");
        }
        // The name is taken from the original action, which the replacement assignment shares.
        return result.getVariableName();
    }


}
