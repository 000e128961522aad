/*
 * Socket reader and writer that splits the incoming byte stream into whole packets, using one of
 * two framings. Mode 2 packets start with PacketConstants.headerMarker and a 32-byte header whose
 * size field gives the total length. Mode 1 packets carry a header parsed by ByteUtils.parseHeader
 * and are either read from what is available or ended by a blank line. The streamed flag selects
 * polling readers over blocking ones: the polling readers use available(), keep partial data in
 * buffer and pendingLength across calls, and return null until a packet is complete. close clears
 * connected first, so failures on a closed socket are swallowed rather than thrown.
 */
package game.socket;

import game.program.data.PacketConstants;
import game.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class PacketConnection {
   private SocketConnection socket;
   private OutputStream outputStream;
   private InputStream inputStream;
   private String address;
   /**
    * Bytes of the current packet still to arrive; 0 means the next read starts a new packet.
    * Readers may drive it below 0, which getRemaining hides.
    */
   private int pendingLength;
   private int packetLength = 0;
   /**
    * Accumulates the packet being assembled; read() empties it after returning a complete one.
    */
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   private int mode = 2;
   private boolean connected = true;
   private boolean streamed = false;
   private int headerSize = 0;

   public PacketConnection(String address, boolean streamed) {
      this.address = address;
      this.streamed = streamed;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   public void open() throws Exception {
      // Access mode 3 is Connector.READ_WRITE, and false asks for no timeout exceptions.
      this.socket = (SocketConnection)Connector.open(this.address, 3, false);
      this.inputStream = this.socket.openInputStream();
      this.outputStream = this.socket.openOutputStream();
      this.connected = true;
   }

   private byte[] readChunked() throws Exception {
      if (this.socket != null && this.inputStream != null) {
         byte[] chunk = null;
         if (this.inputStream.available() > 0) {
            if (this.pendingLength == 0) {
               this.skipToMarker(this.inputStream);
               // After the marker, the rest of the 32-byte header is read, so buffer then holds
               // exactly 32 bytes.
               chunk = new byte[32 - PacketConstants.headerMarker.length];
               this.readFully(this.inputStream, chunk);
               if (!this.validateHeader(chunk)) {
                  // An invalid header discards the buffered marker, and the next call searches for
                  // a marker again.
                  this.resetBuffer();
               } else {
                  this.buffer.write(chunk, 0, chunk.length);
                  chunk = null;
                  this.packetLength = this.headerSize;
                  // The body length is the announced total minus the header: a size of 100 leaves
                  // 68 bytes pending.
                  this.pendingLength = this.headerSize - 32;
               }
            }

            int count;
            if (this.pendingLength > 0) {
               // Only bytes already available are read, capped at what this packet still needs, so
               // bytes of the next packet stay in the stream.
               chunk = new byte[Math.min(this.inputStream.available(), this.pendingLength)];
               count = this.inputStream.read(chunk, 0, chunk.length);
               this.buffer.write(chunk, 0, count);
               this.pendingLength -= count;
               chunk = null;
            }

            if (this.pendingLength == 0 && this.buffer.size() > 0) {
               return this.buffer.toByteArray();
            }
         }

         return null;
      } else {
         return null;
      }
   }

   // a header is only valid if it announces at least 32 bytes
   private boolean validateHeader(byte[] header) {
      // headerSize is kept in a field because readChunked and readLength use it after validation.
      this.headerSize = ByteUtils.readInt(header, 3 - PacketConstants.headerMarker.length);
      return this.headerSize >= 32;
   }

   // reads byte by byte until the packet marker has been seen
   private void skipToMarker(InputStream in) throws Exception {
      // The buffer is emptied first so that the marker becomes the first bytes of the packet.
      this.resetBuffer();
      byte[] window = new byte[PacketConstants.headerMarker.length];
      boolean matched = true;
      boolean searching = true;

      while(searching) {
         byte[] single = new byte[1];
         int count = in.read(single);
         if (count == -1) {
            throw new Exception("SOCKET_ABNORMITY");
         }

         if (count > 0) {
            // window is a sliding copy of the last marker-length bytes: each new byte shifts it
            // left by one, and the whole window is compared.
            System.arraycopy(window, 1, window, 0, PacketConstants.headerMarker.length - 1);
            window[window.length - 1] = single[0];
            matched = true;

            for(int i = 0; i < PacketConstants.headerMarker.length; ++i) {
               if (window[i] != PacketConstants.headerMarker[i]) {
                  matched = false;
                  break;
               }
            }

            if (matched) {
               this.buffer.write(PacketConstants.headerMarker, 0, PacketConstants.headerMarker.length);
               window = null;
               return;
            }
         }
      }

   }

   private byte[] readFixed() throws Exception {
      try {
         this.skipToMarker(this.inputStream);
         byte[] header = new byte[32 - PacketConstants.headerMarker.length];
         this.readFully(this.inputStream, header);
         // An invalid header returns null and leaves the marker and header in buffer; the next
         // skipToMarker empties it.
         if (this.validateHeader(header)) {
            this.buffer.write(header, 0, header.length);
            header = null;
            this.readInto(this.inputStream, this.readLength());
            return this.buffer.toByteArray();
         }

         header = null;
      } catch (Exception e) {
         // A failure after close() becomes a null result instead of an exception.
         if (this.connected) {
            throw e;
         }
      }

      return null;
   }

   private void readFully(InputStream in, byte[] target) throws Exception {
      int count;
      // The loop stops early if the connection is closed, leaving target only partly filled.
      for(int offset = 0; offset < target.length && this.connected; offset += count) {
         count = in.read(target, offset, target.length - offset);
         if (count == -1) {
            throw new Exception("SOCKET_ABNORMITY");
         }

         if (this.pendingLength > 0) {
            this.pendingLength -= count;
         }
      }

   }

   // copies length bytes from the stream into the buffer as they arrive
   private void readInto(InputStream in, int length) throws Exception {
      if (length < 0) {
         throw new Exception("SOCKET_ABNORMITY");
      }

      // Reads in chunks of at most 1024 bytes; a length of 0 gives an empty chunk and skips the
      // loop.
      byte[] chunk = new byte[Math.min(length, 1024)];
      int remaining = length;
      while(remaining > 0 && this.connected) {
         int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
         if (count == -1) {
            throw new Exception("SOCKET_ABNORMITY");
         }

         this.buffer.write(chunk, 0, count);
         remaining -= count;
         if (this.pendingLength > 0) {
            this.pendingLength -= count;
         }
      }

   }

   private int readLength() throws Exception {
      this.packetLength = this.headerSize;
      // Uses the same arithmetic as readChunked. The body length is also published through
      // getRemaining while readInto counts it down.
      this.pendingLength = this.headerSize - 32;
      return this.pendingLength;
   }

   private byte[] readVariable() throws Exception {
      if (this.socket != null && this.inputStream != null) {
         byte[] chunk = null;
         if (this.inputStream.available() > 0) {
            if (this.pendingLength == 0) {
               // Every byte available at once is taken as the start of a packet, and its header
               // gives the total length as header[1] + header[2].
               chunk = new byte[this.inputStream.available()];

               int offset;
               int count;
               for(offset = 0; offset < chunk.length && (count = this.inputStream.read(chunk, offset, chunk.length - offset)) != -1; offset += count) {
               }

               int[] header = ByteUtils.parseHeader(chunk);
               this.packetLength = header[1] + header[2];
               // If the whole packet arrived, the chunk is returned as it is, extra bytes
               // included. For example, a total of 100 with 60 bytes read leaves 40 pending for
               // later calls.
               if (this.packetLength <= chunk.length) {
                  return chunk;
               }

               this.pendingLength = this.packetLength - chunk.length;
               this.buffer.write(chunk, 0, chunk.length);
               chunk = null;
            } else if (this.pendingLength > 0) {
               chunk = new byte[Math.min(this.inputStream.available(), this.pendingLength)];
               int count = this.inputStream.read(chunk, 0, chunk.length);
               this.buffer.write(chunk, 0, count);
               this.pendingLength -= count;
               if (this.pendingLength == 0 && this.buffer.size() > 0) {
                  return this.buffer.toByteArray();
               }

               chunk = null;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   private byte[] readMessage() throws Exception {
      try {
         byte[] head = this.readUntilBlankLine(this.inputStream);
         int[] header = ByteUtils.parseHeader(head);
         // header[2] is taken as the body length. The header bytes stay at the start of buffer, so
         // the result is the header followed by the body.
         this.pendingLength = header[2];
         head = null;
         this.readInto(this.inputStream, this.pendingLength);
         return this.buffer.toByteArray();
      } catch (Exception e) {
         if (this.connected) {
            throw e;
         } else {
            return null;
         }
      }
   }

   // reads until a CR LF CR LF sequence
   private byte[] readUntilBlankLine(InputStream in) throws Exception {
      // Holds the last four bytes read and shifts left as each byte arrives; every byte is also
      // kept in buffer.
      byte[] last = new byte[4];

      while(this.connected) {
         byte[] single = new byte[1];
         int count = in.read(single);
         if (count == -1) {
            throw new Exception("SOCKET_ABNORMITY");
         }

         if (count > 0) {
            this.buffer.write(single, 0, single.length);
            System.arraycopy(last, 1, last, 0, 3);
            last[3] = single[0];
            single = null;
            if (last[0] == 13 && last[1] == 10 && last[2] == 13 && last[3] == 10) {
               return this.buffer.toByteArray();
            }
         }
      }

      // Reached only after close, returning whatever was read so far.
      return this.buffer.toByteArray();
   }

   public byte[] read() throws Exception {
      byte[] data = null;
      if (this.mode == 2) {
         if (this.streamed) {
            data = this.readChunked();
         } else {
            data = this.readFixed();
         }
      } else if (this.mode == 1) {
         if (this.streamed) {
            data = this.readVariable();
         } else {
            data = this.readMessage();
         }
      }

      // Only a completed packet empties the buffer; a null result keeps partial data for the next
      // call.
      if (data != null) {
         this.resetBuffer();
      }

      return data;
   }

   private void resetBuffer() throws Exception {
      if (this.buffer == null) {
         this.buffer = new ByteArrayOutputStream();
      } else if (this.buffer.size() > 0) {
         this.buffer.close();
         this.buffer = null;
         this.buffer = new ByteArrayOutputStream();
      }

   }

   public int getPacketLength() {
      return this.packetLength;
   }

   public int getRemaining() {
      return this.pendingLength < 0 ? 0 : this.pendingLength;
   }

   public void send(byte[] data, int length) throws Exception {
      try {
         this.outputStream.write(data, 0, length);
         this.outputStream.flush();
      } catch (Exception e) {
         if (this.connected) {
            throw e;
         }
      }

   }

   public void close() {
      try {
         // connected is cleared first, so reads and sends that fail on the closing socket return
         // quietly instead of throwing.
         this.connected = false;
         if (this.socket != null) {
            this.socket.close();
            this.socket = null;
         }

         if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if (this.outputStream != null) {
            this.outputStream.close();
            this.outputStream = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
