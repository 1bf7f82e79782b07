/*
 * Stand-in for WelreNex's assets server (the client config's assets address): it answers each
 * file name under its path with a small PNG of one solid colour taken from the name.
 */
package loopback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class AssetService implements LoopbackAdServer.Route {

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) throws IOException {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new LoopbackAdServer.Response(200, "image/png", png.toByteArray());
    }
}
