/*
 * Binds the views of the activity_weatherdata layout to typed fields, so callers reach each
 * button, input, spinner, progress view and log view without doing their own lookups. Both inflate
 * overloads end in bind, which finds every view by id under the root and hands them to the private
 * constructor. bind is the only path that builds an instance. A layout that lacks any one of the
 * twenty listed ids fails with a NullPointerException naming that id, so every instance has all of
 * its fields set.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

public final class ActivityWeatherdataBinding implements ViewBinding {
/**
 * Kept private and typed as ConstraintLayout. bind casts the view it was given, so a layout whose
 * root is another type fails there with a ClassCastException.
 */
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final Button btnClearCache;

@NonNull
public final Button btnClearLog;

@NonNull
public final Button btnDeleteApiKey;

@NonNull
public final Button btnDownloadUKMOData;

@NonNull
public final Button btnLoadMetOfficeOrders;

@NonNull
public final Button btnSaveNewApiKey;

@NonNull
public final Button btnShowApiKey;

@NonNull
public final ProgressBar downloadProgressBar;

@NonNull
public final EditText etApiKey;

@NonNull
public final EditText etUsername;

@NonNull
public final TextView lblCurrentApiKey;

@NonNull
public final TextView lblSelectApiKey;

@NonNull
public final TextView lblSelectOrder;

@NonNull
public final TextView lblUsername;

@NonNull
public final TextView progressTextView;

@NonNull
public final Spinner spnrApiKeys;

@NonNull
public final Spinner spnrMetOfficeOrders;

@NonNull
public final ScrollView svLogOutput;

@NonNull
public final TextView tvLogOutput;

@NonNull
public final TextView tvLogOutputTitle;

/**
 * Private so that instances come only from bind, after each view has been found non-null. The
 * constructor only stores the references and checks nothing itself.
 */
private ActivityWeatherdataBinding(@NonNull ConstraintLayout rootView,
@NonNull Button btnClearCache, @NonNull Button btnClearLog, @NonNull Button btnDeleteApiKey,
@NonNull Button btnDownloadUKMOData, @NonNull Button btnLoadMetOfficeOrders,
@NonNull Button btnSaveNewApiKey, @NonNull Button btnShowApiKey,
@NonNull ProgressBar downloadProgressBar, @NonNull EditText etApiKey,
@NonNull EditText etUsername, @NonNull TextView lblCurrentApiKey,
@NonNull TextView lblSelectApiKey, @NonNull TextView lblSelectOrder,
@NonNull TextView lblUsername, @NonNull TextView progressTextView,
@NonNull Spinner spnrApiKeys, @NonNull Spinner spnrMetOfficeOrders,
@NonNull ScrollView svLogOutput, @NonNull TextView tvLogOutput,
@NonNull TextView tvLogOutputTitle) {
this.rootView = rootView;
this.btnClearCache = btnClearCache;
this.btnClearLog = btnClearLog;
this.btnDeleteApiKey = btnDeleteApiKey;
this.btnDownloadUKMOData = btnDownloadUKMOData;
this.btnLoadMetOfficeOrders = btnLoadMetOfficeOrders;
this.btnSaveNewApiKey = btnSaveNewApiKey;
this.btnShowApiKey = btnShowApiKey;
this.downloadProgressBar = downloadProgressBar;
this.etApiKey = etApiKey;
this.etUsername = etUsername;
this.lblCurrentApiKey = lblCurrentApiKey;
this.lblSelectApiKey = lblSelectApiKey;
this.lblSelectOrder = lblSelectOrder;
this.lblUsername = lblUsername;
this.progressTextView = progressTextView;
this.spnrApiKeys = spnrApiKeys;
this.spnrMetOfficeOrders = spnrMetOfficeOrders;
this.svLogOutput = svLogOutput;
this.tvLogOutput = tvLogOutput;
this.tvLogOutputTitle = tvLogOutputTitle;
}

/**
 * Returns the root that was passed to bind, already typed as ConstraintLayout by the cast made
 * there. It does not look the view up again.
 */
@Override
@NonNull
public ConstraintLayout getRoot() {
return rootView;
}

/**
 * Shorthand for inflating with no parent and no attaching, so the returned root has no parent
 * until the caller adds it.
 */
@NonNull
public static ActivityWeatherdataBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

/**
 * The layout is always inflated with attachToParent false and, when asked, added with addView
 * afterwards. This way the inflater returns the layout root itself rather than the parent, and
 * bind works on that root. A null parent with attachToParent true makes the addView call throw.
 */
