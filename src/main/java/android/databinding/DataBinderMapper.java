package android.databinding;

/**
 * The mapper that the data binding compiler generates for each app, written by hand like
 * ListItemBinding; ViewDataBinding reads only the app's minimum SDK from it.
 */
class DataBinderMapper {
    /**
     * API level 21 is Android 5.0 (Lollipop).
     */
    static final int TARGET_MIN_SDK = 21;
}
