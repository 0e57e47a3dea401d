package com.syverix.dataplane.groovy

import static org.codehaus.groovy.ast.tools.GeneralUtils.args
import static org.codehaus.groovy.ast.tools.GeneralUtils.block
import static org.codehaus.groovy.ast.tools.GeneralUtils.callX
import static org.codehaus.groovy.ast.tools.GeneralUtils.castX
import static org.codehaus.groovy.ast.tools.GeneralUtils.constX
import static org.codehaus.groovy.ast.tools.GeneralUtils.ctorX
import static org.codehaus.groovy.ast.tools.GeneralUtils.fieldX
import static org.codehaus.groovy.ast.tools.GeneralUtils.ifS
import static org.codehaus.groovy.ast.tools.GeneralUtils.ltX
import static org.codehaus.groovy.ast.tools.GeneralUtils.plusX
import static org.codehaus.groovy.ast.tools.GeneralUtils.stmt
import static org.codehaus.groovy.ast.tools.GeneralUtils.throwS
import static org.codehaus.groovy.ast.tools.GeneralUtils.varX

import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.codehaus.groovy.GroovyBugError
import org.codehaus.groovy.ast.ASTNode
import org.codehaus.groovy.ast.AnnotatedNode
import org.codehaus.groovy.ast.AnnotationNode
import org.codehaus.groovy.ast.ClassCodeVisitorSupport
import org.codehaus.groovy.ast.ClassHelper
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.FieldNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.ast.Parameter
import org.codehaus.groovy.ast.PropertyNode
import org.codehaus.groovy.ast.expr.ClosureExpression
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.ast.expr.Expression
import org.codehaus.groovy.ast.expr.MethodCallExpression
import org.codehaus.groovy.ast.expr.PropertyExpression
import org.codehaus.groovy.ast.stmt.LoopingStatement
import org.codehaus.groovy.ast.stmt.DoWhileStatement
import org.codehaus.groovy.ast.stmt.ForStatement
import org.codehaus.groovy.ast.stmt.Statement
import org.codehaus.groovy.ast.stmt.WhileStatement
import org.codehaus.groovy.control.CompilePhase
import org.codehaus.groovy.control.SourceUnit
import org.codehaus.groovy.transform.ASTTransformation
import org.codehaus.groovy.transform.GroovyASTTransformation

/**
 * The transformation of {@code AppTimedInterrupt}. It is handed one class at a time
 * (by the ASTTransformationCustomizer of GroovyManager, or by the class, method or
 * field that carries the annotation) and gives that class:
 * <ul>
 *     <li>a field, initialized first when an instance is created, holding the
 *     {@link TimeUtil#nanoTime()} at which the instance's time runs out;</li>
 *     <li>a method that throws a {@link TimeoutException} with the annotation's
 *     error message once that time has passed;</li>
 *     <li>a call of that method at the start of every instance method and closure
 *     and at the start of every pass of a loop.</li>
 * </ul>
 * Closures call the method on their {@code this} object (the instance of the
 * class, cast to it), so closures that run after the script ended are held to the same time.
 * Static methods and static initializers have no instance and are left as they are.
 * It runs in the same phase as the sandbox transformer, after it, so that the code
 * added here is not itself intercepted by the sandbox.
 */
@GroovyASTTransformation(phase = CompilePhase.CANONICALIZATION)
class AppTimedInterruptibleASTTransformation implements ASTTransformation {

    static final String EXPIRE_TIME_FIELD = 'appTimedInterrupt$expireTime'

    static final String CHECK_METHOD = 'appTimedInterrupt$check'

    private static final ClassNode TIME_UTIL_TYPE = ClassHelper.make(TimeUtil)

    private static final ClassNode TIMEOUT_EXCEPTION_TYPE = ClassHelper.make(TimeoutException)

    void visit(ASTNode[] nodes, SourceUnit source) {
        if (nodes == null || nodes.length != 2 || !(nodes[0] instanceof AnnotationNode) || !(nodes[1] instanceof AnnotatedNode)) {
            throw new GroovyBugError("Internal error: expecting [AnnotationNode, AnnotatedNode] but got: ${nodes?.toList()}")
        }
        AnnotationNode annotation = (AnnotationNode) nodes[0]
        AnnotatedNode annotated = (AnnotatedNode) nodes[1]

        long timeoutNanos = getUnit(annotation).toNanos(getValue(annotation))
        String errorMessage = getErrorMessage(annotation)

        ClassNode classNode = annotated instanceof ClassNode ? (ClassNode) annotated : annotated.declaringClass
        if (classNode == null || classNode.isInterface() || classNode.getDeclaredField(EXPIRE_TIME_FIELD) != null) {
            // nothing to time, or already timed
            return
        }
        new TimedInterruptionVisitor(source, classNode, timeoutNanos, errorMessage).transform()
    }

