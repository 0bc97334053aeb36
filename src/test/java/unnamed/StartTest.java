/*
 * Starts the browser MIDlet on the emulator and checks that the LoadingCanvas splash appears in
 * mode 0 and then the AppContext main screen. That screen must be WebClient.controller and
 * AppContext.getInstance() at once, and it must have a left softkey. Phone.init is called
 * directly, as Phone.start is not used here.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cn.uc.application.app.WebClient;

public class StartTest {

    @Test
    public void splashThenMainScreen() throws Exception {
        Phone.init();
        WebClient m = new WebClient();
        MIDletBridge.getMIDletAccess(m).startApp();
        LoadingCanvas splash = (LoadingCanvas) Phone.waitFor(m, LoadingCanvas.class);
        assertEquals(0, splash.mode);
        AppContext main = (AppContext) Phone.waitFor(m, AppContext.class);
        assertSame(WebClient.controller, main);
        assertSame(AppContext.getInstance(), main);
        assertNotNull(main.currentView().getLeftSoftkey());
    }
}
