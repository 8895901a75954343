package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The example host: runs a Corona app's main.lua (setting example.script) in the stand-in
 * activity under Robolectric, prints what the app shows and prints, and plays the user: it signs
 * in as the user example.userId and presses the share dialog's button example.share (post or
 * cancel).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Answers the sign-in that the app started: as the user, or cancelled when userId is null. */
    public static void answerSignIn(CoronaActivity activity, String userId) {
        // Taking the next started activity consumes it, so the loop's peek does not answer the
        // same sign-in twice.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // With a null userId the extras still read "token-null", but the result is cancelled.
        Intent answer = new Intent().putExtra("access_token", "token-" + userId).putExtra("user_id", userId);
        shadowOf(activity).receiveResult(signIn.intent, userId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        activity.getRuntime().run(new File(System.getProperty("example.script", "example/main.lua")));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int printed = 0;
        // 50 rounds with a 40 ms sleep each are about two seconds; anything the app does later
        // goes unseen.
        for (int round = 0; round < 50; round++) {
            // Toasts and dialogs show only after the posted main-looper work runs.
            shadowOf(Looper.getMainLooper()).idle();
            // printed counts the toasts already shown, so each one is printed once.
            for (; printed < toasts.size(); printed++) {
                Toast toast = toasts.get(printed);
                System.out.printf("toast \"%s\" gravity=0x%x x=%dpx y=%dpx duration=%s%n",
                        ReflectionHelpers.getField(Shadow.extract(toast), "text"), toast.getGravity(),
                        toast.getXOffset(), toast.getYOffset(), toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short");
            }
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                answerSignIn(activity, System.getProperty("example.userId", "1"));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog is still returned after it closes; isShowing keeps it from being
            // answered again.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("share dialog: " + shadowOf(dialog).getMessage().toString().replace('\n', '|')
                        + (shadowOf(dialog).getView() != null ? " [image]" : ""));
                boolean post = System.getProperty("example.share", "post").equals("post");
                dialog.getButton(post ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            // Gives work on other threads time to advance between rounds.
            Thread.sleep(40);
        }
    }
}
