/*
 * Returns a string decoded on each call from a fixed Base64 constant, read as UTF-8.
 */
package yads;

import android.util.Base64;

import kotlin.text.Charsets;

public final class ll1 {
    public final String a() {
        return new String(Base64.decode("T01YLmdvb2dsZS5yYXcuZGVjb2Rlcg==", 0), Charsets.UTF_8);
    }
}
