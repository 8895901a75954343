/*
 * Checks the toast plugin from Lua. Each call runs require('plugin.toast').show with the given
 * arguments on a new CoronaActivity's Lua state, idles the main looper, then reads the latest
 * toast's duration, text, gravity and offsets. The expected values show default 64-pixel offsets
 * on a side the toast is bound to and 0 on a centred axis, a fallback to bottom centre, and
 * offsets scaled by screen density.
 */
package plugin.toast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {
    private final LuaState L = Robolectric.buildActivity(CoronaActivity.class).setup().get().getRuntime().getLuaState();

    private Toast show(String arguments) {
        L.load("require('plugin.toast').show(" + arguments + ")", "=test");
        L.call(0, 0);
        // The looper is idled before reading; otherwise getLatestToast could give an earlier
        // toast, or null.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getLatestToast();
    }

    private void assertShown(String options, int gravity, int x, int y) {
        Toast toast = show("'m', " + options);
        assertEquals(options, gravity, toast.getGravity());
        assertEquals(options, x, toast.getXOffset());
        assertEquals(options, y, toast.getYOffset());
    }

    @Test
    public void showsMessageForDuration() {
        assertEquals(Toast.LENGTH_LONG, show("'hello', {duration = 'long'}").getDuration());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The duration match is case-sensitive, so 'LONG' is not 'long' and the toast is short.
        assertEquals(Toast.LENGTH_SHORT, show("'hello', {duration = 'LONG'}").getDuration());
        show("true");
        // A message that is not a string shows as empty text.
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void placesEachGravityWithItsDefaultOffsets() {
        assertShown("{gravity = 'TopLeft'}", Gravity.TOP | Gravity.LEFT, 64, 64);
        assertShown("{gravity = 'TopRight'}", Gravity.TOP | Gravity.RIGHT, 64, 64);
        assertShown("{gravity = 'TopCenter'}", Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 64);
        assertShown("{gravity = 'BottomLeft'}", Gravity.BOTTOM | Gravity.LEFT, 64, 64);
        assertShown("{gravity = 'BottomRight'}", Gravity.BOTTOM | Gravity.RIGHT, 64, 64);
        assertShown("{gravity = 'BottomCenter'}", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 64);
        assertShown("{gravity = 'CenterLeft'}", Gravity.CENTER_VERTICAL | Gravity.LEFT, 64, 0);
        assertShown("{gravity = 'CenterRight'}", Gravity.CENTER_VERTICAL | Gravity.RIGHT, 64, 0);
        assertShown("{gravity = 'Center'}", Gravity.CENTER, 0, 0);
        // An unknown gravity name falls back to bottom centre, with its default vertical offset of
        // 64.
        assertShown("{gravity = 'Sideways'}", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 64);
    }

    @Test
    public void explicitOffsetsReplaceDefaultsButBottomCenterStaysCentred() {
        // A non-number offset entry keeps that axis's default, so y stays 0 here for Center.
        assertShown("{gravity = 'Center', offset = {10, 'x'}}", Gravity.CENTER, 10, 0);
        // With the default bottom-centre gravity, x stays 0 even though 10 is given, while y takes
        // the 20.
        assertShown("{offset = {10, 20}}", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void convertsDpToPx() {
        // xhdpi is density 2, so offsets of 10 and 20 dp become 20 and 40 px.
        assertShown("{gravity = 'TopLeft', offset = {10, 20}}", Gravity.TOP | Gravity.LEFT, 20, 40);
    }
}
