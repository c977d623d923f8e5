/*
 * Drives a Bluetooth Low Energy car over one GATT characteristic: each button and, when enabled,
 * the phone's orientation sensor is turned into a one-letter command sent through writeCmd.
 * Start-up asks for the missing location and Bluetooth permissions. Once they are granted,
 * initBlueTooth finds the adapter, builds the device list and starts a timed scan. Scan results
 * fill bluetoothDeviceArrayList, and a close device with one fixed name is connected to
 * automatically. The GATT callback discovers services and stores the command characteristic, which
 * every send depends on; a disconnect or the adapter turning off clears it again. A broadcast
 * receiver follows adapter on/off changes to restart or stop scanning and to close every
 * connection opened so far.
 */
package com.ixvavo.keyes_arm_car;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements SensorEventListener so the activity itself receives the orientation updates that
 * onResume registers and onSensorChanged turns into driving commands.
 */
public class MainActivity extends AppCompatActivity implements  SensorEventListener {



    /**
     * Name of the private SharedPreferences file read and written by checkAndRequestPermissions.
     */
    private static final String PREFS_PERMISSION = "PermissionPrefs";

    public static final int PERMISSIONS_REQUEST_CODE = 101;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE_ALL_PERMISSIONS = 102;

    /**
     * Key set to true each time checkAndRequestPermissions issues a permission request.
     */
    private static final String PREF_PERMISSIONS_REQUESTED = "permissionsRequested";

    private SensorManager sManager;
    /**
     * Last orientation readings, each rounded to two decimals in onSensorChanged.
     */
    float Azimuth = 0, Tilt = 0, Roll = 0;
    private TextView tv_value1, tv_value2, tv_value3;
    private Sensor mSensorOrientation;
    /**
     * 1 while tilt driving is on; onSensorChanged sends commands only in that state, and the xyz
     * button flips it.
     */
    int xyzEnabled = 0;
    /**
     * Click counters for the three mode buttons: 1 means the mode was just switched on, and the
     * next click sends "S" and resets the counter to 0.
     */
    int avoidToggle = 0;
    int followToggle = 0;
    int autoToggle = 0;

    /**
     * Alternates between 1 (tilt driving on) and 0 (off) on each click of the xyz button.
     */
    int xyzCount = 0;
    /**
     * Each direction has a sent-flag and a stop-flag, each 0 or 1. A command or its stop is sent
     * only when the flag is 0 and is then latched to 1, so a held tilt sends one command rather
     * than one for every sensor event.
     */
    int tiltForwardCount = 0;
    int tiltForwardStopCount = 0;
    int tiltBackCount = 0;
    int tiltBackStopCount = 0;
    int rollRightCount = 0;
    int rollRightStopCount = 0;
    int rollLeftCount = 0;
    int rollLeftStopCount = 0;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult starts a scan only
     * when the result carries this code.
     */
    private int REQUEST_ENABLE_BT = 0;

    private BluetoothDevice mBluetoothDevice;

    /**
     * True from the start of a scan until the posted or explicit stop.
     */
    private boolean mScanning;
    /**
     * Milliseconds a scan runs before the delayed stop posted in scanLeDevice ends it.
     */
    private long SCAN_PERIOD = 5000;

    /**
     * Every named device seen in scans, each listed once; the list adapter shows this same list
     * object.
     */
    private ArrayList<BluetoothDevice> bluetoothDeviceArrayList = new ArrayList<>();
    /**
     * Every connection opened by connectBle, kept so releaseResource can close all of them. It
     * stays null until initBlueTooth runs.
     */
    private List<BluetoothGatt> bluetoothGattList;

