/*
 * Binds the waypoint edit layout: a root LinearLayout, delete and save buttons, and three
 * EditTexts for the name and the two coordinates. inflate inflates activity_waypoint and hands the
 * root to bind. bind looks up the five views in order, throws at the first one missing, and
 * otherwise builds the binding through the private constructor.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

/**
 * Direct references to the waypoint add/edit screen's views, so the activity need not look them up by hand.
 */
public final class ActivityWaypointBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnEntityWaypointDelete;

  public final Button btnEntityWaypointSave;

  public final EditText tvEntityWaypointLatDDM;

  public final EditText tvEntityWaypointLongDDM;

  public final EditText tvEntityWaypointName;

  /**
   * Only bind calls this, and only with all five views found.
   */
  private ActivityWaypointBinding(LinearLayout rootView,
      Button btnEntityWaypointDelete,
      Button btnEntityWaypointSave,
      EditText tvEntityWaypointLatDDM,
      EditText tvEntityWaypointLongDDM,
      EditText tvEntityWaypointName) {
    this.rootView = rootView;
    this.btnEntityWaypointDelete = btnEntityWaypointDelete;
    this.btnEntityWaypointSave = btnEntityWaypointSave;
    this.tvEntityWaypointLatDDM = tvEntityWaypointLatDDM;
    this.tvEntityWaypointLongDDM = tvEntityWaypointLongDDM;
    this.tvEntityWaypointName = tvEntityWaypointName;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityWaypointBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityWaypointBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, then added by hand when attachToParent is true, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_waypoint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityWaypointBinding bind(View rootView) {
    // After a break, id names the view whose lookup failed.
    int id;
    // Each null lookup breaks out of the block, skipping the return and falling through to the
    // throw.
    missingId: {
      id = R.id.btnEntityWaypointDelete;
      Button btnEntityWaypointDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnEntityWaypointDelete == null) {
        break missingId;
      }

      id = R.id.btnEntityWaypointSave;
      Button btnEntityWaypointSave = ViewBindings.findChildViewById(rootView, id);
      if (btnEntityWaypointSave == null) {
        break missingId;
      }

      id = R.id.tvEntityWaypointLatDDM;
      EditText tvEntityWaypointLatDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvEntityWaypointLatDDM == null) {
        break missingId;
      }

      id = R.id.tvEntityWaypointLongDDM;
      EditText tvEntityWaypointLongDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvEntityWaypointLongDDM == null) {
        break missingId;
      }

      id = R.id.tvEntityWaypointName;
      EditText tvEntityWaypointName = ViewBindings.findChildViewById(rootView, id);
      if (tvEntityWaypointName == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root must be a LinearLayout for the cast to
      // succeed.
      return new ActivityWaypointBinding((LinearLayout) rootView, btnEntityWaypointDelete, btnEntityWaypointSave, tvEntityWaypointLatDDM, tvEntityWaypointLongDDM, tvEntityWaypointName);
    }
    // The numeric ID is turned into its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
