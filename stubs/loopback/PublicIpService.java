/*
 * Stand-in for the public-IP service that WelreNex's NetworkUtils asks: it answers the caller's
 * address as plain text. A loopback server's callers all come from the loopback address.
 */
package loopback;

import java.net.InetAddress;

public final class PublicIpService implements LoopbackAdServer.Route {

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) {
        return LoopbackAdServer.Response.text(200, "text/plain", InetAddress.getLoopbackAddress().getHostAddress() + "\n");
    }
}
