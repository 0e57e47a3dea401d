/*
 * Decides which objects and calls a Groovy sandbox lets scripts use. The constructor merges
 * ScriptAccessRules lists and the caller's classes and names into allow-lists of classes,
 * canonical names, and interfaces with their permitted method names. The sandbox hooks check
 * arguments through filter, receivers through filterReceiver, and method calls and property
 * accesses against the receiver and its interfaces. A type passes when it, its direct superclass,
 * its enclosing class or its array component type is listed by class or by name. Otherwise a call
 * needs an interface of the receiver that permits the method name. Accepted types and methods are
 * memoised in sets that only grow.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.groovy.exceptions.DataplaneGroovyCannotWhitelistUserInterfaceSecurityException;
import com.syverix.dataplane.groovy.exceptions.DataplaneGroovyMethodDeniedSecurityException;
import com.syverix.dataplane.groovy.exceptions.DataplaneGroovyRestrictedTypeSecurityException;
import com.syverix.dataplane.util.AppUtil;

import groovy.lang.GroovyClassLoader;
import groovy.lang.MissingMethodException;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.kohsuke.groovy.sandbox.GroovyValueFilter;

public class GroovySandboxFilter
	extends GroovyValueFilter
{
	/**
	 * Concrete classes accepted as receivers or arguments; verifyAllowedClasses rejects any
	 * interface found here.
	 */
	private Set<Class> allowedClasses;

	/**
	 * Canonical names accepted like classes, matched against a type, its superclass, enclosing
	 * class, component type and interfaces.
	 */
	private Set<String> allowedNames;
	
	/**
	 * Maps an interface to its permitted method names. A receiver whose own type is not allowed
	 * may still call a method listed for one of its interfaces.
	 */
	private Map<Class,Set<String>> allowedInterfaceMethods;
	
	private Set<Class> allowedInterfaces;
	
	/**
	 * Only getWhitelistedTypes reads this set; no check in this class consults it.
	 */
	private Set<Class> whitelistedTypes;
	
	/**
	 * Classes already found to implement an allowed interface, so the recursive search runs once
	 * per class.
	 */
	private Set<Class> implementingTypes;
	
	/**
	 * Argument and receiver results are kept apart because arguments also accept arrays of allowed
	 * interfaces and receivers do not.
	 */
	private Set<Class> argumentTypes;
	
	private Set<Class> receiverTypes;
	
	/**
	 * For each receiver class, the method names already approved through an interface;
	 * recordAllowedMethod fills it.
	 */
	private Map<Class,Set<String>> allowedMethodsByClass;
	
	private GroovyClassLoader loader;
	
	public GroovySandboxFilter(
			Collection<Class<?>> allowedClasses,
			Collection<String> allowedClassNames
		) {
		super();
		
		// Inside the constructor the name allowedClasses refers to the parameter, so this. is
		// needed to reach the field.
		this.allowedClasses=new HashSet<Class>();
		
		this.allowedClasses.addAll(Arrays.asList(ScriptAccessRules.BINDABLE_TYPES));
		this.allowedClasses.addAll(Arrays.asList(ScriptAccessRules.REPORT_TYPES));
		this.allowedClasses.addAll(Arrays.asList(ScriptAccessRules.NO_CLASSES));
		
		this.allowedNames=new HashSet<String>();
		this.allowedNames.addAll(Arrays.asList(ScriptAccessRules.CLASS_NAMES));
		this.allowedNames.addAll(allowedClassNames);
		
		whitelistedTypes=new HashSet<Class>();
		whitelistedTypes.addAll(Arrays.asList(ScriptAccessRules.REPORT_TYPES));
		
		allowedInterfaceMethods=new HashMap<Class,Set<String>>();
		// Entries are copied into a new map, so later puts do not change the map ScriptAccessRules
		// returned.
		allowedInterfaceMethods.putAll(ScriptAccessRules.getAllowedMethods());
		
		whitelistedTypes.addAll(
			ScriptAccessRules.getAllowedMethods().keySet()
			);
		
		receiverTypes=new HashSet<Class>();
		argumentTypes=new HashSet<Class>();
		implementingTypes=new HashSet<Class>();
		allowedMethodsByClass=new HashMap<Class,Set<String>>();
		
		allowedInterfaces=new HashSet<Class>();
		allowedInterfaces.addAll(Arrays.asList(ScriptAccessRules.AGGREGATE_INTERFACES));
		
		// Add (possibly) interfaces.
		registerTypes(allowedClasses);
		
		// Every caller type is reported as whitelisted, interface or not.
		for(Class cls : allowedClasses) {
			whitelistedTypes.add(cls);
		}
		
		// Uses AppUtil.verifyArgument to check that allowedClasses holds no interface and that
		// every allowedInterfaceMethods key is an interface.
		verifyAllowedClasses();
		verifyAllowedInterfaces();
	}
	
	/**
	 * Caller interfaces get all their method names from methodNamesOf and join allowedInterfaces;
	 * other types join allowedClasses.
	 */
	private void registerTypes(Collection<Class<?>> bindableTypes) {
		for(Class cls : bindableTypes) {
			if(cls.isInterface()) {
				allowedInterfaceMethods.put(cls,ScriptAccessRules.methodNamesOf(cls));
				allowedInterfaces.add(cls);
			}
			else {
				allowedClasses.add(cls);
			}
		}
	}
	
	public void setClassLoader(GroovyClassLoader cl) {
		loader=cl;
	}
	
	private GroovyClassLoader getClassLoader() {
		return loader;
	}
	
	// Allow specified classes to be used in scripts.
	public void allowClasses(Class[] allowedClasses) {
		// Classes added here after construction skip the interface check.
		this.allowedClasses.addAll(
			Arrays.asList(allowedClasses)
			);
	}
	
	// Return complete set of allowed types.
	public Collection<Class> getWhitelistedTypes() {
		// Returns the live set, so a caller that changes it changes this filter's set.
		return whitelistedTypes;
	}
	
	// Return a default set of allowed types.
	public Class[] getDefaultAllowedTypes() {
		return ScriptAccessRules.NO_CLASSES;
	}
	
	private void verifyAllowedClasses() {
		for(Class cls : allowedClasses) {
			AppUtil.verifyArgument(
				cls.isInterface()==false,
				"Java type "+cls.getName()+
				" must not be an interface to be added to allowedClasses");
		}
	}

	private void verifyAllowedInterfaces() {
		for(Class cls : allowedInterfaceMethods.keySet()) {
			AppUtil.verifyArgument(
				cls.isInterface(),
				"Java type "+cls.getName()+
				" must be an interface to be added to allowedInterfaces");
		}
	}
	
	public boolean isAllowed(Class cls) {
		// Exact match only; unlike isAllowedType it ignores superclasses, names and the memo sets.
		return allowedClasses.contains(cls) ||
			allowedInterfaces.contains(cls);
	}
	
	private Set<Class> typeSetFor(boolean forArgument) {
		return forArgument ? argumentTypes : receiverTypes;
	}
	
	// Verify allowed type of argument or receiver (object).
	private boolean isAllowedType(Object object,boolean forArgument) {
		// Tests run in order: the exact class, the object itself when it is a listed Class, and
		// the memo set. Then the superclass, enclosing class and component type are checked
		// against allowedClasses, and these relatives are checked again by canonical name. Any hit
		// after the first test memoises cls. Example: an array of an allowed interface passes as
		// an argument by its component type but not as a receiver.
		Class cls=object.getClass();
		Set<Class> typeSet=typeSetFor(forArgument);
		
		if(allowedClasses.contains(cls) || allowedClasses.contains(object) ||
				typeSet.contains(cls)) {
			return true;
		}
		
		Class superclass,outerClass,componentType;
		// Only the direct superclass is tested, not further ancestors.
		superclass=cls.getSuperclass();
		if(superclass!=null && allowedClasses.contains(superclass)) {
			typeSet.add(cls);
			return true;
		}
		
		outerClass=object.getClass().getEnclosingClass();
		if(outerClass!=null && allowedClasses.contains(outerClass)) {
			typeSet.add(cls);
			return true;
		}
		
		componentType=object.getClass().getComponentType();
		if(componentType!=null && 
				(allowedClasses.contains(componentType) ||
					(forArgument && allowedInterfaceMethods.containsKey(componentType)))
				) {
			typeSet.add(cls);
			return true;
		}
		
		if(allowedNames.contains(cls.getCanonicalName())) {
			typeSet.add(cls);
			return true;
		}
		
		if(object instanceof Class &&
				allowedNames.contains(((Class)object).getCanonicalName())) {
			typeSet.add(cls);
			return true;
		}
		
		if(superclass!=null && allowedNames.contains(superclass.getCanonicalName())) {
			typeSet.add(cls);
			return true;
		}
		
		if(outerClass!=null && allowedNames.contains(outerClass.getCanonicalName())) {
			typeSet.add(cls);
			return true;
		}
		
		if(componentType!=null &&
				allowedNames.contains(componentType.getCanonicalName())) {
			typeSet.add(cls);
			return true;
		}
		
		return false;
	}
	
	private boolean implementsAllowedInterface(Class cls) {
		// Searches depth first through the interfaces the class declares and their
		// superinterfaces; interfaces of superclasses are not searched.
		for(Class iface : cls.getInterfaces()) {
			if(allowedInterfaceMethods.containsKey(iface)) {
				return true;
			}
			if(allowedNames.contains(iface.getCanonicalName())) {
				return true;
			}
			if(implementsAllowedInterface(iface))
				return true;
		}
		return false;
	}
	
	/**
	 * rcvrCls stays the original receiver through recursion, so an approval found in a
	 * superinterface is memoised under the receiver. An interface in allowedNames permits any
	 * public method it declares or inherits.
	 */
	private boolean isAllowedMethodInInterfaces(Class rcvrCls,Class cls,String method) {
		for(Class iface : cls.getInterfaces()) {
			Set<String> methods=allowedInterfaceMethods.get(iface);
			if(methods!=null && methods.contains(method)) {
				recordAllowedMethod(rcvrCls,method);
				return true;
			}
			
			if(allowedNames.contains(iface.getCanonicalName())) {
				Method[] ifaceMethods=iface.getMethods();
				for(Method m : ifaceMethods) {
					if(m.getName().equals(method)) {
						recordAllowedMethod(rcvrCls,method);
						return true;
					}
				}
			}
			
			if(isAllowedMethodInInterfaces(rcvrCls,iface,method)) {
				return true;
			}
		}
		
		return false;
	}
	
	private void recordAllowedMethod(Class cls,String methodName) {
		Set<String> methodNames=allowedMethodsByClass.get(cls);
		if(methodNames==null) {
			methodNames=new HashSet<String>();
			allowedMethodsByClass.put(cls,methodNames);
		}
		methodNames.add(methodName);
	}
	
	private boolean isAllowedByInterface(Object object) {
		// A Class object is judged by its own interfaces; any other object is judged by its
		// class's interfaces.
		Class cls=(object instanceof Class) ? (Class)object : object.getClass();
		if(implementingTypes.contains(cls)) {
			return true;
		}
		
		if(implementsAllowedInterface(cls)) {
			implementingTypes.add(cls);
			return true;
		}
		
		return false;
	}
	
	private boolean isAllowedArgument(Object object) {
		// A null argument is always allowed. An argument also passes when its class implements an
		// allowed interface, a fallback that receivers lack.
		return object==null || isAllowedType(object,true) ||
			isAllowedByInterface(object);
	}
	
	private boolean isAllowedReceiver(Object object) {
		if(object==null) {
			return true;
		}
		return isAllowedType(object,false);
	}
	
	// Test if an object is allowed to be passed as a method argument.
	@Override
	public Object filter(Object value) {
		if(isAllowedArgument(value)) {
			return value;
		}
		
		// Raise a descriptive error...
		throw new DataplaneGroovyRestrictedTypeSecurityException(value);
	}
	
	// Filter a method's receiver.
	@Override
	public Object filterReceiver(Object value) {
		if(isAllowedReceiver(value)) {
			return value;
		}
		
		// Raise a descriptive error...
		throw new DataplaneGroovyRestrictedTypeSecurityException(value);
	}
	
	private Object checkPropertyAccess(Object receiver,boolean isGetter,Object property) {
		// If the receiver is not allowed outright, the access is checked as an accessor call:
		// reading "name" checks isName when the class has a method of that name, else getName;
		// writing checks setName.
		if(isAllowedReceiver(receiver)) {
			return receiver;
		}
		
		if(!(property instanceof String) || ((String)property).length()==0) {
			throw new DataplaneGroovyRestrictedTypeSecurityException(receiver);
		}
		checkMethodAccess(receiver,accessorName(
			receiver,isGetter,(String)property));
		return receiver;
	}
	
	private String accessorName(Object receiver,boolean isGetter,String property) {
		String capitalized=Character.toUpperCase(property.charAt(0))+
			(property.length()>1 ? property.substring(1) : "");
		
		if(!isGetter) {
			return "set"+capitalized;
		}
		
		String isMethod="is"+capitalized;
		// Any public method with this name counts, whatever its return type or parameters.
		if(hasMethod(receiver.getClass(),isMethod)) {
			return isMethod;
		}
		
		return "get"+capitalized;
	}
	
	private boolean hasMethod(Class cls,String methodName) {
		Method[] methods=cls.getMethods();
		for(Method m : methods) {
			if(m.getName().equals(methodName)) {
				return true;
			}
		}
		return false;
	}
	
	private String checkMethodAccess(Object receiver,String method,Object... args) {
		// Determine whether the class of the method's receiver (or an interface
		// of it) has the method in an allowed set of methods.  If not, the 
		// method call must be rejected.
		if(isAllowedReceiver(receiver)) {
			return method;
		}
		
		Class cls=receiver.getClass();
		
		// Memoised approvals answer repeat calls without another interface search.
		Set<String> methodNames=allowedMethodsByClass.get(cls);
		if(methodNames!=null && methodNames.contains(method)) {
			return method;
		}
		
		// Classes defined by the script's own loader are refused before any interface check, even
		// if they implement a whitelisted interface.
		if(cls.getClassLoader()==getClassLoader()) {
			throw new DataplaneGroovyCannotWhitelistUserInterfaceSecurityException(
				"Sandbox-whitelisted interfaces cannot be used to invoke methods on "+
				"user-defined objects (class "+cls.getName()+")");
		}
		
		// Let's find if a whitelisted method matches.
		if(isAllowedMethodInInterfaces(cls,cls,method)) {
			return method;
		}
		
		// Reject receivers of restricted types.
		filter(receiver);
		
		// A name the class lacks is reported as MissingMethodException; only existing methods that
		// were not approved get the denial below.
		if(!hasMethodNamed(receiver,method)) {
			throw new MissingMethodException(method,receiver.getClass(),args);
		}
		
		throw new DataplaneGroovyMethodDeniedSecurityException(
			"Sandbox denied access to method "+method+" on class "+
			receiver.getClass().getName());
	}
	
	private boolean hasMethodNamed(Object receiver,String method) {
		Method[] methods=receiver.getClass().getMethods();
		for(Method m : methods) {
			if(method.equals(m.getName())) {
				return true;
			}
		}
		return false;
	}
		
	private Object[] filterArguments(Object[] args) {
		// Replaces each element of the array in place with the result of filterArgument.
		for(int i=0;i<args.length;++i) {
			args[i]=filterArgument(args[i]);
		}
		return args;
	}
	
	// Method invocation
	@Override
	public Object onMethodCall(Invoker invoker,Object receiver,
			String method,Object... args) throws Throwable {
		// Arguments are checked before the receiver. checkMethodAccess either returns the
		// requested name or throws, so the name is never altered.
		args=filterArguments(args);
		Object rc=invoker.call(receiver,checkMethodAccess(
			receiver,method,args),args);
		return filterReturnValue(rc);
	}
	
	// Implicit array set.
	@Override
	public Object onSetArray(Invoker invoker,Object receiver,
			Object index,Object rhs) throws Throwable {
		// The array receiver is checked with the argument rule filter, not filterReceiver.
		return filterReturnValue(invoker.call(
			filter(receiver),null,filterIndex(index),filterArgument(rhs)));
	}
	
	// Implicit array get.
	@Override
	public Object onGetArray(Invoker invoker,Object receiver,
			Object index) throws Throwable {
		return filterReturnValue(
			invoker.call(filter(receiver),(String)null,filterIndex(index)));
	}
	
	// Property reference
	@Override
	public Object onGetProperty(Invoker invoker,Object receiver,String property) throws Throwable {
		// The receiver comes back unchanged, or an exception is thrown.
		receiver=checkPropertyAccess(receiver,true,property);
		return filterReturnValue(invoker.call(receiver,property));
	}
	
	// Property set
	@Override
	public Object onSetProperty(Invoker invoker,Object receiver,String property,Object value) throws Throwable {
		receiver=checkPropertyAccess(receiver,false,property);
		value=filterArgument(value);
		return filterReturnValue(invoker.call(receiver,property,value));
	}
}
