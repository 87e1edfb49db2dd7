// Stand-in for Simple Voice Chat's Group: a named voice group.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface Group {
    UUID getId();

    String getName();
}
