package de.privazo.btremote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

/** The main activity.
 *
 * Implements receiver for bluetooth events and the connection state machine.
 *
 * Provides a BT connection for transferring commands to the bt device.
 */

public class BtRemote extends Activity {
    /**
     * The class and its static fields load once per process. Statics keep their values when the
     * activity is recreated.
     */
    public static final String TAG = "BtR";
    public static final String app_version = "2014-08-02e";
    /**
     * Null on a device without Bluetooth. Every use of the adapter is reached only after bt_is_on
     * is true, and bt_is_on already checks for null.
     */
    static BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
    static Handler on_gui_thread = new Handler(); // enqueue here to get something to run in GUI-Thread

    static final int BT_DISABLED = BluetoothAdapter.SCAN_MODE_NONE; // == 20
    static final int BT_VISIBLE = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE; // == 23
    static final int BT_ENABLED = BluetoothAdapter.SCAN_MODE_CONNECTABLE; // == 21

    static final int BT_ON = BluetoothAdapter.STATE_ON; // == 12
    static final int BT_OFF = BluetoothAdapter.STATE_OFF; // == 10
    static final int BT_TURNING_ON = BluetoothAdapter.STATE_TURNING_ON; // == 11
    static final int BT_TURNING_OFF = BluetoothAdapter.STATE_TURNING_OFF; // == 13

    static final long BT_TIMEOUT = 5000; // ms


    static final int STATE_0_NOT_SCANNING = 0;
    static final int STATE_1_SCANNING = 1;
    static final int STATE_2_WARTE_AUF_START = 2;
    /**
     * The value is 4, not 3. Compare only against these constants, never against a literal.
     */
    static final int STATE_3_DATENEINGABE = 4;

    public static String filesdir; // internal app files dir
    public static String externalfilesdir; // <external storage>/BtRemote
    public static String image_dir; // <filesdir>/images

    /**
     * Set once at class load. Afterwards only the ACTION_STATE_CHANGED branch of
     * bt_action_receiver updates it.
     */
    static boolean bt_is_on = bluetooth_adapter != null &&  bluetooth_adapter.getState() == BT_ON;

    static BluetoothDevice bt_device = null; // the selected bt device

    /**
     * Interface for checking answer of send_command() (from bt-device)
     * (for verification of "OK")
     */
    interface Validator {
        boolean validate(String command, String answer) throws Exception;
    }

    /**
     * Starts at 0 (STATE_0_NOT_SCANNING). The code here only ever switches between 0 and 1.
     */
    int state; // 0: not scanning, 1: scanning, 2: waiting for start, 4: data input

