// Stand-in for android.arch.lifecycle:viewmodel's ViewModelStoreOwner (not served): the support
// library's FragmentActivity names it, so Glide's generated GlideApp needs it to compile and load.
package android.arch.lifecycle;

/**
 * Empty here; the library's interface declares getViewModelStore().
 */
public interface ViewModelStoreOwner {
}
