package com.welromex.codegen;

import com.welromex.expr.IndexedValue;
import com.welromex.expr.PathFinder;
import com.welromex.schema.UserAtomicType;
import com.welromex.validate.SchemaElementTest;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.expr.Assignation;
import net.sf.saxon.expr.CodeGeneratorService;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.AtomicSortComparer;
import net.sf.saxon.expr.sort.CalendarValueComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.CollatingAtomicComparer;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.expr.sort.DecimalSortComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.DoubleSortComparer;
import net.sf.saxon.expr.sort.EmptyGreatestComparer;
import net.sf.saxon.expr.sort.EqualityComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.expr.sort.IntHashSet;
import net.sf.saxon.expr.sort.IntIterator;
import net.sf.saxon.expr.sort.NamedCollation;
import net.sf.saxon.expr.sort.NumericComparer;
import net.sf.saxon.expr.sort.TextComparer;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.regex.RegularExpression;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.pattern.AnyChildNodeTest;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.CombinedNodeTest;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.EmptySequenceTest;
import net.sf.saxon.pattern.LocalNameTest;
import net.sf.saxon.pattern.NameTest;
import net.sf.saxon.pattern.NamespaceTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.PatternFinder;
import net.sf.saxon.query.XQueryFunction;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * This class drives the generation of Java code from a compiled query.
 * <p>This implementation will output code in servlet mode, or (the default) in stand-alone mode.</p>
 */
public class CompilerService implements CodeGeneratorService {

	public static final int RETURN = 1;

	private Configuration config;
	private Executable executable;
	private String baseURI = null;
	
	private boolean servletMode = false;

	private String superClassName = null;

	private List<JavaVariable> instanceLevelDeclarations = new ArrayList<JavaVariable>(20);
	// List of variables at instance level - i.e. not belonging to a particular method - each object is an JavaVariable

	private HashMap<String, JavaVariable> pooledConstants = new HashMap<String, JavaVariable>(20);
	// Variables identifying declarations of values for reuse

	private IntHashSet namecodes = new IntHashSet(100);
	// Namecodes allocated at run-time for this query: each one must be initialized at the start

	private IntHashSet namespaceCodes = new IntHashSet(100);
	// Namespacecodes allocated at run-time for this query: each one must be initialized at the start

	private List<List<String>> namespaceContexts = new ArrayList<List<String>>(20);
	// List of namespaceContexts; each is a list of the Java variables holding its namespace codes
	
	private HashMap<String, String> collations = new HashMap<String, String>(20);
	// List of collations; maps absolute collation name to Java global variable alias.

	private HashSet<StructuredQName> keyDefinitions = new HashSet<StructuredQName>();
	// Set of StructuredQNames, representing the key names defined in this module

	private IntHashSet declaredTypes = new IntHashSet(20);
	// Fingerprints of schema types for which an instance variable has been declared

	private HashMap<String, JavaVariable> globalVariables = new HashMap<String, JavaVariable>(100);
	// Maps a variable name to a JavaVariable object.

	private HashMap<String, JavaVariable> methodVariables = new HashMap<String, JavaVariable>(100);
	// Key is Java variable name. Contains the variables declared within the current Java method.

	private HashMap<StructuredQName, GlobalVariable> externalVariables = new HashMap<StructuredQName, GlobalVariable>(20);
	// Map of global param declarations, keyed by variable name

	private String[] xpathLocalVariableNames = new String[20];
	// The Java variable name bound to each XPath local variable in the current code generation context.

	private int numberOfGlobalVariables = 0;
	// Calculated during the global phase of compilation: the number of bindery slots that the global variables
	// need. Used in servlet mode in getNumberOfGlobalVariables().

	private Stack<String> contextVariableStack = new Stack<String>();
	/**
	 * The top of each stack holds the Java expression the generated code uses for that part of the
	 * dynamic context. Every push must be matched by a pop within the same generated method.
	 */
	private Stack<String> contextItemVariableStack = new Stack<String>();
	private Stack<String> contextPositionVariableStack = new Stack<String>();
	private Stack<String> contextSizeVariableStack = new Stack<String>();
	private Stack<String> outputterVariableStack = new Stack<String>();

	private int seq = 0;		// number used to make names unique in the generated code
	private int indentColumn = 0;
	/**
	 * This padding is doubled by indent() whenever the column reaches its length.
	 */
	private String indentSpaces = "                                                                         ";

	private PrintWriter writer;
	private String packageName;
	private String className;

	private static final boolean SHOW_PROVENANCE = false;

	private int sourceLineNumber = -1;		// line number in the current module of the expression being compiled

	private boolean convertUntypedAtomicParameters = false;

	/**
	 * prologue imports these as wildcards and getClassName consults them. A class outside these
	 * packages and knownClasses is always written fully qualified.
	 */
	private String[] knownPackages = new String[] {
			"com.welromex.deploy",
			"net.sf.saxon",
			"net.sf.saxon.expr",
			"net.sf.saxon.event",
			"net.sf.saxon.functions",
			"net.sf.saxon.om",
			"net.sf.saxon.tree.iter",
			"net.sf.saxon.tree.util",
			"net.sf.saxon.pattern",
			"net.sf.saxon.expr.sort",
			"net.sf.saxon.type",
			"net.sf.saxon.value",
			"net.sf.saxon.serialize",
			"java.util",
			"java.lang"
	};

	private String[] knownClasses = new String[] {
			"net.sf.saxon.functions.regex.JRegularExpression",
			"net.sf.saxon.functions.regex.RegularExpression",
			"net.sf.saxon.trans.XPathException",
			"net.sf.saxon.trans.KeyDefinition",
			"net.sf.saxon.tree.tiny.TinyBuilder",
			"net.sf.saxon.expr.instruct.BlockIterator",
			"net.sf.saxon.expr.instruct.SavedNamespaceContext",
			"net.sf.saxon.expr.instruct.SlotManager",
			"com.welromex.expr.IndexedValue",
			"com.welromex.schema.UserAtomicType",
			"java.net.URI"
	};

    /**
     * Set servlet mode (a boolean property that controls what code we produce).
     * @param onOrOff true if servlet mode is required.
     */

	public void setServletMode(boolean onOrOff) {
		this.servletMode = onOrOff;
	}

    /**
     * Set whether untyped atomic values supplied for external variables are to be converted
     * to the declared type.
     * @param convert true to enable the conversion
     */

    public void setConvertUntypedAtomicParameters(boolean convert) {
        this.convertUntypedAtomicParameters = convert;
    }

    /**
     * Ask whether untyped atomic values supplied for external variables are converted
     * to the declared type at run-time.
     * @return true if the conversion is enabled
     */

    public boolean isConvertUntypedAtomicParameters() {
        return convertUntypedAtomicParameters;
    }

    /** 
     * Ask whether servlet mode (a boolean property that controls what code we produce) is in force.
     * @return true if servlet mode is required
     */

	public boolean isInServletMode() {
		return servletMode;
	}

    /**
     * Set the superclass of the class to be generated. If not supplied, the superclass will be
     * com.welromex.deploy.CompiledUserQuery or com.welromex.deploy.CompiledQueryServlet depending
     * on whether stand-alone or servlet mode is selected.
     * @param className the name of the superclass
     */
	
	public void setSuperClassName(String className) {
	    this.superClassName = className;
	}

    /**
     * Create an expression compiler appropriate to this expression. Also update the source line number as
     * appropriate
     * @param exp the expression whose compiler is required
     * @return the ExpressionCompiler for this expression node.
     */

    public ExpressionCompiler makeExpressionCompiler(Expression exp) {
        ExpressionCompiler ec = ExpressionCompiler.makeExpressionCompiler(exp, config);
        int lineNumber = exp.getLineNumber();
        // A marker is emitted only when the line changes, so nested expressions on the same line
        // share one comment. A value of -1 means no line is known.
        if (lineNumber != sourceLineNumber && lineNumber != -1) {
            emitComment("line " + lineNumber);
            sourceLineNumber = lineNumber;
        }
        return ec;
    }

	/**
	 * This throws UnsupportedOperationException when no compiler is mapped for the value's class.
	 */
	public ValueCompiler getValueCompiler(Value val) {
		ValueCompiler avc = CompilerClassMapper.map(val);
		if (avc==null) {
	       throw new UnsupportedOperationException("No compiler exists for class " + val.getClass().getName());
		}
		return avc;			
	}

