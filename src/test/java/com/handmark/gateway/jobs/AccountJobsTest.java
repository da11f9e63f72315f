/*
 * Runs the account flows from the navigator's overflow menu: sign-in validation, account creation,
 * sign-out with a cancel, sign-in error messages, the forgot-sign-in reminder, and the About
 * screen's feedback and server switch. The host and texts() come from NavigatorJobs. overflow
 * opens the menu, taps an item and settles. type writes straight into a field of the top activity.
 * signIn fills both credentials, presses the button and settles, so checks that follow see the
 * resulting screen.
 */
package com.handmark.gateway.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidhost.AppHost;

import com.handmark.gateway.DialogSignout;
import com.handmark.gateway.FragmentActivity;
import com.handmark.mmlib.R;
import com.handmark.mpp.AccountSetup;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.UserCache;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends NavigatorJobs {

    /**
     * The item text is the assertion message, so a missing menu entry names itself in the failure.
     */
    private void overflow(String item) throws Exception {
        host.pressMenu();
        assertTrue(item, host.tapInPopup(item));
        host.settle();
    }

    /**
     * Sets the text directly on the view rather than sending key events, so only the field's final
     * value matters.
     */
    private void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    private void signIn(String name, String password) throws Exception {
        type(R.id.username, name);
        type(R.id.password, password);
        host.top().findViewById(R.id.btn_signin).performClick();
        host.settle();
    }

    @Test
    public void createAccountSignOutAndSignIn() throws Exception {
        // The name is "reader" plus the current user id without its first character, so it follows
        // the anonymous user created for this run instead of being fixed.
        String name = "reader" + UserCache.getInstance().getCurrentUser().getUser().substring(1);
        overflow("Sign in");
        assertTrue(host.top() instanceof FragmentActivity);
        // "ab" has two characters, below the four-character minimum, so the form shows the length
        // error.
        signIn("ab", "s3cret1");
        assertTrue(texts().contains("Username must be 4 or more characters"));

        assertTrue(host.tap("CREATE ACCOUNT"));
        host.settle();
        type(R.id.username, name);
        type(R.id.emailaddress, "reader@mail.example");
        type(R.id.emailaddress2, "reader@mail.example");
        type(R.id.password, "s3cret1");
        type(R.id.password2, "s3cret2");
        host.top().findViewById(R.id.btn_create).performClick();
        // This is checked with no settle after the click, so the mismatch error must appear
        // synchronously, before any request.
        assertTrue(texts().contains("Passwords do no match"));
        type(R.id.password2, "s3cret1");
        host.top().findViewById(R.id.btn_create).performClick();
        host.settle();
        // The current activity and its texts are the failure message, to show where the flow
        // stopped.
        assertTrue(host.top() + " " + texts(), host.top() instanceof AccountSetup);
        assertEquals(name, UserCache.getInstance().getCurrentUser().getUser());

        overflow("Sign out");
        assertTrue(host.top() instanceof DialogSignout);
        // Cancelling the sign-out dialog must leave the same user signed in.
        assertTrue(host.tap("Cancel"));
        host.settle();
        assertEquals(name, UserCache.getInstance().getCurrentUser().getUser());
        overflow("Sign out");
        assertTrue(host.tap("Sign out"));
        host.settle();
        assertTrue(host.top() instanceof AccountSetup);
        // Signing out returns to AccountSetup with an anonymous user in place of the named one.
        assertTrue(UserCache.getInstance().getCurrentUser().isAnonymous());

        overflow("Sign in");
        // A wrong password for an existing user and an unknown user name produce different error
        // texts.
        signIn(name, "wrong-one");
        assertTrue(texts().toString(), texts().contains("Incorrect password for user. Did you forget it?"));
        signIn("nobody-here", "wrong-one");
        assertTrue(texts().toString(), texts().contains("Username not found. Need help?"));
        signIn(name, "s3cret1");
        assertTrue(host.top() instanceof AccountSetup);
        assertEquals(name, UserCache.getInstance().getCurrentUser().getUser());
        host.pressMenu();
        // A Sign out entry in the menu popup confirms that the user is signed in again.
        assertTrue(AppHost.findText(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Sign out") != null);
    }

    @Test
    public void forgotSignInSendsTheReminder() throws Exception {
        String name = "forgetful" + UserCache.getInstance().getCurrentUser().getUser().substring(1);
        // The account is created through the server calls, not the screens, and MppNewUser runs
        // before the test signs in through the UI.
        com.handmark.mpp.server.MppSetUser create = new com.handmark.mpp.server.MppSetUser(null);
        create.setUsername(name);
        create.setPassword("s3cret1");
        create.setEmailaddress("forgetful@mail.example");
        create.run();
        new com.handmark.mpp.server.MppNewUser(null, false, false).run();
        overflow("Sign in");
        signIn(name, "wrong-one");
        TextView error = (TextView) host.top().findViewById(R.id.password_error);
        Spanned text = (Spanned) error.getText();
        // The error text is Spanned; clicking its first ClickableSpan directly stands for tapping
        // the link, and it opens the reminder screen.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(error);
        host.settle();
        assertTrue(texts().toString(), host.top().findViewById(R.id.btn_send) != null);
        // Sending with no email address raises the validation alert.
        host.top().findViewById(R.id.btn_send).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter a valid email address", shadowOf(alert).getMessage().toString());
        // The alert is dismissed before the valid address is typed and sent again.
        alert.dismiss();
        type(R.id.emailaddr, "reader@mail.example");
        host.top().findViewById(R.id.btn_send).performClick();
        host.settle();
        // After the reminder is sent, the flow returns to the sign-in form inside a
        // FragmentActivity.
        assertTrue(host.top() instanceof FragmentActivity);
        assertTrue("back on sign-in", host.top().findViewById(R.id.btn_signin) != null);
    }

    @Test
    public void aboutShowsTheAppAndSwitchesServers() throws Exception {
        String before = UserCache.getInstance().getCurrentUser().getUser();
        overflow("About");
        // About shows the distribution name and the current user id.
        assertTrue(texts().toString(), texts().contains("GoogleMarket"));
        assertTrue(texts().contains(before));
        assertTrue(host.tap("SEND FEEDBACK"));
        Intent chooser = shadowOf(host.top()).getNextStartedActivity();
        // Feedback starts a chooser, and the intent it wraps is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Three taps followed by a long press on the logo open the server dialog. Choosing qa_btn
        // sets the env_qa environment and creates a new, non-empty user, so the id differs from
        // the one saved before.
        for (int i = 0; i < 3; i++)
            host.top().findViewById(R.id.logo).performClick();
        host.top().findViewById(R.id.logo).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.qa_btn).performClick();
        host.settle();
        assertEquals(host.top().getString(R.string.env_qa), AppSettings.getEnvPref());
        assertNotEquals("a new user on the chosen server", before, UserCache.getInstance().getCurrentUser().getUser());
        assertFalse(UserCache.getInstance().getCurrentUser().getUser().isEmpty());
    }
}
