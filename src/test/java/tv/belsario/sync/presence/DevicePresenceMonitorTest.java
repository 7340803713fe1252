/*
 * Drives DevicePresenceMonitor with short timeouts on a real single-thread scheduler. Callbacks
 * append connect, disconnect and warning events to a list, and tests poll that list until the
 * timed checks catch up. The monitor reports nothing before start and connects a device only once
 * however often it is updated. It warns twice about a silent device and then removes it, and on
 * stop it disconnects every device still tracked. PresenceConfig.Builder rejects bad timings, and
 * the type parsers fall back to UNKNOWN.
 */
package tv.belsario.sync.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.belsario.sync.member.MemberType;
import tv.belsario.sync.member.MemberTypeKt;

@RunWith(RobolectricTestRunner.class)
public class DevicePresenceMonitorTest {

    /**
     * Callbacks run on the scheduler thread while the test reads on its own thread, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own monitor and executor;
     * timeouts of 300, 700 and 1500 ms checked every 20 ms keep the whole warn-then-remove
     * sequence well inside the 10-second wait.
     */
    private final DevicePresenceMonitor monitor = new DevicePresenceMonitor(
            new PresenceConfig.Builder().setFirstWarningTimeoutMs(300).setSecondWarningTimeoutMs(700)
                    .setRemovalTimeoutMs(1500).setCheckIntervalMs(20).build(),
            Executors.newSingleThreadScheduledExecutor());

    private final DevicePresenceMonitor.PresenceCallback callback = new DevicePresenceMonitor.PresenceCallback() {
        @Override
        public void onDeviceConnected(Device device) {
            events.add("connected " + device.getDeviceId());
        }

        @Override
        public void onDeviceDisconnected(Device device) {
            events.add("disconnected " + device.getDeviceId());
        }
    };

    private static Device device(String id) {
        return new Device(id, null, null, "TV " + id, null, null, null, DeviceType.ANDROID_MOBILE, false, true, null, null);
    }

    /**
     * Polls every 10 ms up to a 10-second deadline and returns without failing, so a timeout shows
     * up as the next assertion failing.
     */
    private void awaitEvents(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // Every test ends with stop, which disconnects any devices that are still tracked.
        monitor.stop();
    }

    @Test
    public void tracksDevicesWarnsThenRemovesThem() throws Exception {
        monitor.addCallback(callback);
        monitor.addWarningCallback(() -> events.add("warning"));
        monitor.updateDevice("d1", device("d1"));
        // Before start, an update fires no callback.
        assertTrue(events.isEmpty());

        monitor.start();
        monitor.updateDevice("d1", device("d1"));
        monitor.updateDevice("d1", device("d1"));
        // Two updates after start give a single connected event, and it is already in the list
        // without waiting, so it is delivered before updateDevice returns.
        assertEquals(List.of("connected d1"), events);
        assertTrue(monitor.hasDevice("d1"));

        awaitEvents(4);
        // With no further updates, d1 passes the first and second warning timeouts, each firing
        // the warning callback once, and is then removed.
        assertEquals(List.of("connected d1", "warning", "warning", "disconnected d1"), events);
        assertFalse(monitor.hasConnectedDevices());
    }

    @Test
    public void removalAndStopNotifyEachDeviceOnceAndItStartsAgain() throws Exception {
        monitor.addCallback(callback);
        monitor.start();
        monitor.updateDevice("d1", device("d1"));
        monitor.updateDevice("d2", device("d2"));
        assertEquals(2, monitor.getDeviceCount());

        monitor.removeDevice("d1");
        // Removing an ID that is already gone does nothing, so d1 is disconnected only once.
        monitor.removeDevice("d1");
        monitor.stop();
        // stop disconnects the remaining d2, so each device gets exactly one disconnect, in this
        // order.
        assertEquals(List.of("connected d1", "connected d2", "disconnected d1", "disconnected d2"), events);
        assertEquals(0, monitor.getDeviceCount());

        // The monitor can start again after stop, and its timed checks run again: d3 connects at
        // index 4 and times out to a disconnect at index 5 (no warning callback is registered in
        // this test).
        monitor.start();
        monitor.updateDevice("d3", device("d3"));
        assertEquals("connected d3", events.get(4));
        awaitEvents(6);
        assertEquals("disconnected d3", events.get(5));
    }

    @Test
    public void configRulesAndTypeParsing() {
        // The builder's defaults equal createDefault, and PresenceConfig compares by value.
        assertEquals(PresenceConfig.Companion.createDefault(), new PresenceConfig.Builder().build());
        // A 50000 ms first warning or removal timeout is rejected even with every other setting
        // left at its default.
        assertThrows(IllegalArgumentException.class, () -> new PresenceConfig.Builder().setFirstWarningTimeoutMs(50000).build());
        assertThrows(IllegalArgumentException.class, () -> new PresenceConfig.Builder().setRemovalTimeoutMs(50000).build());
        assertThrows(IllegalArgumentException.class, () -> new PresenceConfig.Builder().setCheckIntervalMs(0).build());

        assertEquals(DeviceType.IOS, DeviceTypeKt.fromValue("iOS"));
        // Unrecognized strings give UNKNOWN instead of throwing.
        assertEquals(DeviceType.UNKNOWN, DeviceTypeKt.fromValue("android"));
        assertEquals(MemberType.SAMSUNG_TIZEN, MemberTypeKt.fromValue("SamsungTizen"));
        assertEquals(MemberType.UNKNOWN, MemberTypeKt.fromValue("roku"));
        // ROKU counts as a screen, and UNKNOWN does not.
        assertTrue(MemberType.ROKU.isScreen());
        assertFalse(MemberType.UNKNOWN.isScreen());

        // Devices that differ in display name, type and one flag still compare equal, so those
        // fields take no part in equality.
        assertEquals(device("x"), new Device("x", null, null, null, null, null, null, DeviceType.IOS, false, false, null, null));
        // With a null display name, getDisplayName falls back to the device ID.
        assertEquals("x", new Device("x", null, null, null, null, null, null, DeviceType.IOS, false, false, null, null).getDisplayName());
    }
}