    @Override
    protected void onCreate( Bundle icicle ) {
        super.onCreate( icicle );
        // Must come before any Util.show*, pruefe or die call, because their toasts need this
        // activity.
        Util.setActivity( this );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        filesdir = getFilesDir().getAbsolutePath();
        externalfilesdir = Environment.getExternalStorageDirectory() + "/BtRemote";
        image_dir = filesdir + "/images";

        String data_version = "(never)";
        try {
            data_version = Util.readFileAsString( filesdir + "/version.txt" );
        } catch( IOException e ) {
            Log.w( TAG, "read version.txt: " + e.getMessage() );
        }
        // A missing version file leaves "(never)", which never equals a version, so the app data
        // is copied.
        if( !data_version.equals( app_version ) ) { // (re)copy app data
            try {
                Log.i( TAG, "upgrade app data" );
                // Clears old files first so files dropped from the assets do not survive an
                // upgrade. This also deletes version.txt, which is only written again at the very
                // end. An upgrade that fails midway is therefore repeated on the next start.
                Util.rmDir( filesdir ); // clear internal app data from previous install or upgrade

                // copy resources from assets to app data dir
                // /assets/btremote/layout.txt => <filesdir>/layout.txt
                // /assets/btremote/images/ => <filesdir>/images/
                Util.copyAssets( getAssets(), "btremote", filesdir );

                // create external dir "<externalfilesdir>/images"
                new File( externalfilesdir + "/images" ).mkdirs();
                // mkdirs() returns false when the directory already exists, so success is tested
                // with isDirectory() instead.
                if( !new File( externalfilesdir + "/images" ).isDirectory() )
                    throw new IOException( "external files dir \"SDcard/btremote/\" could not be created" );

                // Runs after copyAssets, so user files in the external dir overwrite asset files
                // of the same name.
                Util.copyDir( externalfilesdir, filesdir ); // copy user data files
                Util.writeFile( filesdir + "/version.txt", app_version );
            } catch ( IOException e ) {
                // Returning here skips registerReceiver. onDestroy tolerates the unregistered
                // receiver.
                Util.showError( "upgrade app data", e );
                finish();
                return;
            }
        }

        try {
            setContentView( new MyDrawView( this, filesdir + "/layout.txt" ) );
        } catch (Exception e) {
            Util.showError( "create DrawView", e );
            finish();
            return;
        }

        // register bluetooth events
        IntentFilter bt_intent_filter = new IntentFilter();
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_STARTED );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_REQUEST_ENABLE );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_SCAN_MODE_CHANGED );
        bt_intent_filter.addAction( BluetoothAdapter.ACTION_STATE_CHANGED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECTED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_CLASS_CHANGED );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_FOUND );
        bt_intent_filter.addAction( BluetoothDevice.ACTION_NAME_CHANGED );
        // Registered last, so every early return above leaves no receiver to unregister.
        registerReceiver( bt_action_receiver, bt_intent_filter );
    }


	@Override
    protected void onDestroy() {
		try {
			unregisterReceiver( bt_action_receiver );
		} catch( IllegalArgumentException e ) { // not registered if onCreate finished early
		}
		// The socket is static and shared, so it is closed here rather than left for a new
		// instance.
		closeSocket();
		super.onDestroy();
	}

	protected BroadcastReceiver bt_action_receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Separate ifs, not else-if. An intent carries one action, so at most one branch runs.
			if( BluetoothDevice.ACTION_FOUND.equals( action ) ) {
				Util.showDebugInfo("found device");
				// Discovery has found a device. Get the BluetoothDevice
				// object and its info from the Intent.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				onBtDeviceFound(device);
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Util.showDebugInfo("ACTION_DISCOVERY_STARTED");
				onBtDiscoveryStarted();
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Util.showDebugInfo("ACTION_DISCOVERY_FINISHED");
				onBtDiscoveryFinished();
			}
			if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_LOCAL_NAME_CHANGED");
				onBtLocalNameChanged();
			}
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_SCAN_MODE_CHANGED");
				Bundle extras = intent.getExtras();
				int new_mode = extras.getInt(BluetoothAdapter.EXTRA_SCAN_MODE);
				switch( new_mode ) {
				default:
					break;
				case BT_DISABLED:
					Util.showDebugInfo("Bluetooth is now Invisible and Not Connectable.");
					break;
				case BT_VISIBLE:
					Util.showDebugInfo("Bluetooth is now Connectable and Visible.");
					break;
				case BT_ENABLED:
					Util.showDebugInfo("Bluetooth is now Connectable but Invisible.");
					break;
				}
				onBtScanModeChanged( new_mode );
			}
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_STATE_CHANGED");
				Bundle extras = intent.getExtras();
				int new_state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				switch( new_state ) {
				default:
					break;
				case BT_ON:
					Util.showInfo( "Bluetooth is ON." );
					break;
				case BT_OFF:
					Util.showInfo( "Bluetooth is OFF." );
					break;
				case BT_TURNING_ON:
					Util.showInfo( "Bluetooth is turning on." );
					break;
				case BT_TURNING_OFF:
					Util.showInfo( "Bluetooth is turning off." );
					break;
				}
				// Updated before onBtStateChanged(), which reads bt_is_on to decide whether to
				// start discovery.
				bt_is_on = new_state == BT_ON;
				onBtStateChanged( new_state );
			}
			if( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				Util.showDebugInfo("ACTION_ACL_CONNECTED");
				onAclConnected();
			}
			if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				Util.showDebugInfo("ACTION_ACL_DISCONNECTED");
				onAclDisconnected();
			}
			if( BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				Util.showDebugInfo("ACTION_ACL_DISCONNECT_REQUESTED");
				onAclDisconnectRequest();
			}
			if( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_BOND_STATE_CHANGED");
				onBondStateChanged();
			}
			if( BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_CLASS_CHANGED");
				onRemoteClassChanged();
			}
			if( BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
				Util.showDebugInfo("ACTION_NAME_CHANGED");
				onRemoteNameChanged();
			}
		}
	};

	protected void onBtLocalNameChanged() {
	}

	protected void onBtDiscoveryStarted() {
	}

	protected void onBtScanModeChanged( int newmode ) {
	}

	/**
	 * Starts scanning when Bluetooth turns on while idle. When it goes off, discovery ends with
	 * it and the state returns to idle, so the next turn-on starts scanning again.
	 */
	protected void onBtStateChanged( int newstate ) {
		if( !bt_is_on ) state = STATE_0_NOT_SCANNING;
		if( bt_is_on && state == STATE_0_NOT_SCANNING ) {
			bluetooth_adapter.startDiscovery();
			state = STATE_1_SCANNING; // discover BT devices
		}
	}

	protected void onAclConnected() {
	}

	protected void onAclDisconnected() {
	}

	protected void onAclDisconnectRequest() {
	}

	protected void onBondStateChanged() {
	}

	protected void onRemoteClassChanged() {
	}

	protected void onRemoteNameChanged() {
	}

	protected void onBtDeviceFound( BluetoothDevice device ) {
		if( bt_device == null ) bt_device = device; // the first device found is selected
	}

	protected void onBtDiscoveryFinished() {
		// Discovery ends by itself, so while in state 1 it is restarted at once to keep scanning.
		// onStop sets state 0, which ends these restarts.
		if ( state == STATE_1_SCANNING) { // scanning: restart
			Log.d( TAG, "restartDiscovery" );
			bluetooth_adapter.startDiscovery();
		}
	}

	/**
	 * Standard Serial Port Profile UUID used for RFCOMM serial links.
	 */
	static final UUID MY_SERVICE = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	protected static BluetoothSocket socket; // BT-Verbindung
	private static InputStreamReader istream; // BT-Verbindung: Lesen
	private static OutputStreamWriter ostream; // BT-Verbindung: Schreiben
	/**
	 * Text after a '\r' that was not consumed yet. It survives between send_command calls, so a
	 * following reply line is read by the next call.
	 */
	private static String ibu; // Puffer für Daten, die vor Zeilenumbruch vom BT-Gerät geliefert wurden


	protected void onConnectionOpened() {
		Log.d( TAG, "Bt connection opened" );
	}


	protected void onConnectionClosed() {
		Log.d( TAG, "Bt connection closed" );
	}

	@Override
	protected void onStop() {
		// Discovery is cancelled while the activity is not visible. The reset to 0 lets onStart
		// start it again.
		if( state == STATE_1_SCANNING ) {
			bluetooth_adapter.cancelDiscovery();
			state = STATE_0_NOT_SCANNING;
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		if( bt_is_on && state == STATE_0_NOT_SCANNING ) {
			bluetooth_adapter.startDiscovery();
			state = STATE_1_SCANNING; // discover BT devices
		}
		super.onStart();
	}

    /**
     * Does nothing without a socket. Each close has its own try so one failure does not skip the
     * others. The streams are closed before the socket. A failed connect in openSocket also lands
     * here and calls onConnectionClosed without an earlier onConnectionOpened.
     */
    void closeSocket() {
        if( socket != null ) {
            if( istream != null ) {
                try { istream.close(); } catch( Exception e ) { }
                istream = null;
            }
            if( ostream != null ) {
                try { ostream.close(); } catch( Exception e ) { }
                ostream = null;
            }
            if( socket != null ) {
                try { socket.close(); } catch( Exception e ) { }
                socket = null;
            }
            onConnectionClosed();
        }
    }


    /**
     * No-op while a socket exists. If bt_device is still null, the NullPointerException is caught
     * below and reported like any connection failure.
     */
    void openSocket() {
        if( socket == null ) { // try to connect
            try {
                socket = bt_device.createRfcommSocketToServiceRecord(MY_SERVICE);
                bluetooth_adapter.cancelDiscovery(); // a running discovery slows the connect down
                // Blocks the calling thread until connected or failed.
                socket.connect();
                istream = new InputStreamReader( socket.getInputStream() );
                ostream = new OutputStreamWriter( socket.getOutputStream() );
                onConnectionOpened();
            } catch( Exception e ) {
                Util.showError( "Verbindungsaufbau zum Bt-Gerät fehlgeschlagen", e );
                closeSocket();
            }
        }
    }

	/**
	 * Sends a command via bluetooth.
	 * Reads replys lines from bt-device.
	 * and returns the reply.
	 * Tries to reconnect in case of problems.
	 * @param command command to send.
	 * @return reply from other side (or null on error).
	 */
	private String send_command( String command ) {
		Log.i( TAG, "sendCommand: " + command );

		try {
			// Commands end with '\r'. If no connection was opened yet, ostream is null, and the
			// NullPointerException takes the reconnect path below. This way the first command also
			// opens the socket.
			ostream.write( command + "\r" );
			ostream.flush();
		} catch (Exception e) {
			closeSocket(); // maybe connection lost => reconnect
			openSocket();
			if( socket == null ) {
				Util.showAlert( "not connected" );
				return null;
			} else {
				try {
					// resend after reconnecting
					ostream.write( command + "\r" );
					ostream.flush();
				} catch (Exception ee) {
					Util.showError( "ostream.write", ee );
					closeSocket();
					return null;
				}
			}
		}
		String this_answer; 
		String entire_answer = "";
		// One deadline for the whole reply, including discarded lines, not for each read.
		long timeout = System.currentTimeMillis() + BT_TIMEOUT; // 5 sek timeout
		for(;;) {
			if( ibu == null ) {
				try {
					// ready() is polled every 20 ms so read() is only called when data is waiting
					// and cannot block past the deadline. The deadline is checked before each read,
					// so a device that keeps sending cannot hold the loop past it either.
					if( !istream.ready() || System.currentTimeMillis() >= timeout ) {
						if( System.currentTimeMillis() < timeout ) {
							SystemClock.sleep( 20 );
							continue;
						} else {
							Util.showAlert( "istream.read: timeout" ); // timeout
							// Needs a command of at least two characters. For command ":L;1" this
							// yields ":L timeout".
							entire_answer = command.substring( 0, 2 ) + " timeout";
							break;
						}
					}
					// At most 200 chars per read. Longer replies arrive through later reads.
					char[] zbu = new char[ 200 ];
					int n = istream.read( zbu );
					if( n == -1 ) throw new Exception( "Stream closed" );
					// Only the first n chars of the buffer hold data.
					ibu = String.valueOf( zbu, 0, n );
				} catch (Exception e) {
					Util.showError( "istream.read", e );
					closeSocket();
					entire_answer = null;
					break;
				}
			}
			int i = ibu.indexOf( '\r' );
			// No line end yet: keep the partial line and read more.
			if( i == -1 ) {
				entire_answer += ibu;
				ibu = null;
				continue;
			}
			this_answer = ibu.substring( 0, i );
			ibu = ibu.substring( i+1 );

			entire_answer += this_answer;
			// The reply is complete when the line is ':' plus the command's second char, either
			// alone or followed by ';'. For command ":V;3", ":V" and ":V;7" are accepted; ":VX"
			// and ":W;1" are dropped and reading goes on.
			if( entire_answer.length() >= 2
					&& entire_answer.charAt( 0 ) == ':'
					&& entire_answer.charAt( 1 ) == command.charAt( 1 )
					&& ( entire_answer.length() <= 2
					|| entire_answer.charAt( 2 ) == ';' ) ) { // antwort vollständig gelesen
				break;
			} // else: nächste Zeile lesen
			entire_answer = "";
		}

		return entire_answer;
	}



    /**
     * Sends a command via bluetooth and waits for a reply.
     * If the reply is equal to the command then the reply is returned.
     * Otherwise the command is sent again, until 3 attempts have been made.
     * @param command command to send
     * @return reply equal to the command,
     *         or null, if no such reply was received.
     */
    public String sendCommand( String command ) {
        // Blocks the calling thread for up to 3 × 5 s. Only a reply identical to the command
        // counts. Null and timeout replies never match, so they are retried.
        String answer;
        for( int attempt = 3; attempt > 0; attempt -= 1 ) {
            answer = send_command( command );
            if( command.equals( answer ) ) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Sends a command via bluetooth and waits for a correct reply.
     * Reply is correct if a validator is used and returns true.
     * @param command command to send
     * @param validator checks answer for correctness.
     * @return correct reply.
     */
    public String sendCommand( String command, Validator validator ) {
        String answer;
        for( int attempt = 3; attempt > 0; attempt -= 1 ) {
            answer = send_command( command );
            boolean is_ok = false;
            try {
                // The answer may be null after a failed send, and the validator must accept that.
                // A false result retries. An exception ends all attempts at once.
                is_ok = validator.validate( command, answer );
            } catch (Exception e) { // thrown if incorrect reply
                break; // leave loop immediately
            }
            if( is_ok ) return answer;
        }
        return null;
    }

}
