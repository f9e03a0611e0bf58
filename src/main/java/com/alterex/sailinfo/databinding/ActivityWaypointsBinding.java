/*
 * Binds the waypoint list layout: a root LinearLayout, a RecyclerView and an import button.
 * inflate inflates activity_waypoints and hands the root to bind. bind looks up both views and
 * throws, naming the first missing ID, if either is absent.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

/**
 * Direct references to the waypoint list screen's views, so the activity need not look them up by hand.
 */
public final class ActivityWaypointsBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Filled from the view with ID R.id.ItemWaypoint_list.
   */
  public final RecyclerView ItemWaypointList;

  public final Button btnImportCsv;

  private ActivityWaypointsBinding(LinearLayout rootView,
      RecyclerView ItemWaypointList,
      Button btnImportCsv) {
    this.rootView = rootView;
    this.ItemWaypointList = ItemWaypointList;
    this.btnImportCsv = btnImportCsv;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityWaypointsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityWaypointsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_waypoints, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityWaypointsBinding bind(View rootView) {
    int id;
    // A failed lookup breaks out of this block, skipping the return and reaching the throw below,
    // with id still set to the missing view's ID.
    missingId: {
      id = R.id.ItemWaypoint_list;
      RecyclerView ItemWaypointList = ViewBindings.findChildViewById(rootView, id);
      if (ItemWaypointList == null) {
        break missingId;
      }

      id = R.id.btnImportCsv;
      Button btnImportCsv = ViewBindings.findChildViewById(rootView, id);
      if (btnImportCsv == null) {
        break missingId;
      }

      return new ActivityWaypointsBinding((LinearLayout) rootView, ItemWaypointList, btnImportCsv);
    }
    // Reports the missing view by resource name rather than by number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
