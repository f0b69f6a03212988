/*
 * Maps layout ids to binding classes for DataBindingUtil. Only fragment_change_mode gets a
 * binding, built over its inflated view. Every other layout, the multi-root form, tag lookups and
 * variable-id names yield null or zero.
 */
package androidx.databinding

import android.view.View
import com.jalberix.wiatag.R
import com.jalberix.wiatag.databinding.FragmentChangeModeBinding

/** What the data-binding compiler would write: the layout-to-binding map that DataBindingUtil loads. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.fragment_change_mode) FragmentChangeModeBinding(bindingComponent, view) else null

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int): String? = null
}
