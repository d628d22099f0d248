package com.welromex.schema;

import net.sf.saxon.type.AtomicType;

/**
 * Stand-in for the licensed edition's atomic type defined in a user schema. The unlicensed
 * configuration loads no schemas, so none exists at run time; generated classes import the name.
 */
public abstract class UserAtomicType implements AtomicType {
}
