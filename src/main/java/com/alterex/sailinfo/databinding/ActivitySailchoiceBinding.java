/*
 * Holds typed references to the sail choice layout's root LinearLayout and ten child views: one
 * button, two waypoint spinners, six TextViews and one EditText. inflate inflates
 * activity_sailchoice and hands the root to bind. bind looks up each view by ID in a fixed order
 * and stops at the first one missing. The fields are final and set only by the private
 * constructor, so a binding exists only when every view was found.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

/**
 * Direct references to the sail choice screen's views, so the activity need not look them up by hand.
 */
public final class ActivitySailchoiceBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final Button btnCalculateHeading;

  public final Spinner spnrSailChoiceFromWaypoint;

  public final Spinner spnrSailChoiceToWaypoint;

  public final TextView tvSailChoiceFromWaypointLatDDM;

  public final TextView tvSailChoiceFromWaypointLongDDM;

  public final TextView tvSailChoiceHeading;

  public final TextView tvSailChoiceToWaypointLatDDM;

  public final TextView tvSailChoiceToWaypointLongDDM;

  public final TextView tvSailChoiceTrueWindAngle;

  /**
   * Unlike the other tv fields, this one is an EditText, so the user can type into it.
   */
  public final EditText tvSailChoiceTrueWindDirection;

  /**
   * Private, so bind is the only way to create an instance.
   */
  private ActivitySailchoiceBinding(LinearLayout rootView,
      Button btnCalculateHeading,
      Spinner spnrSailChoiceFromWaypoint,
      Spinner spnrSailChoiceToWaypoint,
      TextView tvSailChoiceFromWaypointLatDDM,
      TextView tvSailChoiceFromWaypointLongDDM,
      TextView tvSailChoiceHeading,
      TextView tvSailChoiceToWaypointLatDDM,
      TextView tvSailChoiceToWaypointLongDDM,
      TextView tvSailChoiceTrueWindAngle,
      EditText tvSailChoiceTrueWindDirection) {
    this.rootView = rootView;
    this.btnCalculateHeading = btnCalculateHeading;
    this.spnrSailChoiceFromWaypoint = spnrSailChoiceFromWaypoint;
    this.spnrSailChoiceToWaypoint = spnrSailChoiceToWaypoint;
    this.tvSailChoiceFromWaypointLatDDM = tvSailChoiceFromWaypointLatDDM;
    this.tvSailChoiceFromWaypointLongDDM = tvSailChoiceFromWaypointLongDDM;
    this.tvSailChoiceHeading = tvSailChoiceHeading;
    this.tvSailChoiceToWaypointLatDDM = tvSailChoiceToWaypointLatDDM;
    this.tvSailChoiceToWaypointLongDDM = tvSailChoiceToWaypointLongDDM;
    this.tvSailChoiceTrueWindAngle = tvSailChoiceTrueWindAngle;
    this.tvSailChoiceTrueWindDirection = tvSailChoiceTrueWindDirection;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_* attributes on the root are not resolved against any parent.
   */
  public static ActivitySailchoiceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySailchoiceBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false, then calling addView, keeps attaching as a separate
    // step. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_sailchoice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySailchoiceBinding bind(View rootView) {
    // id always holds the ID currently being looked up, so after a break it names the missing
    // view.
    int id;
    // Any failed lookup breaks out of this labelled block, skipping the return and reaching the
    // throw below. The return runs only when all ten views are found.
    missingId: {
      id = R.id.btnCalculateHeading;
      // findChildViewById searches the root's descendants for the ID and returns null if no view
      // has it.
      Button btnCalculateHeading = ViewBindings.findChildViewById(rootView, id);
      if (btnCalculateHeading == null) {
        break missingId;
      }

      id = R.id.spnrSailChoiceFromWaypoint;
      Spinner spnrSailChoiceFromWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (spnrSailChoiceFromWaypoint == null) {
        break missingId;
      }

      id = R.id.spnrSailChoiceToWaypoint;
      Spinner spnrSailChoiceToWaypoint = ViewBindings.findChildViewById(rootView, id);
      if (spnrSailChoiceToWaypoint == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceFromWaypointLatDDM;
      TextView tvSailChoiceFromWaypointLatDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceFromWaypointLatDDM == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceFromWaypointLongDDM;
      TextView tvSailChoiceFromWaypointLongDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceFromWaypointLongDDM == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceHeading;
      TextView tvSailChoiceHeading = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceHeading == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceToWaypointLatDDM;
      TextView tvSailChoiceToWaypointLatDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceToWaypointLatDDM == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceToWaypointLongDDM;
      TextView tvSailChoiceToWaypointLongDDM = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceToWaypointLongDDM == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceTrueWindAngle;
      TextView tvSailChoiceTrueWindAngle = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceTrueWindAngle == null) {
        break missingId;
      }

      id = R.id.tvSailChoiceTrueWindDirection;
      EditText tvSailChoiceTrueWindDirection = ViewBindings.findChildViewById(rootView, id);
      if (tvSailChoiceTrueWindDirection == null) {
        break missingId;
      }

      // Reached only with every view present. The root is cast to LinearLayout.
      return new ActivitySailchoiceBinding((LinearLayout) rootView, btnCalculateHeading, spnrSailChoiceFromWaypoint, spnrSailChoiceToWaypoint, tvSailChoiceFromWaypointLatDDM, tvSailChoiceFromWaypointLongDDM, tvSailChoiceHeading, tvSailChoiceToWaypointLatDDM, tvSailChoiceToWaypointLongDDM, tvSailChoiceTrueWindAngle, tvSailChoiceTrueWindDirection);
    }
    // getResourceName turns the numeric ID into its resource name, so the message names the
    // missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, even though no null reference was
    // dereferenced.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
