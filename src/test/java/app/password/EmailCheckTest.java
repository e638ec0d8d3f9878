package app.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Patterns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The e-mail check of the sign-in and sign-up forms (LoginViewModel, SignUpViewModel). */
@RunWith(RobolectricTestRunner.class)
public class EmailCheckTest {
    private final PatternValidator emailValidator = new PatternValidator(Patterns.EMAIL_ADDRESS);

    @Test
    public void acceptsAnAddressAndRejectsEmptyOrPartialInput() {
        assertTrue(emailValidator.matches("someone@mail.example"));
        assertFalse(emailValidator.matches(""));
        assertFalse(emailValidator.matches("someone@"));
        assertFalse(emailValidator.matches("write to someone@mail.example"));
    }
}
