/*
 * Drives the Google and Facebook login flows through the game's script bridge under Robolectric
 * and checks the JSON each flow sends back to the script. The shared login helper sends a script
 * event, checks which activity was started for a result and with which request code, and feeds a
 * result back into the game activity. It then reads the single reply event and parses its argument
 * as JSON. The google and facebook helpers fix the event name, target activity, request code and
 * reply event for each provider, so the tests only choose the result code and the result intent.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Fails unless exactly one reply event with the given name was queued after the result was
     * delivered, so a missing or duplicated reply breaks every login test; the returned object is
     * that reply's only argument parsed as JSON.
     */
    private static JSONObject login(Game game, String event, Class<?> screen, int code, String reply,
                                    int result, Intent data) throws Exception {
        game.send(event, "");
        IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(code, started.requestCode);
        // Delivering the result through the activity shadow is what makes the game handle it, so
        // the reply is read afterwards from game.events() and not from the list send returned.
        shadowOf(game.activity).receiveResult(started.intent, result, data);
        List<String> args = Game.args(game.events(), reply);
        assertEquals(1, args.size());
        return new JSONObject(args.get(0));
    }

    /**
     * Google always reports RESULT_OK; a failed sign-in is expressed only by a result intent that
     * carries no account.
     */
    private static JSONObject google(Game game, Intent data) throws Exception {
        return login(game, "loginGoogle", SignInActivity.class, 9001, "googleLoginInfo", Activity.RESULT_OK, data);
    }

    private static JSONObject facebook(Game game, int result, Intent data) throws Exception {
        return login(game, "loginFacebook", FacebookActivity.class, 64206, "facebookLoginInfo", result, data);
    }

    @Test
    public void googleSignInSendsAccount() throws Exception {
        JSONObject info = google(Game.launch(),
                GoogleSignInAccount.toResultIntent("g1", "Ann", "https://img/a.png", "idt"));
        assertEquals("1", info.getString("success"));
        assertEquals("g1", info.getString("id"));
        assertEquals("Ann", info.getString("name"));
        assertEquals("https://img/a.png", info.getString("avatar"));
        assertEquals("idt", info.getString("idToken"));
    }

    @Test
    public void googleSignInMissingValuesAndCancel() throws Exception {
        Game game = Game.launch();
        // Null name, avatar and idToken come back as empty strings, not as missing keys, and
        // success stays "1".
        JSONObject info = google(game, GoogleSignInAccount.toResultIntent("g2", null, null, null));
        assertEquals("1", info.getString("success"));
        assertEquals("", info.getString("name"));
        assertEquals("", info.getString("avatar"));
        assertEquals("", info.getString("idToken"));
        // The same Game is reused, so a second sign-in works after the first; an empty intent
        // carries no account, which switches the reply to success "0" with the integer code 12501.
        info = google(game, new Intent());
        assertEquals("0", info.getString("success"));
        assertEquals(12501, info.getInt("code"));
    }

    @Test
    public void googleSignOut() {
        Game game = Game.launch();
        // Sign-out needs no result round trip: its reply event is already in the list returned by
        // send.
        assertEquals(1, Game.args(game.send("logoutGoogle", ""), "googleSignOutSuc").size());
    }

    @Test
    public void facebookLoginSendsToken() throws Exception {
        JSONObject info = facebook(Game.launch(), Activity.RESULT_OK, LoginResult.toResultIntent("f1", "tok"));
        assertEquals("1", info.getString("success"));
        assertEquals("f1", info.getString("id"));
        assertEquals("tok", info.getString("token"));
    }

    @Test
    public void facebookLoginCancel() throws Exception {
        // A cancelled result with no data gives success "0", code 1 and message "cancel".
        JSONObject info = facebook(Game.launch(), Activity.RESULT_CANCELED, null);
        assertEquals("0", info.getString("success"));
        assertEquals(1, info.getInt("code"));
        assertEquals("cancel", info.getString("message"));
    }
}
