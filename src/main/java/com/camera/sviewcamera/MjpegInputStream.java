/*
 * Reads a stream of camera frames, each a text header followed by a JPEG, and turns each frame
 * into a Bitmap, either through BitmapFactory or through a native routine in the ImageProc
 * library. Each frame read marks the buffered stream, scans forward for the JPEG start marker,
 * resets, and re-reads the bytes before it as the header. A frame is accepted only when the two
 * bytes MARK_LENGTH bytes before the JPEG start are 0x00 0x01. The frame length comes from the
 * header's Content-Length, or, failing that, from a scan for the JPEG end marker. The header and
 * frame buffers, the previous frame length and the frame counter persist between calls, so one
 * instance must read one stream in order.
 */
package com.camera.sviewcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {
	private final static boolean DEBUG = false;
	private final static String TAG = "SView";
	private final byte[] SOI_MARKER  = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private final byte[] SERVER_VER1 = { (byte) 0x00, (byte) 0x01 };
	private final byte[] MEDIA_TYPE1 = { (byte) 0x00, (byte) 0x01 };
	private final String CONTENT_LENGTH = "Content-Length";
	private final static int HEADER_MAX_LENGTH = 100;
	/**
	 * Caps every marker search and also serves as the buffer size and the mark limit, so reset()
	 * can return to the mark after a search of up to this many bytes.
	 */
	private final static int FRAME_MAX_LENGTH = 200000;
	/**
	 * Shortest header accepted: the version bytes are read at headerLen - MARK_LENGTH, so a
	 * shorter header would index before the start of the array.
	 */
	private final static int MARK_LENGTH = 62;
	
	    static {
	        // The native methods at the end of the class are implemented in this library, so it
	        // has to be loaded before either of them is called.
	        System.loadLibrary("ImageProc");
	    }
	   

	/**
	 * Byte length of the last frame, or -1 before the first one; getEndOfSeqeunceSimplified sizes
	 * its search window from it.
	 */
	private int mContentLength = -1;
	/**
	 * Reused between frames and reallocated only when the header length differs from
	 * headerLenPrev.
	 */
	byte[] header = null;
	byte[] frameData = null;
	int headerLen = -1;
	int headerLenPrev = -1;
	/**
	 * Default size until getBmpInf decodes a frame and stores its real dimensions.
	 */
	int width = 1280;
	int height = 960;
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	/**
	 * Frame thinning: a frame is decoded only when count % skip is 0, so with skip 3, frames 0 and
	 * 3 are decoded while frames 1 and 2 are read and dropped.
	 */
	int skip = 1;
	int count = 0;
	
	/**
	 * Opens an HTTP connection to the URL and wraps its body; any failure, such as a malformed URL
	 * or a connection error, yields null instead of an exception.
	 */
	public static MjpegInputStream read(String surl) {
		URL url = null;
		HttpURLConnection urlConnection = null;

		try {
			 url = new URL(surl);
			 urlConnection = (HttpURLConnection) url.openConnection();
			return new MjpegInputStream(urlConnection.getInputStream());
		} catch (Exception e) {
						return null;

		}


	}
			

	public MjpegInputStream(InputStream in) {
		// The buffer is as large as the mark limit, so every mark/reset inside a frame read is
		// served from memory.
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	
	/**
	 * Returns how many bytes precede the first match of sequence, or -1 when none appears within
	 * FRAME_MAX_LENGTH bytes; the stream is left just past the match.
	 */
	private int getEncryptionOfSequence(DataInputStream in, byte[] sequence)
			throws IOException {
		int startPos = getEncryptionEndOfSeqeunce(in, sequence) ;
		if (startPos < 0)
			return -1;

		return startPos - sequence.length;
	}

	/**
	 * Matches byte by byte, and a mismatch restarts the match at the first byte of sequence.
	 * Returns the count of bytes consumed up to and including the match, e.g. FF D8 at offsets 40
	 * and 41 gives 42. Reading past the end of the stream throws EOFException.
	 */
	private int getEncryptionEndOfSeqeunce(DataInputStream in, byte[] sequence)
			throws IOException {
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) in.readUnsignedByte();

			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}
	
	/**
	 * Same scan as getEncryptionEndOfSeqeunce; it serves the second SOI search and the full
	 * end-marker fallback.
	 */
	private int getEndOfSeqeunce(DataInputStream in, byte[] sequence)
			throws IOException {
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) in.readUnsignedByte();

			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}

	private int getStartOfSequence(DataInputStream in, byte[] sequence)
			throws IOException {
		int startPos = getEndOfSeqeunce(in, sequence) ;
		if (startPos < 0)
			return -1;

		return startPos - sequence.length;
	}

	/**
	 * Guesses where the end marker lies from the last frame length: it skips headerLen plus half
	 * that length from the current position, then scans one whole length and returns headerLen +
	 * startPos + i + 1 on a hit. Before the first frame mContentLength is -1, giving startPos 0
	 * and finalPos -1, so nothing is scanned and the -1 result sends callers to the full scan.
	 */
	private int getEndOfSeqeunceSimplified(DataInputStream in, byte[] sequence)
			throws IOException {
		int startPos = mContentLength / 2;
		int finalPos = mContentLength * 3 / 2;
		int seqIndex = 0;
		this.skipBytes(headerLen + startPos);
		byte c;
		for (int i = 0; i < finalPos - startPos; i++) {
			c = (byte) in.readUnsignedByte();

			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return headerLen + startPos + i + 1;
			} else
				seqIndex = 0;
		}
		return -1;
	}
	
	/**
	 * Parses the header as Properties text, where "Content-Length: 5120" yields the key
	 * Content-Length with value 5120. A header without that key gives parseInt(null), which throws
	 * NumberFormatException; a malformed escape makes load throw IllegalArgumentException.
	 */
	private int parseContentLength(byte[] headerBytes)
			throws IOException, NumberFormatException,
			IllegalArgumentException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
	
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	/**
	 * Reads exactly length bytes into frameData, doubling the buffer when it is full, but never
	 * beyond length plus HEADER_MAX_LENGTH. For example, for 500000 bytes the 200000-byte buffer
	 * grows to 400000, then to 500100. A negative length, such as one left by a failed end-marker
	 * scan, returns false.
	 */
	private boolean readFrameData(int length) throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE - HEADER_MAX_LENGTH)
			return false;
		if (frameData == null)
			frameData = new byte[FRAME_MAX_LENGTH];
		int offset = 0;
		while (offset < length) {
			if (offset == frameData.length) {
				int newSize = (int) Math.min((long) length + HEADER_MAX_LENGTH,
						(long) frameData.length * 2);
				frameData = Arrays.copyOf(frameData, newSize);
			}
			int n = Math.min(length - offset, frameData.length - offset);
			readFully(frameData, offset, n);
			offset += n;
		}
		return true;
	}
	
	/* header and frame */
	public Bitmap getBmpInf() throws IOException {
			// Reads one frame and decodes it with BitmapFactory; returns null when the frame is
			// rejected, incomplete or dropped by the skip counter.
			mark(FRAME_MAX_LENGTH);
			try {
				headerLen = getEncryptionOfSequence(this, SOI_MARKER);
			} catch (IOException s) {
				reset();
				return  null;
			}
			if (headerLen < MARK_LENGTH)	// no room for the server version marker: go on past what was searched
				return null;
			// Back to the mark, so the header buffer is filled starting from the first byte before
			// the SOI marker.
			reset();
			if ((header == null) || (headerLen != headerLenPrev))
				header = new byte[headerLen];
			readFully(header, 0, headerLen);

			// the server version marker sits MARK_LENGTH bytes before the JPEG start
			if (  (SERVER_VER1[0] == header[headerLen-MARK_LENGTH
			                         ]) && (SERVER_VER1[1] == header[headerLen-MARK_LENGTH+1])  )
				;
			else {
				// Stepping over this SOI makes the next call's search begin after it instead of
				// finding it again.
				skipBytes(SOI_MARKER.length);
				return null;
			}
			
			// The mark is set again at the same spot and SOI is searched again, so startPos is
			// measured from a fresh mark before the header is read for parsing.
			reset();
			mark(FRAME_MAX_LENGTH);
			int startPos = -1;
			try {
				startPos = getStartOfSequence(this, SOI_MARKER);
			} catch (IOException e) {
				reset();
				return null;
			}
			reset();

			int contentLength = -1;
			if(( header == null ) || (startPos != headerLenPrev)) {
				header = new byte[startPos];
			 }
			headerLenPrev = startPos;
			readFully(header);
	
		try {
				//Content-Length
				contentLength = parseContentLength(header);
				//Content-Length

			} catch (NumberFormatException nfe) {
				// Fallback when the header has no usable Content-Length: first a windowed search
				// near the last frame's length, then, if that fails, a full scan from the mark.
				// The full scan's end offset minus startPos is the JPEG size, e.g. an end at 5120
				// with startPos 120 gives 5000.
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IllegalArgumentException e) {
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IOException e) {
				reset();
				return null;
			}
			mContentLength = contentLength;
			// Rewinds to the mark, so the skip below lands on the SOI wherever the scans stopped.
			reset();
	

			
			if (frameData == null) {
				frameData = new byte[FRAME_MAX_LENGTH];
			}
			this.skipBytes(startPos);
			if (!readFrameData(mContentLength))
				return null;
			
			if (((count++%skip) != 0))
			    return null;
			else {
			    Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(frameData, 0, mContentLength));
			    if (bmp == null)
			        return null;
			    // Stored for getWidth and getHeight.
			    width = bmp.getWidth();
			    height = bmp.getHeight();
			    return bmp;
			}
		
	}	

	/**
	 * Same frame read as getBmpInf, except that the decoded size is not stored in width and
	 * height.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		
			mark(FRAME_MAX_LENGTH);
			try {
				headerLen = getEncryptionOfSequence(this, SOI_MARKER);
			} catch (IOException s) {
				reset();
				return  null;
			}
			if (headerLen < MARK_LENGTH)	// no room for the server version marker: go on past what was searched
				return null;
			reset();
			if ((header == null) || (headerLen != headerLenPrev))
				header = new byte[headerLen];
			readFully(header, 0, headerLen);
			
			if (  (SERVER_VER1[0] == header[headerLen-MARK_LENGTH 		                         
			                         ]) && (SERVER_VER1[1] == header[headerLen-MARK_LENGTH+1])  )
				;
			else {
				skipBytes(SOI_MARKER.length);
				return null;
			}
			
			reset();
			mark(FRAME_MAX_LENGTH);
			int startPos = -1;
			try {
				startPos = getStartOfSequence(this, SOI_MARKER);
			} catch (IOException e) {
				reset();
				return null;
			}
			reset();

			int contentLength = -1;
			if(( header == null ) || (startPos != headerLenPrev)) {
				header = new byte[startPos];
			 }
			headerLenPrev = startPos;
			readFully(header);
	
		try {
				//Content-Length
				contentLength = parseContentLength(header);
				//Content-Length

			} catch (NumberFormatException nfe) {
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IllegalArgumentException e) {
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IOException e) {
				reset();
				return null;
			}
			mContentLength = contentLength;
			reset();
	

			
			if (frameData == null) {
				frameData = new byte[FRAME_MAX_LENGTH];
			}
			this.skipBytes(startPos);
			if (!readFrameData(mContentLength))
				return null;
			if (((count++%skip) != 0))
			    return null;
			else
			    return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData, 0, mContentLength));
		
	}
/* Create Bitmap */
public int readMjpegFrame(Bitmap newbmp) throws IOException {
		
			// Same frame read again, but the JPEG bytes go to the native pixeltobmp along with the
			// target bitmap; returns 0 for every rejected or dropped frame, otherwise the native
			// result.
			mark(FRAME_MAX_LENGTH);
			try {
				headerLen = getEncryptionOfSequence(this, SOI_MARKER);
			} catch (IOException s) {
				reset();
				return  0;
			}
			if (headerLen < MARK_LENGTH)	// no room for the server version marker: go on past what was searched
				return 0;
			reset();
			if ((header == null) || (headerLen != headerLenPrev))
				header = new byte[headerLen];
			readFully(header, 0, headerLen);
		
			if (  (SERVER_VER1[0] == header[headerLen-MARK_LENGTH 		                         
			                         ]) && (SERVER_VER1[1] == header[headerLen-MARK_LENGTH+1])  )
				;
			else {
				skipBytes(SOI_MARKER.length);
				return 0;
			}
				
			reset();
			mark(FRAME_MAX_LENGTH);
			int startPos = -1;
			try {
				startPos = getStartOfSequence(this, SOI_MARKER);
			} catch (IOException e) {
				reset();
				return 0;
			}
			reset();

			int contentLength = -1;
			if(( header == null ) || (startPos != headerLenPrev)) {
				header = new byte[startPos];
			 }
			headerLenPrev = startPos;
			readFully(header);
	
		try {
				//Content-Length
				contentLength = parseContentLength(header);
				//Content-Length

			} catch (NumberFormatException nfe) {
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IllegalArgumentException e) {
				contentLength = getEndOfSeqeunceSimplified(this, EOF_MARKER);
				if ( contentLength < 0 )
				{
					reset();
					contentLength = getEndOfSeqeunce(this, EOF_MARKER) - startPos;
				}
			} catch (IOException e) {
				reset();
				return 0;
			}
			mContentLength = contentLength;
			reset();
	

			
			if (frameData == null) {
				frameData = new byte[FRAME_MAX_LENGTH];
			}
			this.skipBytes(startPos);
			if (!readFrameData(mContentLength))
				return 0;
			if (((count++%skip) != 0))
			    return 0;
			else{

				return pixeltobmp(this.frameData, this.mContentLength,  newbmp);
			    }
		
	}
/* Create Bitmap  */
    public native int pixeltobmp(byte[] data, int length,  Bitmap bitmap);
    public native void freeCameraMemory();

    /**
     * Sets the decode interval that is applied to count; see the skip field.
     */
    public void setSkip(int s) {
        skip = s;
    }
}
