package android.databinding;

/**
 * The component interface that the data binding compiler generates for each app, written by hand
 * like ListItemBinding; no binding adapters are declared, so it is empty.
 */
public interface DataBindingComponent {}