@NonNull
public static ActivityWeatherdataBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
View root = inflater.inflate(R.layout.activity_weatherdata, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

/**
 * Looks up each required view under rootView in a fixed order and stops at the first one that
 * comes back null. That order decides which id the error names when several views are absent.
 */
@NonNull
public static ActivityWeatherdataBinding bind(@NonNull View rootView) {
// Any missing view breaks out to the error below with its id.
int id;
missingId: {
id = R.id.btnClearCache;
Button btnClearCache = ViewBindings.findChildViewById(rootView, id);
if (btnClearCache == null) {
break missingId;
}

id = R.id.btnClearLog;
Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
if (btnClearLog == null) {
break missingId;
}

id = R.id.btnDeleteApiKey;
Button btnDeleteApiKey = ViewBindings.findChildViewById(rootView, id);
if (btnDeleteApiKey == null) {
break missingId;
}

id = R.id.btnDownloadUKMOData;
Button btnDownloadUKMOData = ViewBindings.findChildViewById(rootView, id);
if (btnDownloadUKMOData == null) {
break missingId;
}

id = R.id.btnLoadMetOfficeOrders;
Button btnLoadMetOfficeOrders = ViewBindings.findChildViewById(rootView, id);
if (btnLoadMetOfficeOrders == null) {
break missingId;
}

id = R.id.btnSaveNewApiKey;
Button btnSaveNewApiKey = ViewBindings.findChildViewById(rootView, id);
if (btnSaveNewApiKey == null) {
break missingId;
}

id = R.id.btnShowApiKey;
Button btnShowApiKey = ViewBindings.findChildViewById(rootView, id);
if (btnShowApiKey == null) {
break missingId;
}

id = R.id.downloadProgressBar;
ProgressBar downloadProgressBar = ViewBindings.findChildViewById(rootView, id);
if (downloadProgressBar == null) {
break missingId;
}

id = R.id.etApiKey;
EditText etApiKey = ViewBindings.findChildViewById(rootView, id);
if (etApiKey == null) {
break missingId;
}

id = R.id.etUsername;
EditText etUsername = ViewBindings.findChildViewById(rootView, id);
if (etUsername == null) {
break missingId;
}

id = R.id.lblCurrentApiKey;
TextView lblCurrentApiKey = ViewBindings.findChildViewById(rootView, id);
if (lblCurrentApiKey == null) {
break missingId;
}

id = R.id.lblSelectApiKey;
TextView lblSelectApiKey = ViewBindings.findChildViewById(rootView, id);
if (lblSelectApiKey == null) {
break missingId;
}

id = R.id.lblSelectOrder;
TextView lblSelectOrder = ViewBindings.findChildViewById(rootView, id);
if (lblSelectOrder == null) {
break missingId;
}

id = R.id.lblUsername;
TextView lblUsername = ViewBindings.findChildViewById(rootView, id);
if (lblUsername == null) {
break missingId;
}

id = R.id.progressTextView;
TextView progressTextView = ViewBindings.findChildViewById(rootView, id);
if (progressTextView == null) {
break missingId;
}

id = R.id.spnrApiKeys;
Spinner spnrApiKeys = ViewBindings.findChildViewById(rootView, id);
if (spnrApiKeys == null) {
break missingId;
}

id = R.id.spnrMetOfficeOrders;
Spinner spnrMetOfficeOrders = ViewBindings.findChildViewById(rootView, id);
if (spnrMetOfficeOrders == null) {
break missingId;
}

id = R.id.svLogOutput;
ScrollView svLogOutput = ViewBindings.findChildViewById(rootView, id);
if (svLogOutput == null) {
break missingId;
}

id = R.id.tvLogOutput;
TextView tvLogOutput = ViewBindings.findChildViewById(rootView, id);
if (tvLogOutput == null) {
break missingId;
}

id = R.id.tvLogOutputTitle;
TextView tvLogOutputTitle = ViewBindings.findChildViewById(rootView, id);
if (tvLogOutputTitle == null) {
break missingId;
}

// Reached only when all twenty lookups have succeeded. The cast assumes the layout root is a
// ConstraintLayout.
return new ActivityWeatherdataBinding((ConstraintLayout) rootView, btnClearCache,
btnClearLog, btnDeleteApiKey, btnDownloadUKMOData, btnLoadMetOfficeOrders,
btnSaveNewApiKey, btnShowApiKey, downloadProgressBar, etApiKey, etUsername,
lblCurrentApiKey, lblSelectApiKey, lblSelectOrder, lblUsername, progressTextView,
spnrApiKeys, spnrMetOfficeOrders, svLogOutput, tvLogOutput, tvLogOutputTitle);
}
// getResourceName turns the numeric id into its resource name in the package:type/entry form. The
// message therefore names the missing view as it appears in the layout, not as a bare number.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
