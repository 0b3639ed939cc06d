/*
 * Gives typed access to the settings screen's views. The inflate methods build the
 * activity_settings layout and hand its root to bind. bind resolves twelve required views by ID
 * and wraps them, with the ScrollView root, in one immutable holder. Every failed lookup goes
 * through the shared missing helper, so a mismatch between layout and code shows up at bind time,
 * naming the absent resource, rather than on first use. Fields are public and final and are set
 * once in the private constructor, so every instance comes from bind.
 */
package com.syvizo.hiltonform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvizo.hiltonform.R;

public final class ActivitySettingsBinding implements ViewBinding {
    /**
     * Kept private and returned by getRoot, typed as ScrollView rather than a plain View.
     */
    private final ScrollView rootView;

    public final TextView cloudHint;
    public final Button discoverButton;
    public final LinearLayout discoveredList;
    public final TextView discoveryStatus;
    public final EditText hostInput;
    public final LinearLayout localFields;
    /**
     * The two mode buttons are bound apart from their RadioGroup, so callers can reach either one
     * directly as well as through modeGroup.
     */
    public final RadioButton modeCloud;
    public final RadioGroup modeGroup;
    public final RadioButton modeLocal;
    public final EditText portInput;
    public final Button saveButton;
    public final Button testButton;

    private ActivitySettingsBinding(
            ScrollView rootView,
            TextView cloudHint,
            Button discoverButton,
            LinearLayout discoveredList,
            TextView discoveryStatus,
            EditText hostInput,
            LinearLayout localFields,
            RadioButton modeCloud,
            RadioGroup modeGroup,
            RadioButton modeLocal,
            EditText portInput,
            Button saveButton,
            Button testButton) {
        this.rootView = rootView;
        this.cloudHint = cloudHint;
        this.discoverButton = discoverButton;
        this.discoveredList = discoveredList;
        this.discoveryStatus = discoveryStatus;
        this.hostInput = hostInput;
        this.localFields = localFields;
        this.modeCloud = modeCloud;
        this.modeGroup = modeGroup;
        this.modeLocal = modeLocal;
        this.portInput = portInput;
        this.saveButton = saveButton;
        this.testButton = testButton;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Delegates with no parent and no attachment, so the returned root is detached until the
     * caller adds it.
     */
    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySettingsBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches by itself. When attachToParent is true, the root is added on
        // the next line, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * IDs are checked in field order and binding ends at the first one missing, so later views are
     * never looked up. For example, a layout without both hostInput and portInput fails naming
     * hostInput.
     */
    public static ActivitySettingsBinding bind(View rootView) {
        int id;
        id = R.id.cloudHint;
        TextView cloudHint = ViewBindings.findChildViewById(rootView, id);
        if (cloudHint == null) throw missing(rootView, id);
        id = R.id.discoverButton;
        Button discoverButton = ViewBindings.findChildViewById(rootView, id);
        if (discoverButton == null) throw missing(rootView, id);
        id = R.id.discoveredList;
        LinearLayout discoveredList = ViewBindings.findChildViewById(rootView, id);
        if (discoveredList == null) throw missing(rootView, id);
        id = R.id.discoveryStatus;
        TextView discoveryStatus = ViewBindings.findChildViewById(rootView, id);
        if (discoveryStatus == null) throw missing(rootView, id);
        id = R.id.hostInput;
        EditText hostInput = ViewBindings.findChildViewById(rootView, id);
        if (hostInput == null) throw missing(rootView, id);
        id = R.id.localFields;
        LinearLayout localFields = ViewBindings.findChildViewById(rootView, id);
        if (localFields == null) throw missing(rootView, id);
        id = R.id.modeCloud;
        RadioButton modeCloud = ViewBindings.findChildViewById(rootView, id);
        if (modeCloud == null) throw missing(rootView, id);
        id = R.id.modeGroup;
        RadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
        if (modeGroup == null) throw missing(rootView, id);
        id = R.id.modeLocal;
        RadioButton modeLocal = ViewBindings.findChildViewById(rootView, id);
        if (modeLocal == null) throw missing(rootView, id);
        id = R.id.portInput;
        EditText portInput = ViewBindings.findChildViewById(rootView, id);
        if (portInput == null) throw missing(rootView, id);
        id = R.id.saveButton;
        Button saveButton = ViewBindings.findChildViewById(rootView, id);
        if (saveButton == null) throw missing(rootView, id);
        id = R.id.testButton;
        Button testButton = ViewBindings.findChildViewById(rootView, id);
        if (testButton == null) throw missing(rootView, id);
        // Runs only after all twelve views are found; the cast needs the root itself to be a
        // ScrollView or it throws ClassCastException.
        return new ActivitySettingsBinding((ScrollView) rootView, cloudHint, discoverButton, discoveredList, discoveryStatus, hostInput, localFields, modeCloud, modeGroup, modeLocal, portInput, saveButton, testButton);
    }

    /**
     * Returns the exception rather than throwing it, so each call site writes throw missing(...)
     * and the compiler treats that branch as ending. getResourceName throws
     * Resources.NotFoundException if the ID is unknown to the resources.
     */
    private static NullPointerException missing(View root, int id) {
        return new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
