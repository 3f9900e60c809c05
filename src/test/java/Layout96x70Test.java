import org.junit.BeforeClass;

/** A 128x120 screen: the 96x70 view with no panel. */
public class Layout96x70Test extends LayoutTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("test80.jad", "128", "120");
    }
}
