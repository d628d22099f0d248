package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.ComputedAttribute;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Compiler for computed attribute instructions.
 */

public class ComputedAttributeCompiler extends PushExpressionCompiler {

    public void compilePush(CompilerService compiler, Expression expr) {
        ComputedAttribute exp = (ComputedAttribute)expr;
        // The unique number keeps the generated variable names distinct when several computed
        // attributes are compiled into the same method.
        int n = compiler.getUniqueNumber();

        // create the attribute name

        compiler.emitComment("create computed attribute");

        final Expression nameExp = exp.getNameExpression();
        final Expression namespaceExp = exp.getNamespaceExpression();
        final NamespaceResolver resolver = exp.getNamespaceResolver();

        String nameCodeVar = ComputedElementCompiler.compileComputedName(nameExp, namespaceExp, compiler, n, resolver, "attribute");

         // create the content

        Expression content = exp.getContentExpression();
        String stringVar;

        // allow for the very common special case where the value is a single string literal

        if (Literal.isAtomic(content)) {
            // The literal is emitted as Java source text. Backslashes must be escaped before
            // quotes and line breaks, or the backslashes those escapes add would be doubled. For
            // example, a"b becomes a\"b, not a\\"b.
            String literalText = ((AtomicValue)((Literal)content).getValue()).getStringValue();
            // escape the text so that it forms a valid Java string literal
            literalText = literalText.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r");
            stringVar = '"' + literalText + '"';
        } else {
            // stringVar is Java expression text, either a quoted literal or a variable name. It is
            // inserted into both the validation call and the attribute call.
            stringVar = compiler.compileToCharSequence(content);
        }

        final SchemaType schemaType = exp.getSchemaType();

        // check the content of the attribute

        if (schemaType != null) {
            // Validation code is emitted before the attribute call, so an invalid value throws
            // before anything is written to the outputter.
            compileAttributeValidationCode(compiler, stringVar, schemaType);
        }

        // An annotation is produced even when no schema type is given.
        String annotationVar = compileAnnotationCode(compiler, schemaType);

        int properties = 0;

        compiler.emit( compiler.getOutputterVariableName() + ".attribute(" + nameCodeVar + ", " + annotationVar + ", " +
                            stringVar + ", " + exp.getLocationId() + ", " + properties + ");"
        );
    }

/**
     * Emit Java code that validates the attribute value against the required type,
     * throwing a ValidationException with code XTTE1540 if it is invalid.
     * @param compiler  The compilation context
     * @param stringVar Java code that evaluates to the value of the attribute
     * @param schemaType The required type of the attribute
     */

    protected static void compileAttributeValidationCode( CompilerService compiler,
                                                              String stringVar, SchemaType schemaType) {

        // A fresh number per call lets the err and ve variables of several validations coexist in
        // one generated method.
        int n = compiler.getUniqueNumber();
        String schemaTypeVar = compiler.compileSchemaType(schemaType);

        // First, see if the content of the attribute is valid according to the schema type

        String errVar = "err" + n;

        compiler.declare(
                ValidationFailure.class, errVar,
                schemaTypeVar + ".validateContent(" + stringVar + ", " +
                        "net.sf.saxon.expr.instruct.DummyNamespaceResolver.getInstance(), " +
                        compiler.getContextVariableName() + ".getConfiguration().getNameChecker())",
                true);

        // validateContent returns null when the value is valid, so the generated code throws only
        // when a failure object comes back.
        compiler.emit( "if (" + errVar + " != null) {");

        String veVar = "ve" + n;

        String msgExp = "\"Attribute value does not match the required type: \" + " + errVar + ".getMessage()";

        compiler.declare(ValidationException.class, veVar, "new ValidationException(" + msgExp + ")", true);
        compiler.emit( veVar + ".setErrorCode(\"XTTE1540\");" );
        compiler.emit( "throw " + veVar + ";");

        compiler.emit( "}" );
    }


   /**
     * Return Java code that evaluates to the type annotation of the attribute.
     * @param compiler  The compilation context
     * @param schemaType The nominated schema type (which might be an anonymous type)
     * @return the Java code for the annotation
     */

    protected static String compileAnnotationCode(CompilerService compiler, SchemaType schemaType) {
        // With no schema type, the fixed code 631 (StandardNames.XS_UNTYPED_ATOMIC) is emitted.
        if (schemaType == null) {
            return "631";
        } else if (schemaType.getFingerprint() < 1024) {
            return "" + schemaType.getFingerprint();
        } else {
            String typeVar = compiler.compileSchemaType(schemaType);
            return typeVar + ".getFingerprint()";
        }
    }

}
