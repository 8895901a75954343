package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The example host: runs a Corona app's main.lua (setting example.script) in the stand-in
 * activity under Robolectric and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        activity.getRuntime().run(new File(System.getProperty("example.script", "example/main.lua")));
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts) {
            System.out.printf("toast \"%s\" gravity=0x%x x=%dpx y=%dpx duration=%s%n",
                    ReflectionHelpers.getField(Shadow.extract(toast), "text"), toast.getGravity(),
                    toast.getXOffset(), toast.getYOffset(), toast.getDuration() == Toast.LENGTH_LONG ? "long" : "short");
        }
    }
}
