// Stand-in for EasyAuth's PlayerEntryV1: one account as stored in EasyAuth's database (Gson fields).
package xyz.nikitacartes.easyauth.storage;

public final class PlayerEntryV1 {
    public String username;
    /** Salted password hash ("sha256:<salt>:<hash>", Base64), or "" while not registered. */
    public String password = "";
    /** A fixed UUID for the account, or null/empty for the offline-mode UUID of the name. */
    public String forcedUuid;
    public long registrationDate;

    public PlayerEntryV1() {
    }

    public PlayerEntryV1(String username) {
        this.username = username;
    }
}
