package com.welromex.schema;

import net.sf.saxon.type.SchemaDeclaration;

/**
 * Stand-in for the licensed edition's element declaration from a user schema. The unlicensed
 * configuration loads no schemas, so none exists at run time; generated code names the class.
 */
public abstract class ElementDecl implements SchemaDeclaration {
}
