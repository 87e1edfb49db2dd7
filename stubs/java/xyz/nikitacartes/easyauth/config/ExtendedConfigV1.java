// Stand-in for EasyAuth's extended config (config/EasyAuth/extended.json in the server folder).
package xyz.nikitacartes.easyauth.config;

import java.util.ArrayList;
import java.util.List;

public final class ExtendedConfigV1 {
    public int minPasswordLength = 4;
    /** -1 for no upper limit. */
    public int maxPasswordLength = -1;
    /** Custom payload channels a client may use before signing in. */
    public List<String> allowedCustomPackets = new ArrayList<>();
}
