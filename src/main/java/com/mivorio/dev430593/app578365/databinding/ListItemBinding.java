package com.mivorio.dev430593.app578365.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev430593.app578365.R;

/**
 * Binding of a list row (title, subtitle, thumbnail, icon), written by hand in the form the data
 * binding compiler gives; the row layouts declare no binding variables.
 */
public class ListItemBinding extends ViewDataBinding {
    public final TextView title;
    public final TextView subtitle;
    public final ImageView thumbnail;
    public final ImageView icon;

    public ListItemBinding(View root) {
        // No binding component and no observable local fields, which is why onFieldChange always
        // returns false.
        super(null, root, 0);
        // A row layout without one of these ids leaves that field null.
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
        icon = (ImageView) root.findViewById(R.id.icon);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Reports every variable as unknown, since the layouts declare none.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
