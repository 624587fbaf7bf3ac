/*
 * Holds a progress row in a list. The constructor hides the wait message and gives the bar an
 * indeterminate drawable coloured with the app's primary colour, and getProgressBar exposes the
 * bar.
 */
package com.sm3.utba.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import b.a.a.a.a.b.d_2;
import app.adapter.ClickableViewHolder;

import com.sm3.utba.anycall.R;

import java.util.Objects;

public final class ProgressViewHolder extends ClickableViewHolder {
    private final Context context;
    private final ProgressBar progressBar;
    private final View rootView;

    public ProgressViewHolder(View view, Context context) {
        super(view);
        this.rootView = view;
        this.context = context;
        View findViewById = view.findViewById(R.id.progressBar1);
        // Fails fast with NullPointerException if the layout lacks progressBar1.
        Objects.requireNonNull(findViewById);
        this.progressBar = (ProgressBar) findViewById;
        View findViewById2 = view.findViewById(R.id.txtWaitMessage);
        ((TextView) findViewById2).setVisibility(8);
        d_2 progressDrawable = new b.a.a.a.a.c.a_2();
        // Below API 23 the colour comes from the deprecated Resources.getColor; from 23 on,
        // ContextCompat.getColor resolves it through the context.
        progressDrawable.t(Build.VERSION.SDK_INT < 23 ? context.getResources().getColor(R.color.colorPrimary) : ContextCompat.getColor(context, R.color.colorPrimary));
        this.progressBar.setIndeterminateDrawable(progressDrawable);
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }
}
