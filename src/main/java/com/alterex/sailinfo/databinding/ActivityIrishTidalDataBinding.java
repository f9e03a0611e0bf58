/*
 * Wraps the tidal-data screen's layout in typed view fields. inflate builds the view tree from
 * activity_irish_tidal_data and passes its root to bind. bind looks up each required child by id,
 * in a fixed order, and stores it in a final field. The root ScrollView is also the svLog field,
 * so getRoot() and svLog are the same object. If any view is missing, bind throws at the first one
 * and returns no binding, so a caller that gets an instance can use every field without null
 * checks.
 */
package com.alterex.sailinfo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alterex.sailinfo.R;

/**
 * Provides direct references to the views on the page to make it easier for the code to work with
 * the ui, instead of having to use iffy findview calls by id.
 */
public final class ActivityIrishTidalDataBinding implements ViewBinding {
  /**
   * The object that getRoot() returns, and the same instance as svLog, because bind casts the root
   * for both.
   */
  private final ScrollView rootView;

  public final Button btnClearLog;

  public final Button btnDownload;

  public final Button btnToggleAll;

  public final CheckBox cbCelticSea;

  public final CheckBox cbIrishSea;

  public final CheckBox cbNorthShelf;

  public final CheckBox cbWestShelf;

  public final EditText etCelticSea;

  public final EditText etIrishSea;

  public final EditText etNorthShelf;

  public final EditText etWestShelf;

  public final ImageView ivMap;

  /**
   * Found by id inside the root, so this is a different view from getRoot() even though both are
   * layouts.
   */
  public final ConstraintLayout main;

  public final ProgressBar progressBar;

  /**
   * Not looked up by id: bind fills this with the root itself, so scrolling the log scrolls the
   * whole screen's root.
   */
  public final ScrollView svLog;

  public final TextView tvLog;

  public final TextView tvStatus;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no field is ever null.
   */
  private ActivityIrishTidalDataBinding(ScrollView rootView, Button btnClearLog,
      Button btnDownload, Button btnToggleAll, CheckBox cbCelticSea,
      CheckBox cbIrishSea, CheckBox cbNorthShelf, CheckBox cbWestShelf,
      EditText etCelticSea, EditText etIrishSea, EditText etNorthShelf,
      EditText etWestShelf, ImageView ivMap, ConstraintLayout main,
      ProgressBar progressBar, ScrollView svLog, TextView tvLog,
      TextView tvStatus) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnDownload = btnDownload;
    this.btnToggleAll = btnToggleAll;
    this.cbCelticSea = cbCelticSea;
    this.cbIrishSea = cbIrishSea;
    this.cbNorthShelf = cbNorthShelf;
    this.cbWestShelf = cbWestShelf;
    this.etCelticSea = etCelticSea;
    this.etIrishSea = etIrishSea;
    this.etNorthShelf = etNorthShelf;
    this.etWestShelf = etWestShelf;
    this.ivMap = ivMap;
    this.main = main;
    this.progressBar = progressBar;
    this.svLog = svLog;
    this.tvLog = tvLog;
    this.tvStatus = tvStatus;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Has no parent, so the inflated root gets no layout params from a parent and is not attached
   * anywhere.
   */
  public static ActivityIrishTidalDataBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because addView is called on it. The
   * inflater is always told not to attach. The parent is still passed so the root gets that
   * parent's layout params, and attaching is then done by addView alone.
   */
  public static ActivityIrishTidalDataBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_irish_tidal_data, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityIrishTidalDataBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step sets id before its lookup, so when a break leaves this block, id names the view
    // that was missing. For example, if btnToggleAll is absent, btnClearLog and btnDownload are
    // found, the third lookup returns null, and id is still R.id.btnToggleAll when control reaches
    // the exception.
    missingId: {
      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      Button btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnToggleAll;
      Button btnToggleAll = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAll == null) {
        break missingId;
      }

      id = R.id.cbCelticSea;
      CheckBox cbCelticSea = ViewBindings.findChildViewById(rootView, id);
      if (cbCelticSea == null) {
        break missingId;
      }

      id = R.id.cbIrishSea;
      CheckBox cbIrishSea = ViewBindings.findChildViewById(rootView, id);
      if (cbIrishSea == null) {
        break missingId;
      }

      id = R.id.cbNorthShelf;
      CheckBox cbNorthShelf = ViewBindings.findChildViewById(rootView, id);
      if (cbNorthShelf == null) {
        break missingId;
      }

      id = R.id.cbWestShelf;
      CheckBox cbWestShelf = ViewBindings.findChildViewById(rootView, id);
      if (cbWestShelf == null) {
        break missingId;
      }

      id = R.id.etCelticSea;
      EditText etCelticSea = ViewBindings.findChildViewById(rootView, id);
      if (etCelticSea == null) {
        break missingId;
      }

      id = R.id.etIrishSea;
      EditText etIrishSea = ViewBindings.findChildViewById(rootView, id);
      if (etIrishSea == null) {
        break missingId;
      }

      id = R.id.etNorthShelf;
      EditText etNorthShelf = ViewBindings.findChildViewById(rootView, id);
      if (etNorthShelf == null) {
        break missingId;
      }

      id = R.id.etWestShelf;
      EditText etWestShelf = ViewBindings.findChildViewById(rootView, id);
      if (etWestShelf == null) {
        break missingId;
      }

      id = R.id.ivMap;
      ImageView ivMap = ViewBindings.findChildViewById(rootView, id);
      if (ivMap == null) {
        break missingId;
      }

      id = R.id.main;
      ConstraintLayout main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException, not the missing-view exception below, if the layout's
      // root is not a ScrollView.
      ScrollView svLog = (ScrollView) rootView;

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ActivityIrishTidalDataBinding((ScrollView) rootView, btnClearLog, btnDownload,
          btnToggleAll, cbCelticSea, cbIrishSea, cbNorthShelf, cbWestShelf, etCelticSea, etIrishSea,
          etNorthShelf, etWestShelf, ivMap, main, progressBar, svLog, tvLog, tvStatus);
    }
    // Reached only through a break. Turns the id into its resource name, for example
    // "com.alterex.sailinfo:id/tvLog", so the message says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown to whoever called bind or inflate, so a layout that lacks a view fails at setup
    // rather than later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
