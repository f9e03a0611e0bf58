/*
 * Gives the main screen typed access to its drawer, toolbar, navigation view, Compose host,
 * fragment container and version label. inflate builds activity_main and calls bind. bind looks up
 * each required child by id and either returns a complete binding or throws, naming the first
 * missing id. The drawerLayout field is the root view itself, not a child found by id.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.alterex.sailinfo.R;

/**
 * Direct references to the main screen's views, so other code can reach controls and content
 * without searching the view by text.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot(), and the same instance as drawerLayout.
   */
  private final DrawerLayout rootView;

  public final ComposeView composeView;

  public final DrawerLayout drawerLayout;

  public final FrameLayout fragmentContainer;

  public final ConstraintLayout main;

  public final NavigationView navView;

  public final TextView textViewAppVersion;

  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after all lookups have succeeded, so every field is non-null.
   */
  private ActivityMainBinding(DrawerLayout rootView, ComposeView composeView,
      DrawerLayout drawerLayout, FrameLayout fragmentContainer,
      ConstraintLayout main, NavigationView navView,
      TextView textViewAppVersion, MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.composeView = composeView;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.main = main;
    this.navView = navView;
    this.textViewAppVersion = textViewAppVersion;
    this.toolbar = toolbar;
  }

  @Override
  public DrawerLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null. The root is inflated against parent for
   * its layout params, but only addView attaches it.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so after a break it holds the resource id of the missing view,
    // which the code after the block turns into a name.
    missingId: {
      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      // A cast instead of a lookup. It throws ClassCastException if the root is not a
      // DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.main;
      ConstraintLayout main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.textViewAppVersion;
      TextView textViewAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, composeView, drawerLayout,
          fragmentContainer, main, navView, textViewAppVersion, toolbar);
    }
    // Turns the id into its resource name, such as "com.alterex.sailinfo:id/toolbar", so the error
    // message names the view that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
