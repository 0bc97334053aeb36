/*
 * Stand-in for the JSR-135 Manager, for the phone camera only: MicroEmulator's own Manager answers
 * createPlayer(String) with null, and a PC has no phone camera. createPlayer("capture://...") gives a
 * CapturePlayer (the camera); with the system property uc.camera=none the phone has no camera.
 * The program reaches this class, not MicroEmulator's: MicroEmulator's MIDlet class loader leaves javax.*
 * classes to the class path, where the program's classes come first. Only the member the browser calls is here.
 */
package javax.microedition.media;

public final class Manager {

    private Manager() {
    }

    public static Player createPlayer(String locator) throws MediaException {
        if (locator == null || !locator.startsWith("capture://") || "none".equals(System.getProperty("uc.camera"))) {
            throw new MediaException("No player for " + locator);
        }
        return new CapturePlayer();
    }
}
