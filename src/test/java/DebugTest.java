import org.junit.Test;
import javax.microedition.lcdui.Image;
public class DebugTest {
    static void save(String name) throws Exception {
        java.lang.reflect.Field f = Harness.class.getDeclaredField("canvas"); f.setAccessible(true);
        Image img = (Image) f.get(null);
        int[] rgb = new int[240*320]; img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/shots/" + name + ".png"));
    }
    @Test
    public void t() throws Exception {
        Harness.newGame();
        Harness.frames(3); save("play");
        Harness.press(4096); Harness.frames(2); save("main");
        Harness.press(16384); Harness.frames(2); save("bag");
        Harness.press(8192); Harness.frames(2); 
        Harness.press(8); Harness.press(16384); Harness.frames(2); save("skills");
        Harness.press(8192); Harness.frames(2);
        Harness.press(8); Harness.press(16384); Harness.frames(2); save("shop");
        Harness.press(2); Harness.press(2); Harness.press(2); Harness.frames(2); save("shop2");
        Harness.press(8192); Harness.frames(2);
        Harness.press(8); Harness.press(16384); Harness.frames(2); save("system");
        Harness.press(2); Harness.press(2); Harness.press(2); Harness.press(16384); Harness.frames(5); save("help");
    }
}
