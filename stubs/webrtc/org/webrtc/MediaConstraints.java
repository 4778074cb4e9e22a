// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// The constraints are kept but change nothing: offers name the tracks that were added.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public List<KeyValuePair> mandatory = new ArrayList<>();
  public List<KeyValuePair> optional = new ArrayList<>();
}
