// Stand-in for Android WebRTC (org.webrtc): no JVM build is served. Peer connections connect over a
// loopback TCP socket whose address the offer SDP carries; data channel messages are framed over it.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public static class IceServer {
        public final String uri, username, password;
        IceServer(String uri, String username, String password) { this.uri = uri; this.username = username; this.password = password; }
        public static Builder builder(String uri) { return new Builder(uri); }
        public static class Builder {
            private final String uri; private String username = "", password = "";
            Builder(String uri) { this.uri = uri; }
            public Builder setUsername(String u) { username = u; return this; }
            public Builder setPassword(String p) { password = p; return this; }
            public IceServer createIceServer() { return new IceServer(uri, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState newState) { }
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) { }
    }

    static final int FRAME_OPEN = 1, FRAME_MESSAGE = 2, FRAME_CLOSE = 3;
    private static final Pattern ADDRESS = Pattern.compile("a=x-loopback:([0-9.]+):(\\d+)");

    private final Observer observer;
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private volatile ServerSocket server;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile SessionDescription local, remote;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(this, label);
        channels.put(label, dc);
        if (out != null) { sendFrame(FRAME_OPEN, label, false, new byte[0]); dc.setState(DataChannel.State.OPEN); }
        return dc;
    }

    public void createOffer(SdpObserver obs, MediaConstraints constraints) {
        try {
            if (server == null) server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(server.getLocalPort())));
        } catch (IOException e) {
            obs.onCreateFailure(e.getMessage());
        }
    }

    public void createAnswer(SdpObserver obs, MediaConstraints constraints) {
        if (remote == null) { obs.onCreateFailure("no remote offer"); return; }
        obs.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\na=x-answer\r\n"));
    }

    private static String sdp(int port) { return "v=0\r\na=x-loopback:127.0.0.1:" + port + "\r\n"; }

    public void setLocalDescription(SdpObserver obs, SessionDescription sdp) {
        local = sdp;
        if (sdp.type == SessionDescription.Type.OFFER && server != null) {
            ServerSocket ss = server;
            start(() -> { try { attach(ss.accept()); } catch (IOException e) { fail(); } finally { closeQuietly(ss); } });
        } else if (sdp.type == SessionDescription.Type.ANSWER && remote != null) {
            Matcher m = ADDRESS.matcher(remote.description);
            if (m.find()) {
                String host = m.group(1); int port = Integer.parseInt(m.group(2));
                start(() -> { try { attach(new Socket(host, port)); } catch (IOException e) { fail(); } });
            }
        }
        if (obs != null) obs.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver obs, SessionDescription sdp) {
        remote = sdp;
        if (obs != null) obs.onSetSuccess();
    }

    public boolean addIceCandidate(IceCandidate candidate) { return candidate != null; }

    /** Reports the loopback pair as a host candidate pair, as WebRTC's stats name them. */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> map = new java.util.HashMap<>();
        if (socket != null) {
            map.put("L", new RTCStats(Map.of("candidateType", "host")));
            map.put("R", new RTCStats(Map.of("candidateType", "host")));
            map.put("P", new RTCStats(Map.of("localCandidateId", "L", "remoteCandidateId", "R", "state", "succeeded")));
        }
        callback.onStatsDelivered(new RTCStatsReport(map));
    }

    public PeerConnectionState connectionState() { return connectionState; }
    public SessionDescription getLocalDescription() { return local; }
    public SessionDescription getRemoteDescription() { return remote; }

    public void close() {
        Socket s = socket; socket = null; out = null;
        closeQuietly(s); closeQuietly(server);
        for (DataChannel dc : channels.values()) dc.setState(DataChannel.State.CLOSED);
        setConnectionState(PeerConnectionState.CLOSED);
    }

    public void dispose() { close(); }

    private void attach(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        socket = s;
        out = new DataOutputStream(s.getOutputStream());
        setConnectionState(PeerConnectionState.CONNECTED);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (String label : channels.keySet()) sendFrame(FRAME_OPEN, label, false, new byte[0]);
        for (DataChannel dc : channels.values()) dc.setState(DataChannel.State.OPEN);
        DataInputStream in = new DataInputStream(s.getInputStream());
        try {
            while (true) {
                int type = in.readByte();
                String label = in.readUTF();
                boolean binary = in.readBoolean();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                DataChannel dc = channels.get(label);
                if (type == FRAME_OPEN && dc == null) {
                    dc = new DataChannel(this, label);
                    channels.put(label, dc);
                    dc.setState(DataChannel.State.OPEN);
                    observer.onDataChannel(dc);
                } else if (type == FRAME_MESSAGE && dc != null) {
                    dc.deliver(binary, bytes);
                } else if (type == FRAME_CLOSE && dc != null) {
                    dc.setState(DataChannel.State.CLOSED);
                }
            }
        } catch (IOException end) {
            if (socket != null) { for (DataChannel dc : channels.values()) dc.setState(DataChannel.State.CLOSED); fail(); }
        }
    }

    synchronized boolean sendFrame(int type, String label, boolean binary, byte[] bytes) {
        DataOutputStream o = out;
        if (o == null) return false;
        try {
            o.writeByte(type); o.writeUTF(label); o.writeBoolean(binary); o.writeInt(bytes.length); o.write(bytes); o.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void fail() { setConnectionState(PeerConnectionState.FAILED); }

    private void setConnectionState(PeerConnectionState s) {
        if (connectionState == s) return;
        connectionState = s;
        observer.onConnectionChange(s);
    }

    private static void start(Runnable r) { Thread t = new Thread(r, "webrtc-loopback"); t.setDaemon(true); t.start(); }

    private static void closeQuietly(java.io.Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }
}
