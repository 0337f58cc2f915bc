/*
 * Stand-in for the BDI unit, the Bluetooth bead-data box that the app drives (notes/hosts.md, 1). A
 * plain device: it answers each line of the XML line protocol at once, exactly once, from its own
 * state (identity, bead counter, the active bead, its sensors, the unlock code it handed out), and
 * in bootloader mode it answers '#' with its BDIBOOT line and takes the next write as the firmware
 * image. The run sets its state and how a bead ends (endBead); it follows no other rule of the real
 * unit's firmware. pair() bonds it to Robolectric's default adapter beside the units paired before,
 * and ShadowBdiSocket links each RFCOMM socket of the app to the unit of the device it was made for.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BdiUnit {
    private static final String NO_BEAD = "BS000:No bead issued";
    private static final String IN_PROGRESS = "BS001:Bead in progress";
    private static final String NOTHING_TO_UPLOAD = "BS100:No bead to upload";
    private static final String NOT_READY = "BS101:Bead not ready";
    private static final Pattern COMMAND = Pattern.compile("<BDI><(\\w+)>(.*)</\\1></BDI>");
    private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

    /** The paired units by address: an RFCOMM socket reaches the one of its remote device. */
    static final Map<String, BdiUnit> paired = new ConcurrentHashMap<>();

    public enum Mode { NORMAL, BOOTLOADER }

    // Identity and set-up, as the run gives them; QueryHardware and the BDIBOOT line read them.
    public final String unitName;
    public final String mac;
    public String serial = "";
    public String machineId = "";
    public String assetNo = "";
    public long beads;
    public String fwVersion;
    public String fwType = "";
    public String blVersion = "";
    public int mmPerRev;
    public int countsPerRev;
    public boolean allowLockdown;
    /** Commands (by their element's name) that the unit leaves unanswered, as when a line is lost. */
    public final Set<String> unanswered = ConcurrentHashMap.newKeySet();

    // Sensors ("1" on the wire when true) and counters, as the run drives them.
    public boolean lever, inSwitch, outSwitch, splitSensor;
    public long rotary, splits;

    // State the unit keeps.
    private Mode mode = Mode.NORMAL;
    private boolean powered = true;
    private boolean lockedDown;
    private String beadUuid;
    private int beadNo;
    private String status = NO_BEAD;
    private String uploadStatus = NOTHING_TO_UPLOAD;
    private List<String> failureTypes = new ArrayList<>();
    private List<String> failureCauses = new ArrayList<>();
    private List<String> log = new ArrayList<>();
    private int publicKey;
    private byte[] image;
    private Link link;
    private final Random random = new Random();

    public BdiUnit(String unitName, String mac) {
        this.unitName = unitName;
        this.mac = mac;
    }

    /** Makes the default adapter enabled with this unit bonded beside the others, and routes its device's RFCOMM sockets here. */
    public static BdiUnit pair(BdiUnit unit) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(unit.mac);
        shadowOf(device).setName(unit.unitName);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        paired.put(unit.mac, unit);
        return unit;
    }

    /**
     * Ends the active bead as the run says: codes as "CODE:Description"; failureTypes go out as
     * BeadInfo's FailureStatus and the log's FailureType, failureCauses as its FailureCause; the
     * first log row is the DataFormat line, the others are its LogEntry rows.
     */
    public synchronized void endBead(String status, String uploadStatus, List<String> failureTypes, List<String> failureCauses, List<String> log) {
        this.status = status;
        this.uploadStatus = uploadStatus;
        this.failureTypes = new ArrayList<>(failureTypes);
        this.failureCauses = new ArrayList<>(failureCauses);
        this.log = new ArrayList<>(log);
    }

    /** Switched off: the link drops (reads and writes fail) and the phone's stack reports the ACL disconnect. */
    public void powerOff() {
        synchronized (this) {
            powered = false;
            if (link != null)
                link.open = false;
            notifyAll();
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Switched on again: it still holds its bead and takes a new link. */
    public synchronized void powerOn() { powered = true; }

    /** Started in its bootloader, as a unit without working firmware is. */
    public synchronized void enterBootloader() { mode = Mode.BOOTLOADER; }

    public synchronized Mode getMode() { return mode; }
    public synchronized boolean isLockedDown() { return lockedDown; }
    public synchronized String getStatus() { return status; }
    public synchronized String getBeadUuid() { return beadUuid; }
    /** The last firmware image received, without the line delimiter the app appends. */
    public synchronized byte[] getImage() { return image; }

    /** A new RFCOMM link to this unit (the app's socket connect). */
    synchronized Link connect() throws IOException {
        if (!powered)
            throw new IOException("read failed, socket might closed or timeout");
        if (link != null)
            link.open = false;
        link = new Link();
        return link;
    }

    /** What arrives over the link: lines in normal mode; '#' or one whole image write in the bootloader. */
    private synchronized void received(Link from, byte[] bytes) {
        if (mode == Mode.BOOTLOADER) {
            if (new String(bytes, StandardCharsets.UTF_8).equals("#\n")) {
                from.send(String.format("BDIBOOT,BL %s,FW %s,SN %s,MAC %s", blVersion, fwVersion == null ? "NONE" : fwVersion, serial, mac));
            } else {
                image = Arrays.copyOf(bytes, bytes[bytes.length - 1] == '\n' ? bytes.length - 1 : bytes.length);
                mode = Mode.NORMAL;
                from.send("FWUPDATE,OK");
            }
            return;
        }
        for (byte b : bytes) {
            if (b != '\n') {
                from.line.write(b);
                continue;
            }
            String reply = answer(new String(from.line.toByteArray(), StandardCharsets.UTF_8));
            from.line.reset();
            if (reply != null)
                from.send("<BDI>" + reply + "</BDI>");
        }
    }

    /** The reply body for one command line, or null for a line that is not a command (the '#' probe) or is left unanswered. */
    private String answer(String line) {
        Matcher command = COMMAND.matcher(line);
        if (!command.matches() || unanswered.contains(command.group(1)))
            return null;
        String body = command.group(2);
        switch (command.group(1)) {
            case "QueryHardware":
                return element("UnitName", unitName) + element("MachineID", machineId) + element("BDIAssetNo", assetNo)
                        + element("BDIBeads", beads) + element("FWVersion", fwVersion) + element("FWType", fwType)
                        + element("MMPerRev", mmPerRev) + element("CountsPerRev", countsPerRev) + element("AllowLockdown", allowLockdown);
            case "QueryBead":
                return queryBead(body);
            case "IssueBead":
                Matcher uuid = ELEMENT.matcher(body);
                if (!uuid.matches() || !uuid.group(1).equals("BeadUUID"))
                    return null;
                beadUuid = uuid.group(2);
                beadNo = (int) ++beads;
                status = IN_PROGRESS;
                uploadStatus = NOT_READY;
                failureTypes.clear();
                failureCauses.clear();
                log.clear();
                lockedDown = allowLockdown;
                return element("MachineID", machineId) + element("BeadNo", beadNo) + element("BeadUUID", beadUuid);
            case "ReleaseLockDown":
                if (!body.isEmpty())
                    return element("Error", "ER100:Unknown command");
                lockedDown = false;
                return element("ReleaseLockDown", "OK");
            case "UnlockCode":
                publicKey = 100000 + random.nextInt(900000);
                return element("UnlockCode", publicKey);
            case "ClearBead":
                Matcher code = ELEMENT.matcher(body);
                if (publicKey == 0 || !code.matches() || !code.group(2).equals(Integer.toString(accessCode(publicKey))))
                    return element("Error", "Access code not accepted");
                beadUuid = null;
                beadNo = 0;
                status = NO_BEAD;
                uploadStatus = NOTHING_TO_UPLOAD;
                failureTypes.clear();
                failureCauses.clear();
                log.clear();
                return element("ClearBead", "OK");
            case "Query":
                StringBuilder values = new StringBuilder();
                Matcher query = ELEMENT.matcher(line);
                while (query.find())
                    values.append(query.group(2).equals("QueryAll") ? sensors() : element(query.group(2), sensor(query.group(2))));
                return values.toString();
            case "Reset":
                return element("Reset", "OK");
            case "Ping":
                return element("Ping", "OK");
            case "BootLoader":
                mode = Mode.BOOTLOADER;
                return element("BootLoader", "OK");
            default:
                return null;
        }
    }

    private String queryBead(String body) {
        Matcher query = ELEMENT.matcher(body);
        if (!query.matches())
            return null;
        switch (query.group(1)) {
            case "BeadStatus":
                return element("Status", status);
            case "BeadInfo":
                StringBuilder info = new StringBuilder();
                if (beadUuid != null)
                    info.append(element("BeadUUID", beadUuid)).append(element("BeadNo", beadNo));
                info.append(element("Status", status)).append(element("UploadStatus", uploadStatus));
                for (String failure : failureTypes)
                    info.append(element("FailureStatus", failure));
                return info.toString();
            case "SendBeadLog":
                if (beadUuid == null)
                    return element("Error", "ER108:No bead");
                if (!beadUuid.equalsIgnoreCase(query.group(2)))
                    return element("Error", "ER102:UUID not recognised");
                StringBuilder beadLog = new StringBuilder(element("BeadUUID", beadUuid) + element("BeadNo", beadNo)
                        + element("BeadSplits", splits) + element("LogSize", Math.max(log.size() - 1, 0)));
                if (!failureTypes.isEmpty() || !failureCauses.isEmpty()) {
                    beadLog.append("<FailureStatus>");
                    for (String failure : failureTypes)
                        beadLog.append(element("FailureType", failure));
                    for (String cause : failureCauses)
                        beadLog.append(element("FailureCause", cause));
                    beadLog.append("</FailureStatus>");
                }
                if (!log.isEmpty()) {
                    beadLog.append("<BeadLog>").append(element("DataFormat", log.get(0)));
                    for (String row : log.subList(1, log.size()))
                        beadLog.append(element("LogEntry", row));
                    beadLog.append("</BeadLog>");
                }
                return beadLog.toString();
            default:
                return null;
        }
    }

    private String sensors() {
        StringBuilder values = new StringBuilder();
        for (String name : new String[]{"InSwitch", "OutSwitch", "Lever", "SplitSensor", "BeadSplits", "RotaryCount"})
            values.append(element(name, sensor(name)));
        return values.toString();
    }

    private Object sensor(String name) {
        switch (name) {
            case "InSwitch": return inSwitch ? 1 : 0;
            case "OutSwitch": return outSwitch ? 1 : 0;
            case "Lever": return lever ? 1 : 0;
            case "SplitSensor": return splitSensor ? 1 : 0;
            case "BeadSplits": return splits;
            case "RotaryCount": return rotary;
            default: return null;
        }
    }

    /** One element with no space around it; an empty value is written self-closing, never as <X></X>. */
    private static String element(String tag, Object value) {
        String text = value == null ? "" : value.toString();
        return text.isEmpty() ? "<" + tag + "/>" : "<" + tag + ">" + text + "</" + tag + ">";
    }

    /** The access code that goes with public code AABBCC: p = (AA*BB mod 256) + 100, then p and (AA*CC mod 256) + p written one after the other. */
    private static int accessCode(int publicKey) {
        int aa = publicKey / 10000, bb = publicKey / 100 % 100, cc = publicKey % 100;
        int p = (aa * bb) % 256 + 100;
        return Integer.parseInt(p + "" + ((aa * cc) % 256 + p));
    }

    /**
     * One RFCOMM link. Each write reaches the unit at once on the writer's thread; the replies wait
     * in a buffer that any thread may read, and available() tells how much is there.
     */
    final class Link {
        private final ArrayDeque<Byte> replies = new ArrayDeque<>();
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private volatile boolean open = true;

        private void send(String reply) {
            for (byte b : (reply + "\n").getBytes(StandardCharsets.UTF_8))
                replies.add(b);
            BdiUnit.this.notifyAll();
        }

        private void check() throws IOException {
            if (!open)
                throw new IOException("socket closed");
        }

        final InputStream in = new InputStream() {
            @Override
            public int available() throws IOException {
                synchronized (BdiUnit.this) {
                    check();
                    return replies.size();
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                synchronized (BdiUnit.this) {
                    while (replies.isEmpty()) {
                        check();
                        try {
                            BdiUnit.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    int count = Math.min(length, replies.size());
                    for (int i = 0; i < count; i++)
                        buffer[offset + i] = replies.poll();
                    return count;
                }
            }

            @Override
            public void close() { Link.this.close(); }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                check();
                received(Link.this, Arrays.copyOfRange(bytes, offset, offset + length));
            }

            @Override
            public void close() { Link.this.close(); }
        };

        boolean isOpen() { return open; }

        void close() {
            synchronized (BdiUnit.this) {
                open = false;
                BdiUnit.this.notifyAll();
            }
        }
    }
}
