/*
 * Stand-in for androidx.databinding:databinding-runtime's DataBindingComponent (not served by Maven
 * Central). No layout of this app uses binding adapters with instance methods, so the generated
 * interface declares no getters.
 */
package androidx.databinding;

/** Supplies the binding adapter instances that a binding needs. */
public interface DataBindingComponent {
}
