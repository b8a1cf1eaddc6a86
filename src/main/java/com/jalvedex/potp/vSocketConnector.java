/*
 * Maintains a TCP connection that exchanges length-prefixed messages, each a 4-byte big-endian
 * length followed by that many bytes. connect opens the socket and starts run on a new thread,
 * which alone reads from the socket, writes queued output and sends a keepalive when idle. Callers
 * queue output with send and poll finished messages with recv; the two Vectors are the hand-off
 * between caller threads and the reader thread. close moves state to CLOSING, which ends the loop
 * in run; run then closes the socket and sets CLOSED.
 */
package com.jalvedex.potp;

import com.jalvedex.utils.LogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class vSocketConnector extends vConnector implements Runnable{
    private OutputStream os;
    private InputStream is;
    private Socket conn;
    protected String host;
    protected int port;
    /**
     * Complete incoming message bodies in arrival order, filled by run and drained by recv.
     */
    protected Vector<byte[]> recvbuffer = new Vector<byte[]>();
    /**
     * Outgoing chunks in write order; send adds a header and a body as two entries, and checksend
     * writes them from the reader thread.
     */
    protected Vector<byte[]> sendbuffer = new Vector<byte[]>();

    public vSocketConnector(Delegate d){
        super(d);
    }
    /**
     * True while run is executing; connect polls it so a new socket is not opened until the
     * previous reader thread has let go of the old one.
     */
    protected volatile boolean running = false;
    
    
    @Override
    public void connect(String host, int port) {
        // Closing first and then waiting 10 ms at a time for running to clear keeps a second
        // reader thread from working on the stream fields alongside the first.
        close();
        while(running){
            try{ Thread.sleep(10); }catch(InterruptedException e){}
        }
        this.host = host;
        this.port = port;
        setState(CONNECTING);
        if(_connect()){
            setState(CONNECTED);
            // The reader thread is started only after CONNECTED is set, because run loops only
            // while state is CONNECTED.
            new Thread(this).start();
        }
        else setState(CLOSED);
    }
    public int state(){
        return this.state;
    }
    
    
    /**
     * Returns the oldest whole message, an empty array for a zero-length frame, or null when not
     * connected or nothing has arrived; it never blocks.
     */
    public byte[] recv() {
        if(state!=CONNECTED) return null;
        byte[] buf = null;
        try {
            if(recvbuffer.size()==0) return null;
            synchronized (recvbuffer) {
                buf = recvbuffer.remove(0);
            }
        } catch (Exception e) {
        }
        return buf;
    }
    
    
    /**
     * Only moves state to CLOSING and closes the streams; the reader thread sees the change,
     * leaves its loop and sets CLOSED. A call while already CLOSED does nothing.
     */
    public void close() {
        if(state==CLOSED) return;
        try {
            setState(CLOSING);
            _close();
            recvbuffer.removeAllElements();
            sendbuffer.removeAllElements();
            host = null;
        } catch (Exception e) {
        }
    }
    
    protected boolean _connect() {
        try {
            conn = new Socket(host, port);
            // The 100 ms read timeout makes each read in run return regularly, so the loop can
            // check state, write pending output and count idle rounds when nothing arrives.
            conn.setSoTimeout(100);
            conn.setTcpNoDelay(true);
            is = conn.getInputStream();
            os = conn.getOutputStream();
        } catch (SecurityException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
        
    }
    public void run(){
    	connected_time = System.currentTimeMillis();
    	running = true;
        byte[] head = new byte[4];
        try{
            byte[] content = null;
            // Bytes already read into head while content is null, or into content otherwise; reads
            // resume at pos because one read may return only part of a header or body.
            int pos = 0;
            // Counts loop rounds in which no data arrived.
            int idlecnt = 0;
            while (state == CONNECTED) {
                try {
                    if (!conn.isConnected()) {
                        setState(CLOSING);
                        break;
                    }
                    idlecnt++;
                    int readLen = 0;
                    try {
                        if (content == null) readLen = is.read(head, pos, 4 - pos);
                        else readLen = is.read(content, pos, content.length - pos);
                    } catch (SocketTimeoutException e) {
                    }
                    // read returns -1 at end of stream, meaning the peer closed the connection.
                    if (readLen < 0){
                        setState(CLOSING);
                        break;
                    }
                    if (readLen > 0) {
                        idlecnt = 0;
                        pos += readLen;
                        if (content == null) {
                            if (pos >= 4) {
                                // Decodes the header as a big-endian int, e.g. bytes 00 00 01 00
                                // give 256, so the next 256 bytes form one message.
                                int len = (head[3] & 0xff) | ((head[2] & 0xff) << 8) | ((head[1] & 0xff) << 16) | ((head[0] & 0xff) << 24);
                                // Negative lengths or lengths above 1 MiB end the connection
                                // instead of allocating the buffer.
                                if (len > 1024 * 1024 || len < 0){
                                    setState(CLOSING);
                                    break;
                                }
                                // A zero-length frame has no body, so an empty array is queued at
                                // once and content stays null to read the next header.
                                if(len == 0){
                                	synchronized (recvbuffer) {
                                        recvbuffer.add(new byte[0]);
                                    }
                                } 
                                else content = new byte[len];
                                pos = 0;
                            }
                        } else {
                            // The body is complete; it is queued and content and pos reset so the
                            // next header is read.
                            if (pos >= content.length) {
                                synchronized (recvbuffer) {
                                    recvbuffer.add(content);
                                    content = null;
                                    pos = 0;
                                }
                            }
                        }
                    }
                    // 600 rounds with no data, each waiting up to the 100 ms read timeout, is
                    // about a minute of silence, after which a one-element list holding 9999 is
                    // sent.
                    if (idlecnt >= 20 * 30) {
                        idlecnt = 0;
                        Vector<Object> v = new Vector<Object>();
                        v.add(Integer.valueOf(9999));
                        send(v);
                    }
                    // Pending output is written from this thread on every round, after the read
                    // attempt.
                    checksend();
                } catch (Exception e) {
                    LogUtils.e("other error in run of vSocketConnector:" + e);
                    setState(CLOSING);
                    break;
                }
            }
        }
        catch(Exception ex){
            LogUtils.e("error in run of vSocketConnector:" + ex);
        }
        // However the loop ended, the socket is closed and CLOSED set before running is cleared,
        // so connect waiting on running finds the connector fully closed.
        if(conn!=null) _close();
        setState(CLOSED);
        running = false;
    }
        
	/**
	 * Writes queued chunks oldest first and flushes only once the queue is empty. On a write error
	 * the chunk goes back at the front and the method returns, so it is retried on the next round
	 * of run.
	 */
	private void checksend(){
		if (os == null) return;
		while (sendbuffer.size() > 0) {
			byte[] b;
			synchronized (sendbuffer) {
				b = sendbuffer.remove(0);
			}
			try {
				os.write(b);
				if (sendbuffer.size() == 0)
					os.flush();
			} catch (Exception ex) {
				synchronized (sendbuffer) {
					sendbuffer.add(0, b);
				}
				return;
			}
		}
	}
	
	/**
	 * Serializes data with util.dumps and queues a 4-byte big-endian length header before the
	 * bytes, e.g. a 300-byte result gets header 00 00 01 2C. Both entries are added under one lock
	 * so the writer never sees a header without its body. With null, nothing is queued and the
	 * result tells whether output is still pending.
	 */
	public boolean send(Object data) {
		if (data == null) {
			return sendbuffer.size() > 0;
		}
		byte[] buf = util.dumps(data);
		byte[] head = new byte[]{
				(byte) (buf.length >> 24),
				(byte) (buf.length >> 16), 
				(byte) (buf.length >> 8),
				(byte) (buf.length) 
				};
		synchronized (sendbuffer) {
			sendbuffer.addElement(head);
			sendbuffer.addElement(buf);
		}
		return true;
	}
	        
    /**
     * Each close has its own try, so a failure on one stream still lets the others close.
     */
    protected void _close(){
        try{
            is.close();
            is = null;
        }catch(Exception ex){}
        try{
            os.close();
            os = null;
        }catch(Exception ex){}
        try{
            conn.close();
            conn = null;
        }catch(Exception ex){}
    }
}
