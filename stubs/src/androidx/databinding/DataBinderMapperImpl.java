/*
 * Stand-in for the app-level mapper that the data-binding compiler generates in package
 * androidx.databinding (the compiler is not served by Maven Central). DataBindingUtil creates it;
 * it merges this app's committed com.valdanix.iBlueButton.DataBinderMapperImpl and, through that
 * mapper's dependencies, the base-adapters mapper.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.valdanix.iBlueButton.DataBinderMapperImpl());
    }
}
