/*
 * Inflates the registration layout into a bare AppCompatActivity and fills its three fields. Each
 * test then calls validateInput and reads the error from the field expected to refuse the input.
 * Neither a server nor a session is involved.
 */
package com.valnonix.slim.im.views.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;

import com.valnonix.slim.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The registration form's checks, on its own layout: e-mail, password length and the repeated password.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterFormViewTest {
    /**
     * Rebuilt before each test, so no error text from one test remains visible in the next.
     */
    private AccountRegisterFormView form;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The fragment's layout is inflated directly, so the form's checks run without the
        // fragment or its host.
        activity.setContentView(R.layout.account_setup_register_account_fragment);
        form = (AccountRegisterFormView) activity.findViewById(R.id.account_setup_account_register_view);
    }

    /**
     * Fills all three fields, requires validation to fail, and returns only the errorField's
     * error; errors on the other fields are not checked.
     */
    private CharSequence fill(String email, String password, String again, int errorField) {
        input(R.id.account_setup_email_et).getEditText().setText(email);
        input(R.id.account_setup_password_et).getEditText().setText(password);
        input(R.id.account_setup_password_again_et).getEditText().setText(again);
        assertFalse(form.validateInput());
        return input(errorField).getError();
    }

    /**
     * The ids name the TextInputLayouts, not their EditTexts, which is why callers go through
     * getEditText.
     */
    private TextInputLayout input(int id) {
        return (TextInputLayout) form.findViewById(id);
    }

    @Test
    public void acceptsAWellFormedRegistration() {
        input(R.id.account_setup_email_et).getEditText().setText("ann@example.com");
        input(R.id.account_setup_password_et).getEditText().setText("secret1");
        input(R.id.account_setup_password_again_et).getEditText().setText("secret1");

        assertTrue(form.validateInput());
        // The repeat field is where a mismatch would show, so a null error there confirms the two
        // passwords matched.
        assertNull(input(R.id.account_setup_password_again_et).getError());
        assertEquals("ann@example.com", form.getEmail());
    }

    @Test
    public void refusesEmptyOrMalformedEmail() {
        // Both an empty address and "ann@", which has no domain, must be refused on the email
        // field.
        assertEquals("Email cannot be empty", fill("", "secret1", "secret1", R.id.account_setup_email_et));
        assertEquals("Enter a valid email address", fill("ann@", "secret1", "secret1", R.id.account_setup_email_et));
    }

    @Test
    public void refusesPasswordsOutOfLengthOrNotMatching() {
        // "12345" is 5 characters, one below the minimum of 6; toString is needed because the
        // error may be a formatted CharSequence.
        assertEquals("密码 must be 6 to 16 characters long",
                fill("ann@example.com", "12345", "12345", R.id.account_setup_password_et).toString());
        // Both passwords are 7 characters and pass the length check, so only the match check can
        // refuse them.
        assertEquals("Passwords do not match",
                fill("ann@example.com", "secret1", "secret2", R.id.account_setup_password_again_et));
    }
}
