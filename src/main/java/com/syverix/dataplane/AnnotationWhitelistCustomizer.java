/*
 * Rejects Groovy scripts that use annotations outside a given set of allowed class names. At the
 * canonicalization phase, call builds one AnnotationChecker for the source unit and walks the
 * class node, then its declared constructors, methods, object initializer statements and fields.
 * Each time an annotated node is visited, every annotation on it that is not built in is looked up
 * by its class name. Each one not in the set adds a security error to the source unit instead of
 * throwing, so one pass reports every violation.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.groovy.exceptions.DataplaneGroovyRestrictedCompilationTypeSecurityException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationWhitelistCustomizer extends CompilationCustomizer {
    private static final Logger logger = LoggerFactory.getLogger(AnnotationWhitelistCustomizer.class);

    /**
     * Held by reference and matched exactly, so entries must be fully qualified class names.
     */
    private Set<String> allowedAnnotations;

	public AnnotationWhitelistCustomizer(Set<String> allowedAnnotations) {
		// Canonicalization comes after name resolution, so annotation class nodes carry resolved
		// names.
		super(CompilePhase.CANONICALIZATION);

        this.allowedAnnotations = allowedAnnotations;
	}

	class AnnotationChecker extends ClassCodeExpressionTransformer {
		private SourceUnit sourceUnit;

		public AnnotationChecker(SourceUnit sourceUnit) {
			this.sourceUnit = sourceUnit;
		}

		protected SourceUnit getSourceUnit() {
			return sourceUnit;
		}

		@Override
		public void visitAnnotations(AnnotatedNode node) {
			// The base visitor still walks the annotation member values before the whitelist
			// check.
			super.visitAnnotations(node);

			List annotations = node.getAnnotations();
			if (annotations.isEmpty()) {
				return;
			}

			Iterator it = annotations.iterator();
			while(it.hasNext()) {
				AnnotationNode an = (AnnotationNode)it.next();
				if (!an.isBuiltIn()) {
                    String annotationName = an.getClassNode().getName();
                    if (!allowedAnnotations.contains(annotationName)) {
                        // The error carries the annotated node's position; two disallowed
                        // annotations on one node give two errors.
                        getSourceUnit().addException(new DataplaneGroovyRestrictedCompilationTypeSecurityException(annotationName, node.getLineNumber(), node.getColumnNumber()));
                    }
				}
			}
		}

	}

	public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
		AnnotationChecker checker = new AnnotationChecker(source);
		// The member visits below do not cover the class's own annotations, so they are checked
		// here.
		checker.visitAnnotations(classNode);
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
}
