/*
 * Gathers the string literal names passed to field(...) calls in a script at the conversion phase,
 * for reading later through getFieldNames. call walks constructors, methods, object initializer
 * statements and fields with a FieldCallTransformer. Its transform hook spots method calls named
 * field and hands their arguments to collectFields. Names build up in one set shared by every call
 * on the same instance, so compiling several classes with one collector yields the union. A
 * field() argument that is not a String constant throws CompilationCustomizerException; the syntax
 * tree itself is returned unchanged.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.groovy.CompilationCustomizerException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCall;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldNameCollector extends CompilationCustomizer {
    private static final Logger logger = LoggerFactory.getLogger(FieldNameCollector.class);

    /**
     * A HashSet, so repeated names collapse to one entry; it is never cleared.
     */
    private Set<String> fieldNames = new HashSet<String>();

    public FieldNameCollector() {
        // Runs at the conversion phase on the freshly built syntax tree.
        super(CompilePhase.CONVERSION);
    }

    class FieldCallTransformer extends ClassCodeExpressionTransformer {
        private SourceUnit sourceUnit;

        public FieldCallTransformer(SourceUnit sourceUnit) {
            this.sourceUnit = sourceUnit;
        }

        protected SourceUnit getSourceUnit() {
            return sourceUnit;
        }

        private Expression collectFields(Expression expr) {
            List<Expression> tempExprs;
            // A tuple is the argument list. Each element goes through transform so that calls
            // nested inside it are also seen, but the original elements are what get checked;
            // field("a", "b") adds a and b.
            if(expr instanceof TupleExpression) {
                tempExprs = ((TupleExpression)expr).getExpressions();

                for(Expression e : tempExprs) {
                    transform(e);
                }
            }
            else {
                // A lone argument that is not a tuple is wrapped in a one-element list so that the
                // loop below handles both shapes.
                tempExprs = new ArrayList<Expression>();
                tempExprs.add(transform(expr));
            }

            for(Expression e : tempExprs) {
                // Each argument must be a String constant. field(name) or field(1) throws with the
                // argument's line number, and names found earlier in the same call stay in the
                // set.
                if(!(e instanceof ConstantExpression) || !e.getType().getTypeClass().equals(String.class)) {
                    throw new CompilationCustomizerException("Cannot call field() on line " + e.getLineNumber() + " with a non-constant argument");
                }

                fieldNames.add((String)((ConstantExpression)e).getValue());
            }

            // don't do any replacement here - just return the tree as-is
            return expr;
        }

        @Override
        public Expression transform(Expression exp) {
            // Matching is by method name only, so obj.field("x") counts as well as a bare
            // field("x").
            if(exp instanceof StaticMethodCallExpression || exp instanceof MethodCallExpression) {
                MethodCall c = (MethodCall)exp;

                if("field".equals(c.getMethodAsString())) {
                    // field(...) call - collect the field names from its arguments
                    Expression expr2 = c.getArguments();

                    collectFields(expr2);
                }
            }

            // Descends into child expressions so that field() calls nested anywhere are found.
            // Arguments already visited are seen again, which the set absorbs.
            return super.transform(exp);
        }
    }

    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        FieldCallTransformer checker = new FieldCallTransformer(source);

        // Class-level annotations are not visited, since only method-call expressions matter here.
        Iterator it = classNode.getDeclaredConstructors().iterator();

        while(it.hasNext()) {
            checker.visitConstructor((ConstructorNode)it.next());
        }

        it = classNode.getMethods().iterator();

        while(it.hasNext()) {
            checker.visitMethod((MethodNode)it.next());
        }

        it = classNode.getObjectInitializerStatements().iterator();
        while(it.hasNext()) {
            ((Statement)it.next()).visit(checker);
        }

        it = classNode.getFields().iterator();
        while(it.hasNext()) {
            checker.visitField((FieldNode)it.next());
        }
    }

    /**
     * Returns the live set, not a copy, so later compilations add to what the caller holds.
     */
    public Set<String> getFieldNames() {
        return fieldNames;
    }
}
