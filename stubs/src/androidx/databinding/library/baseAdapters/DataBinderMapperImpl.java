/*
 * Stand-in for the mapper of androidx.databinding:databinding-adapters (not served by Maven
 * Central). That library ships no data-bound layouts and, of BR ids, only "_all": it binds no view
 * and knows no layout tag, so the other mappers answer for this app's layouts. Called members only.
 */
package androidx.databinding.library.baseAdapters;

import android.util.SparseArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    private static final SparseArray<String> BR_NAMES = new SparseArray<>(1);

    static {
        BR_NAMES.put(0, "_all");
    }

    /** No layout of this library is data-bound, so no view is bound here. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return null;
    }

    /** No layout of this library is data-bound, so no views are bound here. */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
            int layoutId) {
        return null;
    }

    /** No layout of this library is data-bound, so every tag is unknown (0). */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return BR_NAMES.get(localId);
    }
}