    /**
     * This must be set before the name pool, type hierarchy or epilogue are used.
     */
    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * The executable is used to look up key definitions.
     */
    public void setExecutable(Executable exec) {
        this.executable = exec;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /**
 	* Get the Name Pool to be used for allocating name codes.
 	* @return the name pool
 	*/

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    /**
     * Get the TypeHierarchy for testing subtype relationships
     * @return a TypeHierarchy
     */

    public TypeHierarchy getTypeHierarchy() {
        return config.getTypeHierarchy();
    }

    /**
     * Ask whether the code generation context is XSLT or XQuery
     * @return true for XSLT, false for XQuery
     */

    public boolean isXSLT() {
        return false;
    }

    /**
     * Set the PrintWriter to receive the generated code
     * @param writer the PrintWriter to receive output from the code generator
     */

	public void setPrintWriter(PrintWriter writer) {
		this.writer = writer;
	}

    /**
     * Say what class name to use for the generated class
     * @param packageName the package name
     * @param className the class name
     */

	public void setClassName(String packageName, String className) {
        this.packageName = packageName;
		this.className = className;
	}

    /**
     * Set the base URI of the query being compiled
     * @param baseURI the base URI (for inclusion in a comment only)
     */

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

    /**
     * Allocate a unique number, used as the suffix of a Java variable name
     * to ensure local variables do not coincide
     * @return the allocated number
     */

	public int getUniqueNumber() {
		// The first call returns 0.
		return seq++;
	}

    /**
     * Prepare to compile a method
     */

	public void startMethod() {
		methodVariables.clear();
		// A fresh table is created so that slot names bound in the previous method cannot carry
		// over into this one.
		xpathLocalVariableNames = new String[20];
	}

    /**
     * End compiling a method
     */

	public void endMethod() {
	}

    /**
     * Declare local Java variable.
     * @param declaredType the java class to which it belongs
     * @param name the name of the Java variable
     * @param initializer (may be null) initializes the Java variable
     * @param isFinal true if the variable is declared to be final
     */

    public void declare(Class declaredType, String name, String initializer, boolean isFinal) {
    	JavaVariable jcv = new JavaVariable();
		jcv.declaredType = declaredType.getName();
		jcv.declaredClass = declaredType;
		jcv.name = name;
		jcv.body = initializer;
        jcv.isStatic = false;
        jcv.isFinal = isFinal;
		methodVariables.put(name, jcv);
        emit((isFinal ? "final " : "") + getClassName(declaredType) + " " + name + (initializer==null ? "" :(" = " + initializer)) + ";");
	}

    /**
     * Emit an if statement around a block of Java code
     * @param condition the condition in the if statement
     * @param thenStatement the "then" statement
     */

    public void emitConditional(String condition, String thenStatement) {
    	emit("if (" + condition + ") {");
    	emit(thenStatement);
        emit("}");
    }    

    /**
     * Register the Java name corresponding to an XPath local variable.
     * For this to work, every XPath local variable used by the expression tree must be allocated
     * a unique slot number.
     * @param slotNumber the slot number allocated to this XPath local variable
     * @param name the Java variable name generated for this XPath local variable.
     */

    public void setXPathVariableName(int slotNumber, String name) {
    	// Sizing the new array by twice the slot number, not the old length, always covers the
    	// slot. For example, slot 25 in a 20-entry array grows it to 50 entries.
    	if (slotNumber >= xpathLocalVariableNames.length) {
			String[] nn = new String[slotNumber * 2];
			System.arraycopy(xpathLocalVariableNames, 0, nn, 0, xpathLocalVariableNames.length);
			xpathLocalVariableNames = nn;
		}
		xpathLocalVariableNames[slotNumber] = name;
    }

    /**
     * Get the Java name corresponding to an XPath local variable with a given slot number, as set by
     * a previous call on setXPathVariableName.
     * @param slotNumber the slot number allocated to this XPath local variable
     * @return the Java variable name generated for this XPath local variable.
     */

    public String getXPathVariableName(int slotNumber) {
    	// An unregistered slot inside the array returns null; a slot beyond the array throws
    	// ArrayIndexOutOfBoundsException.
    	return xpathLocalVariableNames[slotNumber];
    }

    /**
     * Emit a Java statement to assign a value to a Java variable
     * @param variable the name of the Java variable
     * @param expression Java fragment that generates the value (or an expression in assignment-compatible form)
     */

    public void assign(String variable, String expression) {
    	emit(variable + " = " + expression + ";");
    }

    /**
     * Generate a declaration of a local Java variable, registering the variable
     * @param declaredType the java class to which it belongs
     * @param name the name of the Java variable
     * @param initializer (may be null) initializes the Java variable
     * @param isFinal true if the variable is declared to be final
     * @return the string to emit to the Java program
     */

	 public String generateLocalVariableDeclaration(Class declaredType, String name, String initializer, boolean isFinal) {
	 	if (initializer != null) {
			JavaVariable existing = methodVariables.get(initializer);
	 		// The type is narrowed only when the new variable's name starts with "variable" and
	 		// its initializer is itself a variable of this method. It is narrowed only to a
	 		// subclass of the requested type, so the declaration stays assignment-compatible.
	 		if (existing != null && name.startsWith("variable")) {
				// Use the more specific class of the variable that supplies the initial value
				if (declaredType.isAssignableFrom(existing.declaredClass)) {
					declaredType = existing.declaredClass;
				}
			}
	 	}
		JavaVariable jcv = new JavaVariable();
		jcv.declaredType = declaredType.getName();
		jcv.declaredClass = declaredType;
		jcv.name = name;
		jcv.body = initializer;
        jcv.isStatic = false;
        jcv.isFinal = isFinal;
		methodVariables.put(name, jcv);
        return (isFinal ? "final " : "") + getClassName(declaredType) + " " + name + (initializer==null ? "" :(" = " + initializer)) + ";";
	}

	/**
	 * Register a local variable declared dynamically (e.g. a function parameter). This inserts it into
	 * the table of declared variables.
	 * @param declaredType the (Java) type of the declared variable
	 * @param name the Java variable name
	 */

	public void registerLocalVariable(Class declaredType, String name) {
		JavaVariable jcv = new JavaVariable();
		jcv.declaredType = declaredType.getName();
		jcv.declaredClass = declaredType;
		jcv.name = name;
		jcv.body = null;
		jcv.isStatic = false;
		jcv.isFinal = true;
		methodVariables.put(name, jcv);
	}

	/**
	 * Get an expression that casts a variable to some other class. The method first looks in the table
	 * of declared variables. If it finds it, and the variable is of the target class, then the variable itself
	 * is simply returned unchanged. Otherwise, an explicit cast is generated.
	 * @param variable the name of the variable to be cast
	 * @param target the Java class to which the variable is to be cast
	 * @return an expression in string form to represent the cast
	 */

	public String cast(String variable, Class target) {
		JavaVariable existing = methodVariables.get(variable);
		if (existing == null) {
			existing = globalVariables.get(variable);
		}
		if (existing == null) {
			return "((" + getClassName(target) + ")" + variable + ")";
		}
		// A variable already declared as the target class or one of its subclasses is returned
		// bare. For example, a NodeInfo variable cast to Item needs no cast. An unknown name
		// always gets an explicit cast.
		if (target.isAssignableFrom(existing.declaredClass)) {
			return variable;
		}
		return "((" + getClassName(target) + ")" + variable + ")";
	}

	/**
	 * Test whether a variable is an instance of a given class, based on consulting the table of declared variables.
	 * If the variable is unknown or no instance information is available, return false.
	 * @param variable the name of the variable to be tested
	 * @param target the Class that the variable must be an instance of
	 * @return true if the variable is known to be an instance of the given Java Class
	 */

	@SuppressWarnings({"RedundantIfStatement"})
	public boolean isInstance(String variable, Class target) {
		JavaVariable existing = methodVariables.get(variable);
		if (existing == null) {
			existing = globalVariables.get(variable);
		}
		if (existing == null) {
			return false;
		}
		return target.isAssignableFrom(existing.declaredClass);
	}

	/**
	 * Indent
	 */

	public void indent() {
		indentColumn += 4;
		// Doubling the padding whenever it is not longer than the column keeps substring(0,
		// indentColumn) in emit within range.
		if (indentSpaces.length() <= indentColumn) {
			indentSpaces += indentSpaces;
		}
	}

	/**
	 * Outdent
	 */

	public void outdent() {
		indentColumn -= 4;
		// Going below zero means more closing braces than opening ones have been emitted.
		if (indentColumn < 0) {
			throw new AssertionError("Too many closing braces!");
		}
	}

	/**
	 * Push the name of the Java variable used to hold the dynamic context.
	 * @param variableName the name of the variable holding the dynamic context
	 */

	public void pushContextVariable(String variableName) {
		contextVariableStack.push(variableName);
	}

	/**
	 * Pop the variable holding the dynamic context
	 */

	public void popContextVariable() {
		contextVariableStack.pop();
	}

	/**
	 * Push the name of the Java variable used to hold the context item.
	 * @param variableName the name of the variable which holds the context item
	 */

	public void pushContextItemVariable(String variableName) {
		contextItemVariableStack.push(variableName);
	}

	/**
	 * Pop the variable holding the context item
	 */

	public void popContextItemVariable() {
		contextItemVariableStack.pop();
	}

	/**
	 * Push the name of the Java variable used to hold the context position
	 * @param variableName the name of the variable which holds the context position
	 */

	public void pushContextPositionVariable(String variableName) {
		contextPositionVariableStack.push(variableName);
	}

	/**
	 * Pop the variable used to hold the context position
	 */

	public void popContextPositionVariable() {
		contextPositionVariableStack.pop();
	}

	/**
	 * Push the name of the Java variable used to hold the context size
	 * @param variableName the name of the variable which holds the context size
	 */

	public void pushContextSizeVariable(String variableName) {
		contextSizeVariableStack.push(variableName);
	}

	/**
	 * Pop the variable used to hold the context size
	 */

	public void popContextSizeVariable() {
		contextSizeVariableStack.pop();
	}

	/**
	 * Get the name of the Java variable used to hold the dynamic context
	 * @return the name of the variable holding the dynamic context.
	 */

	public String getContextVariableName() {
		// With no context pushed, the literal "null" is returned, so generated calls such as
		// dynamicError(...) receive a null context.
		if (contextVariableStack.isEmpty()) {
			return "null";
		} else {
			return contextVariableStack.peek();
		}
	}

	/**
	 * Get the name of the Java variable used to hold the context item
	 * @return the name of the variable holding the context item
	 */

	public String getContextItemVariableName() {
        try {
		    // Stack.peek throws EmptyStackException on an empty stack; here that is mapped to
		    // UnsupportedOperationException with a message for the query author.
		    return contextItemVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("context item used where it is undefined");
        }
	}

	/**
	 * Get the name of the Java variable used to hold the context position
	 * @return the name of the variable holding the context position
	 */

	public String getContextPositionVariableName() {
        try {
            return contextPositionVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
	}

	/**
	 * Get the name of the Java variable used to hold the context size
	 * @return the name of the variable holding the context size
	 */

	public String getContextSizeVariableName() {
        try {
		    return contextSizeVariableStack.peek();
        } catch (Exception err) {
            throw new UnsupportedOperationException("last() used where it is undefined");
        }
	}

	/**
	 * Push the name of the Java variable used to hold the outputter
	 * @param variableName the name of the variable which holds the outputter
	 */

	public void pushOutputterVariable(String variableName) {
		outputterVariableStack.push(variableName);
	}

	/**
	 * Pop the variable used to hold the outputter
	 */

	public void popOutputterVariable() {
		outputterVariableStack.pop();
	}

	/**
	 * Get the name of the Java variable used to hold the outputter
	 * @return the name of the variable holding the outputter
	 */

	public String getOutputterVariableName() {
		// This throws EmptyStackException if no outputter has been pushed.
		return outputterVariableStack.peek();
	}

	/**
	 * Emit one Java statement, starting with indentation
	 * @param s the statement to be emitted
	 */

	public void emit(String s) {
		// A line starting with "}" is outdented before printing so it lines up with its opener.
		// For example, "} else {" prints at the outer level and then, through its "{", indents the
		// lines after it.
		if (s.startsWith("}")) {
			outdent();
		}
		boolean open = false;
		boolean close = false;
		boolean inQuot = false;
		boolean inApos = false;
		// Braces inside double or single quotes are ignored, and so is the character after a
		// backslash inside quotes. A "}" at position 0 was already handled above, so it is not
		// counted a second time.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && (inQuot || inApos)) {
				i++;
			} else if (c == '"' && !inApos) {
				inQuot = !inQuot;
			} else if (c == '\'' && !inQuot) {
				inApos = !inApos;
			} else if (c == '{' && !inQuot && !inApos) {
				open = true;
			} else if (c == '}' && !inQuot && !inApos && i != 0) {
				close = true;
			}
		}
		// Leading and trailing whitespace of the statement is dropped; indentation comes only from
		// indentColumn.
		writer.println(indentSpaces.substring(0, indentColumn) + s.trim());
		// A line holding both "{" and a later "}" indents and then outdents, leaving the column
		// unchanged.
		if (open) {
			indent();
		}
		if (close) {
			outdent();
		}
	}

	/**
	 * Emit a comment in the generated Java code
	 * @param s the content of the comment
	 */

	public void emitComment(String s) {
        // emit() trims the text, so the leading newline is removed and the comment prints as a
        // single line at the current indentation.
        emit(("\n// " + s));
	}

    /**
     * Emit a call on dynamicError() to report an error during evaluation.
     * @param message the text of the message to be emitted
     * @param code the error code
     */

    public void emitDynamicError(String message, String code) {
        // Both the message and the code are escaped into string literals. The current context
        // variable, or "null", is passed as the third argument.
        String javaMessage = javaEscape(message);
        emit("dynamicError(" + javaMessage
                + ", " + javaEscape(code) + ", "
                + getContextVariableName() + ");");
    }

