package ru.elrirel.auth;

/** Password rules shared by the auth screen and the server-side EasyAuth bridge. */
public final class AuthPasswords {
    private AuthPasswords() {
    }

    public static boolean validCharacters(String value) {
        return value.chars().noneMatch(c -> Character.isISOControl(c) || c == '§');
    }

    /**
     * Escapes backslashes before quotes, so the backslashes added for quotes are not doubled
     * again.
     */
    public static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
