/*
 * Holds the app's theme colors and uses them to style the collapsing toolbar and to build tinted
 * icon-over-label buttons that share a bar evenly. The colors are read from the resort_navigator
 * preferences, with resource colors as defaults. They are cached in fields when the object is
 * built, so after the preferences change reloadColors must be called before the new colors take
 * effect. Static debugText helpers write to the debug log under one tag.
 */
package com.galrodor.resortnavigator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.PathParser;
import androidx.core.graphics.drawable.DrawableCompat;

import com.galrodor.resortnavigator.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class StyleUtils {
    private static final String TAG = "ResortNavigator";
    /**
     * Packed ARGB ints, as stored in the preferences or as returned by ContextCompat.getColor.
     */
    private int colorAccent, colorPrimary, colorBackground, colorHighlightedText, colorIcon;

    public StyleUtils(Context ctx) {
        reloadColors(ctx);
    }

    /**
     * Each color is the stored int if one is present, else the app's resource color. Calling this
     * again refreshes the cached fields after the preferences change.
     */
    public void reloadColors(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        colorAccent = sp.getInt("colorAccent", ContextCompat.getColor(ctx, R.color.app_colorAccent));
        colorPrimary = sp.getInt("colorPrimary", ContextCompat.getColor(ctx, R.color.app_colorPrimary));
        colorBackground = sp.getInt("colorBackground", ContextCompat.getColor(ctx, R.color.app_background));
        colorHighlightedText = sp.getInt("colorHighlightedText", ContextCompat.getColor(ctx, R.color.app_colorHighlightedText));
        colorIcon = sp.getInt("colorIcon", ContextCompat.getColor(ctx, R.color.app_colorIcon));
    }

    public int getColorAccent() { return colorAccent; }

    public int getColorPrimary() { return colorPrimary; }

    public int getColorBackground() { return colorBackground; }

    public int getColorIcon() { return colorIcon; }

    public int getColorHighlightedText() { return colorHighlightedText; }

    public void setCollapsableToolbarAndBackground(CollapsingToolbarLayout layout) {
        // The primary color serves both as the scrim shown when collapsed and as the background
        // behind the expanded header. Titles stay white in both states.
        layout.setContentScrimColor(colorPrimary);
        layout.setBackgroundColor(colorPrimary);
        layout.setExpandedTitleColor(Color.WHITE);
        layout.setCollapsedTitleTextColor(Color.WHITE);
    }

    /** svgPathData: SVG path data in a 24x24 viewport. */
    public TextView createButton(String label, String svgPathData, LinearLayout bar, Context ctx) {
        // PathShape scales the 24x24 path to the drawable's bounds, so the icon keeps its shape at
        // any size.
        ShapeDrawable icon = new ShapeDrawable(new PathShape(PathParser.createPathFromPathData(svgPathData), 24, 24));
        // 36dp, which is 54 px at density 1.5.
        int size = dp(ctx, 36);
        icon.setIntrinsicWidth(size);
        icon.setIntrinsicHeight(size);
        return addButton(label, icon, bar, ctx);
    }

    public TextView createButton(String label, int drawableRes, LinearLayout bar, Context ctx) {
        return addButton(label, ContextCompat.getDrawable(ctx, drawableRes), bar, ctx);
    }

    /** The icon (tinted) above the label, added to the bar. */
    private TextView addButton(String label, Drawable icon, LinearLayout bar, Context ctx) {
        // mutate keeps the tint from reaching other users of the same drawable resource, and wrap
        // lets DrawableCompat tint it on every API level.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, colorIcon);
        TextView button = new TextView(ctx);
        button.setText(label);
        button.setTextColor(colorIcon);
        button.setGravity(Gravity.CENTER);
        // Puts the icon above the text, sized by its intrinsic bounds.
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        int pad = dp(ctx, 8);
        button.setPadding(pad, pad, pad, pad);
        // Zero width with weight 1 gives each button an equal share of a horizontal bar's width.
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private static int dp(Context ctx, int dp) {
        // Rounds to the nearest pixel, so 8dp at density 2.625 gives 21 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public void htmlToTextView(TextView view, String html) {
        // A null html leaves the existing text unchanged.
        if (html == null) return;
        view.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        // Makes links in the rendered html respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void debugText(String text) {
        Log.d(TAG, text);
    }

    public static void debugText(String text, Object value) {
        Log.d(TAG, text + ": " + value);
    }
}
