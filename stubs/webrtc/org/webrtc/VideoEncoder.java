// Stand-in for Google's WebRTC Android API (org.webrtc), written from this app's calls; see README, "Stand-ins in stubs/".
// An encoder; the stand-in has none (no media).
package org.webrtc;

public interface VideoEncoder {}
