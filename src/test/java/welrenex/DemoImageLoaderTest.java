/*
 * Shows that DemoImageLoader's close supplier reads the close file from the synced assets
 * directory each time get is called. With no file it throws ConversionException, and once a single
 * byte is written there it returns a non-null value.
 */
package welrenex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoImageLoaderTest {

    @Test
    public void imagesAreOpenedFromTheAssetsDirectory() throws Exception {
        AndroidEnvironment env = new AndroidEnvironment(RuntimeEnvironment.getApplication());
        DemoImageLoader loader = new DemoImageLoader(env);
        try {
            loader.close.get();
            fail("no close image yet");
        } catch (ConversionException expected) {
        }
        Files.write(new File(FileUtil.resolve("postitial-configuration/postitial-assets", env), "close").toPath(), new byte[] {1});
        assertNotNull(loader.close.get());
    }
}
