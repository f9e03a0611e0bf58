package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

/**
 * Direct reference to the routes screen's views, so screens need not look them up by hand.
 */
public final class ActivityRoutesBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  public final TextView textViewRoutes;

  private ActivityRoutesBinding(ConstraintLayout rootView,
      TextView textViewRoutes) {
    this.rootView = rootView;
    this.textViewRoutes = textViewRoutes;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityRoutesBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, then adds to the parent only when attachToParent is true, which needs a
   * non-null parent.
   */
  public static ActivityRoutesBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_routes, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The routes layout needs only textViewRoutes; if it is absent, id still holds its value and the
   * method throws a NullPointerException naming it.
   */
  public static ActivityRoutesBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.textViewRoutes;
      TextView textViewRoutes = ViewBindings.findChildViewById(rootView, id);
      if (textViewRoutes == null) {
        break missingId;
      }

      // The root is cast, not checked, so a layout whose root is not a ConstraintLayout fails here
      // with ClassCastException.
      return new ActivityRoutesBinding((ConstraintLayout) rootView, textViewRoutes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
