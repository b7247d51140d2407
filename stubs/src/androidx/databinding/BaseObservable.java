/*
 * Stand-in for androidx.databinding:databinding-runtime's BaseObservable (the runtime is not served
 * by Maven Central). Called members only: no code of this app adds a property-change callback to a
 * binding, so a change has no one to tell.
 */
package androidx.databinding;

public class BaseObservable {
    /** Tells the property-change callbacks that the property with the given BR id changed. */
    public void notifyPropertyChanged(int fieldId) {
    }
}