    /**
     * List adapter over bluetoothDeviceArrayList, used by the scan dialog. It is created in
     * initBlueTooth and is null before that.
     */
    private device adapter;
    private AlertDialog deviceListDialog;
    /**
     * Most recent GATT connection; writeCmd, the disconnect button and
     * setCharacteristicNotification all act on it.
     */
    private BluetoothGatt mBluetoothGatt;


    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Called for each advertisement heard during a scan, often several times for the same
        // device.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices that report no name are neither listed nor connected to.
            if (device.getName() != null) {
                // contains compares devices by equals, so repeat reports of one device do not add
                // duplicate rows.
                if (!bluetoothDeviceArrayList.contains(device)) {
                    bluetoothDeviceArrayList.add(device);
                }
                if ("HMSoft".equals(device.getName())) {
                    // A signal stronger than -48 dBm means the device is very close. For example,
                    // a report at -40 connects, while one at -60 only lists the device.
                    if (rssi > -48) {
                        connectBle(device);
                        Log.e(TAG, "已自动连接");
                        // These lines run after connectBle has set the button colours, so they
                        // replace them: disconnect is shown green and scan is greyed out and
                        // disabled.
                        Button disconnect = findViewById(R.id.disconnect);
                        disconnect.setEnabled(true);
                        disconnect.setTextColor(Color.parseColor("#008000"));
                        Button scan = findViewById(R.id.scan);
                        scan.setEnabled(false);
                        scan.setTextColor(Color.parseColor("#808080"));
                        Toast.makeText(MainActivity.this, "蓝牙已自动连接成功", Toast.LENGTH_SHORT).show();
                        // Stopping the scan prevents further reports of this device from calling
                        // connectBle again.
                        bluetoothAdapter.stopLeScan(mLeScanCallback);
                        adapter.notifyDataSetChanged();
                        // The dialog exists only if the scan button was pressed; an auto-connect
                        // from the start-up scan has no dialog to close.
                        if (deviceListDialog != null) {
                            deviceListDialog.dismiss();
                        }
                    }
                }
                Log.e(TAG, "name = " + device.getName());
                Log.e(TAG, "rssi = " + rssi);
            }
        }
    };

    /**
     * Command characteristic, set only after a successful service discovery and cleared on
     * disconnect or when the adapter turns off. writeCmd treats null as "not connected".
     */
    private BluetoothGattCharacteristic characteristic;

    public BluetoothDevice getmBluetoothDevice() {
        return mBluetoothDevice;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Button disconnect = findViewById(R.id.disconnect);
        disconnect.setEnabled(false);
        sManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorOrientation = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Registering and then unregistering at once leaves no listener after onCreate, so sensor
        // updates begin only when onResume registers again.
        sManager.registerListener(this, mSensorOrientation, SensorManager.SENSOR_DELAY_UI);
        sManager.unregisterListener(this);
        // The value views must be bound before the first sensor event, because onSensorChanged
        // writes to them on every update.
        bindViews();
        xyz();
        // Registered before permissions are settled, so adapter on/off broadcasts are seen from
        // the start. onDestroy unregisters it.
        registerBleListenerReceiver();
        // Calls initBlueTooth directly when nothing is missing; otherwise Bluetooth set-up waits
        // for onRequestPermissionsResult.
        checkAndRequestPermissions();

        // Each of these only attaches listeners to its own view, so their order does not matter.
        addListener();
        sendF1();
        sendB1();
        sendL1();
        sendR1();
        sendF2();
        sendB2();
        sendL2();
        sendR2();
        sendO2();
        sendclse();
        memory();
        run();
        f3();
        b3();
        follow_car();
        avoid_car();
        car_add();
        car_subtract();
        auto_car();
        disconnect();

        MyApplication myApplication = (MyApplication) getApplication();
        // Sends "1" when the application object holds "1". writeCmd sends only if this activity
        // already holds a characteristic, and shows the not-connected toast otherwise.
        if ("1".equals(myApplication.getString())) {
            writeCmd("1".getBytes());
        }
    }

    /**
     * 检查并请求所需权限
     */
    private void checkAndRequestPermissions() {
        SharedPreferences prefs = getSharedPreferences(PREFS_PERMISSION, MODE_PRIVATE);
        boolean permissionsRequested = prefs.getBoolean(PREF_PERMISSIONS_REQUESTED, false);

        // Only permissions not yet granted are collected, so a second call asks only for those
        // still missing.
        List<String> permissionsToRequest = new ArrayList<>();

        // 添加位置权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 添加蓝牙权限（Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // The flag is stored before the request is shown, so it stays set even if the user
            // never answers.
            prefs.edit().putBoolean(PREF_PERMISSIONS_REQUESTED, true).apply();
            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    REQUEST_CODE_ALL_PERMISSIONS
            );
        } else {
            initBlueTooth();
        }
    }

    /**
     * 处理权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ALL_PERMISSIONS) {
            // Starts true, so an empty grantResults array also counts as all granted and leads to
            // initBlueTooth.
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                initBlueTooth();
            } else {
                // 只要有一个权限还能再次询问，就弹出说明对话框
                boolean neverAsk = true;
                for (String permission : permissions) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        neverAsk = false;
                        break;
                    }
                }

                if (neverAsk) {
                    Toast.makeText(this, "Partial permissions permanently denied, please go to Settings to manually enable them", Toast.LENGTH_LONG).show();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Permission required")
                            .setMessage("Location and Bluetooth permissions are required to use application functions properly")
                            .setPositiveButton("Yes", (dialog, which) -> checkAndRequestPermissions())
                            .setNegativeButton("Cancel", null)
                            .show();
                }
            }
        }
    }



    // 事件监听器
    private void addListener() {
        // The list dialog shows devices found so far. Scanning then adds more for SCAN_PERIOD.
        // Until initBlueTooth has found the Bluetooth adapter, there is nothing to list or scan
        // with, and the tap does nothing.
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter == null) {
                    return;
                }
                // Refreshing before the dialog opens shows devices found by earlier scans at once;
                // the new scan then adds more while the dialog is open.
                adapter.notifyDataSetChanged();
                // Kept in a field so the auto-connect path in the scan callback can close this
                // dialog.
                deviceListDialog = new AlertDialog.Builder(MainActivity.this).setAdapter(adapter, null).show();
                scanLeDevice(true);
            }
        });
    }

    /**
     * Press-and-hold control: ACTION_DOWN dims the button to alpha 100 of 255 and sends "F", and
     * ACTION_UP restores full alpha and sends "S". No other touch actions send anything. Returning
     * false leaves the event unconsumed.
     */
    private void sendF1() {
        findViewById(R.id.f1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.f1).getBackground().setAlpha(100);
                    writeCmd("F".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.f1).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Same hold pattern as sendF1, sending "B" on press and uppercase "S" on release.
     */
    private void sendB1() {
        findViewById(R.id.b1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.b1).getBackground().setAlpha(100);
                    writeCmd("B".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.b1).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Same hold pattern, sending "L" on press and uppercase "S" on release.
     */
    private void sendL1() {
        findViewById(R.id.l1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.l1).getBackground().setAlpha(100);
                    writeCmd("L".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.l1).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Same hold pattern, sending "R" on press and uppercase "S" on release.
     */
    private void sendR1() {
        findViewById(R.id.r1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.r1).getBackground().setAlpha(100);
                    writeCmd("R".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.r1).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * The second set of hold buttons uses lowercase letters, and its release sends lowercase "s"
     * rather than "S".
     */
    private void sendF2() {
        findViewById(R.id.f2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.f2).getBackground().setAlpha(100);
                    writeCmd("f".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.f2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "b" on press and lowercase "s" on release.
     */
    private void sendB2() {
        findViewById(R.id.b2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.b2).getBackground().setAlpha(100);
                    writeCmd("b".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.b2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "l" on press and lowercase "s" on release.
     */
    private void sendL2() {
        findViewById(R.id.l2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.l2).getBackground().setAlpha(100);
                    writeCmd("l".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.l2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "r" on press and lowercase "s" on release.
     */
    private void sendR2() {
        findViewById(R.id.r2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.r2).getBackground().setAlpha(100);
                    writeCmd("r".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.r2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern on the open2 button, sending "Q" on press and lowercase "s" on release.
     */
    private void sendO2() {
        findViewById(R.id.open2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.open2).getBackground().setAlpha(100);
                    writeCmd("Q".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.open2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "V" on press and lowercase "s" on release.
     */
    private void f3() {
        findViewById(R.id.f3).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.f3).getBackground().setAlpha(100);
                    writeCmd("V".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.f3).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "P" on press and lowercase "s" on release.
     */
    private void b3() {
        findViewById(R.id.b3).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.b3).getBackground().setAlpha(100);
                    writeCmd("P".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.b3).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern on the run button, sending "t" on press and lowercase "s" on release.
     */
    private void run() {
        findViewById(R.id.run).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.run).getBackground().setAlpha(100);
                    writeCmd("t".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.run).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern on the memory button, sending "i" on press and lowercase "s" on release.
     */
    private void memory() {
        findViewById(R.id.memory).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.memory).getBackground().setAlpha(100);
                    writeCmd("i".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.memory).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern on the close2 button, sending "E" on press and lowercase "s" on release.
     */
    private void sendclse() {
        findViewById(R.id.close2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.close2).getBackground().setAlpha(100);
                    writeCmd("E".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.close2).getBackground().setAlpha(255);
                    writeCmd("s".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "a" on press. Unlike the lowercase group, its release sends uppercase
     * "S".
     */
    private void car_add() {
        findViewById(R.id.add).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.add).getBackground().setAlpha(100);
                    writeCmd("a".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.add).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Hold pattern sending "d" on press and uppercase "S" on release.
     */
    private void car_subtract() {
        findViewById(R.id.subtract).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    findViewById(R.id.subtract).getBackground().setAlpha(100);
                    writeCmd("d".getBytes());

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    findViewById(R.id.subtract).getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                }
                return false;
            }
        });
    }

    /**
     * Click toggle. The first click dims the button and sends "H"; the second restores it, sends
     * "S" and resets the counter, so a third click starts over.
     */
    private void auto_car() {
        Button autoButton = findViewById(R.id.auto);
        autoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoToggle++;
                if (autoToggle == 1) {
                    v.getBackground().setAlpha(100);
                    writeCmd("H".getBytes());
                }
                if (autoToggle > 1) {
                    v.getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                    autoToggle = 0;
                }

            }
        });
    }

    /**
     * Toggle sending "Y" on and "S" off. The three mode counters are separate, so switching one
     * mode off does not reset another mode's counter or alpha.
     */
    private void avoid_car() {
        Button avoidButton = findViewById(R.id.avoid_4wd);
        avoidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avoidToggle++;
                if (avoidToggle == 1) {
                    v.getBackground().setAlpha(100);
                    writeCmd("Y".getBytes());
                }
                if (avoidToggle > 1) {
                    v.getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                    avoidToggle = 0;
                }
            }
        });
    }

    /**
     * Toggle sending "U" on and "S" off, with the same counter cycle as auto_car.
     */
    private void follow_car() {
        Button followButton = findViewById(R.id.follow_4wd);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followToggle++;
                if (followToggle == 1) {
                    v.getBackground().setAlpha(100);
                    writeCmd("U".getBytes());
                }
                if (followToggle > 1) {
                    v.getBackground().setAlpha(255);
                    writeCmd("S".getBytes());
                    followToggle = 0;
                }
            }
        });
    }

    /**
     * Sensor updates run only between onResume and onPause. The xyz button also calls these two
     * directly to switch the sensor listener on and off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager and sensor are fetched again on every resume before the activity is
        // registered as listener.
        sManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorOrientation = sManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sManager.registerListener(this, mSensorOrientation, SensorManager.SENSOR_DELAY_UI);
    }

    private void xyz() {
        //事件监听器
        final Button xyzButton = findViewById(R.id.xyz_4wd);
        xyzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //修改状态
                xyzCount++;
                // The counter wraps at 2. The first click takes it 0 to 1 and turns tilt driving
                // on; the second takes it 1 to 2, which is reset to 0, and turns it off.
                if (xyzCount == 2) {
                    xyzCount = 0;
                }
                if (xyzCount == 1) {
                    // Calling onResume directly registers the sensor listener, and onPause below
                    // removes it.
                    onResume();
                    xyzEnabled = 1;
                    xyzButton.getBackground().setAlpha(100);
                } else {
                    onPause();
                    xyzEnabled = 0;
                    xyzButton.getBackground().setAlpha(255);
                    // A tilt command still in force would keep the car moving with no sensor.
                    if (tiltForwardCount + tiltBackCount + rollRightCount + rollLeftCount > 0) {
                        writeCmd("S".getBytes());
                    }
                }
            }
        });
    }

    private void bindViews() {
        tv_value1 = findViewById(R.id.xyz_x);
        tv_value2 = findViewById(R.id.xyz_y);
        tv_value3 = findViewById(R.id.xyz_z);
    }

    /**
     * Each value is rounded to two decimals: 23.456 times 100 is 2345.6, which rounds to 2346, and
     * divided by 100 gives 23.46.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (xyzEnabled == 1) {
            tv_value1.setText("Azimuth：" + (float) Math.round(event.values[SensorManager.DATA_X] * 100) / 100);
            tv_value2.setText("Tilt：" + (float) Math.round(event.values[SensorManager.DATA_Y] * 100) / 100);
            tv_value3.setText("Roll：" + (float) Math.round(event.values[SensorManager.DATA_Z] * 100) / 100);
            Azimuth = (float) Math.round(event.values[SensorManager.DATA_X] * 100) / 100;
            Tilt = (float) Math.round(event.values[SensorManager.DATA_Y] * 100) / 100;
            Roll = (float) Math.round(event.values[SensorManager.DATA_Z] * 100) / 100;

            // Tilt above 20 sends "L". Its while loop runs at most once, so it acts as an edge
            // trigger. Example readings 10, 22, 24, 15 give "S" at 10 (if the stop flag was still
            // 0), "L" at 22, nothing at 24 and "S" at 15.
            if (Tilt > 20) {
                tiltForwardStopCount = 0;
                while (tiltForwardCount < 1) {
                    writeCmd("L".getBytes());
                    tiltForwardCount++;
                }
            } else {
                tiltForwardCount = 0;
                while (tiltForwardStopCount < 1) {
                    writeCmd("S".getBytes());
                    tiltForwardStopCount++;
                }
            }
            // The backward threshold is -25, not -20, so readings between -25 and 20 count as
            // neutral for this axis.
            if (Tilt < -25) {
                tiltBackStopCount = 0;
                while (tiltBackCount < 1) {
                    writeCmd("R".getBytes());
                    tiltBackCount++;
                }
            } else {
                tiltBackCount = 0;
                while (tiltBackStopCount < 1) {
                    writeCmd("S".getBytes());
                    tiltBackStopCount++;
                }
            }
            // Roll uses plus and minus 25 and sends "B" or "F". Each axis sends its own single "S"
            // when it leaves its range.
            if (Roll > 25) {
                rollRightStopCount = 0;
                while (rollRightCount < 1) {
                    writeCmd("B".getBytes());
                    rollRightCount++;
                }
            } else {
                rollRightCount = 0;
                while (rollRightStopCount < 1) {
                    writeCmd("S".getBytes());
                    rollRightStopCount++;
                }
            }
            if (Roll < -25) {
                rollLeftStopCount = 0;
                while (rollLeftCount < 1) {
                    writeCmd("F".getBytes());
                    rollLeftCount++;
                }
            } else {
                rollLeftCount = 0;
                while (rollLeftStopCount < 1) {
                    writeCmd("S".getBytes());
                    rollLeftStopCount++;
                }
            }

        } else {
            // Reached when onResume has registered the listener while tilt driving is off. The
            // labels return to their names and no command is sent.
            tv_value1.setText("Azimuth");
            tv_value2.setText("Tilt");
            tv_value3.setText("Roll");
        }
    }


    // 监听改变方法
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * After disconnect, the GATT callback's disconnected branch closes the connection and clears
     * characteristic. The buttons switch back so a new scan can be started.
     */
    private void disconnect() {
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBluetoothGatt.disconnect();
                final Button disconnect = findViewById(R.id.disconnect);
                disconnect.setEnabled(false);
                disconnect.setTextColor(Color.parseColor("#808080"));
                final Button scan = findViewById(R.id.scan);
                scan.setEnabled(true);
                scan.setTextColor(Color.parseColor("#00BFFF"));
            }
        });
    }

    // 初始化蓝牙
    private void initBlueTooth() {
        // If the manager is null, bluetoothAdapter stays null and the scan button does nothing.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
            if (bluetoothAdapter != null) {
                // When Bluetooth is off, the scan starts later, either from onActivityResult on
                // RESULT_OK or from the STATE_ON broadcast.
                if (!bluetoothAdapter.isEnabled()) {
                    openBle();
                } else {
                    Toast.makeText(this, "蓝牙已打开", Toast.LENGTH_SHORT).show();
                    scanLeDevice(true);
                }
            } else {
                openBle();
            }
        }
        // Built on every call, replacing any earlier list adapter and connection list. This
        // happens after the start-up scan has begun.
        adapter = new device(bluetoothDeviceArrayList, this);
        bluetoothGattList = new ArrayList<>();
    }

    //打开蓝牙开关
    private void openBle() {
        // The system shows its own enable prompt; the answer comes back through onActivityResult
        // with REQUEST_ENABLE_BT.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    //使能或者禁用扫描
    private void scanLeDevice(final boolean enable) {
        // Each start posts its own stop on the main-thread Handler, and none is cancelled. Starts
        // at 0 s and 3 s therefore both end at 5 s, when the first stop runs.
        if (enable) {
            mScanning = true;
            bluetoothAdapter.startLeScan(mLeScanCallback);
            //5秒后停止扫描
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
        } else {
            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    //连接蓝牙设备
    public void connectBle(BluetoothDevice device) {
        // The device is stored before the null check, so passing null clears mBluetoothDevice.
        mBluetoothDevice = device;
        if (device != null) {
            //连接设备
            mBluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback);
            // Every connection is recorded, so releaseResource can close ones that are no longer
            // mBluetoothGatt.
            bluetoothGattList.add(mBluetoothGatt);
            final Button disconnect = findViewById(R.id.disconnect);
            disconnect.setEnabled(true);
            disconnect.setTextColor(Color.parseColor("#00BFFF"));
            final Button scan = findViewById(R.id.scan);
            scan.setTextColor(Color.parseColor("#008000"));
        }
    }

    //断开蓝牙设备
    public void bleDisConnectDevice(BluetoothDevice device) {
        // Acts on mBluetoothGatt; closing the connection and clearing characteristic happen later
        // in the disconnected callback.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * 启用或禁用特征值通知
     *
     * @param characteristic 设置通知的特征值
     * @param enabled        是否启用通知
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Returns without doing anything when there is no adapter or connection yet.
        if (bluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    protected void writeCmd(byte[] data) {

        // A non-null characteristic is what marks the link as ready; no other connection state is
        // checked.
        if (characteristic != null) {
            characteristic.setValue(data);
            // writeCharacteristic returns false, for example while another GATT operation is still
            // in progress. The command is then only logged and not retried.
            boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
            if (result) {
                Log.e(TAG, "写入成功");
            } else {
                Log.e(TAG, "写入失败");
            }
        } else {
            Toast.makeText(this, "Bluetooth not connected", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled enable request starts no scan; the STATE_ON broadcast still starts one if
        // Bluetooth is turned on later.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            scanLeDevice(true);
        }
    }


    /**
     * GATT callbacks do not run on the main thread, so list refreshes are posted here. Created
     * during field set-up, this Handler runs on the main thread, and the message content is
     * ignored.
     */
    private Handler adapterFreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }
    };

    private String TAG = "MainActivity";

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        //连接状态改变，触发这个函数
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            // Services must be discovered before getService can find the command service; the
            // result comes back in onServicesDiscovered.
            if (newState == BluetoothAdapter.STATE_CONNECTED) {
                Log.e(TAG, "onConnectionStateChange 蓝牙连接");
                gatt.discoverServices();
            } else if (newState == BluetoothAdapter.STATE_DISCONNECTED) {
                Log.e(TAG, "onConnectionStateChange 蓝牙断连");
                if (mBluetoothDevice != null) {
                    // The connection is closed and characteristic cleared only when a device was
                    // stored by connectBle. After this, writeCmd shows the not-connected toast.
                    gatt.close();
                    characteristic = null;
                    adapterFreshHandler.sendEmptyMessage(0);//刷新adapter
                }
            }
        }

        //发现连接的服务，触发这个函数
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered 蓝牙连接正常");
                // The service and characteristic are looked up by fixed UUIDs. Storing the
                // characteristic here is what lets writeCmd start sending.
                BluetoothGattService commandService = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                characteristic = commandService.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                // The value read comes back in onCharacteristicRead, where it is only logged.
                gatt.readCharacteristic(characteristic);
                //可以通知
                setCharacteristicNotification(characteristic, true);

                adapterFreshHandler.sendEmptyMessage(0);//刷新adapter
            } else {
                Log.e(TAG, "onServicesDiscovered 蓝牙连接失败");
            }

        }

        // 成功读取到固定Characteristic的内容之后，返回到这里
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.e(TAG, "callback characteristic read status " + status + " in thread " + Thread.currentThread());
            // A failed read is logged with its status and nothing else is done.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "read value: " + characteristic.getValue());
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(TAG, "write value: " + FormatUtil.bytesToHexString(characteristic.getValue()));
        }

        //接收信息onCharacteristicChanged，触发这个函数
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Incoming notifications are logged as hex and then handed to bleWriteReceiveCallback.
            Log.e(TAG, "接收：" + FormatUtil.bytesToHexString(characteristic.getValue()));
            bleWriteReceiveCallback();
        }


    };


    //收到蓝牙数据时的回调
    public void bleWriteReceiveCallback() {


    }


    private BroadcastReceiver bleListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast matching the filter set in registerBleListenerReceiver is passed to
            // showBleStateChange.
            showBleStateChange(intent);
        }
    };

    //释放资源
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Connections are closed before the receiver is removed; the receiver was registered in
        // onCreate, so this call pairs with it.
        releaseResource();
        unregisterReceiver(bleListenerReceiver);//取消广播
    }

    // 释放资源
    private void releaseResource() {
        Log.e(TAG, "断开蓝牙连接，释放资源");
        // Null before initBlueTooth has run. The list is not emptied afterwards, so later calls
        // reach the same connections again.
        if (bluetoothGattList == null) {
            return;
        }
        for (BluetoothGatt gatt : bluetoothGattList) {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
    }


    //蓝牙监听广播调用
    private void showBleStateChange(Intent intent) {
        final String action = intent.getAction();
        // Adapter state broadcasts carry no device extra, so device is null for them and they take
        // the "not current device" log branch.
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Connected and disconnected broadcasts are only logged. Connection state is acted on in
        // the GATT callback. Only adapter on/off changes have effects here, once initBlueTooth has
        // found the adapter.
        Log.e(TAG, "蓝牙监听广播………………" + action);
        if (mBluetoothDevice != null && mBluetoothDevice.equals(device)) {
            Log.e(TAG, "收到广播-->是当前连接的蓝牙设备");
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.e(TAG, "广播 蓝牙已经连接");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.e(TAG, "广播 蓝牙断开连接");
            }
        } else {
            Log.e(TAG, "收到广播-->不是当前连接的蓝牙设备");
        }
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && bluetoothAdapter != null) {
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (blueState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.e(TAG, "STATE_TURNING_ON 蓝牙正在开启");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "STATE_ON 蓝牙开启");
                    // Turning Bluetooth on restarts the timed scan, which can auto-connect to a
                    // close device again.
                    scanLeDevice(true);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e(TAG, "STATE_TURNING_OFF 蓝牙正在关闭");
                    // Stops the scan early, before the adapter finishes turning off.
                    scanLeDevice(false);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.e(TAG, "STATE_OFF 蓝牙关闭");
                    // When the adapter is off, the device list is cleared and every gatt ever
                    // opened is disconnected and closed. Closed gatts report no disconnect, so
                    // characteristic is cleared here and writeCmd refuses writes.
                    adapter.clear();
                    releaseResource();
                    characteristic = null;
                    break;
            }

        }

    }

    //注册蓝牙监听广播
    private void registerBleListenerReceiver() {
        // The three actions listed here are all that showBleStateChange receives. They cover
        // adapter on/off and link-level connect and disconnect.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);//蓝牙开启/关闭
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);//蓝牙已连接
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);//蓝牙断开连接
        registerReceiver(bleListenerReceiver, filter);
    }

}
