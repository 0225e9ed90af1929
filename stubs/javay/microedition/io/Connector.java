// Stand-in for the device's connector: hands on to MIDP's Connector, which has no sms: here.
package javay.microedition.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public final class Connector {
    public static Connection open(String name) throws IOException {
        return javax.microedition.io.Connector.open(name);
    }
}
