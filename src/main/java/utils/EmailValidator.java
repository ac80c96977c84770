package utils;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address typed at registration: local part, "@", a domain of
 * dot-separated labels ending in a top-level name of two or more letters.
 */
public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    public static boolean validate(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
