import org.junit.BeforeClass;

/** A 128x128 screen: the 120x80 view with its panel. */
public class Layout120x80Test extends LayoutTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("test80.jad", "128", "128");
    }
}
