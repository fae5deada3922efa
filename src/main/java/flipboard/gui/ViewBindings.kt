/*
 * Builds read-only property delegates that look up a view, string, dimension, color or integer on
 * first read and keep it. Each extension hands a lookup to LazyBinding or to Kotlin's lazy. View
 * lookups go through required, which throws and names the property when the id is not found. The
 * lookup runs at first read, not at declaration, so the owner's views or resources must exist by
 * then.
 */
package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that look a child view or a resource up on first read and keep it
 * ("kotterknife" style): `val title: TextView by bindView(R.id.title)`.
 */
class LazyBinding<T>(private val initializer: (KProperty<*>) -> T) : ReadOnlyProperty<Any?, T> {
    /**
     * Marks the not-yet-read state, so an initializer that returns null has its result stored and
     * is not run again.
     */
    private object Unset

    private var value: Any? = Unset

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // There is no locking here, so two threads reading at once could both run the initializer.
        if (value === Unset) {
            value = initializer(property)
        }
        return value as T
    }
}

private fun viewNotFound(id: Int, property: KProperty<*>): Nothing =
    throw IllegalStateException("View ID $id for '${property.name}' not found.")

/**
 * The found view is cast unchecked to V. A view of another type fails where the caller uses the
 * property, not here.
 */
@Suppress("UNCHECKED_CAST")
private fun <V : View> required(id: Int, finder: (Int) -> View?): LazyBinding<V> =
    LazyBinding { property -> finder(id) as V? ?: viewNotFound(id, property) }

private val RecyclerView.ViewHolder.context: Context
    get() = itemView.context

// ---- views ------------------------------------------------------------------------------------------

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<Any?, V> = required(id) { findViewById(it) }

/**
 * An Activity looks views up through its window, so this finds nothing before setContentView.
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Any?, V> = required(id) { findViewById(it) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Any?, V> = required(id) { findViewById(it) }

/**
 * Looks in the dialog first and falls back to the fragment's own view, so it works for dialog
 * fragments built either way.
 */
fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<Any?, V> =
    required(id) { dialog?.findViewById(it) ?: view?.findViewById(it) }

/**
 * view is null before onCreateView and after onDestroyView, so a first read at those times throws.
 */
fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Any?, V> = required(id) { view?.findViewById(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<Any?, V> = required(id) { itemView.findViewById(it) }

/** The view holders of the children currently attached to this RecyclerView. */
fun RecyclerView.viewHolders(): List<RecyclerView.ViewHolder> =
    (0 until childCount).mapNotNull { getChildViewHolder(getChildAt(it)) }

// ---- resources ----------------------------------------------------------------------------------

private fun Context.dimen(id: Int): Int = resources.getDimensionPixelSize(id)

/**
 * ContextCompat resolves the color against this context's theme on API 23 and later.
 */
private fun Context.color(id: Int): Int = ContextCompat.getColor(this, id)

/**
 * The string is fetched on first read and kept, so a later change of locale does not update it.
 */
fun View.lazyString(id: Int): ReadOnlyProperty<Any?, String> = LazyBinding { context.getString(id) }

fun Activity.lazyString(id: Int): ReadOnlyProperty<Any?, String> = LazyBinding { getString(id) }

fun RecyclerView.ViewHolder.lazyString(id: Int): ReadOnlyProperty<Any?, String> = LazyBinding { context.getString(id) }

/** A dimension in whole pixels (getDimensionPixelSize). */
fun View.lazyDimen(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { context.dimen(id) }

fun Activity.lazyDimen(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { dimen(id) }

fun RecyclerView.ViewHolder.lazyDimen(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { context.dimen(id) }

/** A dimension as an exact float (getDimension). */
fun View.lazyDimension(id: Int): Lazy<Float> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimension(id) }

fun View.lazyColor(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { context.color(id) }

fun Activity.lazyColor(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { color(id) }

fun RecyclerView.ViewHolder.lazyColor(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { context.color(id) }

/**
 * Gives the same value as lazyColor, but as a Lazy computed without locking.
 */
fun RecyclerView.ViewHolder.colorLazy(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { context.color(id) }

fun View.colorLazy(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { context.color(id) }

fun Activity.lazyInteger(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { resources.getInteger(id) }

fun View.lazyInteger(id: Int): ReadOnlyProperty<Any?, Int> = LazyBinding { resources.getInteger(id) }

/** The same delegates with the owner passed explicitly, for call sites written as `ViewBindings.bindView(this, id)`. */
object ViewBindings {
    @JvmStatic
    fun <V : View> bindView(view: View, id: Int): ReadOnlyProperty<Any?, V> = view.bindView(id)

    @JvmStatic
    fun <V : View> bindView(activity: Activity, id: Int): ReadOnlyProperty<Any?, V> = activity.bindView(id)

    @JvmStatic
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = holder.bindView(id)

    @JvmStatic
    fun bindString(view: View, id: Int): ReadOnlyProperty<Any?, String> = view.lazyString(id)

    @JvmStatic
    fun bindString(activity: Activity, id: Int): ReadOnlyProperty<Any?, String> = activity.lazyString(id)

    @JvmStatic
    fun bindColor(view: View, id: Int): ReadOnlyProperty<Any?, Int> = view.lazyColor(id)

    @JvmStatic
    fun bindColor(activity: Activity, id: Int): ReadOnlyProperty<Any?, Int> = activity.lazyColor(id)

    @JvmStatic
    fun lazyDimen(view: View, id: Int): ReadOnlyProperty<Any?, Int> = view.lazyDimen(id)
}