    private static long getValue(AnnotationNode annotation) {
        Expression member = annotation.getMember('value')
        if (member instanceof ConstantExpression && ((ConstantExpression) member).value instanceof Number) {
            return ((Number) ((ConstantExpression) member).value).longValue()
        }
        throw new GroovyBugError("AppTimedInterrupt needs a constant number as its value, but got: ${member?.text}")
    }

    private static TimeUnit getUnit(AnnotationNode annotation) {
        Expression member = annotation.getMember('unit')
        if (member == null) {
            return TimeUnit.SECONDS
        }
        if (member instanceof PropertyExpression) {
            return TimeUnit.valueOf(((PropertyExpression) member).propertyAsString)
        }
        if (member instanceof ConstantExpression) {
            return TimeUnit.valueOf(((ConstantExpression) member).value.toString())
        }
        throw new GroovyBugError("AppTimedInterrupt needs a TimeUnit as its unit, but got: ${member.text}")
    }

    private static String getErrorMessage(AnnotationNode annotation) {
        Expression member = annotation.getMember('errorMessage')
        if (member instanceof ConstantExpression && ((ConstantExpression) member).value != null) {
            return ((ConstantExpression) member).value.toString()
        }
        return 'Execution timed out'
    }

    private static class TimedInterruptionVisitor extends ClassCodeVisitorSupport {
        private final SourceUnit source
        private final ClassNode classNode
        private final long timeoutNanos
        private final String errorMessage
        private final Set<ClosureExpression> timedClosures = Collections.newSetFromMap(new IdentityHashMap<ClosureExpression, Boolean>())

        TimedInterruptionVisitor(SourceUnit source, ClassNode classNode, long timeoutNanos, String errorMessage) {
            this.source = source
            this.classNode = classNode
            this.timeoutNanos = timeoutNanos
            this.errorMessage = errorMessage
        }

        protected SourceUnit getSourceUnit() {
            return source
        }

        void transform() {
            // expireTime = TimeUtil.nanoTime() + timeoutNanos, set before any other field
            FieldNode expireTime = classNode.addField(EXPIRE_TIME_FIELD,
                Modifier.PRIVATE | Modifier.FINAL | ACC_SYNTHETIC, ClassHelper.long_TYPE,
                plusX(callX(TIME_UTIL_TYPE, 'nanoTime'), constX(timeoutNanos, true)))
            classNode.fields.remove(expireTime)
            classNode.fields.add(0, expireTime)

            visitClass(classNode)

            // if (expireTime < TimeUtil.nanoTime()) throw new TimeoutException(errorMessage)
            classNode.addMethod(CHECK_METHOD, Modifier.PUBLIC | ACC_SYNTHETIC, ClassHelper.VOID_TYPE,
                Parameter.EMPTY_ARRAY, ClassNode.EMPTY_ARRAY,
                block(ifS(ltX(fieldX(expireTime), callX(TIME_UTIL_TYPE, 'nanoTime')),
                    throwS(ctorX(TIMEOUT_EXCEPTION_TYPE, args(constX(errorMessage)))))))
        }

        private static final int ACC_SYNTHETIC = 0x1000

        /**
         * ((TheClass) this).appTimedInterrupt$check(): called on the instance also from within
         * closures, where the cast lets the call be dispatched straight to the method.
         */
        private Statement createCheckStatement() {
            MethodCallExpression call = callX(castX(classNode, varX('this')), CHECK_METHOD)
            call.implicitThis = false
            return stmt(call)
        }

        private Statement wrap(Statement code) {
            return block(createCheckStatement(), code)
        }

        @Override
        void visitMethod(MethodNode node) {
            if (node.isStatic() || node.isAbstract() || node.isSynthetic() || node.code == null) {
                return
            }
            super.visitMethod(node)
            node.code = wrap(node.code)
        }

        @Override
        void visitField(FieldNode node) {
            if (!node.isStatic()) {
                super.visitField(node)
            }
        }

        @Override
        void visitProperty(PropertyNode node) {
            if (!node.isStatic()) {
                super.visitProperty(node)
            }
        }

        @Override
        void visitClosureExpression(ClosureExpression expression) {
            if (!timedClosures.add(expression)) {
                return
            }
            super.visitClosureExpression(expression)
            expression.code = wrap(expression.code)
        }

        @Override
        void visitForLoop(ForStatement loop) {
            super.visitForLoop(loop)
            timeLoop(loop)
        }

        @Override
        void visitWhileLoop(WhileStatement loop) {
            super.visitWhileLoop(loop)
            timeLoop(loop)
        }

        @Override
        void visitDoWhileLoop(DoWhileStatement loop) {
            super.visitDoWhileLoop(loop)
            timeLoop(loop)
        }

        private void timeLoop(LoopingStatement loop) {
            loop.loopBlock = wrap(loop.loopBlock)
        }
    }
}