    /**
     * Only the local part of the error code is used.
     */
    public void emitDynamicError(String message, StructuredQName code) {
        String javaMessage = javaEscape(message);
        emit("dynamicError(" + javaMessage
                + ", " + javaEscape(code.getLocalName()) + ", "
                + getContextVariableName() + ");");
    }



    /**
     * Declare a name code to be used in the generated Java code.
     * @param namecode the namecode to be declared
     * @return the name of the variable in the Java generated code that holds this namecode
     * at run-time
     */

    public String declareNameCode(int namecode) {
        // The set removes duplicates; the field is declared and allocated in epilogue.
        namecodes.add(namecode);
        return allocateJavaName(namecode);
    }

    /**
     * Declare a namespace code to be used in the generated Java code.
     * @param namespaceCode the namespace code to be declared
     * @return the name of the variable in the Java generated code that holds this namespacecode
     * at run-time
     */

    public String declareNamespaceCode(int namespaceCode) {
        namespaceCodes.add(namespaceCode);
        // For namespace code 7 this gives "nsc7"; the field is declared and assigned in epilogue.
        return "nsc" + namespaceCode;
    }

    /**
     * Allocate a Java name to a name code
     * @param nameCode the name code
     * @return a String containing the Java name, consisting of the string "nc" followed by the
     * name code, followed by the local part of the name to aid in human recognition.
     */

