/*
 * Drives BtRemote under Robolectric by broadcasting adapter-state, discovery and device-found
 * intents, and checks its toasts, its scanning state and the replies of sendCommand. Each test
 * builds a new activity after resetting the static connection fields. receive runs the main looper
 * after each broadcast, so the activity has acted on it before the asserts. findDevice announces
 * one fixed address and returns the shadow of the socket for BtRemote.MY_SERVICE: its output sink
 * shows what sendCommand wrote, and its input feeder plays the device's answer.
 */
package de.privazo.btremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    ActivityController<BtRemote> controller;
    BtRemote activity;
    BluetoothAdapter adapter;

    @Before
    public void start() {
        // BtRemote's statics outlive a test
        BtRemote.bt_is_on = false;
        BtRemote.bt_device = null;
        // The adapter is BtRemote's static one, shared by all tests, so a discovery left running
        // by an earlier test is cancelled here and each test starts with isDiscovering false.
        adapter = BtRemote.bluetooth_adapter;
        adapter.cancelDiscovery();
        // setup runs create, start and resume, so the activity is resumed before any broadcast is
        // sent.
        controller = Robolectric.buildActivity( BtRemote.class ).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        controller.destroy(); // closes the socket
    }

    void receive( Intent intent ) {
        activity.sendBroadcast( intent );
        // Runs the queued delivery of the broadcast, so its effects are visible when receive
        // returns.
        ShadowLooper.idleMainLooper();
    }

    void bluetoothState( int state ) {
        receive( new Intent( BluetoothAdapter.ACTION_STATE_CHANGED ).putExtra( BluetoothAdapter.EXTRA_STATE, state ) );
    }

    ShadowBluetoothSocket findDevice() throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice( "00:11:22:33:44:55" );
        receive( new Intent( BluetoothDevice.ACTION_FOUND ).putExtra( BluetoothDevice.EXTRA_DEVICE, device ) );
        // Same address and service UUID as the device the activity finds, so this shadow's pipes
        // are the ones sendCommand writes and reads.
        return shadowOf( device.createRfcommSocketToServiceRecord( BtRemote.MY_SERVICE ) );
    }

    @Test
    public void bluetooth_turning_on_starts_discovery_until_the_activity_stops() {
        bluetoothState( BluetoothAdapter.STATE_TURNING_ON );
        assertEquals( "Bluetooth is turning on.", ShadowToast.getTextOfLatestToast() );
        // Turning on only shows a toast; discovery waits for STATE_ON.
        assertFalse( adapter.isDiscovering() );

        bluetoothState( BluetoothAdapter.STATE_ON );
        assertEquals( "Bluetooth is ON.", ShadowToast.getTextOfLatestToast() );
        assertEquals( BtRemote.STATE_1_SCANNING, activity.state );
        assertTrue( adapter.isDiscovering() );

        adapter.cancelDiscovery(); // a discovery ends by itself
        // While the activity is scanning, a finished discovery is started again, so isDiscovering
        // is true once more.
        receive( new Intent( BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) );
        assertTrue( adapter.isDiscovering() );

        // Stopping the activity leaves the scanning state and cancels discovery, and a finished
        // discovery after that is not restarted.
        controller.pause().stop();
        assertEquals( BtRemote.STATE_0_NOT_SCANNING, activity.state );
        assertFalse( adapter.isDiscovering() );
        receive( new Intent( BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) );
        assertFalse( adapter.isDiscovering() );

        // Starting again, with no new STATE_ON broadcast, resumes discovery.
        controller.start();
        assertTrue( adapter.isDiscovering() );
    }

    @Test
    public void send_command_gets_the_matching_reply_from_the_found_device() throws Exception {
        bluetoothState( BluetoothAdapter.STATE_ON );
        ShadowBluetoothSocket socket = findDevice();
        StringBuilder heard = new StringBuilder();
        // Plays the device: reads the command up to its carriage return, notes whether discovery
        // was still running, then answers with two lines, and only the second is the same as the
        // command.
        Thread device = new Thread( () -> {
            try {
                for( int c; ( c = socket.getOutputStreamSink().read() ) != '\r'; )
                    heard.append( (char) c );
                if( adapter.isDiscovering() ) heard.append( " while discovering" ); // slows the connect down
                socket.getInputStreamFeeder().write( ":W;1\r:V;3\r".getBytes() );
            } catch( IOException e ) {
                heard.append( e );
            }
        } );
        device.start();

        // sendCommand returns ':V;3' rather than the first line ':W;1'.
        assertEquals( ":V;3", activity.sendCommand( ":V;3" ) );
        // join makes the thread's appends visible before heard is read.
        device.join();
        // Exactly the command, without its carriage return and without the discovery note, so
        // discovery was over when the command arrived.
        assertEquals( ":V;3", heard.toString() );
    }

    @Test
    public void a_device_that_never_answers_gives_null_after_three_tries() throws Exception {
        // No STATE_ON here, yet the writes still reach the socket of the found device.
        ShadowBluetoothSocket socket = findDevice();

        assertNull( activity.sendCommand( ":V;3" ) );
        assertEquals( "istream.read: timeout", ShadowToast.getTextOfLatestToast() );
        byte[] heard = new byte[ 100 ];
        int n = socket.getOutputStreamSink().read( heard );
        // Three tries, each writing the command and a carriage return: 15 bytes, read in one call
        // into the 100-byte buffer.
        assertEquals( ":V;3\r:V;3\r:V;3\r", new String( heard, 0, n ) );
    }

    @Test
    public void a_device_that_keeps_sending_times_out() throws Exception {
        ShadowBluetoothSocket socket = findDevice();
        // The input stream of the same socket; its available count sizes each write of the feeder
        // thread.
        InputStream received = adapter.getRemoteDevice( "00:11:22:33:44:55" ).createRfcommSocketToServiceRecord( BtRemote.MY_SERVICE ).getInputStream();
        long start = System.currentTimeMillis();
        byte[] data = new byte[ 1024 ]; // one line that never ends: reading it slows as it grows, so data is always waiting
        Arrays.fill( data, (byte) 'x' );
        new Thread( () -> {
            try { // fills the pipe's free space only: a full pipe holds a write for up to 1 s
                while( System.currentTimeMillis() < start + 20000 ) socket.getInputStreamFeeder().write( data, 0, 1024 - received.available() );
            } catch( IOException e ) { // closed with the socket
            }
        } ).start();

        String[] answer = { null };
        // The validator keeps the reply in a one-element array, as the lambda cannot assign a
        // local. It then throws, so sendCommand stops after this one call instead of retrying.
        assertNull( activity.sendCommand( ":V;3", ( command, reply ) -> {
            answer[ 0 ] = reply;
            throw new Exception( "no retry" );
        } ) );
        assertEquals( ":V timeout", answer[ 0 ] );
        assertTrue( System.currentTimeMillis() - start < 6500 ); // the 5 s deadline, not the end of the data
    }

    @Test
    public void without_a_device_or_a_valid_reply_send_command_gives_null() {
        assertNull( activity.sendCommand( ":V;3" ) );
        assertEquals( "not connected", ShadowToast.getTextOfLatestToast() );

        int[] validations = { 0 };
        // Even without a connection the validator is called on every try, three times in all.
        assertNull( activity.sendCommand( ":V;3", ( command, answer ) -> {
            validations[ 0 ]++;
            return false;
        } ) );
        assertEquals( 3, validations[ 0 ] ); // false tries again
        // A throwing validator ends the command after its first call, so the count goes from 3 to
        // 4.
        assertNull( activity.sendCommand( ":V;3", ( command, answer ) -> {
            validations[ 0 ]++;
            throw new Exception( "wrong reply" );
        } ) );
        assertEquals( 4, validations[ 0 ] ); // an exception stops at once
    }
}
