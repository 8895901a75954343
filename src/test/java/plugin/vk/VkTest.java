/*
 * Tests the VK plugin from Lua against a local HTTP server. Before each test, the server's address
 * is set in the vk.api property and the plugin's static state is reset. plugin.vk is then loaded
 * in a new CoronaActivity's Lua state, with a global listener that files each event in got by its
 * name. Sign-in is answered through ExampleHost.answerSignIn, and because events arrive later
 * through runtime tasks, await polls a Lua condition while idling the main looper. The server
 * records each call in received and answers with an error for error_code, a post_id for wall.post,
 * or otherwise an echo of the call.
 */
package plugin.vk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.sun.net.httpserver.HttpServer;
import com.vk.sdk.VKSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import plugin.ExampleHost;

@RunWith(RobolectricTestRunner.class)
public class VkTest {
    /**
     * Calls init with app id 123 and two scopes, then starts a user-initiated login whose events
     * go to the global listener.
     */
    private static final String SIGN_IN = "vk.init('123', {'wall', 'photos'}); vk.login{userInitiated = true, listener = listener}";

    private final ArrayList<String> received = new ArrayList<>();
    private HttpServer server;
    private CoronaActivity activity;
    private LuaState L;

    @Before
    public void setUp() throws Exception {
        // A VK API server on this machine that answers from what it received.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/method/", exchange -> {
            // substring(8) drops "/method/", leaving for example
            // "users.get?access_token=token-42&...". The raw query keeps its encoding, which is
            // why "Ann Lee" is matched as "Ann+Lee".
            String call = exchange.getRequestURI().getPath().substring(8) + "?" + exchange.getRequestURI().getRawQuery();
            received.add(call);
            // A query holding error_code=5 gets back
            // {"error":{"error_code":5,"error_msg":"refused"}}; the regex keeps only the digits.
            String body = call.contains("error_code=") ? "{\"error\":{\"error_code\":" + call.replaceAll(".*error_code=(\\d+).*", "$1") + ",\"error_msg\":\"refused\"}}"
                    : call.startsWith("wall.post") ? "{\"response\":{\"post_id\":7}}" : "echo " + call;
            // A length of 0 makes the server send a chunked body, so the body's length need not be
            // known first.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port; this reads back the port it actually got.
        System.setProperty("vk.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/method/");
        // The plugin's statics outlive a test's Lua state: start each test as a new process does.
        ReflectionHelpers.setStaticField(LuaUtils.class, "debug", false);
        ReflectionHelpers.setStaticField(LuaLoader.class, "luaVkListener", -1);
        VKSdk.logout();
        activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        L = activity.getRuntime().getLuaState();
        // The listener files each event under its name, so tests wait on got.login or got.request,
        // and clear got with got = {} between steps.
        lua("vk = require 'plugin.vk'; got = {}; function listener(event) got[event.name] = event end");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String lua(String chunk) {
        L.load(chunk, "=test");
        // An error in the chunk comes out as a LuaError, which assertLuaError relies on.
        L.call(0, 1);
        String result = L.toString(-1);
        L.pop(1);
        return result;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep between tries, so roughly 5 seconds plus idling
        // time, before failing.
        for (int i = 0; i < 250; i++) {
            idle();
            // "not not" turns any value into a boolean, so tostring gives exactly "true" or
            // "false"; a nil or false keeps the loop waiting.
            if (lua("return tostring(not not (" + condition + "))").equals("true")) {
                return;
            }
            Thread.sleep(20);
        }
        fail("never true: " + condition);
    }

    private boolean logged(String message) {
        return ShadowLog.getLogsForTag("plugin.vk").stream().anyMatch(log -> log.msg.equals(message));
    }

    private void assertLuaError(String chunk) {
        try {
            lua(chunk);
            fail(chunk);
        } catch (LuaError expected) {
        }
    }

    private void login(String userId) throws InterruptedException {
        lua(SIGN_IN);
        // Answers the sign-in activity that SIGN_IN started; a null userId answers it as
        // cancelled.
        ExampleHost.answerSignIn(activity, userId);
        await("got.login");
    }

    @Test
    public void debugLinesAppearOnlyAfterEnableDebug() {
        lua("vk.isLoggedIn()");
        assertFalse(logged("isLoggedIn"));
        lua("vk.enableDebug(); vk.isLoggedIn()");
        assertTrue(logged("isLoggedIn"));
    }

    @Test
    public void initNeedsANumericAppId() {
        lua("vk.enableDebug(); vk.init()");
        assertTrue(logged("init(): appId is required."));
        assertLuaError("vk.init('abc')");
    }

    @Test
    public void loginSignsInThroughTheActivityResultAndReportsTheSession() throws Exception {
        lua(SIGN_IN);
        idle();
        // peek leaves the started activity in place, so answerSignIn can still take it.
        assertEquals(Arrays.asList("wall", "photos"), Arrays.asList(shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra("scope")));
        assertEquals(123, shadowOf(activity).peekNextStartedActivityForResult().intent.getIntExtra("client_id", 0));
        ExampleHost.answerSignIn(activity, "42");
        await("got.login and got.token");
        assertEquals("false false", lua("return tostring(got.login.isError) .. ' ' .. tostring(got.token.isError)"));
        // type() shows that getUserId gives a Lua number, even though the sign-in answered with
        // the string "42".
        assertEquals("true number42 token-42 42", lua("local t = vk.getAccessToken(); return tostring(vk.isLoggedIn()) .. ' ' .. type(vk.getUserId()) .. vk.getUserId() .. ' ' .. t.accessToken .. ' ' .. t.userId"));

        // Logged in: at once, with no sign-in.
        lua("got = {}; vk.login{userInitiated = true, listener = listener}");
        await("got.login and not got.login.isError");
        // A null here shows that the second login started no sign-in activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledOrUnaskedLoginSignsNobodyIn() throws Exception {
        lua("vk.login{listener = listener}");
        idle();
        // Without userInitiated no sign-in starts, and login with no table raises an error.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertLuaError("vk.login()");

        login(null);
        // A cancelled sign-in reports error code -102 and no errorMessage.
        assertEquals("true -102 false", lua("return tostring(got.login.isError) .. ' ' .. got.login.errorCode .. ' ' .. tostring(got.login.errorMessage == nil)"));
        assertEquals("false", lua("return tostring(vk.isLoggedIn())"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        login("42");
        lua("got = {}; vk.logout()");
        await("got.token");
        assertEquals("false", lua("return tostring(got.token.isError)"));
        // Logging out starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("false true true", lua("return tostring(vk.isLoggedIn()) .. ' ' .. tostring(vk.getUserId() == nil) .. ' ' .. tostring(vk.getAccessToken() == nil)"));
    }

    @Test
    public void requestCallsTheApiAndReportsItsAnswer() throws Exception {
        lua("vk.request('users.get', {}, listener)");
        // Before login, a request only logs and sends nothing.
        assertTrue(logged("Not logged in."));
        login("42");
        lua("vk.enableDebug(); vk.request('users.get', 'x', listener)");
        // A params argument that is not a table is refused before any HTTP call, so received stays
        // empty.
        assertTrue(logged("request: malformed arguments."));
        assertTrue(received.isEmpty());

        // A table listener hears through its method named after the event.
        lua("vk.request('users.get', {user_ids = 1, fields = {'a'}, [2] = 'x', name = 'Ann Lee'}, {request = function(self, event) got.request = event end})");
        await("got.request");
        assertEquals("false", lua("return tostring(got.request.isError)"));
        String response = lua("return got.request.response");
        assertTrue(response, response.startsWith("echo users.get?access_token=token-42&"));
        // The order of parameters is not fixed, so user_ids=1 may be in the middle or at the end.
        // It is sent as 1, not 1.0.
        assertTrue(response, response.contains("user_ids=1&") || response.endsWith("user_ids=1"));
        // Only string keys are sent, so the array entry [2] = 'x' does not appear anywhere in the
        // query.
        assertTrue(response, response.contains("name=Ann+Lee") && !response.contains("x"));

        // error_code=5 makes the server answer with an error, which the event reports as isError
        // with errorCode 5.
        lua("got = {}; vk.request('users.get', {error_code = 5}, listener)");
        await("got.request");
        assertEquals("true 5", lua("return tostring(got.request.isError) .. ' ' .. got.request.errorCode"));
    }

    @Test
    public void shareDialogShowsThePostAndReportsPostCancelAndFailure() throws Exception {
        login("42");
        // The image is written to the cache folder, which is where pathForFile puts
        // TemporaryDirectory.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "pic.png"))) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String share = "vk.showShareDialog{text = 'Hi', linkTitle = 'Site', link = 'http://site', imageId = '1_2', listener = listener,"
                + " image = {filename = 'pic.png', baseDir = system.TemporaryDirectory}}";
        lua(share);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message joins text, linkTitle and link with newlines.
        assertEquals("Hi\nSite\nhttp://site", shadowOf(dialog).getMessage().toString());
        // A width of 3 shows that the dialog displays the bitmap decoded from pic.png.
        assertEquals(3, ((BitmapDrawable) ((ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap().getWidth());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("got.showShareDialog");
        assertEquals("false", lua("return tostring(got.showShareDialog.isError)"));
        // The post sends message, plus attachments made of photo1_2 and the link, joined by a
        // comma and URL-encoded; linkTitle is not sent.
        assertEquals("wall.post?access_token=token-42&message=Hi&attachments=photo1_2%2Chttp%3A%2F%2Fsite", received.get(received.size() - 1));

        lua("got = {}; " + share);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("got.showShareDialog");
        // Cancelling reports error code 1002 with the message "cancelled".
        assertEquals("1002 cancelled", lua("return got.showShareDialog.errorCode .. ' ' .. got.showShareDialog.errorMessage"));

        // With the server stopped, the post cannot reach it, and the event reports isError true.
        server.stop(0);
        lua("got = {}; " + share);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("got.showShareDialog");
        assertEquals("true", lua("return tostring(got.showShareDialog.isError)"));

        // With no listener, finishing the dialog reaches nobody and throws nothing.
        lua("got = {}; vk.showShareDialog{text = 'Hi'}");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }
}
