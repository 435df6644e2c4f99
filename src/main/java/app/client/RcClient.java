/*
 * Connects to the RC at host:port, and for each connection builds a WirelessRcParser that is fed
 * through a WirelessPort and RCWrapperV2. The three listeners are stored here and set on the live
 * parser when one exists. onServerConnected gives them to every new parser, so they survive
 * reconnects. releaseParser adds this parser to the base class's teardown.
 */
package app.client;

import android.content.Context;

import com.selrevio.imagetransmission.contract.parser.WirelessRcParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;

import fantastic.Resettable;
import girl.WirelessPort;
import rtsp2.RCWrapperV2;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link to the RC: WirelessRcParser over RCWrapperV2, whose heartbeat goes out every 500 ms. The
 * listeners are kept and given to the parser of each connection.
 */
public class RcClient extends AbstractWirelessClient {
    /**
     * The RC parser of the current connection; this client never sets the base videoParser field,
     * which stays null.
     */
    private WirelessRcParser parser;
    private Resettable resettable;
    private IOSDInfoListener osdListener;
    private IRCProtocolListener protocolListener;

    public RcClient(Context context, String host, int port) {
        // No ConnectionListener is passed, so RC connects and breaks are reported to no listener.
        super(context, host + ":" + port, null);
    }

    @Override
    protected void onServerConnected(InputStream inputStream, OutputStream outputStream) {
        super.onServerConnected(inputStream, outputStream);
        WirelessRcParser rcParser = new WirelessRcParser(context.get());
        rcParser.setResettable(resettable);
        rcParser.setOsdListener(osdListener);
        rcParser.setCyraRiaListener(protocolListener);
        parser = rcParser;

        dataStream = new WirelessPort(inputStream, outputStream);
        // The port reports a break to this client, which then tears down and reconnects.
        dataStream.setListener(this);
        wrapper = new RCWrapperV2(rcParser, dataStream);
    }

    @Override
    protected void releaseParser() {
        // The base class releases the wrapper before this parser is released.
        super.releaseParser();
        if (parser != null) {
            parser.release();
            parser = null;
        }
    }

    public void setResettable(Resettable resettable) {
        this.resettable = resettable;
        if (parser != null) parser.setResettable(resettable);
    }

    public void setOsdListener(IOSDInfoListener listener) {
        osdListener = listener;
        if (parser != null) parser.setOsdListener(listener);
    }

    public void setProtocolListener(IRCProtocolListener listener) {
        protocolListener = listener;
        if (parser != null) parser.setCyraRiaListener(listener);
    }
}
