/*
 * Declares the data binding type for the company configuration layout: eleven widget fields set
 * once by the constructor, plus static inflate and bind entry points. Each entry point without a
 * component argument fetches DataBindingUtil.getDefaultComponent and delegates to the matching
 * component form. That form asks ViewDataBinding to inflate or bind
 * R.layout.activity_company_config. ActivityCompanyConfigBindingImpl in this package is the
 * subclass whose constructor supplies these fields.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.android.qwx.qxim.R;

public abstract class ActivityCompanyConfigBinding extends ViewDataBinding {
  @NonNull
  public final Button btnBackLogin;

  @NonNull
  public final Button btnFetch;

  @NonNull
  public final EditText etCompanyId;

  @NonNull
  public final LinearLayout groupResult;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvBaseApi;

  @NonNull
  public final TextView tvBaseWs;

  @NonNull
  public final TextView tvCompanyName;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvLastUpdate;

  @NonNull
  public final TextView tvTitle;

  /**
   * _localFieldCount is handed to ViewDataBinding for observable field tracking, and the Impl
   * passes 0. The widgets arrive already cast from the Impl's bindings array, in the field order
   * here rather than in layout order.
   */
  protected ActivityCompanyConfigBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnBackLogin, Button btnFetch, EditText etCompanyId, LinearLayout groupResult,
      ProgressBar progressBar, TextView tvBaseApi, TextView tvBaseWs, TextView tvCompanyName,
      TextView tvDescription, TextView tvLastUpdate, TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBackLogin = btnBackLogin;
    this.btnFetch = btnFetch;
    this.etCompanyId = etCompanyId;
    this.groupResult = groupResult;
    this.progressBar = progressBar;
    this.tvBaseApi = tvBaseApi;
    this.tvBaseWs = tvBaseWs;
    this.tvCompanyName = tvCompanyName;
    this.tvDescription = tvDescription;
    this.tvLastUpdate = tvLastUpdate;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static ActivityCompanyConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Marked deprecated, yet the overloads without a component route through it. component is the
   * binding component passed on to ViewDataBinding, and it may be null.
   */
  @Deprecated
  @NonNull
  public static ActivityCompanyConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityCompanyConfigBinding>inflateInternal(inflater, R.layout.activity_company_config, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, so the caller places the returned root itself.
   */
  @NonNull
  public static ActivityCompanyConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityCompanyConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityCompanyConfigBinding>inflateInternal(inflater, R.layout.activity_company_config, null, false, component);
  }

  @NonNull
  public static ActivityCompanyConfigBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast is needed because ViewDataBinding.bind returns the base type; it selects the binding
   * class from the layout ID given here, not from the view.
   */
  @Deprecated
  @NonNull
  public static ActivityCompanyConfigBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityCompanyConfigBinding)bind(component, view, R.layout.activity_company_config);
  }
}
