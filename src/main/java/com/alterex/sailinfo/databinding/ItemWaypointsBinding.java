/*
 * Binds the views of one item_waypoints card to typed fields: a delete and an edit image button,
 * an inner ConstraintLayout, and text views for the name, latitude and longitude. inflate leads to
 * bind, which finds each view by id under the card root and passes them to the private
 * constructor, so every instance holds all six views. A missing id ends in a NullPointerException
 * naming the first view not found.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

public final class ItemWaypointsBinding implements ViewBinding {
@NonNull
private final CardView rootView;

@NonNull
public final ImageButton imgbtnItemWaypointDelete;

@NonNull
public final ImageButton imgbtnItemWaypointEdit;

@NonNull
public final ConstraintLayout layout;

@NonNull
public final TextView tvItemWaypointLatDDM;

@NonNull
public final TextView tvItemWaypointLongDDM;

@NonNull
public final TextView tvItemWaypointName;

/**
 * Private, so a binding exists only after bind has checked every view for null.
 */
private ItemWaypointsBinding(@NonNull CardView rootView,
@NonNull ImageButton imgbtnItemWaypointDelete, @NonNull ImageButton imgbtnItemWaypointEdit,
@NonNull ConstraintLayout layout, @NonNull TextView tvItemWaypointLatDDM,
@NonNull TextView tvItemWaypointLongDDM, @NonNull TextView tvItemWaypointName) {
this.rootView = rootView;
this.imgbtnItemWaypointDelete = imgbtnItemWaypointDelete;
this.imgbtnItemWaypointEdit = imgbtnItemWaypointEdit;
this.layout = layout;
this.tvItemWaypointLatDDM = tvItemWaypointLatDDM;
this.tvItemWaypointLongDDM = tvItemWaypointLongDDM;
this.tvItemWaypointName = tvItemWaypointName;
}

@Override
@NonNull
public CardView getRoot() {
return rootView;
}

@NonNull
public static ItemWaypointsBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static ItemWaypointsBinding inflate(@NonNull LayoutInflater inflater,
@Nullable ViewGroup parent, boolean attachToParent) {
// Inflated unattached so that the card itself, not the parent, is returned and bound. A null
// parent with attachToParent true fails at addView.
View root = inflater.inflate(R.layout.item_waypoints, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ItemWaypointsBinding bind(@NonNull View rootView) {
// Any missing view breaks out to the error below with its id.
int id;
// Lookups run in the order listed, and id keeps the one being tried. A layout lacking both the
// edit button and the name text view therefore reports the edit button, since it comes first.
missingId: {
id = R.id.imgbtnItemWaypointDelete;
ImageButton imgbtnItemWaypointDelete = ViewBindings.findChildViewById(rootView, id);
if (imgbtnItemWaypointDelete == null) {
break missingId;
}

id = R.id.imgbtnItemWaypointEdit;
ImageButton imgbtnItemWaypointEdit = ViewBindings.findChildViewById(rootView, id);
if (imgbtnItemWaypointEdit == null) {
break missingId;
}

// The inner layout is also required, under the id named layout. A card without it fails here even
// if all three text views exist.
id = R.id.layout;
ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
if (layout == null) {
break missingId;
}

id = R.id.tvItemWaypointLatDDM;
TextView tvItemWaypointLatDDM = ViewBindings.findChildViewById(rootView, id);
if (tvItemWaypointLatDDM == null) {
break missingId;
}

id = R.id.tvItemWaypointLongDDM;
TextView tvItemWaypointLongDDM = ViewBindings.findChildViewById(rootView, id);
if (tvItemWaypointLongDDM == null) {
break missingId;
}

id = R.id.tvItemWaypointName;
TextView tvItemWaypointName = ViewBindings.findChildViewById(rootView, id);
if (tvItemWaypointName == null) {
break missingId;
}

// Casts the root to CardView, the type getRoot returns. A root of another type fails here with a
// ClassCastException.
return new ItemWaypointsBinding((CardView) rootView, imgbtnItemWaypointDelete,
imgbtnItemWaypointEdit, layout, tvItemWaypointLatDDM, tvItemWaypointLongDDM,
tvItemWaypointName);
}
// Converts the numeric id of the first missing view into its resource name for the message.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
