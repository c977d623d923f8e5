/*
 * Drives MainActivity end to end on Robolectric shadows: phone() sets up a fake BLE adapter, a
 * fake orientation sensor and granted permissions before each test. Helpers then advertise
 * devices, complete the GATT link, and press, click or tilt controls. What the app writes to the
 * car is recovered from its log rather than from the GATT, and sent() clears that log. Call it
 * between actions so that each letter is charged to the right step. Most tests begin with
 * connected(), which relies on the app connecting by itself to a nearby device.
 */
package com.ixvavo.keyes_arm_car;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/**
 * The jobs of the app, each from MainActivity as Robolectric starts it from the manifest.
 * Robolectric's Bluetooth shadows play the car's BLE module, its sensor shadow the orientation
 * sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The runtime permissions the activity requests at start, in the order its request lists them.
     * The results passed to answer() line up with this order.
     */
    private static final String[] PERMISSIONS = {ACCESS_FINE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT};
    /**
     * The car's address and an unrelated second device's address; list tests match them in the row
     * text.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private static final String PHONE = "66:77:88:99:AA:BB";

    /**
     * JUnit builds a fresh instance per test, so these fields bind to the application and system
     * managers of that test's own Robolectric environment.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter bluetooth =
            ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    /**
     * tilt() stamps every event with this same instance, and phone() adds it to the sensor manager
     * before any activity starts.
     */
    private final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void phone() {
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(application).grantPermissions(PERMISSIONS);
    }

    private void start() {
        // When setup() returns, the permission check, the enable prompt or the automatic scan has
        // already run. Calling start() again builds a second activity and replaces both fields.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private BluetoothDevice device(String address, String name) {
        // The name is set on the device's shadow; null is allowed and stands for a device that
        // advertises without a name.
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void advertise(BluetoothDevice device, int rssi) {
        // Feeds one advertisement with an empty scan record to the app's scan callback.
        // getSingleLeScanCallback needs exactly one registered callback, so this only works while
        // the app is scanning.
        shadowOf(bluetooth).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
    }

    private boolean scanning() {
        // A scan counts as running while any LE scan callback is registered with the shadow
        // adapter.
        return !shadowOf(bluetooth).getLeScanCallbacks().isEmpty();
    }

    private void idle() {
        // Runs everything on the main looper that is due now. Delayed work such as the scan
        // timeout needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The car's module answers the connection and offers its FFE0 service with FFE1 in it. */
    private BluetoothGatt linkUp(BluetoothDevice car) {
        // Takes the first GATT opened for this device, so it must be called after the app has
        // begun connecting to it.
        BluetoothGatt gatt = shadowOf(car).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The app reads the characteristic once it is found, and a test checks that this value
        // came back from that read.
        characteristic.setValue("k");
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Reporting the connection lets the app discover the service added above, and idle() then
        // runs whatever that work queued on the main looper.
        shadowOf(gatt).notifyConnection(car.getAddress());
        idle();
        return gatt;
    }

    /** Starts the app and lets the car, close by, connect itself. */
    private BluetoothGatt connected() {
        start();
        BluetoothDevice car = device(CAR, "HMSoft");
        // In these tests -60 only lists the car while -40 makes the app connect, so the app's
        // signal threshold lies between those values.
        advertise(car, -40);
        return linkUp(car);
    }

    /** The letters written to the car since the last call, read from the app's write log. */
    private String sent() {
        StringBuilder letters = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // Each write is logged as the prefix plus the byte in hex. Parsing base 16 and casting
            // to char turns 46 back into F. This assumes each line carries one byte.
            if (item.msg.startsWith("write value: ")) {
                letters.append((char) Integer.parseInt(item.msg.substring("write value: ".length()), 16));
            }
        }
        // Clearing makes each call return only what was written since the previous call.
        ShadowLog.clear();
        return letters.toString();
    }

    /**
     * Sends a touch-down, collects the writes, then a touch-up, and returns both as held/released,
     * for example F/S. A lone / means nothing was written on either event.
     */
    private String press(int id) {
        View button = activity.findViewById(id);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        String held = sent();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return held + "/" + sent();
    }

    private String click(int id) {
        // performClick runs the click listener without dispatching touch events. Buttons that act
        // on touch-down and touch-up need press() instead.
        activity.findViewById(id).performClick();
        return sent();
    }

    private String tilt(float azimuth, float tilt, float roll) {
        // The reading's values are azimuth, tilt and roll in that order, and the return value is
        // what the app wrote in reply.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[] {azimuth, tilt, roll}).setTimestamp(1).build());
        return sent();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView deviceList() {
        // Clicking scan opens the device dialog and also starts a fresh scan; one test relies on
        // that scan.
        activity.findViewById(R.id.scan).performClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void opensOnTheControlScreenWithDisconnectDisabled() {
        start();
        // Every control must be visible and carry a non-blank label before any connection exists.
        int[] buttons = {R.id.scan, R.id.disconnect, R.id.f1, R.id.b1, R.id.l1, R.id.r1, R.id.add, R.id.subtract,
                R.id.f2, R.id.b2, R.id.l2, R.id.r2, R.id.open2, R.id.close2, R.id.f3, R.id.b3, R.id.run, R.id.memory,
                R.id.auto, R.id.avoid_4wd, R.id.follow_4wd, R.id.xyz_4wd};
        for (int id : buttons) {
            Button button = activity.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().trim().isEmpty());
        }
        for (int id : new int[] {R.id.xyz_x, R.id.xyz_y, R.id.xyz_z}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Disconnect starts disabled because there is no link yet.
        assertFalse(activity.findViewById(R.id.disconnect).isEnabled());
    }

    /** Answers the last permission request the way the system does. */
    private void answer(int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric surfaces the permission request as an activity started for result. The
        // answer therefore arrives as that activity's result, carrying the requested names and one
        // result per name.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    @Test
    public void missingPermissionsAreRequestedAndEachAnswerHandled() {
        // With all three denied, the activity asks for every one of them at start.
        shadowOf(application).denyPermissions(PERMISSIONS);
        start();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Denying BLUETOOTH_SCAN without the rationale flag is handled as a permanent denial. A
        // toast points to Settings, and no scan starts even after Bluetooth is switched off and on
        // again.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals("Partial permissions permanently denied, please go to Settings to manually enable them",
                ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.scan).performClick();
        bluetoothTurns(BluetoothAdapter.STATE_OFF);
        bluetoothTurns(BluetoothAdapter.STATE_ON);
        assertFalse(scanning());

        // With the rationale flag set, the same denial shows an explanation dialog instead of the
        // toast.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true);
        start();
        answer(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission required",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The other two are granted first, so the repeated request should ask for BLUETOOTH_SCAN
        // alone.
        shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[] {BLUETOOTH_SCAN}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Scanning waits for the final answer, and granting the last permission starts it.
        assertFalse(scanning());
        answer(PERMISSION_GRANTED);
        assertTrue(scanning());
    }

    @Test
    public void bluetoothOnScansForFiveSecondsAndBluetoothOffAsksToBeEnabled() {
        start();
        // With Bluetooth already on, the start shows a toast and scans at once.
        assertEquals("蓝牙已打开", ShadowToast.getTextOfLatestToast());
        assertTrue(scanning());
        // The scan stops after five seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(scanning());

        // With Bluetooth off, the start asks the system to enable it. A cancelled answer starts no
        // scan; an OK answer starts one.
        shadowOf(bluetooth).setEnabled(false);
        start();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertFalse(scanning());
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertTrue(scanning());
    }

    @Test
    public void scanListsNamedDevicesOnceAndConnectsToTheCloseCar() {
        start();
        BluetoothDevice car = device(CAR, "HMSoft");
        // Repeated advertisements of one device and a nameless advertiser add no rows, so two
        // named devices give exactly two rows.
        advertise(car, -60);
        advertise(car, -60);
        advertise(device(PHONE, "Phone"), -30);
        advertise(device("CC:CC:CC:CC:CC:CC", null), -30);
        ListAdapter list = deviceList().getAdapter();
        assertEquals(2, list.getCount());
        // At -60 the car is only listed, and no GATT is opened.
        assertTrue(shadowOf(car).getBluetoothGatts().isEmpty());

        // The stronger signal makes the app connect. It also stops the scan, enables disconnect
        // with green text and disables scan, while the list keeps its rows.
        advertise(car, -40);
        assertEquals(1, shadowOf(car).getBluetoothGatts().size());
        assertFalse(scanning());
        assertEquals("蓝牙已自动连接成功", ShadowToast.getTextOfLatestToast());
        Button disconnect = activity.findViewById(R.id.disconnect);
        assertTrue(disconnect.isEnabled());
        assertEquals(Color.parseColor("#008000"), disconnect.getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.scan).isEnabled());
        assertEquals(2, list.getCount());
    }

    @Test
    public void deviceListShowsTheFoundDevicesAndConnectsOrDisconnectsTheChosenOne() {
        start();
        BluetoothDevice car = device(CAR, "HMSoft");
        advertise(car, -60);
        advertise(device(PHONE, "Phone"), -50);
        // Lets the first scan time out, so the scan running afterwards is the one the dialog
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ListView listView = deviceList();
        assertTrue(scanning());
        ListAdapter list = listView.getAdapter();
        assertEquals(2, list.getCount());
        // Rows follow discovery order and show the name and address on two lines.
        View row = list.getView(0, null, listView);
        assertEquals("HMSoft\n" + CAR, ((TextView) row.findViewById(R.id.device_info)).getText().toString());
        assertEquals("Phone\n" + PHONE,
                ((TextView) list.getView(1, null, listView).findViewById(R.id.device_info)).getText().toString());

        Button action = row.findViewById(R.id.device_action);
        assertEquals("Connect", action.getText().toString());
        // Connect only opens the GATT; linkUp must finish the link before the row can show
        // Disconnect.
        action.performClick();
        BluetoothGatt gatt = linkUp(car);

        // A fresh getView is needed because each row fixes its label when it is bound.
        action = list.getView(0, null, listView).findViewById(R.id.device_action);
        assertEquals("Disconnect", action.getText().toString());
        action.performClick();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(activity.getCharacteristic());
    }

    @Test
    public void linkFindsReadsTheCharacteristicAndStopsCommandsWhenLost() {
        BluetoothGatt gatt = connected();
        // On discovery the app picks the FFE1 characteristic and reads it, so the value set in
        // linkUp is the latest read.
        assertEquals(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), activity.getCharacteristic().getUuid());
        assertArrayEquals("k".getBytes(), shadowOf(gatt).getLatestReadBytes());

        // Losing the link closes the GATT. After that, a press sends nothing on either touch and
        // shows the not-connected toast.
        shadowOf(gatt).notifyDisconnection(CAR);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("/", press(R.id.f1));
        assertEquals("Bluetooth not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driveButtonsSendTheirLetterWhileHeldAndCapitalSOnRelease() {
        connected();
        // Each drive press sends its letter on touch-down and capital S on release; add and
        // subtract follow the same pattern with lower-case letters.
        assertEquals("F/S", press(R.id.f1));
        assertEquals("B/S", press(R.id.b1));
        assertEquals("L/S", press(R.id.l1));
        assertEquals("R/S", press(R.id.r1));
        assertEquals("a/S", press(R.id.add));
        assertEquals("d/S", press(R.id.subtract));
    }

    @Test
    public void armButtonsSendTheirLetterWhileHeldAndSmallSOnRelease() {
        connected();
        // Every arm button releases with small s, whatever the case of its held letter.
        assertEquals("f/s", press(R.id.f2));
        assertEquals("b/s", press(R.id.b2));
        assertEquals("l/s", press(R.id.l2));
        assertEquals("r/s", press(R.id.r2));
        assertEquals("Q/s", press(R.id.open2));
        assertEquals("E/s", press(R.id.close2));
        assertEquals("V/s", press(R.id.f3));
        assertEquals("P/s", press(R.id.b3));
        assertEquals("t/s", press(R.id.run));
        assertEquals("i/s", press(R.id.memory));
    }

    @Test
    public void modeButtonsSendTheirLetterThenSAndDimWhileOn() {
        connected();
        int[] modes = {R.id.auto, R.id.avoid_4wd, R.id.follow_4wd};
        String[] letters = {"H", "Y", "U"};
        // Each mode button toggles. The first click sends its letter and dims the background to
        // alpha 100; the second sends S and restores full alpha 255.
        for (int i = 0; i < modes.length; i++) {
            View button = activity.findViewById(modes[i]);
            assertEquals(letters[i], click(modes[i]));
            assertEquals(100, button.getBackground().getAlpha());
            assertEquals("S", click(modes[i]));
            assertEquals(255, button.getBackground().getAlpha());
        }
    }

    @Test
    public void gravityModeSendsEachTiltOnceAndSOnceOnReturn() {
        connected();
        // Before gravity mode is on, readings send nothing and the labels keep their plain titles.
        assertEquals("", tilt(12.3456f, 30, 0));
        assertEquals("Azimuth", text(R.id.xyz_x));
        assertEquals("Tilt", text(R.id.xyz_y));
        assertEquals("Roll", text(R.id.xyz_z));

        // Switching the mode on; the first reading afterwards sends S four times.
        click(R.id.xyz_4wd);
        assertEquals("SSSS", tilt(12.3456f, 20, 25));
        // Azimuth is shown to two decimals, so 12.3456 gives 12.35, while tilt and roll show as
        // plain float text.
        assertEquals("Azimuth：12.35", text(R.id.xyz_x));
        assertEquals("Tilt：20.0", text(R.id.xyz_y));
        assertEquals("Roll：25.0", text(R.id.xyz_z));
        assertEquals("", tilt(0, -25, -25));
        // A letter is sent only when the direction changes. Tilt 20.5 sends L, holding tilt at 40
        // sends nothing more, and coming back level sends a single S.
        assertEquals("L", tilt(0, 20.5f, 0));
        assertEquals("", tilt(0, 40, 0));
        assertEquals("S", tilt(0, 0, 0));
        // Negative tilt gives R, positive roll gives B and negative roll gives F, each followed by
        // one S on returning to zero.
        assertEquals("R", tilt(0, -25.5f, 0));
        assertEquals("S", tilt(0, 0, 0));
        assertEquals("B", tilt(0, 0, 25.5f));
        assertEquals("S", tilt(0, 0, 0));
        assertEquals("F", tilt(0, 0, -25.5f));
        assertEquals("S", tilt(0, 0, 0));

        // Leaving the mode while tilted sends S and unregisters the activity as a sensor listener.
        assertEquals("L", tilt(0, 30, 0));
        assertEquals("S", click(R.id.xyz_4wd));
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void disconnectButtonDropsTheLinkAndRestoresTheButtons() {
        BluetoothGatt gatt = connected();
        // Disconnect closes the GATT and clears the characteristic. It then puts both buttons back
        // to their unconnected state, with scan in its idle text colour.
        click(R.id.disconnect);
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(activity.getCharacteristic());
        assertFalse(activity.findViewById(R.id.disconnect).isEnabled());
        Button scan = activity.findViewById(R.id.scan);
        assertTrue(scan.isEnabled());
        assertEquals(Color.parseColor("#00BFFF"), scan.getCurrentTextColor());
    }

    @Test
    public void commandsWithoutTheLinkShowTheToastAndSendNothing() {
        start();
        BluetoothDevice car = device(CAR, "HMSoft");
        // The advertisement starts a connection, but linkUp never runs, so no characteristic
        // exists.
        advertise(car, -40);
        press(R.id.f1);
        assertEquals("Bluetooth not connected", ShadowToast.getTextOfLatestToast());
        // No bytes reached the GATT, because the press was refused before any write.
        assertNull(shadowOf(shadowOf(car).getBluetoothGatts().get(0)).getLatestWrittenBytes());
    }

    private void bluetoothTurns(int state) {
        // Broadcasts the adapter state change the app listens for, then runs whatever the receiver
        // queued.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void bluetoothSwitchedOnScansAndSwitchedOffClearsTheListAndReleasesTheGatts() {
        BluetoothGatt gatt = connected();
        ListAdapter list = deviceList().getAdapter();
        // After connecting, only the car is listed.
        assertEquals(1, list.getCount());
        // TURNING_OFF stops the scan, OFF empties the list and closes the GATT, and ON starts
        // scanning again.
        bluetoothTurns(BluetoothAdapter.STATE_TURNING_OFF);
        assertFalse(scanning());
        bluetoothTurns(BluetoothAdapter.STATE_OFF);
        assertEquals(0, list.getCount());
        assertTrue(shadowOf(gatt).isClosed());
        bluetoothTurns(BluetoothAdapter.STATE_ON);
        assertTrue(scanning());
    }

    @Test
    public void notificationsAndWritesAreLoggedAsHex() {
        BluetoothGatt gatt = connected();
        assertEquals("F/S", press(R.id.f1));
        BluetoothGattCharacteristic characteristic = activity.getCharacteristic();
        characteristic.setValue("ok");
        // The notification goes straight to the app's GATT callback. press() cleared the log, so
        // its hex line must be the first MainActivity entry.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, "ok".getBytes());
        assertEquals("接收：6F6B", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
    }

    @Test
    public void closingReleasesTheGattsAndTheReceiver() {
        BluetoothGatt gatt = connected();
        assertFalse(shadowOf(application).getRegisteredReceivers().isEmpty());
        // Tearing the activity down must close the GATT and unregister the receiver it registered
        // at start.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }
}
