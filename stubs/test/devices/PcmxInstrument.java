// Stand-in for the PCMx pipe-survey locator (the instrument), playing the remote side of Robolectric's
// Bluetooth sockets: its Bluetooth name is its serial; it connects to the phone's RFCOMM server
// socket, pushes one "$<record>*hh" line per log record and closes the link.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class PcmxInstrument {

    private final BluetoothDevice mDevice;

    public PcmxInstrument(String serial) {
        int h = serial.hashCode();
        mDevice = ShadowBluetoothDevice.newInstance(
                String.format(Locale.US, "00:11:22:33:%02X:%02X", (h >> 8) & 0xFF, h & 0xFF));
        shadowOf(mDevice).setName(serial);
    }

    /**
     * The line of one format-1 log record (firmware 1.0.3, PCM mode, 4 Hz): depth F1 in m and
     * signal current F8 in A, logged at utcMillis with a GPS fix at latitude, longitude.
     */
    public String record(int index, float depth, float current, double latitude, double longitude, long utcMillis) {
        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        t.setTimeInMillis(utcMillis);
        String body = String.join(",", "PCMx", "1", "1.0.3", String.valueOf(index), "PCM", "4", "L" + index, "1",
                String.format(Locale.US, "%.2f", depth), "0.0", "0.0000", "0.00", "0", "0", "0", "0.0",
                String.format(Locale.US, "%.4f", current), "0",
                String.valueOf(t.get(Calendar.DAY_OF_MONTH)), String.valueOf(t.get(Calendar.MONTH) + 1),
                String.valueOf(t.get(Calendar.YEAR)),
                String.format(Locale.US, "%d%02d%02d.%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE),
                        t.get(Calendar.SECOND), t.get(Calendar.MILLISECOND) / 10),
                "0", "1", String.format(Locale.US, "%.6f", latitude), String.format(Locale.US, "%.6f", longitude),
                "1", "9", "0.9", "0.0");
        return line(body);
    }

    /** The "$<body>*hh" line of a record body: the checksum is the XOR of every body character, as two hex digits. */
    public static String line(String body) {
        int chk = 0;
        for (char c : body.toCharArray()) {
            chk ^= c;
        }
        return "$" + body + String.format(Locale.US, "*%02X", chk);
    }

    /** Connects to the server socket, writes the lines and closes the link. */
    public void send(BluetoothServerSocket server, String... lines) throws IOException {
        BluetoothSocket socket = shadowOf(server).deviceConnected(mDevice);
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        for (String line : lines) {
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        out.close();
    }
}
