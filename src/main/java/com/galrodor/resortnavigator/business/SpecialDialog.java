/*
 * Builds an alert dialog from the Business parceled under "business-type" in the fragment
 * arguments, rendering its special description from HTML with the legacy flag. The caller has to
 * put that parcel in the arguments before the dialog is shown.
 */
package com.galrodor.resortnavigator.business;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.model.Business;

/**
 * Shows the special (HTML) of the "business-type" Business under its title, with an OK button.
 */
public class SpecialDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Business business = getArguments().getParcelable("business-type");
        return new AlertDialog.Builder(requireContext())
                .setTitle(business.getTitle())
                .setMessage(Html.fromHtml(business.getSpecialDescription(), Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
