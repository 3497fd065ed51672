package com.tordabex.litemess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordabex.litemess.Controllers.Utils.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginAndStartsTheService() {
        // The application object must be the app's own class, so the manifest's application entry
        // is in effect.
        assertTrue(app instanceof LITE);
        ActivityLogin login = launch();
        assertTrue(GlobalUtils.isServiceRunning(login));
        assertTrue(login.findViewById(R.id.btnSignin).isShown());

        ((EditText) login.findViewById(R.id.edtUsername)).setText("alice");
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals(login.getString(R.string.login_empty_data),
                ((TextView) login.findViewById(R.id.login_tvStatus)).getText().toString());
    }

    @Test
    public void signInWithoutNetworkSaysSo() {
        ActivityLogin login = launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // With no active network info, the connectivity check finds no network. Both fields are
        // filled here, so the expected message is a different one from the first test's.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) login.findViewById(R.id.edtUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("alice-pw");
        login.findViewById(R.id.btnSignin).performClick();
        assertEquals(login.getString(R.string.login_no_network),
                ((TextView) login.findViewById(R.id.login_tvStatus)).getText().toString());
    }

    @Test
    public void cannotLoginLinkOpensHelp() {
        ActivityLogin login = launch();
        login.findViewById(R.id.tvCannotLogin).performClick();
        ActivityHelp help = next(login, ActivityHelp.class);
        ViewGroup content = (ViewGroup) help.findViewById(android.R.id.content);
        // The help text is found by its position, as the first child of the first child of the
        // content frame, so this breaks if the help layout is nested differently.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.help_content), text.getText().toString());
    }
}
