/*
 * An item callback that also receives errors, the form observables register.
 */
package reactive

interface Subscriber<T> : ((T) -> Unit), ErrorObserver
