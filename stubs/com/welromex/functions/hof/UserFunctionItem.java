package com.welromex.functions.hof;

import net.sf.saxon.om.FunctionItem;

/**
 * Stand-in for the licensed edition's function item made from a user-declared function. The
 * unlicensed configuration has no higher-order functions, so it never creates one.
 */
public abstract class UserFunctionItem implements FunctionItem {
}
