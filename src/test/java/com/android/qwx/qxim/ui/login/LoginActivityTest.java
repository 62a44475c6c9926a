/*
 * Covers the login screen from first start onward: the agreement gate, the agreement pages,
 * password login, code login, registration, and the language picker. The first test starts with
 * the agreement not yet accepted. The others mark it accepted and configure a company before
 * building LoginActivity, so the steps they check are reachable. assertToast compares the latest
 * toast with a string resource. alias reads the push alias that JPush keeps in its own shared
 * preferences. agreementDialog finds the gate's dialog fragment and checks it cannot be cancelled.
 * Several steps wait on toasts or started activities because the server calls they trigger finish
 * later.
 */
package com.android.qwx.qxim.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import cn.jpush.android.api.JPushInterface;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.UserPreferences;
import com.android.qwx.qxim.ui.MainActivity;
import com.android.qwx.qxim.ui.common.AgreementWebViewActivity;
import com.android.qwx.qxim.ui.settings.CompanyConfigActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

  @Test
  public void firstStartAgreementGate() throws Exception {
    // The startup work is waited on first. Only once the RTC config is stored are the client id
    // and cid checked. The client id must be two characters followed by exactly eighteen lowercase
    // hex digits, matched literally by the pattern.
    waitFor("rtc config", () -> !UserPreferences.getRtcConfig(app()).isEmpty());
    assertTrue(UserPreferences.getClientId(app()).matches("7f[0-9a-f]{18}"));
    assertFalse(UserPreferences.getCid(app()).isEmpty());

    // disagree, confirm: the app closes
    LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // With the agreement not accepted, setup shows the gate dialog.
    Dialog gate = agreementDialog(first);
    gate.findViewById(R.id.btn_disagree).performClick();
    // Disagreeing opens a second AlertDialog, and its positive button confirms leaving.
    AlertDialog confirm = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Advancing the looper clock by 300 ms runs tasks posted with a delay up to that long; plain
    // idle only runs tasks already due. The finishing check follows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertTrue(first.isFinishing());
    // Refusing stores nothing, so the next start shows the gate again.
    assertFalse(AgreementUtils.isAgreementAccepted(app()));

    // next start: agree needs the box ticked; accepting starts push and goes on to the company
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    gate = agreementDialog(login);
    gate.findViewById(R.id.btn_agree).performClick();
    // Agreeing with the box unticked only shows the checkbox error. The agreement stays unaccepted
    // and the JPush registration id stays empty.
    assertEquals(app().getString(R.string.agreement_dialog_checkbox_error), ShadowToast.getTextOfLatestToast());
    assertFalse(AgreementUtils.isAgreementAccepted(app()));
    assertEquals("", JPushInterface.getRegistrationID(app()));
    ((CheckBox) gate.findViewById(R.id.cb_agree)).setChecked(true);
    gate.findViewById(R.id.btn_agree).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(AgreementUtils.isAgreementAccepted(app()));
    // A non-empty registration id after ticking and agreeing shows that push was started by the
    // acceptance.
    assertFalse(JPushInterface.getRegistrationID(app()).isEmpty());
    // The company screen is started from the application, not the activity, so it is read from the
    // application's shadow.
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(CompanyConfigActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void agreementPagesFromTheDialogAndTheLoginLinks() throws Exception {
    LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
    TextView content = agreementDialog(first).findViewById(R.id.tv_agreement_content);
    Spanned text = (Spanned) content.getText();
    // The dialog text holds exactly two links, and the second (index 1) opens the privacy policy
    // page.
    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
    assertEquals(2, links.length);
    links[1].onClick(content);
    AgreementWebViewActivity page = Robolectric.buildActivity(AgreementWebViewActivity.class,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    assertEquals("隐私政策", ((TextView) page.findViewById(R.id.tv_agreement_title)).getText().toString());
    WebView web = page.findViewById(R.id.web_view);
    // From the dialog the page loads the bundled asset file, while the login page's link below
    // loads a web URL.
    assertEquals("file:///android_asset/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

    // the login page's link names a web page
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.tv_user_agreement).performClick();
    page = Robolectric.buildActivity(AgreementWebViewActivity.class, shadowOf(login).getNextStartedActivity())
        .setup().get();
    web = page.findViewById(R.id.web_view);
    assertEquals("https://agreements.example/user_agreement.html", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void passwordLoginChecksFormSetsAliasAndRemembers() {
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    EditText user = login.findViewById(R.id.et_username);
    EditText pass = login.findViewById(R.id.et_password);
    Button btn = login.findViewById(R.id.btn_login);
    // Local checks run in this order, each with its own toast: agreement box, username, password
    // present, password length. "12345" (5 characters) fails the length check; "654321" passes
    // every local check and reaches the server.
    btn.performClick();
    assertToast(R.string.agreement_bottom_toast);
    ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
    btn.performClick();
    assertToast(R.string.prompt_enter_username);
    user.setText("13800000001");
    btn.performClick();
    assertToast(R.string.prompt_enter_password);
    pass.setText("12345");
    btn.performClick();
    assertToast(R.string.error_password_length);
    pass.setText("654321");
    btn.performClick();
    // The server's refusal comes back asynchronously, so this waits for its toast.
    waitFor("server refusal", () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

    pass.setText("123456");
    ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
    btn.performClick();
    Intent[] next = new Intent[1];
    waitFor("main", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
    assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    // After login, user 10001's push alias is "12310001" in JPush's preferences and the stored
    // user id is "10001".
    assertEquals("12310001", alias());
    assertEquals("10001", UserPreferences.getUserId(app()));

    // logging out keeps the remembered account: the next login form is filled
    UserPreferences.clearAll(app());
    AgreementUtils.markAgreementAccepted(app());
    LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertEquals("13800000001", ((EditText) again.findViewById(R.id.et_username)).getText().toString());
    assertEquals("123456", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
    assertTrue(((CheckBox) again.findViewById(R.id.cb_remember_me)).isChecked());
  }

  @Test
  public void codeLoginAfterSendingCode() {
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
    // A remembered password is stored first, so the end of the test can show that code login
    // leaves it in place.
    UserPreferences.saveLoginAccount(app(), "13800000002", "123456");
    ((CheckBox) login.findViewById(R.id.cb_remember_me)).setChecked(true);
    // The forgot-password button switches the form to code mode, and the login button then reads
    // action_verify.
    login.findViewById(R.id.btn_forgot_password).performClick();
    Button btn = login.findViewById(R.id.btn_login);
    assertEquals(login.getString(R.string.action_verify), btn.getText().toString());
    // Sending a code needs the account, and verifying needs the code. Each missing field gives its
    // own toast before any request is made.
    login.findViewById(R.id.btn_send_code).performClick();
    assertToast(R.string.prompt_enter_account);
    ((EditText) login.findViewById(R.id.et_username)).setText("13800000002");
    btn.performClick();
    assertToast(R.string.prompt_enter_captcha);
    login.findViewById(R.id.btn_send_code).performClick();
    waitFor("code sent", () -> login.getString(R.string.toast_code_sent).equals(ShadowToast.getTextOfLatestToast()));

    ((EditText) login.findViewById(R.id.et_captcha)).setText(server().lastCode("13800000002"));
    btn.performClick();
    Intent[] next = new Intent[1];
    waitFor("main", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
    assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    assertEquals("10002", UserPreferences.getUserId(app()));
    assertEquals("12310002", alias());
    // the code login keeps the remembered password
    assertEquals("123456", UserPreferences.getLoginAccount(app())[1]);
  }

  @Test
  public void registerThenLogIn() {
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    login.findViewById(R.id.btn_register).performClick();
    Intent open = shadowOf(login).getNextStartedActivity();
    RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();
    // nanoTime makes the account new on each run, so registration cannot hit an existing account.
    String account = "reg" + System.nanoTime();
    ((EditText) reg.findViewById(R.id.etAccount)).setText(account);
    ((EditText) reg.findViewById(R.id.etPassword)).setText("abcdef");
    ((EditText) reg.findViewById(R.id.etRepass)).setText("abcdeg");
    reg.findViewById(R.id.btnRegister).performClick();
    // A password mismatch, "abcdef" against "abcdeg", is caught on the device before any request.
    assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
    ((EditText) reg.findViewById(R.id.etRepass)).setText("abcdef");
    ((EditText) reg.findViewById(R.id.etCode)).setText("000000");
    reg.findViewById(R.id.btnRegister).performClick();
    // "000000" is sent before any code was requested, so the server answers that the code is
    // wrong.
    waitFor("wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
    reg.findViewById(R.id.btnSendCode).performClick();
    waitFor("code sent", () -> reg.getString(R.string.toast_code_sent).equals(ShadowToast.getTextOfLatestToast()));
    ((EditText) reg.findViewById(R.id.etCode)).setText(server().lastCode(account));
    reg.findViewById(R.id.btnRegister).performClick();
    // A successful registration finishes the screen and asks the user to log in manually. logIn
    // then proves the new account and password work.
    waitFor("registered", reg::isFinishing);
    assertToast(R.string.toast_register_success_login_manually);

    assertEquals(MainActivity.class.getName(), logIn(account, "abcdef").getComponent().getClassName());
  }

  @Test
  public void languageSwitchShowsEnglishAndIsKept() {
    AgreementUtils.markAgreementAccepted(app());
    configureCompany(app());
    // The controller is kept and the activity is read through c.get() after the language change.
    ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
    assertEquals("登录", ((Button) c.get().findViewById(R.id.btn_login)).getText().toString());
    Spinner spinner = c.get().findViewById(R.id.spinner_language);
    // Position 0 shows "中文" and position 1 shows "English" in the dropdown.
    assertEquals("中文", ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString());
    assertEquals("English", ((TextView) spinner.getAdapter().getDropDownView(1, null, spinner)).getText().toString());
    spinner.setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    // Choosing position 1 stores "en-US", and the login button reads "Log in".
    assertEquals("en-US", UserPreferences.getLanguage(app()));
    assertEquals("Log in", ((Button) c.get().findViewById(R.id.btn_login)).getText().toString());

    // A new screen reads the stored language, so it starts in English with the picker already on
    // position 1.
    LoginActivity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
    assertEquals("Log in", ((Button) later.findViewById(R.id.btn_login)).getText().toString());
    assertEquals(1, ((Spinner) later.findViewById(R.id.spinner_language)).getSelectedItemPosition());
  }

  private static void assertToast(int res) {
    assertEquals(app().getString(res), ShadowToast.getTextOfLatestToast());
  }

  private static String alias() {
    // Returns null when JPush has no alias stored.
    return app().getSharedPreferences(JPushInterface.PREFS_NAME, 0).getString("alias", null);
  }

  /**
   * Fails the test if the fragment tagged "AgreementDialog" is missing or can be cancelled, so the
   * gate can only be left through its buttons.
   */
  private static Dialog agreementDialog(LoginActivity login) {
    DialogFragment f = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("AgreementDialog");
    assertNotNull(f);
    assertFalse(f.isCancelable());
    return f.getDialog();
  }
}
