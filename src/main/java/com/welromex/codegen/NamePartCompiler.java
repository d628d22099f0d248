/*
 * Generates Java source for the name functions selected by the opcode: name, local-name,
 * namespace-uri, generate-id, document-uri and node-name. The argument is compiled to an item
 * variable. The generated code treats it as a NodeInfo, or as null when the argument is empty.
 * Each branch fills the output variable "m" + n. Null input gives an empty string for name,
 * local-name and generate-id, and an AnyURIValue of the empty string for namespace-uri. For
 * document-uri and node-name it gives a null result.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.NamePart;
import net.sf.saxon.om.DocumentPool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.StringValue;

/**
 * Code generator for functions that extract a component of a QName (including
 * node names)
 */

public class NamePartCompiler extends SingletonExpressionCompiler {

    @Override
    public String compileToItem(CompilerService compiler, Expression expr) {
        NamePart exp = (NamePart)expr;
        // An unknown opcode throws while generating code, so no Java source is produced for it.
        int operation = exp.getDetails().opcode;
        String invar = compiler.compileToItem(exp.getArguments()[0]);
        int n = compiler.getUniqueNumber();
        String outvar = "m" + n;
        switch (operation) {
            case NamePart.NAME:
                String jnameexp =
                                "(" + invar + " == null ? \"\" : " +
                                compiler.cast(invar, NodeInfo.class) + ".getDisplayName())";
                compiler.declare(StringValue.class, outvar,
                                 "StringValue.makeStringValue(" + jnameexp + ")", true);
                break;
            case NamePart.LOCAL_NAME:
                String jlocalexp =
                                "(" + invar + " == null ? \"\" : " +
                                compiler.cast(invar, NodeInfo.class) + ".getLocalPart())";
                compiler.declare(StringValue.class, outvar,
                                 "StringValue.makeStringValue(" + jlocalexp + ")", true);
                break;
            // This branch wraps the text in AnyURIValue rather than StringValue, so even an empty
            // argument yields an AnyURIValue and never null.
            case NamePart.NAMESPACE_URI:
                String jnsexp =
                                "(" + invar + " == null ? \"\" : " +
                                compiler.cast(invar, NodeInfo.class) + ".getURI())";
                compiler.declare(AnyURIValue.class, outvar,
                                 "new AnyURIValue(" + jnsexp + ")", true);
                break;
            case NamePart.GENERATE_ID:
                String fsbVar = outvar + "fsb";
                // generateId writes into this buffer, and the buffer then becomes the string
                // value. An empty argument leaves the buffer empty.
                compiler.declare(FastStringBuffer.class, fsbVar,
                                 "new FastStringBuffer(25)", true);
                compiler.emit("if (" + invar + " != null) " +
                        compiler.cast(invar, NodeInfo.class) + ".generateId(" + fsbVar + ");");
                compiler.declare(StringValue.class, outvar,
                                 "new StringValue(" + fsbVar + ")", true);
                break;
            case NamePart.DOCUMENT_URI:
                // The variable starts unassigned, and each branch of the generated if/else assigns
                // it, keeping it definitely assigned in Java.
                compiler.declare(StringValue.class, outvar, null, false);
                // Only document nodes have a result here; any other node kind, or a null argument,
                // takes the else branch and yields null.
                compiler.emit("if ( " + invar + " != null && " +
                                      compiler.cast(invar, NodeInfo.class) + ".getNodeKind() == Type.DOCUMENT) {");
                String poolVar = "pool" + n;
                String uriVar = "uri" + n;
                compiler.declare(DocumentPool.class, poolVar,
                                 compiler.getContextVariableName() + ".getController().getDocumentPool()", true);
                compiler.declare(String.class, uriVar,
                                 poolVar + ".getDocumentURI(" + compiler.cast(invar, NodeInfo.class) + ")", false);
                // The URI recorded by the document pool is preferred, and the node's system id is
                // used only when the pool returns null.
                compiler.emit("if (" + uriVar + " == null) {");
                compiler.assign(uriVar, compiler.cast(invar, NodeInfo.class) + ".getSystemId()");
                compiler.emit("}");
                // A null or zero-length URI becomes a null result, so a document whose system id
                // is "" gives an empty value rather than an empty xs:anyURI.
                compiler.emit(outvar + " = " +
                                      "(" + uriVar + "==null || " + uriVar + ".length()==0 ? null : new AnyURIValue(" + uriVar + "));");
                compiler.emit("} else {");
                compiler.assign(outvar, "null");
                compiler.emit("}");
                break;
            case NamePart.NODE_NAME:
                String ncvar = outvar + "nc";
                // -1 marks an empty argument, and any negative name code gives null. Otherwise the
                // generated code builds a QNameValue from a variable it refers to as namePool.
                String jnnexp =
                                "(" + invar + " == null ? -1 : " +
                                compiler.cast(invar, NodeInfo.class) + ".getNameCode())";
                compiler.declare(int.class, ncvar, jnnexp, true);
                compiler.declare(QualifiedNameValue.class, outvar,
                                 "(" + ncvar + " < 0 ? null : new QNameValue(namePool, " + ncvar + "))", true);
                break;
            default:
                throw new UnsupportedOperationException("Unknown name operation");
        }
        return outvar;
    }
}
