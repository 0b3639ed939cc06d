/*
 * Binds the main screen's layout to typed view references. The inflate methods build the
 * activity_main layout and pass its root to bind. bind looks up each of the six required child
 * views by resource ID and stops with a NullPointerException that names the first ID it cannot
 * find. On success, one object holds the ConstraintLayout root and all six views in final fields,
 * so callers reach views through fields instead of repeated lookups.
 */
package com.syvizo.hiltonform.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.syvizo.hiltonform.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * The root stays private and is reached only through getRoot, which narrows the ViewBinding
     * return type to ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final Button connectionSettingsButton;
    public final LinearLayout errorPanel;
    public final TextView errorText;
    public final ProgressBar progressBar;
    public final Button retryButton;
    public final WebView webView;

    private ActivityMainBinding(
            ConstraintLayout rootView,
            Button connectionSettingsButton,
            LinearLayout errorPanel,
            TextView errorText,
            ProgressBar progressBar,
            Button retryButton,
            WebView webView) {
        this.rootView = rootView;
        this.connectionSettingsButton = connectionSettingsButton;
        this.errorPanel = errorPanel;
        this.errorText = errorText;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.webView = webView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so no container layout parameters are applied and nothing is
     * attached.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, and the next line attaches only on request.
        // So parent may be null only when attachToParent is false; otherwise addView is called on
        // null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Lookups run in field order and binding ends at the first ID not found. For example, a layout
     * lacking both errorText and webView reports errorText.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id;
        id = R.id.connectionSettingsButton;
        Button connectionSettingsButton = ViewBindings.findChildViewById(rootView, id);
        if (connectionSettingsButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.errorPanel;
        LinearLayout errorPanel = ViewBindings.findChildViewById(rootView, id);
        if (errorPanel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.errorText;
        TextView errorText = ViewBindings.findChildViewById(rootView, id);
        if (errorText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.retryButton;
        Button retryButton = ViewBindings.findChildViewById(rootView, id);
        if (retryButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The cast needs the root itself to be a ConstraintLayout; any other root type throws
        // ClassCastException here, after every lookup has passed.
        return new ActivityMainBinding((ConstraintLayout) rootView, connectionSettingsButton, errorPanel, errorText, progressBar, retryButton, webView);
    }
}
