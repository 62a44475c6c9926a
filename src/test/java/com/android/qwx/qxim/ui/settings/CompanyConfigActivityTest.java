/*
 * Checks the company-config screen under Robolectric against the shared test server. On a first
 * start with the agreement accepted and no stored company, LoginActivity opens
 * CompanyConfigActivity and finishes. That screen fetches the preset company without a tap, stores
 * the company's name and server bases, and returns to login. The second test starts from a stored
 * company: an empty id is refused on the device, an unknown id gets the server's refusal with the
 * stored id unchanged, and a different valid id raises a restart dialog that cannot be dismissed.
 */
package com.android.qwx.qxim.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.android.qwx.qxim.AppTestBase;
import com.android.qwx.qxim.R;
import com.android.qwx.qxim.data.preferences.AppConfigPreferences;
import com.android.qwx.qxim.ui.login.LoginActivity;
import com.android.qwx.qxim.utils.AgreementUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CompanyConfigActivityTest extends AppTestBase {

  @Test
  public void firstStartFetchesCompanyThenBackToLogin() {
    // Accepting the agreement first keeps LoginActivity from stopping at its agreement dialog, so
    // with no stored company it opens the config screen.
    AgreementUtils.markAgreementAccepted(app());
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    Intent open = shadowOf(login).getNextStartedActivity();
    assertEquals(CompanyConfigActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(login.isFinishing());

    // company 123 is filled in and fetched without a tap
    CompanyConfigActivity config = Robolectric.buildActivity(CompanyConfigActivity.class, open).setup().get();
    assertEquals("123", ((EditText) config.findViewById(R.id.et_company_id)).getText().toString());
    // A one-element array lets the lambda keep the intent it polls for, since
    // getNextStartedActivity hands each intent out only once.
    Intent[] next = new Intent[1];
    waitFor("back to login", () -> (next[0] = shadowOf(config).getNextStartedActivity()) != null);
    assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    assertEquals("123", AppConfigPreferences.getCompanyId(app()));
    assertEquals("示例科技有限公司", AppConfigPreferences.getCompanyName(app()));
    // The stored API and WebSocket bases are the shared server's own.
    assertEquals(server().apiBase(), AppConfigPreferences.getStoredBaseApi(app()));
    assertEquals(server().wsBase(), AppConfigPreferences.getStoredBaseWs(app()));
    assertTrue(AppConfigPreferences.hasCompanyConfig(app()));
  }

  @Test
  public void wrongIdShowsServerMessageAndSwitchingAsksFirst() {
    // a user of company 456 opens the screen from the login page
    AppConfigPreferences.saveCompanyConfig(app(), "456", "旧公司", server().apiBase(), server().wsBase());
    CompanyConfigActivity config = Robolectric.buildActivity(CompanyConfigActivity.class,
        CompanyConfigActivity.createIntent(app(), false)).setup().get();
    // The field is prefilled with the stored company id.
    assertEquals("456", ((EditText) config.findViewById(R.id.et_company_id)).getText().toString());
    EditText id = config.findViewById(R.id.et_company_id);
    id.setText("");
    config.findViewById(R.id.btn_fetch).performClick();
    // The empty id is refused at once with a toast, before any request is sent.
    assertEquals(config.getString(R.string.company_config_error_missing_id), ShadowToast.getTextOfLatestToast());
    id.setText("999");
    config.findViewById(R.id.btn_fetch).performClick();
    waitFor("refusal", () -> "企业不存在，请检查企业ID".equals(ShadowToast.getTextOfLatestToast()));
    // An unknown id leaves the stored company as it was.
    assertEquals("456", AppConfigPreferences.getCompanyId(app()));

    id.setText("123");
    config.findViewById(R.id.btn_fetch).performClick();
    waitFor("restart dialog", () -> ShadowDialog.getLatestDialog() != null);
    Dialog ask = ShadowDialog.getLatestDialog();
    assertTrue(ask.isShowing());
    assertFalse(shadowOf(ask).isCancelable());
    // The non-cancelable dialog says the app must quit for the change to take effect and asks for
    // confirmation to kill it and drop all WebSocket links.
    assertEquals("需要退出APP生效。点击确定杀死app，断开所有ws链接。",
        ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
    assertEquals("123", AppConfigPreferences.getCompanyId(app()));
    // Even before the dialog is answered, the new id is already stored and the screen stays open.
    assertFalse(config.isFinishing());
  }
}
