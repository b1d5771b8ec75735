package com.salesforce.security;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;

/**
 * GeneralSecurityException is the parent of several types of java.lang.Exceptions used by the java built in crypto
 * services.  This subclass facilitates our practice of regularly wrapping and annotating those exceptions.
 */
public class SfdcGeneralSecurityException extends GeneralSecurityException {

	private static final long serialVersionUID = -1L;
	private LinkedList<String> annotations;

	/**
	 * Wrap a GeneralSecurityException, making it an SfdcGeneralSecurityException, unless it already is one.
	 * @return the passed in GeneralSecurityException if it is one, or a new SfdcGeneralSecurityException wrapping it if not
	 */
	public static SfdcGeneralSecurityException wrap(GeneralSecurityException cause) {
		// An existing SfdcGeneralSecurityException is returned as is, so annotations keep
		// accumulating on one instance across nested wraps.
		if (cause instanceof SfdcGeneralSecurityException) {
			return (SfdcGeneralSecurityException)cause;
		}
		return new SfdcGeneralSecurityException(cause);
	}

	/**
	 * Wrap a GeneralSecurityException, making it an SfdcGeneralSecurityException, unless it already is one, and
	 * annotate it.  A null annotation is ignored.
	 * @return the wrapped SfdcGeneralSecurityException
	 */
	public static SfdcGeneralSecurityException wrapAndAnnotate(GeneralSecurityException cause, String annotation) {
		SfdcGeneralSecurityException retVal = wrap(cause);
		if (annotation != null) {
			retVal.addAnnotation(annotation);
		}
		return retVal;
	}
	
	SfdcGeneralSecurityException(GeneralSecurityException cause) {
		super(cause.getMessage(), cause);
		// Copying the cause's stack trace makes the wrapper report where the original exception
		// was thrown, not where it was wrapped.
		this.setStackTrace(cause.getStackTrace());
	}
	
	public void addAnnotation(String annotation) {
		if (annotations == null) {
			annotations = new LinkedList<String>();
		}
		annotations.add(annotation);
	}
	
	/**
	 * Removes the most recently added annotation.
	 * @return the removed annotation, or null if there are no annotations.
	 */
	public String removeLastAnnotation() {
		if (annotations == null || annotations.isEmpty()) {
			return null;
		} else {
			return annotations.remove(annotations.size()-1);
		}
	}
	
	public String getMessage() {
		String origMessage = super.getMessage();
		if (annotations == null) {
			return origMessage;
		} else {
			// String.valueOf turns a null message into "null". Annotations follow newest first,
			// each after a blank line. For example, annotations [a, b] on message m give
			// "m\n\nb\n\na".
			StringBuffer sb = new StringBuffer(String.valueOf(origMessage));
			LinkedList<String> annotationsOrderedMostRecentFirst = new LinkedList<String>(this.annotations);
			Collections.reverse(annotationsOrderedMostRecentFirst);
			for (String annotation : annotationsOrderedMostRecentFirst) {
				sb.append("\n\n").append(annotation);
			}
			return sb.toString();
		}
	}
}
