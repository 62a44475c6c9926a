/*
 * Gives typed access to the fourteen views of the activity_login layout through public fields. Its
 * static factories either inflate R.layout.activity_login or wrap a view that is already inflated,
 * and each one ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind.
 * ActivityLoginBindingImpl passes the views in through the protected constructor. The overloads
 * without a component fill in DataBindingUtil.getDefaultComponent(), so calling them gives the
 * same result as passing that component yourself.
 */
package com.android.qwx.qxim.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.android.qwx.qxim.R;

/**
 * Data-binding variant for activity_login. The layout exposes views only, with no variables.
 */
public abstract class ActivityLoginBinding extends ViewDataBinding {
  @NonNull
  public final Button btnCompanyConfig;

  @NonNull
  public final Button btnForgotPassword;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnRegister;

  @NonNull
  public final Button btnSendCode;

  @NonNull
  public final CheckBox cbAgree;

  @NonNull
  public final CheckBox cbRememberMe;

  @NonNull
  public final EditText etCaptcha;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Spinner spinnerLanguage;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvUserAgreement;

  /**
   * _localFieldCount is the number of observable fields the binding tracks, and the subclass
   * passes 0 because the layout has no variables. The views are stored in the order the subclass
   * casts them. Several parameters share a type, such as the five Buttons, so if the order is
   * changed here it must also be changed there, or views will be swapped without any type error.
   */
  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnCompanyConfig, Button btnForgotPassword, Button btnLogin, Button btnRegister,
      Button btnSendCode, CheckBox cbAgree, CheckBox cbRememberMe, EditText etCaptcha,
      EditText etPassword, EditText etUsername, ProgressBar progressBar, Spinner spinnerLanguage,
      TextView tvPrivacyPolicy, TextView tvUserAgreement) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCompanyConfig = btnCompanyConfig;
    this.btnForgotPassword = btnForgotPassword;
    this.btnLogin = btnLogin;
    this.btnRegister = btnRegister;
    this.btnSendCode = btnSendCode;
    this.cbAgree = cbAgree;
    this.cbRememberMe = cbRememberMe;
    this.etCaptcha = etCaptcha;
    this.etPassword = etPassword;
    this.etUsername = etUsername;
    this.progressBar = progressBar;
    this.spinnerLanguage = spinnerLanguage;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvUserAgreement = tvUserAgreement;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root gives the inflated tree its layout parameters. attachToRoot decides whether
    // the tree is also added to that root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Marked deprecated. component may be null and is handed on to the binding, while the layout
    // ID decides which binding class comes back.
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the tree comes back detached and has no parent layout
    // parameters until it is added somewhere.
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, null, false, component);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of an inflated activity_login layout.
    return (ActivityLoginBinding)bind(component, view, R.layout.activity_login);
  }
}
