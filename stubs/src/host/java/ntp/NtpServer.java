// Stand-in for the public NTP time servers that MyActivity.getNetworkTime asks: a UDP server on
// 127.0.0.1, port 123 (the port the app's NTPUDPClient uses; binding it needs root), answering
// each request with this machine's clock, built on commons-net's NTP packet classes. The app's
// server names are fixed, so a JVM resolves one of them to 127.0.0.1 with a hosts file
// (-Djdk.net.hosts.file, as the tests do; see README).
package ntp;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpServer {
    private static DatagramSocket socket;

    /** A test's own call: starts answering on 127.0.0.1:123. */
    public static synchronized void start() throws IOException {
        if (socket != null) return;
        DatagramSocket s = new DatagramSocket(NtpV3Packet.NTP_PORT, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(s), "ntp-stand-in");
        thread.setDaemon(true);
        thread.start();
        socket = s;
    }

    /** A test's own call: stops answering. */
    public static synchronized void stop() {
        if (socket != null) socket.close();
        socket = null;
    }

    private static void serve(DatagramSocket s) {
        NtpV3Impl request = new NtpV3Impl();
        try {
            while (true) {
                s.receive(request.getDatagramPacket());
                TimeStamp received = TimeStamp.getCurrentTime();
                NtpV3Impl answer = new NtpV3Impl();
                answer.setMode(NtpV3Packet.MODE_SERVER);
                answer.setVersion(request.getVersion());
                answer.setStratum(1);
                answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                // Reference time is each request's arrival, unlike a real server, where it marks
                // the clock's last synchronisation.
                answer.setReferenceTime(received);
                answer.setReceiveTimeStamp(received);
                answer.setTransmitTime(TimeStamp.getCurrentTime());
                DatagramPacket packet = answer.getDatagramPacket();
                packet.setSocketAddress(request.getDatagramPacket().getSocketAddress());
                s.send(packet);
            }
        } catch (IOException closed) {
            // stop() closed the socket
        }
    }
}