    private String allocateJavaName(int nameCode) {
        FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.SMALL);
        // For name code 1024 with local name "first-name" this gives "nc1024_first_name". The code
        // keeps field names distinct even when local parts map to the same text.
        sb.append("nc" + nameCode + "_");
        appendJavaName(nameCode, sb);
        return sb.toString();
    }

    /**
     * Append a Java-compatible form of the local part of the name represented by a name code.
     * @param nameCode the namecode representing the name
     * @param sb the buffer to append the name to
     */

    private void appendJavaName(int nameCode, FastStringBuffer sb) {
        appendJavaName(getNamePool().getLocalName(nameCode), sb);
    }

    /**
     * Append a Java-compatible form of a name: hyphens and dots become underscores,
     * and non-ASCII characters are dropped.
     * @param local the name to be appended
     * @param sb the buffer to append the name to
     */

    private void appendJavaName(String local, FastStringBuffer sb) {
        for (int i=0; i<local.length(); i++) {
            char c = local.charAt(i);
            // Characters at or above 127 are dropped. For example, "a-b.c" becomes "a_b_c" and
            // "été" becomes "t", so different names can map to the same text.
            if (c=='-' || c=='.') c='_';
            if (c<127) {
                sb.append(c);
            }
        }
    }

    /**
     * This applies the rules of appendJavaName to an arbitrary string, such as a key's local name,
     * without adding a name code prefix.
     */
    public String makeValidJavaName(String name) {
        FastStringBuffer sb = new FastStringBuffer(name.length());
        appendJavaName(name, sb);
        return sb.toString();
    }

    /**
     * Emit a declaration of an instance variable (class-level variable) to hold a value.
     * @param type the Java Class to which the variable belongs.
     * @param name the name of the instance variable. If this is null a name will be allocated.
     * A static final variable with no name is a reusable constant: if the same initializer
     * has already been used for a constant of the same type, that constant is reused.
     * @param initializer the initializer string, or null if the variable has no initializer
     * @param priority the initialization priority: priority 1 variables are initialized first, then 2, etc.
     * @param isStatic true if the variable is static (one-time); false if it is one per instance
     * @param isFinal true if the variable is created using "final"
     * @param messageIfNull if non-null, a test is built-in to the generated code so that if the field
     * is null after initialization an XPathException with this message is thrown
     * @param errorCodeIfNull the error code associated with messageIfNull
     * @return the name of the variable (which is generated in the case where a nameless variable was requested)
     *         Otherwise, for a pooled reusable constant, it is the name of the first declared constant.
     */

    public String emitInstanceVariable(Class type, String name, String initializer, int priority, boolean isStatic, boolean isFinal, String messageIfNull, String errorCodeIfNull) {
        // attempt to reuse an existing constant
        JavaVariable jcv;
        // Pooling applies only to nameless static final fields and is keyed on the initializer
        // text alone. A hit with a different declared type falls through, and the new constant
        // then replaces the pool entry for that text.
        if (isStatic && isFinal && name == null) {
            jcv = pooledConstants.get(initializer);
            if (jcv != null) {
                if (jcv.declaredType.equals(type.getName())) {
                    return jcv.name;
                }
            }
            // This is a new constant that we might be able to reuse
            jcv = new JavaVariable();
            jcv.declaredType = type.getName();
            jcv.declaredClass = type;
            jcv.name = "constant" + getUniqueNumber();
            jcv.body = initializer;
            jcv.priority = priority;
            jcv.isStatic = isStatic;
            jcv.isFinal = isFinal;
            jcv.messageIfNull = messageIfNull;
            jcv.errorCodeIfNull = errorCodeIfNull;
            instanceLevelDeclarations.add(jcv);
            pooledConstants.put(initializer, jcv);
            // The constant is registered here so that cast() and isInstance() can see its class
            // when a method uses it.
            globalVariables.put(jcv.name, jcv);
            return jcv.name;
        }

        jcv = new JavaVariable();
        jcv.declaredType = type.getName();
        jcv.declaredClass = type;
        jcv.name = (name==null ? ("var" + getUniqueNumber()) : name);
        jcv.body = initializer;
        jcv.priority = priority;
        jcv.isStatic = isStatic;
        jcv.isFinal = isFinal;
        jcv.messageIfNull = messageIfNull;
        jcv.errorCodeIfNull = errorCodeIfNull;
        instanceLevelDeclarations.add(jcv);
        globalVariables.put(jcv.name, jcv);
        return jcv.name;
    }

    /**
     * Identify the name of a Java variable that will hold a particular collation.
     * May need to generate a declaration of this variable.
     * @param uri the collation URI
     * @return the name of the Java variable that will hold the collation
     */

    public String collationVariable(String uri) {
        // There is one field per collation URI, so every use of the same URI shares it. It is set
        // at priority 3 in initializeGlobals.
        String collationName = collations.get(uri);
        if (collationName==null) {
            int uniqueId = getUniqueNumber();
            collationName = "collation" + uniqueId;
            collations.put(uri, collationName);
            emitInstanceVariable(StringCollator.class, collationName,
                    "config.getCollationURIResolver().resolve(" + javaEscape(uri) + ", \"\", config)",
                    3, false, false, null, null);
        }
        return collationName;
    }

    /**
     * Emit the Java code prologue, containing the package declaration, import statements
     * and the class header.
     * @param mainModule true if the code to be generated is that of a main (executable)
     * module.
     */

     public void prologue(boolean mainModule) {
        // Output goes to standard output when no writer has been set.
        if (writer==null) {
            writer = new PrintWriter(System.out);
        }

        if (mainModule) {
            if (packageName != null && packageName.length() != 0) {
                emit("package " + packageName + ";");
                emit("");
            }

            for (int p=0; p<knownPackages.length; p++) {
                emit("import " + knownPackages[p] + ".*;");
            }

            for (int p=0; p<knownClasses.length; p++) {
                emit("import " + knownClasses[p] + ";");
            }

            emit("");

            String superclass = superClassName;
            if (superclass == null) {
                superclass =
                        (servletMode ? "com.welromex.deploy.CompiledQueryServlet" : "com.welromex.deploy.CompiledUserQuery");
            }
            emit("public class " + className + " extends " + superclass + " {");
            emit("");

        } else {
            // Only main modules can be compiled.
            throw new UnsupportedOperationException("Library modules not yet supported");
        }
    }

    /**
     * Get the Java class used to represent the value (as a ValueRepresentation) of a global variable
     * @param decl the global variable declaration
     * @return the Java class
     */

    private Class getDeclaredClassForVariable(GlobalVariable decl) {
        if (decl.getEvaluationMode() == ExpressionTool.MAKE_INDEXED_VARIABLE) {
            return IndexedValue.class;
        } else {
            // The class chosen here must agree with compileGlobalVariable and setExternalVariable,
            // which both declare or cast the field with it. With neither a select expression nor a
            // required type, ValueRepresentation is used.
            Expression exp = decl.getSelectExpression();
            if (exp != null) {
                boolean allowsMany = Cardinality.allowsMany(exp.getCardinality());
                if (exp instanceof Literal && ((Literal)exp).getValue() instanceof AtomicValue) {
                    return AtomicValue.class;
                } else if (allowsMany) {
                    return ValueRepresentation.class;
                } else {
                    return Item.class;
                }
            } else {
                SequenceType declaredType = decl.getRequiredType();
                if (declaredType == null) {
                    return ValueRepresentation.class;
                }
                boolean allowsMany = Cardinality.allowsMany(declaredType.getCardinality());
                if (allowsMany) {
                    return ValueRepresentation.class;
                }
                ItemType itemType = declaredType.getPrimaryType();
                if (itemType.isAtomicType()) {
                    return AtomicValue.class;
                } else {
                    return Item.class;
                }
            }
        }
    }


    /**
     * Compile code whose effect is to load any imported schemata
     * @param schemata a collection of namespaceURI => set (String) of imported schema document URI
     */

    public void compileImportedSchemata(Map<String, HashSet<String>> schemata) {
        emitComment("");
        emitComment("Load all schema documents that were imported into the XQuery source modules");
        emitComment("");
        startMethod();
        emit("public void importSchemata(Configuration config) throws SchemaException {");
        // The method is always emitted, with an empty body when there is nothing to load.
        // Namespaces with no location hints are skipped.
        if (schemata != null) {
            declare(PipelineConfiguration.class, "pipe", "config.makePipelineConfiguration()", true);
            for (Map.Entry<String, HashSet<String>> e : schemata.entrySet()) {
                String targetNamespace = e.getKey();
                Collection<String> hints = e.getValue();
                if (!hints.isEmpty()) {
                    emit("config.readMultipleSchemas(pipe, \"\", java.util.Arrays.asList(new String[] {");
                    boolean first = true;
                    for (String hint : hints) {
                        // The first hint is prefixed with two spaces and later ones with a comma,
                        // so the result is a valid array initializer.
                        emit((first ? "  " : ", ") + javaEscape(hint));
                        first = false;
                    }
                    emit("}), " + javaEscape(targetNamespace) + ");");
                }
            }
        }
        emit("}");
        endMethod();
    }

    /**
     * Generate code for a global variable
     * @param decl the global variable declaration (containing a compiled expression)
     */

    public void compileGlobalVariable(GlobalVariable decl) {

    // If there is an initializer, we generate a method to evaluate that initializer, or if compiling to servlet
	// mode, we generate a getter that evaluates the variable on first use.

		Expression exp = decl.getSelectExpression();
		// Java field and method names are built from the slot number, so global slot numbers must
		// be distinct.
		String varName = "global" + decl.getSlotNumber();
		Class declaredClass = getDeclaredClassForVariable(decl);
		boolean allowsMany;
		if (exp != null) {
			allowsMany = Cardinality.allowsMany(exp.getCardinality());
		} else {
			SequenceType declaredType = decl.getRequiredType();
			allowsMany = (declaredType==null || Cardinality.allowsMany(declaredType.getCardinality()));
		}

        if (isInServletMode()) {

			// Slot numbers can have gaps where unused globals were dropped, so the bindery is
			// sized by the highest slot rather than by the number of variables.
			numberOfGlobalVariables = Math.max(numberOfGlobalVariables, decl.getSlotNumber() + 1);

            // In servlet mode each global variable is evaluated on demand by a method that
            // caches its value in the bindery.

            if (decl instanceof GlobalParam) {
                externalVariables.put(decl.getVariableQName(), decl);
            }

            emitComment("");
            emitComment("declare variable " + decl.getVariableQName().getDisplayName() + " at line " + decl.getLineNumber());
            emitComment("");

			emit("private " + getClassName(declaredClass) + " " + varName + "(final XPathContext context) throws XPathException {");
			startMethod();
			pushContextVariable("context");
			// Only the context, context item and position are pushed here. An initializer that
			// needs the context size makes getContextSizeVariableName throw during compilation.
			pushContextItemVariable("context.getContextItem()");
			pushContextPositionVariable("IntegerValue.PLUS_ONE");
			// A literal atomic value is returned directly, with no bindery slot. External
			// parameters are excluded so that a value stored in the bindery by setExternalVariable
			// is read instead of the default.
			if (!(decl instanceof GlobalParam) && exp instanceof Literal && ((Literal)exp).getValue() instanceof AtomicValue) {
			    AtomicValue val = (AtomicValue)((Literal)exp).getValue();
				ValueCompiler vc = getValueCompiler(val);
				emit("return " + vc.compileToItem(this, val) + ";");
		    } else {
                String cast = (declaredClass == ValueRepresentation.class ?
                                "" : "(" + getClassName(declaredClass) + ")");
                declare(declaredClass, varName,
                        cast + "context.getController().getBindery().getGlobalVariable(" + decl.getSlotNumber() + ")",
                        false);
                // A null slot means the variable has not yet been evaluated in this run. The value
                // is then computed once and stored back into the bindery for later calls.
                emit("if (" + varName + " == null) {");
				// now generate the logic to evaluate the select expression
	            if (exp == null) {
					emitDynamicError("No value supplied for external variable " +
							decl.getVariableQName().getDisplayName(),
                            "XPDY0002");

                } else {
					if (exp instanceof Literal && ((Literal)exp).getValue() instanceof AtomicValue) {
						AtomicValue val = (AtomicValue)((Literal)exp).getValue();
						ValueCompiler vc = getValueCompiler(val);
						assign(varName, vc.compileToItem(this, val));

					} else if (decl.isIndexedVariable() || decl.getEvaluationMode() == ExpressionTool.MAKE_INDEXED_VARIABLE) {
						String iterVar = compileToIterator(exp);
						assign(varName, "new IndexedValue(" + iterVar + ")");
	                } else if (allowsMany) {
	                    String iterVar = compileToIterator(exp);
						assign(varName, "SequenceExtent.makeSequenceExtent(" + iterVar + ")");
	                } else {
	                    String itemVar = compileToItem(exp);
						assign(varName, itemVar);
	                }
	                emit("context.getController().getBindery().setGlobalVariable(" + decl.getSlotNumber() + ", " + varName + ");");
                }
			    emit("}");
			    emit("return " + varName + ";");
			}
			popContextVariable();
			popContextItemVariable();
			popContextPositionVariable();
			endMethod();
			emit("}");

		} else {
            if (decl instanceof GlobalParam) {
				// A parameter without a default is declared with no initializer, so
				// outputInitializers skips it and only setExternalVariable gives it a value.
				if (exp == null) {
					emitInstanceVariable(ValueRepresentation.class, varName, null, 3, false, false, null, null);
				}
				externalVariables.put(decl.getVariableQName(), decl);
            }

			if (exp != null) {
				String initializer;
	        	if (exp instanceof Literal && ((Literal)exp).getValue() instanceof AtomicValue) {
					AtomicValue val = (AtomicValue)((Literal)exp).getValue();
					ValueCompiler vc = getValueCompiler(val);
					initializer = vc.compileToItem(this, val);
				} else {
                emitComment("");
                emitComment("declare variable " + decl.getVariableQName().getDisplayName() + " at line " + decl.getLineNumber());
                emitComment("");
                emit("private " + getClassName(declaredClass) + " initialize_" + varName + "(final XPathContext context) throws XPathException {");
                startMethod();
				pushContextVariable("context");
				pushContextItemVariable("context.getContextItem()");
				pushContextPositionVariable("IntegerValue.PLUS_ONE");

                        if (allowsMany && (decl.isIndexedVariable() || decl.getEvaluationMode() == ExpressionTool.MAKE_INDEXED_VARIABLE)) {
									String iterVar = compileToIterator(exp);
									emit("return new IndexedValue(" + iterVar + ");");
								} else if (allowsMany) {
									String iterVar = compileToIterator(exp);
									emit("return SequenceExtent.makeSequenceExtent(" + iterVar + ");");
								} else {
									String itemVar = compileToItem(exp);
                            emit("return " + itemVar + ";");
										}

					popContextVariable();
					popContextItemVariable();
					popContextPositionVariable();
		        	endMethod();
				    emit("}");

					// The initializer refers to "context", which resolves because
					// outputInitializers writes it inside initializeGlobals(XPathContext context).
					initializer = "initialize_" + varName + "(context)";
				}
				// A parameter's default applies only when setExternalVariable gave no value.
				if (decl instanceof GlobalParam) {
					initializer = varName + " != null ? " + varName + " : " + initializer;
				}
				emitInstanceVariable(declaredClass, varName, initializer, 3, false, false, null, null);
			}
		}
	}

	/**
	 * Get the name of a class to be used within the generated code. If the supplied class
	 * belongs to one of the "known packages", we can simply use its name. Otherwise its fully-qualified
	 * name is returned.
	 * @param target the class to be named
	 * @return the name to be used in the generated code
	 */

	public String getClassName(Class target) {
		// Arrays are named by their component type plus "[]", so NodeInfo[] gives "NodeInfo[]".
		// Names without a package, such as primitives, are returned unchanged.
		if (target.isArray()) {
			return getClassName(target.getComponentType()) + "[]";
		}
		String name = target.getName();
		int sep = name.lastIndexOf('.');
		if (sep < 0) {
			return name;
		}
		String packageName = name.substring(0, sep);
		// Short names are used only for classes that prologue imports, so this lookup must stay in
		// step with knownPackages and knownClasses.
		for (int p=0; p<knownPackages.length; p++) {
			if (packageName.equals(knownPackages[p])) {
				return name.substring(sep+1);
			}
		}
		for (int p=0; p<knownClasses.length; p++) {
			if (name.equals(knownClasses[p])) {
				return name.substring(sep+1);
			}
		}
		return name;
	}

	/**
	 * Generate code for a function declaration
	 * @param fn the function to be compiled
	 */

	public void compileFunction(XQueryFunction fn) {

		emitComment("");
		emitComment("declare function " + fn.getDisplayName() + " at line " + fn.getLineNumber());
		emitComment("");

		UserFunction uf = fn.getUserFunction();
       	String methodName = getMethodName(uf);
		int mode = getFunctionEvaluationMode(uf);
		boolean tailRecursive = uf.isTailRecursive();
		String returnClass = null;
		if (mode == ExpressionTool.MAKE_CLOSURE) {
			returnClass = "SequenceIterator";
        } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
			returnClass = "Item";
		} else if (mode == ExpressionTool.PROCESS) {
			returnClass = "void";
		}
        String sfinal = tailRecursive ? "" : "final ";
		emit("private " + returnClass + " " + methodName + "(");

		// The header line ends with "(" rather than "{", so emit() does not indent on its own.
		// These two indents shift the parameter lines. The two outdents undo them before the
		// closing header line, whose "{" then indents the body once.
		indent();		// we want two levels of indentation for the parameters
		indent();
		startMethod();
		int arity = fn.getNumberOfArguments();
		// Parameter i is bound to slot i, which requires the function's parameters to occupy the
		// first arity slots of its stack frame.
		for (int i=0; i<arity; i++) {
			String varName = "param" + i;
			setXPathVariableName(i, varName);
			StructuredQName varQName = fn.getUserFunction().getStackFrameMap().getVariableMap().get(i);
			String xpathName = "$" + varQName.getDisplayName();
			Class argClass = getJavaClassForFunctionParameter(uf, i);
            if (argClass==NodeInfo.class) {
                emit(sfinal + "NodeInfo " + varName + ",  // " + xpathName);
                registerLocalVariable(NodeInfo.class, varName);
            } else if (argClass==AtomicValue.class) {
                emit(sfinal + "AtomicValue " + varName + ",  // " + xpathName);
                registerLocalVariable(AtomicValue.class, varName);
            } else if (argClass==Item.class) {
                emit(sfinal + "Item " + varName + ",  // " + xpathName);
                registerLocalVariable(Item.class, varName);
            } else if (argClass==ValueRepresentation.class) {
                emit(sfinal + "ValueRepresentation " + varName + ",  // " + xpathName);
                registerLocalVariable(ValueRepresentation.class, varName);
            } else {
                 // getJavaClassForFunctionParameter returns only the four classes tested above.
                 throw new IllegalArgumentException();
            }

        }
		emit("    final XPathContext context) throws XPathException {");
		outdent();
		outdent();

		pushContextVariable("context");
		Expression exp = uf.getBody();
		if (mode == ExpressionTool.ITERATE_AND_MATERIALIZE) {
			String v = compileToValueRepresentation(exp);
			// A null result from a compile method means no return statement is emitted.
			if (v != null) {
                emit("return " + v + ";");
            }
		} else if (mode == ExpressionTool.MAKE_CLOSURE) {
            String v = compileToIterator(exp);
	    	if (v != null) {
                emit("return " + v + ";");
            }
        } else if (mode == ExpressionTool.CALL_EVALUATE_ITEM) {
	    	String itemVar = compileToItem(exp);
            if (itemVar != null) {
                emit("return " + itemVar + ";");
            }
        } else if (mode == ExpressionTool.PROCESS) {
            // Push-mode functions write to the receiver taken from the context and return nothing.
            declare(SequenceReceiver.class, "out", "context.getReceiver()", true);
			pushOutputterVariable("out");
            compilePush(exp);
			popOutputterVariable();
        }

		popContextVariable();
		endMethod();
		emit("}");
        emit("");
    }

    public Class getJavaClassForFunctionParameter(UserFunction fn, int i) {
        UserFunctionParameter p = fn.getParameterDefinitions()[i];
        ItemType argType = p.getRequiredType().getPrimaryType();
        int card = p.getRequiredType().getCardinality();
        if (card == StaticProperty.EXACTLY_ONE) {
            // Only exactly-one parameters get a specific class; any other cardinality is passed as
            // ValueRepresentation.
            if (getTypeHierarchy().isSubType(argType, AnyNodeTest.getInstance())) {
                return NodeInfo.class;
            } else if (getTypeHierarchy().isSubType(argType, BuiltInAtomicType.ANY_ATOMIC)) {
                return AtomicValue.class;
            } else {
                return Item.class;
            }
        }
        return ValueRepresentation.class;
    }

    /**
     * Get the name of the method used to compile a function
     * @param fn the user function
     * @return the name allocated to the function in the Java output
     */    
    public String getMethodName(UserFunction fn) {
    	FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.SMALL);
    	sb.append("fn");
    	sb.append("_");
    	appendJavaName(fn.getFunctionName().getLocalName(), sb);
    	// The arity keeps overloads apart: "sum-of" with two arguments and URI code 5 becomes
    	// "fn_sum_of_2_5". The URI code is appended only when the pool knows the URI.
    	sb.append("_" + fn.getNumberOfArguments());
    	int uriCode = getNamePool().getCodeForURI(fn.getFunctionName().getNamespaceURI());
        if (uriCode>=0) {
    		sb.append("_" + uriCode);
        }
        return sb.toString();
    }

    /**
     * Determine the evaluation mode of the Java method generated for a function:
     * MAKE_CLOSURE (return an iterator), CALL_EVALUATE_ITEM (return a single item) or PROCESS
     * (push to the outputter), as defined in ExpressionTool.
     * @param function the user function
     * @return the evaluation mode
     */

	public int getFunctionEvaluationMode(UserFunction function) {

		// See if the answer is already in our cache
		Integer cachedMode = functionEvaluationModes.get(function);
		// This also returns UNDECIDED for a function whose mode is still being worked out further up the
		// recursion.
		if (cachedMode != null) {
			return cachedMode.intValue();
		}

		int mode = ExpressionTool.UNDECIDED;

		Expression exp = function.getBody();
		if (exp instanceof Instruction) {
			mode = ExpressionTool.PROCESS;
        } else if (isCreativeAssignation(exp)) {
			mode = ExpressionTool.PROCESS;

		} else {
			// To allow for recursive functions, record a provisional mode of UNDECIDED for this function
			// while its callees are examined.

            functionEvaluationModes.put(function, new Integer(ExpressionTool.UNDECIDED));

			Set<UserFunction> callees = new HashSet<UserFunction>(20);
			function.gatherDirectContributingCallees(callees);
			Iterator<UserFunction> it = callees.iterator();
			while (it.hasNext()) {
				UserFunction callee = it.next();
				// A function still under examination is cached as UNDECIDED. In a recursive cycle a
				// callee therefore reads UNDECIDED rather than PROCESS, and members of the cycle do not push
				// each other into PROCESS mode. Direct self-calls are skipped outright, and a single
				// PROCESS-mode callee is enough.
				if (callee != function && getFunctionEvaluationMode(callee) == ExpressionTool.PROCESS) {
					mode = ExpressionTool.PROCESS;
					break;
	   			}
	   		}
        }

		if (mode == ExpressionTool.UNDECIDED) {
			// Function is not "creative" - acts as a simple function call
			if (Cardinality.allowsMany(exp.getCardinality())) {
				mode = ExpressionTool.MAKE_CLOSURE;
            } else {
				mode = ExpressionTool.CALL_EVALUATE_ITEM;
            }
		}

		// This overwrites the provisional UNDECIDED, so later lookups get the final mode.
		functionEvaluationModes.put(function, new Integer(mode));
		return mode;
	}

	private HashMap<UserFunction, Integer> functionEvaluationModes = new HashMap<UserFunction, Integer>(20);

	/**
	 * Ask whether an expression, or the action of a chain of assignations, creates new nodes
	 * @param exp the expression to be examined
	 * @return true if the expression creates new nodes
	 */

	private static boolean isCreativeAssignation(Expression exp) {
		// The check follows chains of assignations through their action, so a body ending in a
		// node-creating instruction after several bindings still counts as creative.
		return (exp instanceof Instruction && ((Instruction)exp).createsNewNodes()) ||
			   (exp instanceof Assignation && isCreativeAssignation(((Assignation)exp).getAction()));
	}

    /**
     * Compile the main body of the query into the process() method
     * @param exp the expression representing the body of the query
     */

    public void compileMainExpression(Expression exp) {

        startMethod();
        emitComment("");
        emitComment("Execute the query");
        emitComment("");
        emit("public void process(final XPathContext context) throws XPathException {");

        pushContextVariable("context");
        pushContextItemVariable("context.getContextItem()");
        pushContextPositionVariable("IntegerValue.PLUS_ONE");
        // "out" is emitted directly rather than through declare(), so it is not entered in
        // methodVariables.
        emit("SequenceReceiver out = context.getReceiver();");   // needed in the case nothing has been compiled
        outputterVariableStack.push("out");

        compilePush(exp);

        emit("}");

        popContextVariable();
        popContextItemVariable();
        popContextPositionVariable();
        outputterVariableStack.pop();

        endMethod();
        emit("");

    }



     /**
     * Generate the epilogue at the end of the generated Java code. This
     * is called after all the method functions have been generated, as it
     * needs to know what run-time name codes have been allocated, and which other values
	 * are registered in the code pool.
	 */

	public void epilogue() {

		// Key classes are generated first because compiling their match and use expressions can
		// declare more name codes, namespace codes and instance fields. Those sets are written out
		// only by the loops below, so anything declared after them would be referenced but never
		// declared. This call also rejects missing keys and keys with several definitions before
		// compileKeyDefinitionSetters reads element 0.
		compileKeyDefinitionClasses();

		// The required types of external variables are compiled now for the same reason: a type
		// such as element(book) declares a name code and a field of its own.
		Map<StructuredQName, String> externalTypes = new HashMap<StructuredQName, String>();
		if (!isInServletMode()) {
			for (Map.Entry<StructuredQName, GlobalVariable> external : externalVariables.entrySet()) {
				externalTypes.put(external.getKey(), compileSequenceType(external.getValue().getRequiredType()));
			}
		}

		emit("");
		emit("GenericAtomicComparer defaultComparer;");
		NamePool pool = config.getNamePool();
		IntIterator namecodeIter = namecodes.iterator();
		while (namecodeIter.hasNext()) {
			int nc = namecodeIter.next();
			emit("int " + allocateJavaName(nc) + ";");
		}
        IntIterator namespaceCodeIter = namespaceCodes.iterator();
        while (namespaceCodeIter.hasNext()) {
            int nsc = namespaceCodeIter.next();
            emit("int nsc" + nsc + ";");
        }
		for (int i=0; i<namespaceContexts.size(); i++) {
			emit("NamespaceResolver namespaceContext" + (i+1) + ";");
		}

		// Declare the global variables

        Iterator<JavaVariable> iter = instanceLevelDeclarations.iterator();
		while (iter.hasNext()) {
			JavaVariable field = iter.next();
			// Final fields take their initializer inline. Non-final fields are declared without
			// one and assigned later: instance fields in initializeGlobals by priority, static
			// ones in the static block.
			emit((field.isFinal ? "final " : "") +
                 (field.isStatic ? "static " : "") +
                 getClassName(field.declaredClass) + " " +
                 field.name + (field.isFinal ? (" = " + field.body) : "") + ";");
		}

		emit("");

		// Generate a method to allow external variables to be set

		String binderyParam = isInServletMode() ? ", Controller controller" : "";
		String visibility = isInServletMode() ? "protected" : "public";
		emit(visibility + " void setExternalVariable(String clarkName, ValueRepresentation value" + binderyParam + ") {");
		if (!externalVariables.isEmpty()) {
			boolean firstExternal = true;
			Iterator<StructuredQName> externalIter = externalVariables.keySet().iterator();
			while (externalIter.hasNext()) {
				StructuredQName qName = externalIter.next();
				String clarkName = qName.getClarkName();
				// This builds an if / else-if chain that the brace after the loop closes. An empty
				// map leaves the method body empty.
				emit((firstExternal ? "if" : "} else if") + " (clarkName.equals(" + javaEscape(clarkName) + ")) {");
				if (isInServletMode()) {
					int slot = externalVariables.get(qName).getSlotNumber();
					emit("controller.getBindery().setGlobalVariable(" + slot + ", value);");
				} else {
					GlobalVariable decl = externalVariables.get(qName);
					int slot = decl.getSlotNumber();
					String varName = "global" + slot;
					Class<?> declaredClass = getDeclaredClassForVariable(decl);
					String cast = (declaredClass == ValueRepresentation.class ?
									"" : "(" + getClassName(declaredClass) + ")");
					assign(varName, cast + "value");
				}
				firstExternal = false;
			}
			emit("}");
		}
		emit("}");
		emit("");

        String contextParam = isInServletMode() ? "" : "XPathContext context";
		emit("public void initializeGlobals(" + contextParam + ") throws XPathException {");
		startMethod();
		// Servlet mode has no context parameter here, so the comparer is given null.
		emit("defaultComparer = new GenericAtomicComparer(CodepointCollator.getInstance(), " +
			 (isInServletMode() ? "null" : "context") + ");");

		// Each name code is allocated again from the run-time name pool by prefix, URI and local
		// name, so the generated code never depends on the compile-time integers matching. The
		// number in a field name such as nc1024_title is only a label.
		namecodeIter = namecodes.iterator();
		while (namecodeIter.hasNext()) {
			int nc = namecodeIter.next();
			emit(allocateJavaName(nc) + " = namePool.allocate(" + javaEscape(pool.getPrefix(nc)) + ", " +
					javaEscape(pool.getURI(nc)) + ", " +
					javaEscape(pool.getLocalName(nc)) + ");");
		}

        namespaceCodeIter = namespaceCodes.iterator();
        while (namespaceCodeIter.hasNext()) {
            int nsc = namespaceCodeIter.next();
            emit("nsc" + nsc + " = namePool.allocateNamespaceCode(" + javaEscape(pool.getPrefixFromNamespaceCode(nsc)) +
                         ", " + javaEscape(pool.getURIFromNamespaceCode(nsc)) + ");");
        }

		// Entry i becomes field namespaceContext(i+1), matching the 1-based name returned by
		// compileNamespaceContext. The nscN fields listed in each array are assigned by the loop
		// above, so this loop must follow it.
		for (int i=0; i<namespaceContexts.size(); i++) {
			List<String> list = namespaceContexts.get(i);
			int uniqueId = getUniqueNumber();
			FastStringBuffer sb = new FastStringBuffer(FastStringBuffer.MEDIUM);
			sb.append("int[] codes" + uniqueId + " = {");
			for (int j = 0; j<list.size(); j++) {
				if (j != 0) {
					sb.append(", ");
				}
				sb.append(list.get(j));
			}
			sb.append("};");
			emit(sb.toString());
			emit("namespaceContext" + (i+1) + " = new SavedNamespaceContext(codes" + uniqueId  + ", namePool);");
		}

		// Output initializers according to their priority. Priorities 1 and 2 come before
		// the key definitions, which may use them.
		outputInitializers(1);
		outputInitializers(2);

  		compileKeyDefinitionSetters();

  		// nametests and global variables

		emitComment("");
		emitComment(" Nametests and global variables");
		emitComment("");

		// These checks run after the priority 1 and 2 initializers and before priority 3, where
		// global variable initializers are placed. An initializer that reads an external variable
		// therefore sees a value that has already passed the type check. Parameter fields have no
		// body, so outputInitializers skips them; their values come only from setExternalVariable,
		// which has to be called before initializeGlobals.
		if (!isInServletMode() && !externalVariables.isEmpty()) {
			Iterator<StructuredQName> externalIter = externalVariables.keySet().iterator();
			while (externalIter.hasNext()) {
				StructuredQName qName = externalIter.next();
				GlobalVariable decl = externalVariables.get(qName);
				int slot = decl.getSlotNumber();
				String varName = "global" + slot;
				if (decl.getSelectExpression() == null) {
					emit("if (" + varName + " == null) {");
					emitDynamicError("External variable " + qName.getDisplayName() + " has not been given a value",
										"XPDY0002");
					emit("}");
				}
				// A declared type of ANY_SEQUENCE accepts any value, so no check is generated for
				// it.
				if (!decl.getRequiredType().equals(SequenceType.ANY_SEQUENCE)) {

                    // If enabled, convert a supplied untyped atomic value to the required atomic type

                    if (convertUntypedAtomicParameters) {
                        ItemType required = decl.getRequiredType().getPrimaryType();
                        if (required.isAtomicType()) {
                            // The conversion comes before the matches() test below, so an untyped
                            // value can pass as the declared atomic type.
                            emit("if ( " + varName + " instanceof UntypedAtomicValue) {");
                            emit(varName + "= ((UntypedAtomicValue)" + varName + ").convert("
								+ compileItemType(required) + ", context);");
                            emit("}");
                        }
                    }

					String seqType = externalTypes.get(qName);
                    emit("if (!" + seqType + ".matches(Value.asValue(" +
						 varName + "), context.getConfiguration())) {");
					emitDynamicError("External variable " + qName.getDisplayName() + " has the wrong type",
										"XPTY0004");
					emit("}");
				}
			}
		}

        // Output the remaining initializers

        outputInitializers(3);
        outputInitializers(4);
        outputInitializers(5);

        endMethod();
        emit("}");
        emit("");

		// Output initializers of static variables that are not final.

        int statics = 0;
        // All static non-final fields share one static block, which is opened at the first such
        // field and closed only if one was found.
        iter = instanceLevelDeclarations.iterator();
		while (iter.hasNext()) {
			JavaVariable field = iter.next();
			if (field.isStatic && !field.isFinal) {
    			if (statics++ == 0) {
    				emit("static {");
    				startMethod();
    			}
    			emit(field.name + " = " + field.body + ";");
    		}
		}
    	if (statics != 0) {
			endMethod();
			emit("}");
    	}

		if (isInServletMode()) {
			// Generate a method to return the number of global variables in the module

			emit("");
			emit("protected int getNumberOfGlobalVariables() {");
			// The number comes from compileGlobalVariable: one more than the highest slot number
			// of a global variable in servlet mode.
			emit("return " + numberOfGlobalVariables + ";");
			emit("}");
		}

		if (!isInServletMode()) {
    		emit("");
    		emit("public static void main(String[] args) throws Exception {");
    		emit("new " + className + "().mainCommand(args);");
    		emit("}");
    	}

		emit("}");

		// The timestamp comment follows the class's closing brace. Closing the writer ends output,
		// so nothing can be emitted after epilogue.
		emitComment("Generated by Saxon-EE at " + new DateTimeValue(new GregorianCalendar(), true).getStringValue() +
						(baseURI == null ? "" : (" from " + baseURI)));
		writer.close();
	}

	/**
	 * Output instance variables that have a particular initialization priority
	 * @param priority Output only instance variables with this priority. (The
	 * priority of an instance variable is simply a number that controls when it is
	 * initialized; variables with priority 1 are initialized first, then those with
	 * priority 2, and so on.)
	 */

	private void outputInitializers(int priority) {
        Iterator<JavaVariable> iter = instanceLevelDeclarations.iterator();
		while (iter.hasNext()) {
			JavaVariable field = iter.next();
			// Static and final fields are handled elsewhere. A field without a body, such as an
			// external parameter, is left for setExternalVariable to fill.
			if (field.priority == priority && !field.isStatic && !field.isFinal && field.body != null) {

					emit(field.name + " = " + field.body + ";");

                if (field.messageIfNull != null) {
                    emit("if (" + field.name + "==null) {");
                    emit("throw new XPathException("
                            + javaEscape(field.messageIfNull) + ");");
					emit("}");
				}
    		}
		}
	}

	/**
	 * Generate code to evaluate an expression in push mode, that is, writing the result
	 * to the current outputter
	 * @param exp the expression to be evaluated
	 */

	public void compilePush(Expression exp) {
        makeExpressionCompiler(exp).compilePush(this, exp);
	}

	/**
	 * Generate code to evaluate an expression in iterate mode, returning the result as a SequenceIterator
	 * object.
	 * @param exp The expression to be evaluated
	 * @return The name of the iterator variable
	 */

	public String compileToIterator(Expression exp) {
        return makeExpressionCompiler(exp).compileToIterator(this, exp);
	}

	/**
	 * Compile the expression as an inner loop, with the action specified in the LoopAction argument.
	 * @param exp the expression to be compiled as a loop
	 * @param action defines the action to be performed on each iteration
	 */

	public void compileAsLoop(Expression exp, LoopAction action) {
        makeExpressionCompiler(exp).compileAsLoop(this, exp, action);
	}

	/**
	 * Generate code to evaluate an expression that returns a single item
	 * @param exp The expression to be evaluated
	 * @return The Java variable or expression holding the result
	 */

	public String compileToItem(Expression exp) {
        return makeExpressionCompiler(exp).compileToItem(this, exp);
	}

	/**
	 * Generate code to evaluate an expression and compute its effective boolean value
	 * @param exp The expression to be evaluated
	 * @param action the action to be taken with the result
	 * @return the Java code or variable representing the result
	 */

	public String compileToEffectiveBooleanValue(Expression exp, ReturnAction action) {
        return makeExpressionCompiler(exp).compileToEffectiveBooleanValue(this, exp, action);
	}

	/**
	 * Generate code to evaluate an expression as a CharSequence
	 * @param exp The expression to be evaluated
	 * @return The value as a java string
	 */

	public String compileToCharSequence(Expression exp) {
        return makeExpressionCompiler(exp).compileToCharSequence(this, exp);
	}

	/**
	 * Generate code to evaluate an expression in "materialization" mode, that is, if the value is not already
	 * materialized in memory then it should be converted to an in-memory form.
	 * @param exp The expression to be evaluated
	 * @return The name of the variable holding the materialized value
	 */

	public String compileToValueRepresentation(Expression exp) {
        return makeExpressionCompiler(exp).compileToValueRepresentation(this, exp);
	}

    /**
     * Compile an ItemType into an expression that constructs the corresponding type,
     * reusing an existing one when available
     * @param type the required type
     * @return a Java expression (in string form) that will represent the ItemType.
     */

    public String compileItemType(ItemType type) {
        if (type instanceof NodeTest) {
            return compileNodeTest((NodeTest)type);
        } else if (type instanceof BuiltInAtomicType) {
            int fp = ((BuiltInAtomicType)type).getFingerprint();
            return getBuiltInTypeVariable(fp);
        } else if (type instanceof UserAtomicType) {
            int fp = ((UserAtomicType)type).getFingerprint();
            String ncVar = declareNameCode(fp);
            String varName = "type_" + allocateJavaName(fp);
            // The check prevents a second field for the same fingerprint. compileSchemaType shares
            // this set and the same field name, so whichever runs first declares the field.
            // Priority 1 sets it before the node tests and checks that use it, and a null result
            // fails with the schema message.
            if (!declaredTypes.contains(fp)) {
                varName = emitInstanceVariable(UserAtomicType.class, varName,
                        "(UserAtomicType)config.getSchemaType(" + ncVar + ")",
                        1, false, false,
                        "Schema for type " + ((UserAtomicType)type).getDisplayName() + " has not been loaded", null
                        );
                declaredTypes.add(fp);
            }
            return varName;

        } else if (type instanceof AnyItemType) {
            return "AnyItemType.getInstance()";
        } else {
            throw new UnsupportedOperationException("Can't compile ItemType " + type.getClass());
        }
    }

    /**
     * Compile a SequenceType into an expression that constructs the corresponding type,
     * possibly reusing an existing object when available
     * @param type the required type
     * @return a Java expression (in string form) that will represent the type.
     */

    public String compileSequenceType(SequenceType type) {
        String itemType = compileItemType(type.getPrimaryType());
        int cardinality = type.getCardinality();
        // The cardinality goes into the generated code as an integer literal.
        return "SequenceType.makeSequenceType(" + itemType + ", " + cardinality + ")";
    }

    /**
     * Compile a SchemaType to a run-time equivalent, reusing an existing object when available
     * @param stype the type to be compiled
     * @return a Java expression (as a string) to produce the run-time equivalent of the type
     */

    public String compileSchemaType(SchemaType stype) {
        if (stype instanceof AtomicType) {
            return compileItemType((ItemType)stype);
        } else if (stype instanceof AnyType) {
            return "AnyNodeTest.getInstance()";
        } else if (stype instanceof AnySimpleType) {
            return "AnySimpleType.getInstance()";
        } else if (stype instanceof Untyped) {
            return "Untyped.getInstance()";
        } else {
            int fp = stype.getFingerprint();
            String ncVar = declareNameCode(fp);
            String varName = "type_" + allocateJavaName(fp);
            if (!declaredTypes.contains(fp)) {
                varName = emitInstanceVariable(SchemaType.class, varName,
                        "config.getSchemaType(" + ncVar + "&NamePool.FP_MASK)",
                        1, false, false,
                        "Schema for type " + stype.getDisplayName() + " has not been loaded", null
                        );
                declaredTypes.add(fp);
            }
            return varName;
        }
    }

    // Map the fingerprint of a built-in schema type to the Java expression that denotes it
    private String getBuiltInTypeVariable(int fp) {
        // Built-in type fingerprints map to named constants here. Any fingerprint not listed falls
        // back to a run-time lookup by fingerprint.
        switch (fp) {
            case StandardNames.XS_ANY_ATOMIC_TYPE: return "BuiltInAtomicType.ANY_ATOMIC";
            case StandardNames.XS_UNTYPED_ATOMIC: return "BuiltInAtomicType.UNTYPED_ATOMIC";

            case StandardNames.XS_NUMERIC: return "BuiltInAtomicType.NUMERIC";

            case StandardNames.XS_STRING: return "BuiltInAtomicType.STRING";
            case StandardNames.XS_BOOLEAN: return "BuiltInAtomicType.BOOLEAN";
            case StandardNames.XS_DURATION: return "BuiltInAtomicType.DURATION";
            case StandardNames.XS_DATE_TIME: return "BuiltInAtomicType.DATE_TIME";
            case StandardNames.XS_TIME: return "BuiltInAtomicType.TIME";
            case StandardNames.XS_DATE: return "BuiltInAtomicType.DATE";
            case StandardNames.XS_G_YEAR_MONTH: return "BuiltInAtomicType.G_YEAR_MONTH";
            case StandardNames.XS_G_YEAR: return "BuiltInAtomicType.G_YEAR";
            case StandardNames.XS_G_MONTH_DAY: return "BuiltInAtomicType.G_MONTH_DAY";
            case StandardNames.XS_G_DAY: return "BuiltInAtomicType.G_DAY";
            case StandardNames.XS_G_MONTH: return "BuiltInAtomicType.G_MONTH";
            case StandardNames.XS_HEX_BINARY: return "BuiltInAtomicType.HEX_BINARY";
            case StandardNames.XS_BASE64_BINARY: return "BuiltInAtomicType.BASE64_BINARY";
            case StandardNames.XS_FLOAT: return "BuiltInAtomicType.FLOAT";
            case StandardNames.XS_DECIMAL: return "BuiltInAtomicType.DECIMAL";
            case StandardNames.XS_DOUBLE: return "BuiltInAtomicType.DOUBLE";
            case StandardNames.XS_ANY_URI: return "BuiltInAtomicType.ANY_URI";
            case StandardNames.XS_QNAME: return "BuiltInAtomicType.QNAME";
            case StandardNames.XS_NOTATION: return "BuiltInAtomicType.NOTATION";

            case StandardNames.XS_INTEGER: return "BuiltInAtomicType.INTEGER";
            case StandardNames.XS_NON_POSITIVE_INTEGER: return "BuiltInAtomicType.NON_POSITIVE_INTEGER";
            case StandardNames.XS_NEGATIVE_INTEGER: return "BuiltInAtomicType.NEGATIVE_INTEGER";
            case StandardNames.XS_LONG: return "BuiltInAtomicType.LONG";
            case StandardNames.XS_INT: return "BuiltInAtomicType.INT";
            case StandardNames.XS_SHORT: return "BuiltInAtomicType.SHORT";
            case StandardNames.XS_BYTE: return "BuiltInAtomicType.BYTE";
            case StandardNames.XS_NON_NEGATIVE_INTEGER: return "BuiltInAtomicType.NON_NEGATIVE_INTEGER";
            case StandardNames.XS_UNSIGNED_LONG: return "BuiltInAtomicType.UNSIGNED_LONG";
            case StandardNames.XS_POSITIVE_INTEGER: return "BuiltInAtomicType.POSITIVE_INTEGER";
            case StandardNames.XS_UNSIGNED_INT: return "BuiltInAtomicType.UNSIGNED_INT";
            case StandardNames.XS_UNSIGNED_SHORT: return "BuiltInAtomicType.UNSIGNED_SHORT";
            case StandardNames.XS_UNSIGNED_BYTE: return "BuiltInAtomicType.UNSIGNED_BYTE";

            case StandardNames.XS_NORMALIZED_STRING: return "BuiltInAtomicType.NORMALIZED_STRING";
            case StandardNames.XS_TOKEN: return "BuiltInAtomicType.TOKEN";
            case StandardNames.XS_LANGUAGE: return "BuiltInAtomicType.LANGUAGE";
            case StandardNames.XS_NMTOKEN: return "BuiltInAtomicType.NMTOKEN";
            case StandardNames.XS_NMTOKENS: return "BuiltInListType.NMTOKENS";
            case StandardNames.XS_NAME: return "BuiltInAtomicType.NAME";
            case StandardNames.XS_NCNAME: return "BuiltInAtomicType.NCNAME";
            case StandardNames.XS_ID: return "BuiltInAtomicType.ID";
            case StandardNames.XS_IDREF: return "BuiltInAtomicType.IDREF";
            case StandardNames.XS_IDREFS: return "BuiltInListType.IDREFS";
            case StandardNames.XS_ENTITY: return "BuiltInAtomicType.ENTITY";
            case StandardNames.XS_ENTITIES: return "BuiltInListType.ENTITIES";

            case StandardNames.XS_YEAR_MONTH_DURATION: return "BuiltInAtomicType.YEAR_MONTH_DURATION";
            case StandardNames.XS_DAY_TIME_DURATION: return "BuiltInAtomicType.DAY_TIME_DURATION";
            default:
                return "((ItemType)BuiltInSchemaFactory.getSchemaType(" + fp + "))";
        }
    }

    /**
     * Compile a NodeTest into a run-time representation, possibly reusing an existing object when available
     * @param test the node test
     * @return a Java expression that represents the nodetest
     */

    public String compileNodeTest(NodeTest test) {
        // A number is used up even when a shared singleton is returned, so test names need not be
        // consecutive.
        int uniqueId = getUniqueNumber();
        String testVar = "t" + uniqueId;
        if (test instanceof AnyNodeTest) {
            return "AnyNodeTest.getInstance()";
        }
        if (test instanceof AnyChildNodeTest) {
            return "AnyChildNodeTest.getInstance()";
        }
        if (test instanceof CombinedNodeTest) {
            NodeTest[] parts = ((CombinedNodeTest)test).getComponentNodeTests();
            String nt0Var = compileNodeTest(parts[0]);
            String nt1Var = compileNodeTest(parts[1]);
            // Both component tests are compiled first, so their fields appear earlier in
            // instanceLevelDeclarations. outputInitializers keeps list order within a priority, so
            // both are assigned before this combined test, which also uses priority 1.
            return emitInstanceVariable(CombinedNodeTest.class, testVar,
                    "new CombinedNodeTest(" + nt0Var + ", " +
                            ((CombinedNodeTest)test).getOperator() + ", " +
                            nt1Var + ")",
                    1, false, false, null, null);
        }
        if (test instanceof ContentTypeTest) {
            ContentTypeTest ctt = (ContentTypeTest)test;
            SchemaType stype = ctt.getSchemaType();
            if (stype instanceof BuiltInAtomicType) {
                String stypeVar = compileItemType((BuiltInAtomicType)stype);
                int kind = ctt.getNodeKind();
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", (AtomicType)" + stypeVar + ", " + "config)",
                        1, false, false, null, null);
            } else if (stype instanceof AnyType) {
                int kind = ctt.getNodeKind();
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", " + "AnyType.getInstance()" + ", " + "config)",
                        1, false, false, null, null);
            } else if (stype instanceof AnySimpleType) {
                int kind = ctt.getNodeKind();
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", " + "AnySimpleType.getInstance()" + ", " + "config)",
                        1, false, false, null, null);
            } else if (stype instanceof Untyped) {
                int kind = ctt.getNodeKind();
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", " + "Untyped.getInstance()" + ", " + "config)",
                        1, false, false, null, null);
            } else if (stype instanceof UserAtomicType) {
                String stypeVar = compileItemType((UserAtomicType)stype);
                int kind = ctt.getNodeKind();
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", (AtomicType)" + stypeVar + ", " + "config)",
                        1, false, false, null, null);
            } else {
                int kind = ctt.getNodeKind();
                String varName = compileSchemaType(stype);
                return emitInstanceVariable(ContentTypeTest.class, testVar,
                        "new ContentTypeTest(" + kind + ", " + varName + ", " + "config)",
                        1, false, false, null, null);
            }
        }
        if (test instanceof DocumentNodeTest) {
            String s = compileNodeTest(((DocumentNodeTest)test).getElementTest());
            return emitInstanceVariable(DocumentNodeTest.class, testVar,
                    "new DocumentNodeTest(" + s + ")",
                    1, false, false, null, null);
        }
        if (test instanceof LocalNameTest) {
            emitInstanceVariable(LocalNameTest.class, testVar,
                    "new LocalNameTest(namePool, " + test.getPrimitiveType() + ", " +
                     javaEscape(((LocalNameTest)test).getLocalName()) + ")",
                    1, false, false, null, null);
            return testVar;
        }
        if (test instanceof NameTest) {
            int fp = test.getFingerprint();
            String jname = declareNameCode(fp);
            // The field name combines both parts, for example "t12_nc1024_title". The name code
            // field is assigned in initializeGlobals before the priority 1 initializers run.
            emitInstanceVariable(NameTest.class, testVar + '_' + jname,
                    "new NameTest(Type." + javaNodeKindName(test.getPrimitiveType()) + ", " + jname + ", namePool)",
                    1, false, false, null, null);
            return testVar + '_' + jname;
        }
        if (test instanceof NamespaceTest) {
            emitInstanceVariable(NamespaceTest.class, testVar,
                    "new NamespaceTest(namePool, " + test.getPrimitiveType() + ", " +
                     javaEscape(((NamespaceTest)test).getNamespaceURI()) + ")",
                    1, false, false, null, null);
            return testVar;
        }
        if (test instanceof NodeKindTest) {
            return "NodeKindTest." + javaNodeKindName(test.getPrimitiveType());
        }
        if (test instanceof EmptySequenceTest) {
            return "EmptySequenceTest.getInstance()";
        }
        if (test instanceof SchemaElementTest) {
            int head = ((SchemaElementTest)test).getHeadFingerprint();
            String headName = declareNameCode(head);
            String initializer =
                    "new com.welromex.validate.SchemaElementTest((com.welromex.schema.ElementDecl)config.getElementDeclaration(" + headName + "))";
            return emitInstanceVariable(SchemaElementTest.class, testVar, initializer,
                    1, false, false, null, null);

        }
        throw new UnsupportedOperationException("Node test " + test.getClass().getName() + " is not yet implemented");
    }

    /**
     * Compile a regular expression
     * @param translated the regular expression converted to the format used by java.util.regex
     * @param flagBits the bit-significant integer containing the flags
     * @return the Java variable holding the regular expression
     */

    public String compileRegularExpression(String translated, int flagBits) {
        String regexVar = "regex" + getUniqueNumber();
        // A named static final field is never pooled and is initialized inline in its declaration,
        // so the priority passed here does not decide when it is set.
        emitInstanceVariable(RegularExpression.class, regexVar,
                "new JRegularExpression(" + javaEscape(translated) + ", " + flagBits + ")",
                3, true, true, null, null);
        return regexVar;
    }

    // Map a node kind number to the name of the corresponding constant
    private String javaNodeKindName(int nodeKind) {
        switch (nodeKind) {
            case Type.ELEMENT: return "ELEMENT";
            case Type.TEXT: return "TEXT";
            case Type.COMMENT: return "COMMENT";
            case Type.ATTRIBUTE: return "ATTRIBUTE";
            case Type.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
            case Type.DOCUMENT: return "DOCUMENT";
            case Type.NODE: return "NODE";
            // Any node kind not listed maps to NAMESPACE.
            default: return "NAMESPACE";
        }
    }

    /**
     * Compile (or reuse) a string collator
     * @param exp the function that uses the collator
     * @return the Java variable that will hold the collator
     * @param collationArg the index in the arguments of the function of the string containing the
     * collation name, in case this is not known statically
     */

    public String compileStringCollator(CollatingFunction exp, int collationArg) {
        int uniqueId = getUniqueNumber();
        String collVar = "coll" + uniqueId;
        StringCollator collator = exp.getStringCollator();
        // There are three cases: the codepoint collator as a local, a statically known collation
        // as a shared field, and otherwise a name computed at run time from the collation
        // argument.
        if (collator instanceof CodepointCollator) {
            declare(StringCollator.class, collVar, "CodepointCollator.getInstance()", true);
        } else if (collator instanceof NamedCollation) {
            collVar = collationVariable(((NamedCollation)collator).getUri());
        } else {
            String s2Var = "str2_" + uniqueId;
            String item2Var = compileToItem(exp.getArguments()[collationArg]);
            declare(String.class,
                    s2Var,
                    item2Var + ".getStringValue()",
                    true);
            // The run-time name is resolved against the expression's static base URI. A name that
            // is not a valid URI reports FOCH0002.
            String baseURI = (exp.getExpressionBaseURI()).toString();
            // The variable is declared non-final and null so it can be assigned inside the try
            // block.
            declare(StringCollator.class, collVar, "null", false);
            emit("try {");
            String collNameVar = "collName" + uniqueId;
            declare(String.class,
                    collNameVar,
                    "new URI(" + javaEscape(baseURI) + ").resolve(new URI(" + s2Var + ")).toString()",
                    true);
            assign(collVar, getContextVariableName() + ".getCollation(" + collNameVar + ")");
            emit("} catch (java.net.URISyntaxException e) {");
                        emitDynamicError("Collation name is not a valid URI",
        								"FOCH0002");
            emit("}");
        }
        return collVar;
    }

    /**
     * Compile an AtomicComparer
     * @param comp the AtomicComparer
     * @return the name of the Java variable holding the AtomicComparer
     */

    public String compileAtomicComparer(AtomicComparer comp) {
        int uniqueId = getUniqueNumber();

        if (comp instanceof CollatingAtomicComparer) {
            return "new CollatingAtomicComparer(" + collationVariable(((CollatingAtomicComparer)comp).getCollationURI()) + ", Configuration.getPlatform())";
        }

        if (comp instanceof DescendingComparer) {
            // The base comparer is compiled first and then wrapped in a local final variable.
            String base = compileAtomicComparer(((DescendingComparer)comp).getBaseComparer());
            String descVar = "desc" + uniqueId;
            declare(DescendingComparer.class,
                    descVar,
                    "new DescendingComparer(" + base + ")",
                    true);
            return descVar;
        }

        // Codepoint comparisons reuse the defaultComparer field, which is set at the start of
        // initializeGlobals.
        if (comp instanceof GenericAtomicComparer) {
            StringCollator collator = ((GenericAtomicComparer)comp).getStringCollator();
            if (collator instanceof CodepointCollator) {
                return "defaultComparer";
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }
        } else if (comp instanceof AtomicSortComparer) {
            StringCollator collator = ((AtomicSortComparer)comp).getStringCollator();
            int type = ((AtomicSortComparer)comp).getItemType();
            if (collator instanceof CodepointCollator) {
                String acVar = "ac" + uniqueId;
                declare(AtomicComparer.class,
                        acVar,
                        "AtomicSortComparer.makeSortComparer(CodepointCollator.getInstance(), " + type + ", " +
                         getContextVariableName() + ")",
                        true);
                return acVar;
            } else {
                throw new UnsupportedOperationException("Compilation of named collations not yet implemented");
            }
        } else if (comp instanceof TextComparer) {
            // These wrappers are returned as inline constructor calls, so a new instance is built
            // each time the generated code runs.
            String base = compileAtomicComparer(((TextComparer)comp).getBaseComparer());
            return "new TextComparer(" + base + ")";
        } else if (comp instanceof EmptyGreatestComparer) {
            String base = compileAtomicComparer(((EmptyGreatestComparer)comp).getBaseComparer());
            return "new EmptyGreatestComparer(" + base + ")";
        } else if (comp instanceof NumericComparer) {
            return "NumericComparer.getInstance()";
        } else if (comp instanceof CalendarValueComparer) {
            return "new CalendarValueComparer(" + getContextVariableName() + ")";
        } else if (comp instanceof CodepointCollatingComparer) {
            return "CodepointCollatingComparer.getInstance()";
        } else if (comp instanceof DecimalSortComparer) {
            return "DecimalSortComparer.getDecimalSortComparerInstance()";
        } else if (comp instanceof ComparableAtomicValueComparer) {
            return "ComparableAtomicValueComparer.getInstance()";
        } else if (comp instanceof DoubleSortComparer) {
            return "DoubleSortComparer.getInstance()";
        } else if (comp instanceof EqualityComparer) {
            return "EqualityComparer.getInstance()";
        } else {
            throw new UnsupportedOperationException("Compilation of collator of type " + comp.getClass().getName() + " not yet implemented");
        }
    }

    /**
     * Register a key whose definition is to be compiled
     *
     * @param keyName - the name of the key
     */

    public void makeKeyDefinitionFunction(StructuredQName keyName) {
        // Keys are held in a set, so registering the same key twice compiles it once.
        keyDefinitions.add(keyName);
    }

    /**
     * Output code to install the key definitions
     */

    public void compileKeyDefinitionSetters() {
        if (keyDefinitions.isEmpty()) {
            return;
        }
        emit("");
        emitComment("Key definitions");
        emit("");

        Iterator<StructuredQName> iter = keyDefinitions.iterator();
        while (iter.hasNext()) {
            StructuredQName qName = iter.next();
            // Only the first definition is read. compileKeyDefinitionClasses, which runs earlier
            // in epilogue, has already rejected missing names and names with several definitions.
            KeyDefinitionSet keySet = executable.getKeyManager().getKeyDefinitionSet(qName);
            List keyDefs = keySet.getKeyDefinitions();
            KeyDefinition keyDef = (KeyDefinition)keyDefs.get(0);
            String javaName = makeValidJavaName(qName.getLocalName());
            String keyDefVar = "keyDef_" + javaName;
            String keyClassVar = "keyClass_" + javaName;
            emit("KeyDefinition_" + javaName + " " + keyClassVar + " = new KeyDefinition_" + javaName + "();");
            // The same inner-class instance serves as both the match finder and the use
            // expression.
            emit("KeyDefinition " + keyDefVar + " = new KeyDefinition(" + keyClassVar + ", " + keyClassVar + ", null, null);");
            if (keyDef.isStrictComparison()) {
                emit(keyDefVar + ".setStrictComparison(true);");
            }
            if (keyDef.isConvertUntypedToOther()) {
                emit(keyDefVar + ".setConvertUntypedToOther(true);");
            }
            emit("getExecutable().getKeyManager().addKeyDefinition(" +
                        compileStructuredQName(qName) + ", " + keyDefVar + ", config);");
        }

    }

    public String compileStructuredQName(StructuredQName qName) {
        // A null prefix or URI is emitted as the literal null.
        return "new StructuredQName(" +
                javaEscape(qName.getPrefix()) + ", " +
                javaEscape(qName.getNamespaceURI()) + ", " +
                javaEscape(qName.getLocalName()) + ")";
    }

    /**
     * Generate code in the form of separate classes representing the
     * collected key definitions generated in this module.
     */

    public void compileKeyDefinitionClasses() {
        if (keyDefinitions.isEmpty()) {
            return;
        }
        emit("");
        emitComment("Key definitions");
        emit("");
        Iterator<StructuredQName> iter = keyDefinitions.iterator();
        while (iter.hasNext()) {
            StructuredQName qName = iter.next();
            KeyDefinitionSet keySet = executable.getKeyManager().getKeyDefinitionSet(qName);
            if (keySet == null) {
                throw new IllegalArgumentException("No key definition exists with requested name");
            }
            List keyDefs = keySet.getKeyDefinitions();
            if (keyDefs.size() > 1) {
                throw new UnsupportedOperationException("Cannot handle several key definitions with same name");
            }
            String javaName = makeValidJavaName(qName.getLocalName());
            // The class is a non-static inner class so its methods can read the enclosing
            // instance's name code fields and other fields.
            emit("private class KeyDefinition_" + javaName + " implements PatternFinder, SequenceIterable {");
            emitComment("match pattern:");
            emit("public SequenceIterator selectNodes(final DocumentInfo nodeRoot, final XPathContext context) throws XPathException {");
			pushContextVariable("context");
            // Nodes are selected with the document root as context item, at position and size one.
            pushContextItemVariable("nodeRoot");
			pushContextPositionVariable("IntegerValue.PLUS_ONE");
			pushContextSizeVariable("IntegerValue.PLUS_ONE");
            KeyDefinition keyDef = (KeyDefinition)keyDefs.get(0);
			PatternFinder match = keyDef.getMatch();
			if (match instanceof PathFinder) {
				// take the path expression from the pattern
				String iterVar = compileToIterator(((PathFinder)match).getSelectionExpression());
				emit("return " + iterVar + ";");
			} else {
				throw new UnsupportedOperationException("Unsupported pattern type in key definition");
			}
			// Pop order does not matter here, since each stack is independent.
			popContextVariable();
			popContextItemVariable();
			popContextSizeVariable();
			popContextPositionVariable();
			emit("}");
            emit("");
            emitComment("use expression:");
            emit("public SequenceIterator iterate(final XPathContext context) throws XPathException {");
			pushContextVariable("context");
            // The use expression takes its context item from the context at call time.
            declare(Item.class, "contextItem", "context.getContextItem()", true);
            pushContextItemVariable("contextItem");
            String returnVar = compileToIterator((Expression)keyDef.getUse());
            emit("return " + returnVar + ";");
            popContextVariable();
            popContextItemVariable();
            emit("}");
            emit("}");
            emit("");
        }
    }

    /**
     * Generate code to create a namespace context object.
     * @param resolver the NamespaceResolver to be reconstituted
     * @return the name of the Java variable used to hold the NamespaceContext
     */

    public String compileNamespaceContext(NamespaceResolver resolver) {
        Iterator iter = resolver.iteratePrefixes();
		List<String> vars = new ArrayList<String>(10);
        while (iter.hasNext()) {
            String prefix = (String)iter.next();
            String uri = resolver.getURIForPrefix(prefix, true);
            int nsCode = getNamePool().getNamespaceCode(prefix, uri);
            // An unknown prefix and URI pair is added to the compile-time pool so it has a code to
            // declare. Its run-time value is allocated again in epilogue.
            if (nsCode == -1) {
                nsCode = getNamePool().allocateNamespaceCode(prefix, uri);
            }
			vars.add(declareNamespaceCode(nsCode));
        }
        namespaceContexts.add(vars);
        // Names are 1-based: the first context becomes namespaceContext1.
        return "namespaceContext" + namespaceContexts.size();
    }


    /**
      * Convert a string to a Java string literal. Non-ASCII characters are written as \\u escapes.
      * @param in - the input string
     * @return - the escaped string
     */

    public static String javaEscape(CharSequence in) {
        if (in==null) {
            // A null input yields the unquoted literal null, so the generated code passes null
            // rather than a string.
            return "null";
        }
        FastStringBuffer sb = new FastStringBuffer(in.length());
        sb.append("\"");
        for (int i=0; i<in.length(); i++) {
            char c = in.charAt(i);
            if (c > 127) {
                sb.append("\\u");
                String s = Integer.toHexString(c);
                while (s.length() < 4) {
                    s = '0' + s;
                }
                sb.append(s);
                continue;
            }
            switch (c) {
                case '\"':
                    sb.append("\\\"");
                    continue;
                case '\\':
                    sb.append("\\\\");
                    continue;
                case '\n':
                    sb.append("\\n");
                    continue;
                case '\r':
                    sb.append("\\r");
                    continue;
                case '\t':
                    sb.append("\\t");
                    continue;
                default:
                    sb.append(c);
            }
        }
        sb.append("\"");
        return sb.toString();
    }


}
