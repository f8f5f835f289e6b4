/*
 * Carries attribute lists between client and server over HTTP or over a persistent stream, chosen
 * by Main.connectionType. In HTTP mode sendRequest posts the serialized request and parses the
 * reply before returning. In TCP mode it only writes to the stream that connect opened, and
 * replies arrive on the thread started by the constructor, which reads one list at a time and
 * passes it to the ServerLink listener. The thread idles in one-second waits until connect
 * provides an input stream, and connect's notify wakes it early. sendRequest reports failures as a
 * code 0 list holding a message attribute.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ServerConnection extends Thread {
    private static String BASE_URL = "http://gateway.messenger.example/";
    public static String HOST = "gateway.messenger.example";
    public static String PORT = "25";
    /**
     * Path appended to the base address for requests not routed to a fixed endpoint.
     */
    public static String path;
    private InputStream input = null;
    private OutputStream output = null;
    private StreamConnection connection;
    private ServerLink listener;

    public ServerConnection(ServerLink listener) {
        this.listener = listener;
        this.start();
    }

    /**
     * True only in TCP mode while connect has left a stream open; disconnect makes it false again.
     */
    public final synchronized boolean isConnected() {
        if (Main.connectionType == Main.TCP && connection != null) return true;
        return false;
    }

    public final synchronized AttributeList[] sendRequest(AttributeList request) {
        // HTTP is used in HTTP mode and always for credit card payments
        if (Main.connectionType == Main.HTTP || request.code == 903 && request.getByte((short) 2).byteValue() == 3) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            HttpConnection httpConnection = null;
            InputStream input = null;
            OutputStream httpOutput = null;
            AttributeList[] responseList;
            try {
                // Codes 200, 100, 2 and 904 go to the base address, the payment request goes to
                // its own secure endpoint, and every other code goes to the base address plus
                // path.
                if (request != null && (request.code == 200 || request.code == 100 || request.code == 2 || request.code == 904)) httpConnection = (HttpConnection) Connector.open(BASE_URL, Connector.READ_WRITE);
                else if (request != null && request.code == 903 && request.getByte((short) 2).byteValue() == 3) httpConnection = (HttpConnection) Connector.open("https://www.messenger.example/servlet/CreditCardPaymentServlet", Connector.READ_WRITE);
                else httpConnection = (HttpConnection) Connector.open(BASE_URL + path, Connector.READ_WRITE);
                httpConnection.setRequestProperty("Connection", "keep-alive");
                if (request == null) {
                    httpConnection.setRequestMethod("GET");
                    httpOutput = httpConnection.openOutputStream();
                    httpOutput.flush();
                } else {
                    // A POST carries the request's serialized bytes with an explicit
                    // Content-Length.
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod("POST");
                    byte[] body;
                    httpConnection.setRequestProperty("Content-Length", Integer.toString((body = request.toBytes()).length));
                    httpOutput = httpConnection.openOutputStream();
                    httpOutput.write(body);
                }
                // A status other than 200 is thrown so the general catch below turns it into an
                // error list.
                if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) throw new Exception("Response Code: " + httpConnection.getResponseCode());
                String contentLength;
                // The body is read only when Content-Length is present and not "0"; otherwise null
                // is returned. The body is read byte by byte to end of stream and may parse into
                // several lists.
                if ((contentLength = httpConnection.getHeaderField("Content-Length")) != null && !contentLength.equals("0")) {
                    input = httpConnection.openInputStream();
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    int read;
                    while ((read = input.read()) != -1) byteArrayOutputStream.write(read);
                    responseList = AttributeList.parse(byteArrayOutputStream.toByteArray());
                    return responseList;
                }
                return null;
            } catch (ConnectionNotFoundException connNotFound) {
                AttributeList ex = new AttributeList((short) 0);
                if (request != null && request.code == 903) ex.addAttribute(new Attribute((short) 2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                else ex.addAttribute(new Attribute((short) 2, "Connection Error. Please go to http://wap.messenger.example to resolve the problem Please try again later."));
                responseList = new AttributeList[]{ex};
                return responseList;
            } catch (Exception e) {
                AttributeList ex = new AttributeList((short) 0);
                if (request != null && request.code == 903) ex.addAttribute(new Attribute((short) 2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                else ex.addAttribute(new Attribute((short) 2, "Connection Error. Please go to http://wap.messenger.example to resolve the problem :" + e.toString()));
                responseList = new AttributeList[]{ex};
                return responseList;
            } finally {
                // Runs after every return above; each close is attempted on its own with errors
                // ignored, so one failure does not skip the rest.
                try {
                    if (httpConnection != null) httpConnection.close();
                } catch (Exception e) {
                }
                try {
                    if (input != null) input.close();
                } catch (Exception e) {
                }
                try {
                    if (byteArrayOutputStream != null) byteArrayOutputStream.close();
                } catch (Exception e) {
                }
                try {
                    if (httpOutput != null) httpOutput.close();
                } catch (Exception e) {
                }
            }
        } else {
            // In TCP mode the reply comes later through run, so a successful write returns null.
            if (Main.connectionType == Main.TCP) {
                try {
                    request.write(output);
                } catch (Exception e) {
                    AttributeList ex = new AttributeList((short) 0);
                    ex.addAttribute(new Attribute((short) 2, "Connection Error. Please go to http://wap.messenger.example to resolve the problem"));
                    return new AttributeList[]{ex};
                }
            }
            return null;
        }
    }

    public final synchronized void connect(String address) throws ConnectionNotFoundException, Exception {
        // Output is opened before input; setting input is what lets run begin reading, and notify
        // wakes it from its timed wait.
        connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, false);
        output = connection.openOutputStream();
        input = connection.openInputStream();
        this.notify();
    }

    public final synchronized void disconnect() {
        try {
            if (input != null) input.close();
        } catch (Exception e) {
        }
        try {
            if (output != null) output.close();
        } catch (Exception e) {
        }
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
        // Nulling the fields sends run back to waiting and makes isConnected false.
        this.input = null;
        this.output = null;
        this.connection = null;
    }

    public final void run() {
        // The mode is checked once when the thread starts; outside TCP mode the thread ends at
        // once.
        if (Main.connectionType == Main.TCP) while (true) {
            if (this.input != null) {
                AttributeList response;
                try {
                    (response = new AttributeList()).read(this.input);
                } catch (Exception e) {
                    (response = new AttributeList((short) 301)).addAttribute(new Attribute((short) 1, "Connection to server is lost. Please reconnect."));
                }
                try {
                    listener.handleResponses(new AttributeList[]{response});
                } catch (Exception e) {
                    // An exception from the listener's handling is reported through onDisconnect
                    // with its text.
                    listener.onDisconnect(e.toString());
                }
            } else {
                synchronized (this) {
                    try {
                        // wait needs the monitor, so it sits inside a synchronized block; it
                        // sleeps up to one second or until connect notifies.
                        this.wait(1000L);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
