/*
 * The app's host here: Robolectric stands in for an Android device. This class opens the app as a
 * launcher tap does (the manifest's MAIN/LAUNCHER activity, LITE as the application, LITEMainService
 * started as the system starts it), against the chat server stand-in (chatserver.StandInChatServer),
 * and prints each screen it reaches. With -Dlitemess.user and -Dlitemess.password it also signs in
 * on the login screen and prints the home screen. Run: mvn test -Dtest=LaunchApp
 */
package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordabex.litemess.ActivityHome;
import com.tordabex.litemess.ActivityLogin;
import com.tordabex.litemess.AppTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        startServer();
        String user = System.getProperty("litemess.user");
        if (user == null) {
            print(launch());
        } else {
            ActivityHome home = login(user, System.getProperty("litemess.password", ""));
            print(home);
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? "[" + text.getHint() + "]" : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
